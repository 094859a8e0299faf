/*
 * Checks a Windows client for missing hot fixes when the client's OS version matches the rule. It
 * first writes OS details through WinUtils, then extracts "major.minor" from them and compares
 * that with the rule parameter. On a match it runs a script under cscript in a cache working
 * directory, passing the rule argument as the grace period. It then writes a success flag and the
 * matched KB identifiers. A version mismatch, or a non-Windows client, writes only the OS details
 * and true.
 */
package com.valrivik.enterprise.nac.agent.impl;

import com.maverick.util.ByteArrayWriter;
import com.valrivik.agent.client.AgentConfiguration;
import com.valrivik.agent.client.AgentUtils;
import com.valrivik.enterprise.nac.agent.Rule;
import com.valrivik.enterprise.nac.agent.win32.WinUtils;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GetHotFixesAgent extends AbstractWmiGetAgent {

    private static Log LOG = LogFactory.getLog( GetHotFixesAgent.class );

    // Matches OS details in the form of [P ver.rev.build]
    private static final String BUILD_VERSION_PATTERN = ".*\\[\\p{L}+ ([0-9]+\\.[0-9]+)(?:\\.[0-9]+)*\\].*"; //$NON-NLS-1$

    @Override
    public void onCheck(ByteArrayWriter baw,
                        Rule rule,
                        AgentConfiguration config,
                        Map<String, String> nacCheckResultCache) throws IOException,
                                                                InterruptedException {

        // The returned details string is the text the version pattern is applied to.
        String clientOsDetails = WinUtils.writeOsDetails( baw,
                                                          nacCheckResultCache );
        String ruleVersion = rule.getRuleParam();
        String clientOsVersion = getClientOsVersion( clientOsDetails );

        if ( LOG.isDebugEnabled() ) {
            LOG.debug( "CheckerId: " + rule.getCheckerId() ); //$NON-NLS-1$
            LOG.debug( "OS Details: " + clientOsDetails ); //$NON-NLS-1$
            LOG.debug( "Rule Version: " + ruleVersion ); //$NON-NLS-1$
            LOG.debug( "Client OS Version: " + clientOsVersion ); //$NON-NLS-1$
        }

        // getClientOsVersion returns "" when the pattern does not match, so only an empty rule
        // parameter matches then.
        if ( ruleVersion.equals( clientOsVersion ) ) {
            // Failing to create the working directory throws IOException out of onCheck, before
            // any flag is written.
            File workingDir = getHotFixWorkingDirectory( config );
            String hotFixScriptLocation = getHotFixScriptLocation();

            if ( LOG.isDebugEnabled() ) {
                LOG.debug( "OS Matches, running HotFix checker..." ); //$NON-NLS-1$
                LOG.debug( "Hot Fix checker working directory: '" + workingDir //$NON-NLS-1$
                           + "'" ); //$NON-NLS-1$
                LOG.debug( "Hot Fix checker script location: '" //$NON-NLS-1$
                           + hotFixScriptLocation + "'" ); //$NON-NLS-1$
            }

            int gracePeriod = rule.getRuleArg();

            List<String> missingHotFixList;
            try {
                // Runs "cscript //B <script> <gracePeriod>" in workingDir; "KB[0-9]*" is the
                // pattern used to pick results from the output.
                missingHotFixList = WinUtils.executeCmdWriteResults( nacCheckResultCache,
                                                                     workingDir,
                                                                     "KB[0-9]*", //$NON-NLS-1$
                                                                     "cscript", //$NON-NLS-1$
                                                                     "//B", //$NON-NLS-1$
                                                                     hotFixScriptLocation,
                                                                     Integer.toString( gracePeriod ) );

                // Layout after the OS details: a boolean for whether the script ran, then one
                // string per missing hot fix, with no count.
                baw.writeBoolean( true );
            } catch ( IOException ioe ) {
                LOG.error( "A hot fix check failed.", ioe ); //$NON-NLS-1$
                // On failure the flag is false and no hot fix strings follow.
                baw.writeBoolean( false );
                missingHotFixList = Collections.emptyList();
            }

            for ( String missingHotFix : missingHotFixList ) {
                baw.writeString( missingHotFix );
            }
        } else {
            // The rule does not apply to this OS version, so it passes.
            baw.writeBoolean( true );
        }

    }

    private File getHotFixWorkingDirectory(AgentConfiguration config) throws IOException {
        // Resolved under the agent cache directory as applications/valrivik-agent/nac-agent, and
        // created on first use.
        File workingDir = new File( config.getCacheDir(),
                                    "applications" + File.separator + "valrivik-agent" + File.separator + "nac-agent" ); //$NON-NLS-1$

        if ( !workingDir.exists() ) {
            if ( !workingDir.mkdirs() ) {
                throw new IOException( "Can't create HotFix checker working directory '" //$NON-NLS-1$
                                       + workingDir.getAbsolutePath() + "'" ); //$NON-NLS-1$
            }
        }
        return workingDir;
    }

    private String getHotFixScriptLocation() throws IOException {
        String appDir = AgentUtils.getApplicationDirectory();
        String hotFixScriptDir;
        // Production mode looks beside the application directory; otherwise the path is resolved
        // relative to it into the extension's source tree.
        if ( AgentUtils.isProductionMode() ) {
            hotFixScriptDir = appDir + "/nac-agent"; //$NON-NLS-1$
        } else {
            hotFixScriptDir = new File( appDir,
                                        "../valrivik-enterprise-nac/extensions/valrivik-enterprise-nac/nac-agent" ).getCanonicalPath(); //$NON-NLS-1$
        }
        return hotFixScriptDir + File.separator + "hotFixScript.vbs"; //$NON-NLS-1$
    }

    @Override
    public void onNotWindows(ByteArrayWriter baw,
                             Rule rule,
                             AgentConfiguration config,
                             Map<String, String> nacCheckResultCache) throws IOException,
                                                                            InterruptedException {
        // Still writes the OS details so the data starts the same way as on Windows, followed by a
        // passing flag.
        WinUtils.writeOsDetails( baw, nacCheckResultCache );
        LOG.debug( "CheckerId: " + rule.getCheckerId() ); //$NON-NLS-1$
        baw.writeBoolean( true );
    }

    private String getClientOsVersion(String version) {
        Pattern p = Pattern.compile( BUILD_VERSION_PATTERN );
        Matcher m = p.matcher( version );
        // The pattern has exactly one capturing group, so groupCount is always 1 and find()
        // decides the result.
        if ( m.find() && m.groupCount() == 1 ) {
            return m.group( 1 );
        } else {
            LOG.warn( "No match found for " + version ); //$NON-NLS-1$
            return ""; //$NON-NLS-1$
        }
    }
}
