/*
 * Drives DeviceConfigurationAgentProxy end to end through DeviceConfigurationTestSupport. Each
 * test writes a pending job's manifest and files in the gateway folder, plus scripts that record
 * their arguments in out/. It then calls proxy.start(), or sends a launch request, and checks four
 * things: what the scripts got, what landed in the browser data, whether the cached job folder is
 * gone, and the popups and confirms RecordingGUI logged. SUCCESS and FAILURE are the completion
 * confirm in RecordingGUI's "title: message" form.
 */
package com.valrivik.enterprise.deviceconfig.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class DeviceConfigurationAgentProxyTest extends DeviceConfigurationTestSupport {

    static final String IPSEC = "<ipsec scriptLocation=\"ipsec.cmd\" phonenumber=\"vpn.example.com\" psk=\"key\"/>";
    static final String PPTP = "<pptp scriptLocation=\"pptp.cmd\" phonenumber=\"pptp.example.com\"/>";
    static final String SUCCESS = Messages.getString("deviceconfig.windows.completion.title") + ": "
            + Messages.getString("deviceconfig.windows.success.message");
    static final String FAILURE = Messages.getString("deviceconfig.windows.completion.title") + ": "
            + Messages.getString("deviceconfig.windows.failure.message");

    @Test
    public void startAppliesThePendingJobAndCleansUp() throws Exception {
        // One job with two items; both scripts must run within one start.
        pendingJob("job1", OPTIONS, IPSEC + "<certificate certFile=\"user.p12\" password=\"pw\"/>");
        jobScript("job1", "valrivik-enterprise-ipsec/ipsec.cmd", "ipsec");
        jobScript("job1", "valrivik-enterprise-certauth/importcert.ps1", "cert");

        proxy.start();

        assertTrue(new File(out, "ipsec").exists());
        assertTrue(new File(out, "cert").exists());
        // After the run, the job's copy under the agent cache is deleted.
        assertFalse(jobDir("job1").exists());
        String title = Messages.getString("deviceconfig.windows.popup.title") + ": ";
        // Exactly two popups, configuring and then success, followed by one completion confirm.
        assertEquals(Arrays.asList(title + Messages.getString("deviceconfig.windows.popup.configuring"),
                title + Messages.getString("deviceconfig.windows.popup.success")), gui.popups);
        assertEquals(Arrays.asList(SUCCESS), gui.confirms);
    }

    @Test
    public void launchRequestAppliesTheJobOnItsOwnThread() throws Exception {
        pendingJob("job2", OPTIONS, PPTP);
        // With the pending marker removed, the job is reached only through the launch request that
        // names its id.
        new File(gatewayDir, "pending").delete();
        jobScript("job2", "valrivik-enterprise-pptp/pptp.cmd", "pptp");

        assertTrue(gateway.send("launchDeviceConfiguration job2"));

        // The job runs on another thread, so the test polls up to 300 × 100 ms, or 30 s, for the
        // confirm.
        for (int i = 0; i < 300 && gui.confirms.isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertEquals(Arrays.asList(SUCCESS), gui.confirms);
        assertTrue(new File(out, "pptp").exists());
    }

    @Test
    public void ipsecItemRunsItsScriptWithDirectoryPhoneNumberKeyAndLaunchFlag() throws Exception {
        pendingJob("job3", OPTIONS, IPSEC);
        jobScript("job3", "valrivik-enterprise-ipsec/ipsec.cmd", "ipsec");

        proxy.start();

        // Argument order: the item's folder inside the cached job, the phonenumber, the psk, then
        // False, since OPTIONS has launchAllowed="no".
        assertEquals(new File(jobDir("job3"), "valrivik-enterprise-ipsec").getAbsolutePath()
                + "\nvpn.example.com\nkey\nFalse\n", output("ipsec"));
    }

    @Test
    public void pptpItemRunsItsScriptWithoutKey() throws Exception {
        pendingJob("job4", OPTIONS, PPTP);
        jobScript("job4", "valrivik-enterprise-pptp/pptp.cmd", "pptp");

        proxy.start();

        // Same order as for ipsec, with no key line.
        assertEquals(new File(jobDir("job4"), "valrivik-enterprise-pptp").getAbsolutePath()
                + "\npptp.example.com\nFalse\n", output("pptp"));
    }

    @Test
    public void certificateItemRunsImportScriptWithFileAndPassword() throws Exception {
        pendingJob("job5", OPTIONS, "<certificate certFile=\"user.p12\" password=\"secret pw\"/>");
        jobScript("job5", "valrivik-enterprise-certauth/importcert.ps1", "cert");

        proxy.start();

        // The certFile resolves inside the cached certauth folder; "secret pw" on one line shows
        // the password arrives as a single argument.
        assertEquals("-certFile\n" + new File(jobDir("job5"), "valrivik-enterprise-certauth/user.p12").getAbsolutePath()
                + "\n-password\nsecret pw\n", output("cert"));
    }

    @Test
    public void shortcutsItemCopiesImagesAndRunsShortcutScriptForStartMenuAndDesktop() throws Exception {
        pendingJob("job6", "<configurationOptions><shortcuts addToStartMenu=\"yes\" addToDesktop=\"yes\" "
                + "groupInFolder=\"yes\" folderName=\"Corp\"/></configurationOptions>", "<shortcuts><shortcut name=\"Portal\" "
                + "target=\"https://portal.example.com/\" iconFile=\"portal.ico\" description=\"Company portal\"/></shortcuts>");
        write(new File(gatewayDir, "job6/files/images/portal.ico"), "icon");
        // The fake shortcuts.vbs appends its arguments and then the body of the file named by its
        // first argument, so each call logs the ini name and contents.
        write(new File(gatewayDir, "job6/files/shortcuts.vbs"), "echo \"$@\" >> '" + new File(out, "ini") + "'; cat \"$1\" >> '"
                + new File(out, "ini") + "'\n");

        proxy.start();

        String entries = "[Shortcuts]\nPortal|https://portal.example.com/|portal.ico|Company portal\n";
        String conf = "shortcuts.ini\n[Conf]\nRemoveExisting=False\nCreateInFolder=True\nFolderName=Corp\nLocations=";
        // The script runs twice, StartMenu and then Desktop, and each ini differs only in its
        // Locations line, whose last field is False and then True. RemoveExisting is False because
        // no replace attribute is given.
        assertEquals(conf + "StartMenu,Start Menu,False\n" + entries + conf + "Desktop,Desktop,True\n" + entries, output("ini"));
        // The job's images/portal.ico is copied under APPDATA, where the check reads it back.
        assertEquals("icon", read(new File(APPDATA, "Examplecorp/SSL VPN/images/portal.ico")));
        assertEquals(Arrays.asList(SUCCESS), gui.confirms);
    }

    @Test
    public void browserBookmarksGoIntoFirefoxProfilesAndInternetExplorerFavorites() throws Exception {
        pendingJob("job7", "<configurationOptions><shortcuts addToBrowser=\"yes\" groupInFolder=\"yes\" folderName=\"Corp\"/>"
                + "</configurationOptions>", "<shortcuts><shortcut name=\"Portal\" target=\"https://portal.example.com/\"/></shortcuts>");
        new File(gatewayDir, "job7/files/images").mkdirs();
        write(new File(gatewayDir, "job7/files/shortcuts.vbs"), "cat \"$1\" > '" + new File(out, "ini") + "'\n");
        // Puts the host's sqlite3 into the gateway folder under the name sqlite3.exe.
        Files.copy(new File(sqlite3()).toPath(), new File(gatewayDir, "sqlite3.exe").toPath());
        File places = new File(APPDATA, "Mozilla/Firefox/Profiles/p1/places.sqlite");
        write(new File(APPDATA, "Mozilla/Firefox/profiles.ini"), "[General]\nStartWithLastProfile=1\n\n[Profile0]\nName=default\n"
                + "IsRelative=1\nPath=Profiles/p1\n");
        places.getParentFile().mkdirs();
        // A minimal places database: row 1 is the places root, and row 2 is the menu folder under
        // it.
        sql(places, "CREATE TABLE moz_places (id INTEGER PRIMARY KEY, url TEXT);"
                + "CREATE TABLE moz_bookmarks (id INTEGER PRIMARY KEY, type INTEGER, fk INTEGER, parent INTEGER, position INTEGER, title TEXT);"
                + "CREATE TABLE moz_bookmarks_roots (root_name TEXT, folder_id INTEGER);"
                + "INSERT INTO moz_bookmarks VALUES (1, 2, NULL, 0, 0, ''), (2, 2, NULL, 1, 0, 'menu');"
                + "INSERT INTO moz_bookmarks_roots VALUES ('places', 1), ('menu', 2);");

        proxy.start();

        // Expects a Corp folder directly under menu (id 2) holding Portal, with the URL joined
        // through moz_places.
        assertEquals("Portal|https://portal.example.com/", sql(places, "SELECT b.title, p.url FROM moz_bookmarks b JOIN moz_places p "
                + "ON p.id = b.fk JOIN moz_bookmarks f ON f.id = b.parent WHERE f.title = 'Corp' AND f.parent = 2;"));
        // The browser option also runs shortcuts.vbs with a Favorites location; with no icon or
        // description, the entry ends in "||".
        assertTrue(output("ini").contains("Locations=Favorites,Favorites,True\n[Shortcuts]\nPortal|https://portal.example.com/||\n"));
        assertEquals(Arrays.asList(SUCCESS), gui.confirms);
    }

    @Test
    public void cancellingTheRequestToCloseARunningBrowserAbortsTheShortcuts() throws Exception {
        pendingJob("job8", "<configurationOptions><shortcuts addToBrowser=\"yes\"/></configurationOptions>",
                "<shortcuts><shortcut name=\"Portal\" target=\"https://portal.example.com/\"/></shortcuts>");
        new File(gatewayDir, "job8/files/images").mkdirs();
        write(new File(LOCALAPPDATA, "Google/Chrome/User Data/Local State"), "{\"profile\":{\"info_cache\":{\"Default\":{}}}}");
        new File(LOCALAPPDATA, "Google/Chrome/User Data/Default").mkdirs();
        // A copy of /bin/sleep named chrome.exe stays running for up to 60 s; the expected confirm
        // lists Google Chrome as running.
        File chrome = new File(temp.getRoot(), "chrome.exe");
        Files.copy(new File("/bin/sleep").toPath(), chrome.toPath(), StandardCopyOption.COPY_ATTRIBUTES);
        Process running = new ProcessBuilder(chrome.getPath(), "60").start();
        // Declining the close-browser confirm should give that confirm, then FAILURE, and no
        // Bookmarks file.
        gui.answer = false;
        try {
            proxy.start();
        } finally {
            // Killed in finally so the process never outlives a failing start.
            running.destroy();
        }

        assertEquals(Arrays.asList(Messages.getString("deviceconfig.windows.browsers.running.title") + ": "
                + Messages.getString("deviceconfig.windows.browsers.running.message", new Object[] { "\n\t- Google Chrome" }),
                FAILURE), gui.confirms);
        assertFalse(new File(LOCALAPPDATA, "Google/Chrome/User Data/Default/Bookmarks").exists());
    }

    @Test
    public void registeredInstallersHandleNewTagsAndReplaceBuiltInOnes() throws Exception {
        final List<String> installed = new ArrayList<String>();
        // The first lambda handles the new tag "custom"; the second overrides the built-in ipsec,
        // so no ipsec script is written. The recorded order follows manifest order.
        proxy.registerInstaller((item, options, configDir, agent) -> installed.add("custom " + item.getAttribute("name")), "custom");
        proxy.registerInstaller((item, options, configDir, agent) -> installed.add("own ipsec"), "ipsec");
        pendingJob("job9", OPTIONS, IPSEC + "<custom name=\"x\"/>");

        proxy.start();

        assertEquals(Arrays.asList("own ipsec", "custom x"), installed);
        assertEquals(Arrays.asList(SUCCESS), gui.confirms);
    }

    static String sqlite3() throws IOException {
        // Scans PATH for an executable sqlite3; the tests that need it fail with an IOException
        // when none is found.
        for (String dir : System.getenv("PATH").split(File.pathSeparator)) {
            if (new File(dir, "sqlite3").canExecute()) {
                return new File(dir, "sqlite3").getPath();
            }
        }
        throw new IOException("sqlite3 is not installed");
    }

    static String sql(File database, String statements) throws Exception {
        // All statements go in one argument, and stderr is merged so any error shows in the
        // assertion. Output is read before waitFor so a full pipe cannot stall the process.
        Process process = new ProcessBuilder(sqlite3(), database.getPath(), statements).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes()).trim();
        assertEquals(output, 0, process.waitFor());
        return output;
    }
}
