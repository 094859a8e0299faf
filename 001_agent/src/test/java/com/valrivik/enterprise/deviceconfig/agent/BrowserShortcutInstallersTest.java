/*
 * Tests ChromeShortcutInstaller against a Chrome User Data tree written under LOCALAPPDATA, and
 * tests FirefoxShortcutInstaller's availability check against profiles.ini under APPDATA. The base
 * class empties both folders before each test. Each Chrome case writes Local State and Bookmarks,
 * installs one shortcut built in a DOM document, and compares the resulting Bookmarks text
 * exactly, so key order and the escaped slashes must match.
 */
package com.valrivik.enterprise.deviceconfig.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;

public class BrowserShortcutInstallersTest extends DeviceConfigurationTestSupport {

    static final File USER_DATA = new File(LOCALAPPDATA, "Google/Chrome/User Data");
    /**
     * The bookmark JSON expected for the single shortcut that install() builds, with "/" written
     * as "\/".
     */
    static final String PORTAL = "{\"name\":\"Portal\",\"type\":\"url\",\"url\":\"https:\\/\\/portal.example.com\\/\"}";

    @Test
    public void chromeAddsBookmarksToEachProfileFileOrToTheTemplate() throws Exception {
        // Local State lists three profiles, but "Gone" has no folder, and the test checks that
        // none is created for it.
        write(new File(USER_DATA, "Local State"), "{\"profile\":{\"info_cache\":{\"Default\":{},\"Profile 1\":{},\"Gone\":{}}}}");
        // Default already holds a Portal bookmark with another URL, followed by Mail. The expected
        // result drops the old Portal, keeps Mail, and appends the new Portal last.
        write(new File(USER_DATA, "Default/Bookmarks"), "{\"roots\":{\"bookmark_bar\":{\"children\":[{\"name\":\"Portal\","
                + "\"type\":\"url\",\"url\":\"http:\\/\\/old\\/\"},{\"name\":\"Mail\",\"type\":\"url\",\"url\":\"http:\\/\\/mail\\/\"}]}}}");
        // Profile 1 has a folder but no Bookmarks file, so a file must be created for it; only its
        // bookmark_bar children are checked.
        new File(USER_DATA, "Profile 1").mkdirs();

        install(new DeviceConfigurationAgentOptions());

        assertEquals("{\"roots\":{\"bookmark_bar\":{\"children\":[{\"name\":\"Mail\",\"type\":\"url\",\"url\":\"http:\\/\\/mail\\/\"},"
                + PORTAL + "]}}}", read(new File(USER_DATA, "Default/Bookmarks")));
        assertTrue(read(new File(USER_DATA, "Profile 1/Bookmarks")).contains("\"bookmark_bar\":{\"children\":[" + PORTAL + "]"));
        assertFalse(new File(USER_DATA, "Gone").exists());
    }

    @Test
    public void chromeGroupsBookmarksInAFolderThatIsReusedOrReplaced() throws Exception {
        write(new File(USER_DATA, "Local State"), "{\"profile\":{\"info_cache\":{\"Default\":{}}}}");
        String old = "{\"children\":[{\"name\":\"Old\",\"type\":\"url\",\"url\":\"http:\\/\\/old\\/\"}],\"name\":\"Corp\",\"type\":\"folder\"}";
        DeviceConfigurationAgentOptions options = new DeviceConfigurationAgentOptions();
        options.setGroupShortcutsInFolder(true);
        options.setShortcutFolderName("Corp");
        // Both passes share one options object and rewrite Bookmarks first, so each starts from
        // the same existing Corp folder.
        for (boolean replace : new boolean[] { false, true }) {
            write(new File(USER_DATA, "Default/Bookmarks"), "{\"roots\":{\"bookmark_bar\":{\"children\":[" + old + "]}}}");
            options.setReplaceExistingShortcuts(replace);

            install(options);

            // When not replacing, the expected folder holds Old and then PORTAL. Old is cut out of
            // the folder JSON: 13 is the length of {"children":[ and the first ']' ends that
            // array. With replace, the folder holds only PORTAL.
            String children = replace ? PORTAL : old.substring(13, old.indexOf(']')) + "," + PORTAL;
            assertEquals("{\"roots\":{\"bookmark_bar\":{\"children\":[{\"children\":[" + children
                    + "],\"name\":\"Corp\",\"type\":\"folder\"}]}}}", read(new File(USER_DATA, "Default/Bookmarks")));
        }
    }

    @Test
    public void firefoxIsAvailableWhenAProfileInProfilesIniHasAWritableDatabase() throws Exception {
        FirefoxShortcutInstaller firefox = new FirefoxShortcutInstaller();
        File ini = new File(APPDATA, "Mozilla/Firefox/profiles.ini");
        // Three stages: there is no profiles.ini, then a profile whose folder lacks places.sqlite,
        // then one that has it; an empty file is enough.
        assertFalse(firefox.isBrowserAvailable());

        write(ini, "[General]\nStartWithLastProfile=1\n\n[Profile0]\nName=default\nPath=Profiles/p1\n");
        assertFalse(firefox.isBrowserAvailable());

        write(new File(APPDATA, "Mozilla/Firefox/Profiles/p1/places.sqlite"), "");
        assertTrue(firefox.isBrowserAvailable());

        File absolute = temp.newFolder("elsewhere");
        write(new File(absolute, "places.sqlite"), "");
        // IsRelative=0 makes Path absolute, and a leading ';' comment with no [General] section
        // still yields an available profile.
        write(ini, "; comment\n[Profile0]\nIsRelative=0\nPath=" + absolute + "\n");
        assertTrue(firefox.isBrowserAvailable());
    }

    private void install(DeviceConfigurationAgentOptions options) throws Exception {
        // Builds <shortcuts><shortcut name="Portal" target=.../></shortcuts> and passes its
        // shortcut nodes to a new ChromeShortcutInstaller.
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        document.appendChild(document.createElement("shortcuts")).appendChild(document.createElement("shortcut"));
        ((org.w3c.dom.Element) document.getDocumentElement().getFirstChild()).setAttribute("name", "Portal");
        ((org.w3c.dom.Element) document.getDocumentElement().getFirstChild()).setAttribute("target", "https://portal.example.com/");
        new ChromeShortcutInstaller().install(document.getElementsByTagName("shortcut"), options, null, null);
    }
}
