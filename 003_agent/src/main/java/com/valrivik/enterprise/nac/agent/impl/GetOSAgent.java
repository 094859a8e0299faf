/*
 * Delegates the whole check to WinUtils.writeOsDetails, which writes OS details to the writer. The
 * rule and configuration are unused, and the per-run cache is passed through.
 */
package com.valrivik.enterprise.nac.agent.impl;

import com.maverick.util.ByteArrayWriter;
import com.valrivik.agent.client.AgentConfiguration;
import com.valrivik.enterprise.nac.agent.AgentSideChecker;
import com.valrivik.enterprise.nac.agent.Rule;
import com.valrivik.enterprise.nac.agent.win32.WinUtils;

import java.io.IOException;
import java.util.Map;

public class GetOSAgent implements AgentSideChecker {

    public void check(ByteArrayWriter baw,
                      Rule rule,
                      AgentConfiguration config,
                      Map<String, String> nacCheckCache) throws IOException,
                                                        InterruptedException {
        WinUtils.writeOsDetails( baw, nacCheckCache );
    }
}
