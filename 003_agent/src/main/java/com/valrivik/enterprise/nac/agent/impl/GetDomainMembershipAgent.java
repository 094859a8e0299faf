/*
 * Writes os.name, then whether Win32_ComputerSystem reports PartOfDomain, then each non-empty
 * Domain value, in that order. Both reads run the same query; the boolean comes from the first row
 * that has a value, and false when none does.
 */
package com.valrivik.enterprise.nac.agent.impl;

import com.maverick.util.ByteArrayWriter;
import com.valrivik.agent.client.AgentConfiguration;
import com.valrivik.enterprise.nac.agent.Rule;

import java.io.IOException;
import java.util.Map;

public class GetDomainMembershipAgent extends AbstractWmiGetAgent {

    private static final String QUERY = "select * from Win32_ComputerSystem"; //$NON-NLS-1$

    @Override
    void onCheck(ByteArrayWriter writer,
                 Rule rule,
                 AgentConfiguration config,
                 Map<String, String> nacCheckResultCache) throws IOException {
        writer.writeString( System.getProperty( "os.name" ) );
        boolean partOfDomain = getBooleanValue( DEFAULT_NAMESPACE, QUERY, "PartOfDomain" ); //$NON-NLS-1$
        writer.writeBoolean( partOfDomain );
        String domains[] = getStringValues( DEFAULT_NAMESPACE,
                                            QUERY,
                                            "Domain" ); //$NON-NLS-1$
        // No count precedes the domain strings; they simply run to the end of this rule's data.
        for ( String domain : domains ) {
            writer.writeString( domain );
        }
    }
}
