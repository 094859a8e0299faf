/*
 * Mutable holder for shortcut installation choices, filled through setters and read by the
 * installers. Every flag starts false and the folder name starts null until it is set, so an
 * untouched instance asks for no grouping, no replacement and no destinations.
 */
package com.valrivik.enterprise.deviceconfig.agent;

/**
 * Used to pass installer options from Agent class to installer method
 * 
 */
public class DeviceConfigurationAgentOptions {
    /**
     * Together with groupShortcutsInFolder, this decides whether ChromeBookmarkManager drops a
     * same-named folder or reuses it; on its own it has no effect on the bookmark bar.
     */
    private boolean replaceExistingShortcuts;
    private boolean groupShortcutsInFolder;
    /**
     * Read only when groupShortcutsInFolder is true, and then it must be non-null because
     * ChromeBookmarkManager calls equals on it.
     */
    private String shortcutFolderName;

    /**
     * Destination and launch flags are independent booleans; any combination, including none, can
     * be set.
     */
    private boolean addToStartMenu;
    private boolean addToDesktop;
    private boolean addToBrowser;
    private boolean launchAllowed;

    public void setReplaceExistingShortcuts(boolean replaceExistingShortcuts) {
        this.replaceExistingShortcuts = replaceExistingShortcuts;
    }

    public boolean isReplaceExistingShortcuts() {
        return replaceExistingShortcuts;
    }

    public void setGroupShortcutsInFolder(boolean groupShortcutsInFolder) {
        this.groupShortcutsInFolder = groupShortcutsInFolder;
    }

    public boolean isGroupShortcutsInFolder() {
        return groupShortcutsInFolder;
    }

    public void setShortcutFolderName(String shortcutFolderName) {
        this.shortcutFolderName = shortcutFolderName;
    }

    public String getShortcutFolderName() {
        return shortcutFolderName;
    }

    public void setAddToStartMenu(boolean addToStartMenu) {
        this.addToStartMenu = addToStartMenu;
    }

    public boolean isAddToStartMenu() {
        return addToStartMenu;
    }

    public void setAddToBrowser(boolean addToBrowser) {
        this.addToBrowser = addToBrowser;
    }

    public boolean isAddToBrowser() {
        return addToBrowser;
    }

    public boolean isAddToDesktop() {
        return addToDesktop;
    }

    public void setAddToDesktop(boolean addToDesktop) {
        this.addToDesktop = addToDesktop;
    }

    public void setLaunchAllowed(boolean launchAllowed) {
        this.launchAllowed = launchAllowed;
    }

    public boolean isLaunchAllowed() {
        return launchAllowed;
    }
}
