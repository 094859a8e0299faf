/*
 * Installs Windows shortcuts by writing a header and one line per shortcut element into
 * shortcuts.ini in the config directory. It then runs shortcuts.vbs through wscript.exe on that
 * file, and deletes the file if it still exists. The constructor fixes the Locations header
 * values, and the options supply the rest of the header. A failed write aborts the install with a
 * ConfigurationInstallationException before the script runs.
 */
package com.valrivik.enterprise.deviceconfig.agent;

import com.valrivik.agent.client.Agent;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class WindowsShortcutInstaller implements ShortcutInstaller {

	final private static Log LOG = LogFactory.getLog(WindowsShortcutInstaller.class);

	/**
	 * Separates the four fields of each shortcut line: name, target, icon file, description.
	 */
	final private static char FIELD_SEPARATOR = '|';

	private final String location;

	private final String description;

	private final boolean addIcon;
	
	public WindowsShortcutInstaller(String location, String description, boolean addIcon) {
		this.location = location;
		this.description = description;
		this.addIcon = addIcon;
	}

	public void install(NodeList shortcutElements,
			DeviceConfigurationAgentOptions options, File configDir, Agent agent) throws ConfigurationInstallationException {

		// With no elements, no INI file is written and the script is not run.
		if(shortcutElements == null || shortcutElements.getLength() == 0)
			return;

		File iniFile = new File(configDir, "shortcuts.ini");
		FileWriter iniWriter = null;
		try {
			iniWriter = new FileWriter(iniFile);
			writeIniHeader(iniWriter, options);
			for(int i = 0; i < shortcutElements.getLength(); i++) {

				Element shortcut = (Element)shortcutElements.item(i);
				// A shortcut named Mail with target mail.exe, icon mail.ico and description Email
				// becomes the line "Mail|mail.exe|mail.ico|Email".
				String iniEntry = shortcut.getAttribute("name") + FIELD_SEPARATOR +
				shortcut.getAttribute("target") + FIELD_SEPARATOR +
				shortcut.getAttribute("iconFile") + FIELD_SEPARATOR +
				shortcut.getAttribute("description") + "\n";
				
				iniWriter.write(iniEntry);
			}
			// Closing flushes the entries, so a failure here fails the install before the script runs.
			iniWriter.close();
		} catch (IOException e) {
			throw new ConfigurationInstallationException(
					Messages.getString("deviceconfig.windows.shortcuts.name"),
					Messages.getString("deviceconfig.windows.shortcuts.iniwritefail"),
					e);
		} finally {
			if(iniWriter != null) {
				try {
					// Releases the file after a failed write; the writer was already closed otherwise.
					iniWriter.close();
				} catch (IOException e) {}
			}
		}

		// Only the file's bare name is passed, because the command runs in the config directory,
		// where the INI file was written.
		String[] args = new String[] {
				"wscript.exe",
				"shortcuts.vbs",
				iniFile.getName()
		};
		
		ExecutableConfigurationInstaller installer = new ExecutableConfigurationInstaller();
		installer.executeCommand(args, iniFile.getParentFile(),
				Messages.getString("deviceconfig.windows.shortcuts.name"), true);

		// Failing to delete the file is only logged and does not fail the install.
		if(iniFile.exists()) {
			if(!iniFile.delete())
				LOG.warn("Failed to delete file: " + iniFile.getName());
		}
	}

	private void writeIniHeader(Writer writer, DeviceConfigurationAgentOptions options) throws IOException {
		writer.write("[Conf]\n");
		writer.write("RemoveExisting=" + (options.isReplaceExistingShortcuts() ? "True" : "False") + "\n");
		writer.write("CreateInFolder=" + (options.isGroupShortcutsInFolder() ? "True" : "False") + "\n");
		writer.write("FolderName=" + options.getShortcutFolderName() + "\n");
		// Location "Desktop", description "My desktop" and addIcon true give "Locations=Desktop,My
		// desktop,True".
		writer.write("Locations=" + location + "," + description + "," + (addIcon ? "True" : "False") + "\n");
		writer.write("[Shortcuts]\n");
	}
}
