// Stand-in for the agent host's API, which is not part of this project (see README).
package com.valrivik.agent.client.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Stand-in for the agent host's command runner: runs a program and keeps its output, standard
 * output and error together, as printed, each line ending in a line break.
 */
public class CommandRunner {

    private static final Log LOG = LogFactory.getLog(CommandRunner.class);

    private final String[] args;
    private final boolean logOutput;
    private File workingDirectory;
    private String output = "";
    private int returnCode;

    public CommandRunner(String[] args) {
        this(args, false);
    }

    public CommandRunner(String[] args, boolean logOutput) {
        this.args = args;
        this.logOutput = logOutput;
    }

    public void setWorkingDirectory(File workingDirectory) {
        this.workingDirectory = workingDirectory;
    }

    /**
     * Runs the command with the given standard input (none when null) and waits for it to end.
     */
    public void runCommand(InputStream stdin) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(args).directory(workingDirectory).redirectErrorStream(true).start();
        OutputStream processInput = process.getOutputStream();
        try {
            if (stdin != null) {
                stdin.transferTo(processInput);
            }
        } finally {
            processInput.close();
        }
        StringBuilder lines = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        for (String line; (line = reader.readLine()) != null;) {
            if (logOutput) {
                LOG.info(args[0] + ": " + line);
            }
            lines.append(line).append('\n');
        }
        output = lines.toString();
        returnCode = process.waitFor();
    }

    public int runCommandAndGetReturnCode() throws IOException, InterruptedException {
        runCommand(null);
        return returnCode;
    }

    public String getOutput() {
        return output;
    }
}
