/*
 * Reports antivirus or firewall state from Windows Security Center, choosing between them by the
 * checker id's suffix. It always writes os.name first. A checker id with neither ".antivirus" nor
 * ".firewall" adds nothing more. Results are written as "name=value" strings by returnStringValue.
 * Most failures are logged rather than thrown, so the output can stop part way. On non-Windows
 * clients only os.name is written.
 */
package com.valrivik.enterprise.nac.agent.impl;

import com.maverick.util.ByteArrayWriter;
import com.valrivik.agent.client.AgentConfiguration;
import com.valrivik.enterprise.nac.agent.Rule;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Non command based AV checking using wmi.
 */
public class GetSecurityAgent extends AbstractWmiGetAgent {

    static Log LOG = LogFactory.getLog( GetSecurityAgent.class );

    /**
     * check
     */
    @Override
    public void onCheck(ByteArrayWriter baw,
                        Rule rule,
                        AgentConfiguration config,
                        Map<String, String> nacCheckResultCache) throws IOException {
        LOG.debug( "Start Security Checking" ); //$NON-NLS-1$
        baw.writeString( System.getProperty( "os.name" ) ); //$NON-NLS-1$
        // The suffix test lets one class serve several checker ids.
        if ( rule.getCheckerId().endsWith( ".antivirus" ) ) {
            LOG.debug( " - Antivirus Checking" ); //$NON-NLS-1$
            retrieveAvDetails( baw );
        } else if ( rule.getCheckerId().endsWith( ".firewall" ) ) {
            LOG.debug( " - Firewall Checking" ); //$NON-NLS-1$

            try {
                retrieveFirewallDetails( baw );

            } catch ( Exception expt ) {
                LOG.error( "No firewall info.", expt ); //$NON-NLS-1$
            }
        }
    }

    /**
     * Tries the SecurityCenter namespace first; if it returns no rows, it tries SecurityCenter2.
     * Any exception is logged and swallowed, so strings written before the failure stay in the
     * writer.
     */
    public void retrieveAvDetails(ByteArrayWriter baw) throws IOException {
        try {
            Object[] results = executeQuery( "root\\SecurityCenter",
                                             "Select * from AntivirusProduct" );
            // If no result is returned, try the SecurityCenter2 namespace
            if ( results.length > 0 ) {
                // SecurityCenter rows report three properties, while SecurityCenter2 rows report
                // displayName and productState.
                returnStringValue( baw, results[0], "displayName" ); //$NON-NLS-1$
                returnStringValue( baw, results[0], "onAccessScanningEnabled" ); //$NON-NLS-1$
                returnStringValue( baw, results[0], "productUpToDate" ); //$NON-NLS-1$
                LOG.debug( "Name: " + getStringValue( results[0], "instanceGuid" ) ); //$NON-NLS-1$

            } else {
                results = executeQuery( "root\\SecurityCenter2",
                                        "Select * from AntivirusProduct" ); //$NON-NLS-1$
                if ( results.length > 0 ) {
                    // Defaults to the first product when none has the enabled bit, so one product
                    // is always reported when any exist.
                    int enabledProduct = 0;
                    for ( int i = 0; i < results.length; i++ ) {
                        String prodState = getStringValue( results[i],
                                                           "productState" );
                        if ( isEnabled(  prodState ) ) {
                            enabledProduct = i;
                            break;
                        }
                    }

                    returnStringValue( baw, results[enabledProduct], "displayName" ); //$NON-NLS-1$
                    returnStringValue( baw, results[enabledProduct], "productState" ); //$NON-NLS-1$
                    LOG.debug( "Name: "
                               + getStringValue( results[enabledProduct],
                                                 "instanceGuid" ) ); //$NON-NLS-1$

                }
            }
        } catch ( Exception expt ) {
            LOG.error( "Could not retrieve Antivirus Details.", expt ); //$NON-NLS-1$
        }
    }
    
    private boolean isEnabled(String prodState) {
        // The product is on when bit 12 of the product state is set
        final int onMask = Integer.parseInt("0000001000000000000", 2); //$NON-NLS-1$
        // A non-numeric or null productState throws NumberFormatException, which reaches the catch
        // in retrieveAvDetails.
        int state = Integer.parseInt(prodState);
        LOG.debug(state + " --> " + (onMask & state) + " = " + ((onMask & state) == onMask)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        return (onMask & state) == onMask;
    }

    public void retrieveFirewallDetails(ByteArrayWriter baw) throws IOException {

        boolean firewallEnabled = false;
        try {
            // Walks the COM firewall manager to the current profile and reads FirewallEnabled; any
            // failure leaves firewallEnabled false.
            Object INetFwMgr = getJavaWmi().createDispatch( "HNetCfg.FwMgr" ); //$NON-NLS-1$
            Object IlocalPolicy = getJavaWmi().call( INetFwMgr, "LocalPolicy" ); //$NON-NLS-1$
            Object currentProfile = getJavaWmi().call( IlocalPolicy,
                                                       "CurrentProfile" ); //$NON-NLS-1$
            firewallEnabled = getJavaWmi().callGetBoolean( currentProfile,
                                                           "FirewallEnabled" ); //$NON-NLS-1$
            String strFirewallEnabled = String.valueOf( firewallEnabled );
            LOG.debug( "Windows Firewall turned on: " + strFirewallEnabled ); //$NON-NLS-1$
            // Written only when the COM chain succeeds, so after a failure there is no
            // windowsFirewall entry.
            baw.writeString( "windowsFirewall=" + strFirewallEnabled ); //$NON-NLS-1$
        } catch ( Exception expt ) {
            LOG.error( "Could not retrieve Windows Firewall Details.", expt ); //$NON-NLS-1$
        }
        // Security Center is consulted only when the Windows firewall is off or could not be read.
        if ( firewallEnabled == false ) {
            // Checking for other firewalls through the Security Center.
            LOG.debug( "SecurityCenter" ); //$NON-NLS-1$
            Object[] results = null;
            try {
                try {
                    // An exception here is logged and leaves results null, which sends control on
                    // to SecurityCenter2.
                    results = executeQuery( "root\\SecurityCenter",
                                            "Select * from FirewallProduct" ); //$NON-NLS-1$
                } catch ( Exception e ) {
                    // We expect to get exceptions for this SecurityCenter so we
                    // catch em and log
                    LOG.error( e );
                }
                // SecurityCenter2 reports productState, while a SecurityCenter row reports
                // "enabled".
                if ( results == null || results.length < 1 ) {
                    // No results, try next.....
                    LOG.debug( "SecurityCenter2" ); //$NON-NLS-1$
                    // An exception from this second query is not caught by the inner handler and
                    // is logged by the outer catch instead.
                    results = executeQuery( "root\\SecurityCenter2",
                                            "Select * from FirewallProduct" ); //$NON-NLS-1$
                    if ( results.length > 0 ) {
                        returnStringValue( baw, results[0], "displayName"); //$NON-NLS-1$
                        returnStringValue( baw, results[0], "productState" ); //$NON-NLS-1$
                        LOG.debug( "Name: " //$NON-NLS-1$
                                   + getStringValue( results[0], "instanceGuid" ) ); //$NON-NLS-1$
    
                    }
                } else {
                    returnStringValue( baw, results[0], "displayName" ); //$NON-NLS-1$
                    returnStringValue( baw, results[0], "enabled" ); //$NON-NLS-1$
                    LOG.debug( "Name: " //$NON-NLS-1$
                               + getStringValue( results[0], "instanceGuid" ) ); //$NON-NLS-1$

                }
            } catch ( Exception expt ) {
                LOG.error( "Could not retrieve Firewall Details.", expt ); //$NON-NLS-1$
            }
        }
    }

    @Override
    public void onNotWindows(ByteArrayWriter baw,
                             Rule rule,
                             AgentConfiguration config,
                             Map<String, String> nacCheckResultCache) throws IOException {
        // Unlike the default onNotWindows, this writes os.name so the data still starts the same
        // way as on Windows.
        baw.writeString( System.getProperty( "os.name" ) ); //$NON-NLS-1$
    }
}
