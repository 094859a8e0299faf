/*
 * Adds shortcuts as bookmarks in every Chrome profile found for the current user. getBookmarkFiles
 * reads Chrome's Local State JSON to list the profile directories and their Bookmarks files.
 * install loads each file, or the template when it is absent or empty, into a
 * ChromeBookmarkManager, adds one bookmark per shortcut element and overwrites the file.
 * Availability depends on whether Local State lists any existing profile directory; the running
 * state comes from a WMI process query.
 */
package com.valrivik.enterprise.deviceconfig.agent;

import com.valrivik.agent.client.Agent;
import com.valrivik.agent.client.JacobWmiService;
import com.valrivik.agent.client.JavaWmiService;
import com.valrivik.agent.client.JawinWmiService;
import com.valrivik.agent.client.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Implementation of the configuration installer for Google Chrome
 * 
 */
public class ChromeShortcutInstaller implements BrowserShortcutInstaller {

    private static final Log LOG = LogFactory.getLog(ChromeShortcutInstaller.class);
    
    /**
     * Chosen once in the constructor and used only by isBrowserRunning.
     */
    private final JavaWmiService javaWmiService;

    public ChromeShortcutInstaller() {
        // When Utils.isSupportedJRE accepts "+1.5", the Jacob-backed WMI service is used;
        // otherwise the Jawin-backed one is used.
        if (Utils.isSupportedJRE("+1.5")) {
            javaWmiService = new JacobWmiService();
        } else {
            javaWmiService = new JawinWmiService();
        }
    }

    /**
     * @see com.valrivik.enterprise.deviceconfig.agent.ShortcutInstaller#install(org.w3c.dom.NodeList,
     *      com.valrivik.enterprise.deviceconfig.agent.DeviceConfigurationAgentOptions, java.io.File,
     *      com.valrivik.agent.client.Agent)
     */
    public void install(NodeList shortcutElements, DeviceConfigurationAgentOptions options, File configDir, Agent agent) throws ConfigurationInstallationException {
        // Each profile file is loaded, updated and written before the next one is started. A
        // thrown exception stops the loop, so earlier profiles stay written and later ones are
        // left untouched.
        for (File bookmarkFile : getBookmarkFiles()) {
            ChromeBookmarkManager manager = null;
            FileInputStream bookmarkInputStream = null;
            try {

                // A missing file and a zero-length file are treated alike: both start from the
                // bundled template, so the written file is the template plus the new bookmarks.
                if (bookmarkFile.exists() && bookmarkFile.length() != 0) {
                    LOG.debug("Attempting to load Chrome Bookmark file: '" +  bookmarkFile.getPath() + "'");
                    bookmarkInputStream = new FileInputStream(bookmarkFile);
                    manager = new ChromeBookmarkManager(bookmarkInputStream, options);
                }
                else {
                    LOG.debug("Chrome Bookmark file '" +  bookmarkFile.getPath() + "' does not exist or is empty -- creating from template.");
                    manager = new ChromeBookmarkManager(options);
                }

            }
            catch (IOException e) {
                // Load and parse failures surface with the browser name attached; the finally
                // closes the file stream whatever the outcome.
                throw new ConfigurationInstallationException(getBrowserName(), e.getLocalizedMessage(), e);
            }
            finally {
                Utils.closeStream(bookmarkInputStream);
            }

            // Each shortcut element supplies name and target attributes. Adding replaces any
            // same-named bookmark in the chosen list, so repeating the install does not duplicate
            // names.
            for (int i = 0; i < shortcutElements.getLength(); i++) {
                Element shortcut = (Element) shortcutElements.item(i);

                String name = shortcut.getAttribute("name");
                String target = shortcut.getAttribute("target");

                manager.addBookmark(name, target);
            }
            OutputStream os = null;
            try {
                // Opening with FileOutputStream truncates the file, so the whole JSON document is
                // rewritten. Open failures and write failures both map to the same localized
                // write-failed message.
                os = new FileOutputStream(bookmarkFile);
                manager.writeToStream(os);
            }
            catch (FileNotFoundException e) {
                throw new ConfigurationInstallationException(getBrowserName(), Messages.getString("deviceconfig.windows.browsers.chrome.writefailed"), e);
            }
            catch (IOException e) {
                throw new ConfigurationInstallationException(getBrowserName(), Messages.getString("deviceconfig.windows.browsers.chrome.writefailed"), e);
            }
            finally {
                Utils.closeStream(os);
            }            
        }
    }

    /**
     * Any failure to read or parse Local State counts as unavailable instead of propagating. The
     * result is true only when at least one listed profile directory exists.
     */
    public boolean isBrowserAvailable() {
        LOG.debug("Searching for Google Chrome bookmark file(s)");        
        try {
		    Collection<File> chromeBookmarkFiles = getBookmarkFiles();
		    return ! chromeBookmarkFiles.isEmpty();
        } catch (ConfigurationInstallationException e) {
            return false;
        }
    }

    private Collection<File> getBookmarkFiles() throws ConfigurationInstallationException {
        // LOCALAPPDATA is preferred; when it is unset or blank, the path falls back to USERPROFILE
        // plus /Local Settings/Application Data.
        String localAppData = System.getenv("LOCALAPPDATA");
        if (Utils.isNullOrTrimmedBlank(localAppData)) {
            localAppData = System.getenv("USERPROFILE") + "/Local Settings/Application Data";
        }

        File userDataDir = new File(localAppData, "Google/Chrome/User Data");
        File localStateFile = new File(userDataDir, "Local State");

        JSONObject root;
        FileReader localStateReader = null;

        try {
        	LOG.debug("Attempting to read Google Chrome local state file: '" + localStateFile.getPath() + "'");
            localStateReader = new FileReader(localStateFile);
            root = (JSONObject) new JSONParser().parse(localStateReader);
        }
        catch (IOException e) {            
            throw new ConfigurationInstallationException(getBrowserName(), Messages.getString("deviceconfig.windows.browsers.chrome.filenotfound"), e);
        }
        catch (ParseException e) {
            throw new ConfigurationInstallationException(getBrowserName(), Messages.getString("deviceconfig.windows.browsers.chrome.filenotfound"), e);
        }
        finally {
            Utils.closeStream(localStateReader);
        }

        Collection<File> files = new ArrayList<File>();

        // Each known profile has its own Bookmarks file in its directory
        JSONObject profileObj = (JSONObject) root.get("profile");
        // Keys of profile.info_cache are taken as profile directory names. A key whose directory
        // is missing is skipped, and a Bookmarks path is added whether or not that file exists
        // yet; install then fills a missing file from the template.
        JSONObject infoCache = (JSONObject) profileObj.get("info_cache");
        for (Object key : infoCache.keySet()) {
            String name = (String) key;
            File profileDir = new File(userDataDir, name);
            if (profileDir.exists()) {
                files.add(new File(profileDir, "Bookmarks"));
            }            
        }
        return files;
    }

    public String getBrowserName() {
        return Messages.getString("deviceconfig.windows.browsers.chrome.name");
    }

    /**
     * Chrome is always reported as needing a restart for new bookmarks to appear.
     */
    public boolean isRequiresBrowserRestart() {
        return true;
    }

    public boolean isBrowserRunning() {
        try {
            // Any chrome.exe process in the WMI result means Chrome is running. A query exception
            // reports it as not running rather than failing.
            final Object[] results = javaWmiService.executeQuery("root\\cimv2", "SELECT ProcessId FROM Win32_process WHERE Name ='chrome.exe'");
            return results.length != 0;
        }
        catch (Exception e) {
            return false;
        }
    }

}
