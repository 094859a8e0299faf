/*
 * Writes os.name, then each MAC address from NetworkInfoManager, trimmed, one string per address
 * with no count. A failure to read the addresses is logged and not rethrown. In that case only the
 * OS name is written, and the check still counts as completed.
 */
package com.valrivik.enterprise.nac.agent.impl;

import com.maverick.util.ByteArrayWriter;
import com.valrivik.agent.client.AgentConfiguration;
import com.valrivik.enterprise.nac.agent.AgentSideChecker;
import com.valrivik.enterprise.nac.agent.Rule;
import com.valrivik.enterprise.nac.agent.networkinfo.NetworkInfoManager;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GetMacAddressAgent implements AgentSideChecker {

 static Log LOG = LogFactory.getLog( GetMacAddressAgent.class );

 /**
  * check
  */
 public void check(ByteArrayWriter baw,
                   Rule rule,
                   AgentConfiguration config,
                   Map<String, String> nacCheckCache) throws IOException {

  String osName = System.getProperty( "os.name" );

  baw.writeString( osName );
  try {
   String[] macAddresses = NetworkInfoManager.getMacAddresses();
   for ( int i = 0; i < macAddresses.length; i++ ) {
    String macAddress = macAddresses[i];
    // The address is trimmed for both the log and the written value.
    LOG.debug( "MAC Address: " + macAddress.trim() );
    baw.writeString( macAddress.trim() );
   }
  } catch ( IOException ioe ) {
   LOG.error( "Failed to retrieve MAC Addresses", ioe );
  }
 }
}
