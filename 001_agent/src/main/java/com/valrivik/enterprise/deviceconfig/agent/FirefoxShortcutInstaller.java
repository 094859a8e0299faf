package com.valrivik.enterprise.deviceconfig.agent;

import com.maverick.multiplex.Request;
import com.valrivik.agent.client.Agent;
import com.valrivik.agent.client.JacobWmiService;
import com.valrivik.agent.client.JavaWmiService;
import com.valrivik.agent.client.JawinWmiService;
import com.valrivik.agent.client.util.CommandRunner;
import com.valrivik.agent.client.util.Utils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Mozilla Firefox bookmarks file reader/writer. SQLite support is provided by
 * downloading the SQLite executable with the
 * {@link #GET_DEVICE_CONFIGURATION_SQLITE_EXE} request then running
 * SQL commands against Firefox's bookmark file places.sqlite
 * 
 */
public class FirefoxShortcutInstaller implements BrowserShortcutInstaller {

    private static final Log LOG = LogFactory.getLog(FirefoxShortcutInstaller.class);

    private static final String GET_DEVICE_CONFIGURATION_SQLITE_EXE = "getDeviceConfigurationSQLiteExe";
    /**
     * The place row is inserted only when no row already has this URL, so running the install
     * twice reuses the existing place. The new id is one past the current maximum; on an empty
     * table max(id) is NULL and so is the new id.
     */
    private static final String PLACES_INSERT_STATEMENT = "INSERT INTO moz_places (id, url) " +
            "SELECT (SELECT max(id) + 1 FROM moz_places), '%s' " +
            "WHERE NOT EXISTS (SELECT * FROM moz_places WHERE url = '%s');";
    private static final String PLACES_SELECT_STATEMENT = "SELECT id FROM moz_places WHERE url = '%s';";
    /**
     * Placeholders, in order: place id, parent folder id, parent folder id again for the position,
     * title, URL, parent folder id. A bookmark is skipped if the same URL already sits in that
     * parent folder.
     */
    private static final String BOOKMARK_INSERT_STATEMENT = "INSERT INTO moz_bookmarks (id, type, fk, parent, position, title) " +
            "SELECT (SELECT max(id) + 1 FROM moz_bookmarks), 1, '%s', '%s', " +
            "(SELECT max(position) + 1 FROM moz_bookmarks WHERE parent = '%s'), '%s' " +
            "WHERE NOT EXISTS (SELECT * FROM moz_bookmarks INNER JOIN moz_places ON moz_places.id=moz_bookmarks.fk " +
            "WHERE moz_places.url = '%s' AND moz_bookmarks.parent = '%s');";
    /**
     * Finds a folder (type 2) with the given title directly under the bookmarks menu root.
     */
    private static final String SELECT_BOOKMARK_FOLDER_STATEMENT = "SELECT id FROM moz_bookmarks WHERE type = '2' AND " +
            "title = '%s' AND parent = " +
            "(SELECT folder_id FROM moz_bookmarks_roots WHERE root_name = 'menu');";
    /**
     * Creates the folder under the menu root only when no folder of that title already exists
     * there. Both placeholders take the same escaped folder name.
     */
    private static final String CREATE_BOOKMARK_FOLDER_STATEMENT = "INSERT INTO moz_bookmarks " +
            "(id, type, parent, position, title) " +
            "SELECT (SELECT max(id) + 1 FROM moz_bookmarks), 2, " +
            "(SELECT folder_id FROM moz_bookmarks_roots WHERE root_name = 'menu'), " +
            "(SELECT max(position) + 1 FROM moz_bookmarks WHERE parent = (SELECT folder_id FROM moz_bookmarks_roots WHERE root_name = 'menu')), '%s' " +
            "WHERE NOT EXISTS (SELECT id FROM moz_bookmarks WHERE type = '2' AND title = '%s' AND " +
            "parent = (SELECT folder_id FROM moz_bookmarks_roots WHERE root_name = 'menu'));";
    /**
     * Deletes every bookmark whose parent is the given folder, whatever its type.
     */
    private static final String REMOVE_EXISTING_BOOKMARKS_STATEMENT = "DELETE FROM moz_bookmarks WHERE parent = '%s';";
    private static final String SELECT_BOOKMARK_MENU_STATEMENT = "SELECT folder_id FROM moz_bookmarks_roots WHERE root_name = 'menu';";

    /**
     * Parses Mozilla Firefox profiles.ini file and returns a map of section
     * names to section properties. Properties include Path, IsRelative and any
     * other information contained in the section.
     * 
     */
    private static class IniReader {

        /**
         * A whole trimmed line in brackets names a section; for example "[Profile0]" gives
         * "Profile0".
         */
        private static final Pattern sectionPattern = Pattern.compile("\\[(.+)\\]");
        /**
         * The key is everything before the first '='. The value is either one double-quoted
         * string, kept with its quotes, or any text holding no quote.
         */
        private static final Pattern pairPattern = Pattern
                .compile("([^=]+)=(\"[^\"]*\"|[^\"]*)");

        /**
         * Returns sections keyed by name with raw string values. A later section with the same
         * name replaces the earlier one. A key-value line that appears before any section header
         * throws NullPointerException, since no map exists yet.
         */
        public static Map<String, Map<String, String>> parse(InputStream is) throws IOException {

            Map<String, Map<String, String>> sections = new HashMap<String, Map<String, String>>();
            Map<String, String> values = null;

            FirefoxShortcutInstaller.LOG.info("Processing Mozilla Firefox profiles.ini file");
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            String line = null;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.startsWith(";") || "".equals(line)) {
                    // Comment or empty line, skip
                    continue;
                }
                // Check for section
                Matcher sectionMatcher = sectionPattern.matcher(line);
                if (sectionMatcher.matches()) {
                    values = new HashMap<String, String>();
                    sections.put(sectionMatcher.group(1), values);
                    continue;
                }

                // Try key-value pair
                Matcher pairMatcher = pairPattern.matcher(line);
                // Any line that is neither a comment, a blank, a section nor a pair fails the
                // whole parse instead of being skipped.
                if (pairMatcher.matches() && pairMatcher.groupCount() == 2) {
                    values.put(pairMatcher.group(1), pairMatcher.group(2));
                    continue;
                }

                throw new IOException("Failed to parse entry: " + line);
            }
            return sections;
        }
    }

    private final JavaWmiService javaWmiService;

    public FirefoxShortcutInstaller() {
        // On a "+1.5" JRE the Jacob WMI service is used, otherwise the Jawin one.
        if (Utils.isSupportedJRE("+1.5")) {
            javaWmiService = new JacobWmiService();
        } else {
            javaWmiService = new JawinWmiService();
        }
    }

    /*
     * (non-Javadoc)
     * @see
     * com.valrivik.enterprise.deviceconfig.agent.ShortcutInstaller#install
     * (org.w3c.dom.NodeList, DeviceConfigurationAgentOptions, java.io.File,
     * com.valrivik.agent.client.Agent)
     */
    public void install(NodeList shortcutElements, DeviceConfigurationAgentOptions options, File configDir, Agent agent) throws ConfigurationInstallationException {
        // The executable is written into configDir and later run from there by file name only,
        // with configDir as the working directory.
        File sqliteFile = new File(configDir, "sqlite3.exe");

        // First retrieve the SQLite executable
        fetchSQLiteExe(agent, sqliteFile);

        // Now loop through all bookmark files and manipulate bookmarks
        for (File sqlFile : getBookmarkFiles()) {

            // Work out the parent id of where to put the bookmarks
            String folderId = null;
            // With grouping on, bookmarks go into a named folder under the bookmarks menu;
            // otherwise they go straight into the menu root.
            if (options.isGroupShortcutsInFolder()) {

                // A specific folder
                String folderName = escapeSql(options.getShortcutFolderName());

                // Firstly ensure that folder exists, we cant figure out what
                // the bookmark menu folder is unless we execute this command
                String folderInsertSql = String.format(CREATE_BOOKMARK_FOLDER_STATEMENT, folderName,
                        folderName);
                // The insert must run before the select, because the folder id can only be read
                // back once the folder exists.
                runSqlCommand(sqliteFile, sqlFile, folderInsertSql);

                // Now get back the ID of the created folder
                String folderSelectSql = String.format(SELECT_BOOKMARK_FOLDER_STATEMENT, folderName);
                folderId = runSqlCommand(sqliteFile, sqlFile, folderSelectSql);
            } else {

                // No group, so get the top level bookmark folder id
                folderId = runSqlCommand(sqliteFile, sqlFile, SELECT_BOOKMARK_MENU_STATEMENT);
            }

            // So what is the parent folder id?
            try {
                // The id is used only to check that sqlite printed a number. Errors or empty
                // output stop the install here rather than being fed into later statements.
                Integer.parseInt(folderId);
            } catch (NumberFormatException e) {
                LOG.debug("Returned folder ID could not be parsed: '" + folderId + "'");
                throw new ConfigurationInstallationException(getBrowserName(), Messages
                        .getString("deviceconfig.windows.browsers.firefox.sqlfail"), e);
            }

            // Clearing runs only for a dedicated folder, never for the menu root itself.
            if (options.isGroupShortcutsInFolder() && options.isReplaceExistingShortcuts()) {
                // Remove existing items in the selected folder
                String removeStatement = String.format(REMOVE_EXISTING_BOOKMARKS_STATEMENT,
                        folderId);
                runSqlCommand(sqliteFile, sqlFile, removeStatement);
            }

            // Loop through each shortcut to add
            for (int i = 0; i < shortcutElements.getLength(); i++) {
                Element shortcut = (Element) shortcutElements.item(i);

                // Quotes are doubled so that a quote in a name or URL cannot end the SQL literal
                // early.
                String url = escapeSql(shortcut.getAttribute("target"));
                String name = escapeSql(shortcut.getAttribute("name"));

                // Add the place and get the mapping ID
                String placeStatment = String.format(PLACES_INSERT_STATEMENT, url, url);
                String selectPlaceStatment = String.format(PLACES_SELECT_STATEMENT, url);

                // Execute
                runSqlCommand(sqliteFile, sqlFile, placeStatment);
                // The place id is read back by URL, so it works whether the place was just
                // inserted or already existed.
                String placeId = runSqlCommand(sqliteFile, sqlFile, selectPlaceStatment);
                String bookmarkStatement = String.format(BOOKMARK_INSERT_STATEMENT, placeId,
                        folderId, folderId, name, url, folderId);

                // Run it
                runSqlCommand(sqliteFile, sqlFile, bookmarkStatement);
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see
     * com.valrivik.enterprise.deviceconfig.agent.BrowserShortcutInstaller#
     * isBrowserAvailable()
     */
    public boolean isBrowserAvailable() {
        LOG.debug("Searching for Mozilla Firefox bookmark database(s)");
        try {
            Collection<File> firefoxBookmarkFiles = getBookmarkFiles();
            return !firefoxBookmarkFiles.isEmpty();
        } catch (ConfigurationInstallationException e) {
            return false;
        }
    }

    /*
     * (non-Javadoc)
     * @see
     * com.valrivik.enterprise.deviceconfig.agent.BrowserShortcutInstaller#getBrowserName
     * ()
     */
    public String getBrowserName() {
        return Messages.getString("deviceconfig.windows.browsers.firefox.name");
    }

    /*
     * (non-Javadoc)
     * @see
     * com.valrivik.enterprise.deviceconfig.agent.BrowserShortcutInstaller#isRequiresBrowserRestart
     * ()
     */
    public boolean isRequiresBrowserRestart() {
        return true;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.valrivik.enterprise.deviceconfig.agent.BrowserShortcutInstaller#isBrowserRunning
     * ()
     */
    public boolean isBrowserRunning() {
        // Any WMI failure is reported as "not running", so the caller does not block on it.
        try {
            Object[] results = javaWmiService.executeQuery("root\\cimv2",
                    "SELECT ProcessId FROM Win32_process WHERE Name ='firefox.exe'");
            return results.length != 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Sends an empty-bodied request and writes whatever data comes back to target, replacing any
     * existing file.
     */
    private void fetchSQLiteExe(Agent agent, File target) throws ConfigurationInstallationException {
        // Now download the SQLite executable from the server
        Request request = new Request(GET_DEVICE_CONFIGURATION_SQLITE_EXE, "".getBytes());
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(target);
            // The target file is opened before the request is sent, so a failed request can leave
            // an empty or partial executable behind.
            agent.sendRequest(request, true);

            // Copy the server response back
            ByteArrayInputStream bais = new ByteArrayInputStream(request.getRequestData());
            Utils.copy(bais, fos);
        } catch (IOException e) {
            throw new ConfigurationInstallationException(getBrowserName(), Messages
                    .getString("deviceconfig.windows.browsers.firefox.fetchsupportfilefailure"), e);
        } finally {
            Utils.closeStream(fos);
        }
    }

    /*
     * Get a collection containing all Mozilla Firefox bookmark files on the system.
     * Users can have multiple profiles so there could be several.
     */
    private Collection<File> getBookmarkFiles() throws ConfigurationInstallationException {

        // %APPDATA%\Mozilla\Firefox\profiles.ini
        Collection<File> files = new ArrayList<File>();
        // If APPDATA is unset, File(null, child) resolves against the current directory.
        String appData = System.getenv("APPDATA");
        File baseDir = new File(appData, "Mozilla/Firefox");
        File profileIni = new File(baseDir, "profiles.ini");

        if (!profileIni.exists() || !profileIni.canRead()) {
            throw new ConfigurationInstallationException(getBrowserName(), Messages
                    .getString("deviceconfig.windows.browsers.firefox.bookmarkfindfail"));
        }

        // Need to process the ini file to work out the bookmarks file path
        // [Profile0]
        // Name=some name
        // IsRelative=Path is relative to the parent folder of profiles.ini (0
        // or 1)
        // Path=profilefolder or full path to some directory
        FileInputStream iniInputStream = null;
        Map<String, Map<String, String>> iniContents;
        try {
            iniInputStream = new FileInputStream(profileIni);
            iniContents = IniReader.parse(iniInputStream);
        } catch (IOException e) {
            throw new ConfigurationInstallationException(getBrowserName(), Messages
                    .getString("deviceconfig.windows.browsers.firefox.bookmarkfindfail"));
        } finally {
            Utils.closeStream(iniInputStream);
        }

        for (Map.Entry<String, Map<String, String>> sectionEntry : iniContents.entrySet()) {
            // Every section except [General], in any letter case, is treated as a profile.
            if (!"General".equalsIgnoreCase(sectionEntry.getKey())) {
                LOG.debug("Processing ini section:" + sectionEntry.getKey());
                Map<String, String> values = sectionEntry.getValue();
                // A missing Path yields the literal text "null" in the path.
                String path = values.get("Path") + File.separator + "places.sqlite";
                // Only an explicit "0" means absolute; a missing IsRelative counts as relative to
                // the Firefox directory.
                boolean isRelative = !"0".equals(values.get("IsRelative"));

                File bookmarkFile;
                if (isRelative) {
                    bookmarkFile = new File(baseDir, path);
                } else {
                    bookmarkFile = new File(path);
                }

                if (bookmarkFile.exists()) {
                    LOG.info("Found bookmark file:" + bookmarkFile.getAbsolutePath());

                    // Retry a few times in case the bookmark file is locked
                    for (int retries = 0; retries < 3; retries++) {
                        if (bookmarkFile.canWrite()) {
                            files.add(bookmarkFile);
                            LOG.info("Added bookmark file '" + bookmarkFile.getAbsolutePath()
                                    + "' to list for provisioning");
                            break;
                        } else {
                            LOG.warn("Unable to write to Mozilla Firefox bookmark file '"
                                    + bookmarkFile.getAbsolutePath() + "'. Retrying...");
                            try {
                                Thread.sleep(1000L);
                            } catch (InterruptedException e) {
                            }
                        }
                    }

                }

            }
        }
        // Can be empty if no profile has a writable places.sqlite; callers treat empty as "browser
        // not available".
        return files;

    }

    /*
     * Escapes single quotes so a value can be placed inside a quoted SQL literal.
     */
    private static String escapeSql(String value) {
        // Null passes through and is later formatted into the SQL as the text "null".
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * The SQL is fed to sqlite through standard input and its standard output is returned
     * trimmed, without the trailing newline. Any failure becomes a configuration exception.
     */
    private String runSqlCommand(File sqliteExe, File dbFile, String sqlCommand)
            throws ConfigurationInstallationException {
        try {
            String[] args = new String[] { "cmd", "/C", sqliteExe.getName(),
                    dbFile.getCanonicalPath() };
            CommandRunner runner = new CommandRunner(args);
            runner.setWorkingDirectory(sqliteExe.getParentFile());
            LOG.debug("Running SQL command: " + sqlCommand);
            InputStream in = new ByteArrayInputStream(sqlCommand.getBytes());
            runner.runCommand(in);
            return runner.getOutput().trim();
        } catch (Exception e) {
            throw new ConfigurationInstallationException(getBrowserName(), Messages
                    .getString("deviceconfig.windows.browsers.firefox.sqlfail"), e);
        }
    }

}
