package com.valrivik.enterprise.nac.agent.win32;

import com.maverick.util.ByteArrayWriter;
import com.valrivik.agent.client.util.CommandRunner;
import com.valrivik.agent.client.util.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WinUtils {
	static Log LOG = LogFactory.getLog(WinUtils.class);

    /**
     * Writes the OS name, version, patch level and, on Windows, the version string reported by <tt>ver</tt>.
     * 
     * @param baw The writer to write the details to.
     * @param nacCheckResultCache Cache of command outputs, or null for no caching.
     * @return The Windows version string, an empty string if it could not be read, or the OS name on other systems.
     * @throws IOException
     * @throws InterruptedException
     */
    public static String writeOsDetails(ByteArrayWriter baw, Map<String,String> nacCheckResultCache) throws IOException, InterruptedException {
        String osName = System.getProperty("os.name");
        baw.writeString(osName);
        baw.writeString(System.getProperty("os.version"));
        baw.writeString(System.getProperty("sun.os.patch.level", ""));
        
        String osString;
        if(osName.contains("Windows")){
            try {
                final List<String> matchedResult = executeCmdWriteResults(nacCheckResultCache, null, ".*Windows.*", 
                        "cmd.exe", "/C", "ver");
                
                // Anything other than exactly one matching line is treated as unknown rather than
                // guessing which line to use.
                if(matchedResult.size() == 1){
                    final String windowsVersionString = matchedResult.get(0);
                    baw.writeString(windowsVersionString);
                    osString = windowsVersionString;
                } else{
                    LOG.error("Unexpected number of matched results: " + matchedResult.size());
                    baw.writeString("");
                    osString = "";
                }
            } catch (IOException e) {
                LOG.error("An exception while getting Windows version details.", e);
                baw.writeString("");
                osString ="";
            }
        } else{
            // Non-Windows systems write an empty version field but return the OS name.
            baw.writeString("");
            osString = osName;
        }
        return osString;
    }

	private static String executeCmd(Map<String, String> nacCheckCache,
			File workingDir, String cacheKey, String[] cmdArgs)
			throws IOException, InterruptedException {
		final CommandRunner commandRunner = new CommandRunner(cmdArgs, true);
		if(workingDir != null){
			commandRunner.setWorkingDirectory(workingDir);
		}
		final int returnCode = commandRunner.runCommandAndGetReturnCode();
		final String output = commandRunner.getOutput();
		// A non-zero exit throws before caching, so failed runs are never stored and are retried
		// next time.
		if(returnCode != W32Errors.NO_ERROR){
			throw new IOException("The command failed with value: " + returnCode);
		}
		
		// Only cache when a cache was supplied
		if(cacheKey != null){
			nacCheckCache.put(cacheKey, output);
		}
		return output;
	}

	/**
	 * Executes a command and returns the output lines that match.
	 * 
     * @param nacCheckCache Cache of command outputs, or null for no caching.
	 * @param workingDir The working directory to run the command from or null for the current.
	 * @param matchString The string to use to compare the result. It must be a valid regex String accepted
	 * by {@link String#matches(String)}.
	 * @param cmdArgs The command to execute
	 * @throws IOException If the command could not be executed or returned a non-zero value.
	 * @return The trimmed, non-blank output lines matching <tt>matchString</tt>.
	 */
	public static List<String> executeCmdWriteResults(Map<String, String> nacCheckCache, File workingDir, String matchString, String ... cmdArgs) throws IOException, InterruptedException {
		String output = null;
		String cacheKey = null;
		if(nacCheckCache != null){
			// The key is the full argument list, so the same command with different arguments is
			// cached separately, while the working directory is not part of the key.
			cacheKey = Arrays.toString(cmdArgs);
			output = nacCheckCache.get(cacheKey);
			if(output != null){
				LOG.debug("Using a value cached for this command.");
			}
		}
		
		// A miss or no cache runs the command; a cached output is reused even if the working
		// directory differs.
		if(output == null){
			output = executeCmd(nacCheckCache, workingDir, cacheKey, cmdArgs);
		}
		
		final List<String> matchedResult = new ArrayList<String>();
		// Both CR and LF are delimiters, so CRLF line ends and blank lines yield no empty tokens.
		for (StringTokenizer tok = new StringTokenizer(output, "\r\n"); tok.hasMoreTokens();) {
			String outputLine = tok.nextToken().trim();
			// Each trimmed line must match the whole regex, not just contain it.
			if (! Utils.isNullOrTrimmedBlank(outputLine) && outputLine.matches(matchString)) {
				LOG.debug("Found a match: " +outputLine);
				matchedResult.add(outputLine);
			} 
		}
		return matchedResult;
	}
}
