/*
 * Runs an external installation command through CommandRunner in a given working directory and
 * turns every kind of failure into a ConfigurationInstallationException carrying the install name
 * and a localized message.
 */
package com.valrivik.enterprise.deviceconfig.agent;

import com.valrivik.agent.client.util.CommandRunner;

import java.io.File;
import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ExecutableConfigurationInstaller {
        private static final Log LOG = LogFactory.getLog(ExecutableConfigurationInstaller.class);

        /**
         * Three failure cases get different message keys: an IOException while running, any other
         * exception, and a nonzero exit code. Example: an exit code of 3 yields the nonzeroreturn
         * message formatted with 3.
         */
        public void executeCommand(String[] args, File workingDir, String installName,
                        boolean enableLogging) throws ConfigurationInstallationException {
                LOG.info("Installing " + installName + " configuration");

                int returnCode;
                try {
                        CommandRunner commandRunner = new CommandRunner(args, enableLogging);
                        commandRunner.setWorkingDirectory(workingDir);
                        returnCode = commandRunner.runCommandAndGetReturnCode();

                        LOG.debug(installName + " installation command returned an exit code of '" + returnCode + "'");
                } catch (IOException e) {
                        throw new ConfigurationInstallationException(installName,
                                        Messages.getString("deviceconfig.windows.install.commandfail"), e);
                } catch (Exception e) {
                        throw new ConfigurationInstallationException(installName,
                                        Messages.getString("deviceconfig.windows.install.fail"), e);
                }

                // Checked after the try block, so this exception is not rewrapped by the generic
                // Exception handler above.
                if (returnCode != 0) {
                        throw new ConfigurationInstallationException(installName,
                                        Messages.getString("deviceconfig.windows.install.nonzeroreturn",
                                                        new Object[]{Integer.valueOf(returnCode)}));
                }
        }
}
