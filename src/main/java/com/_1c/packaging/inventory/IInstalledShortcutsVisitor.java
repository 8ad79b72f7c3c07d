package com._1c.packaging.inventory;

/**
 * Receives each shortcut from forEachShortcut. visit declares no checked exceptions.
 */
public interface IInstalledShortcutsVisitor
{
    /**
     * Processes a shortcut.
     *
     * @param path      Shortcut path.
     * @param iconPath  Icon path.
     */
    void visit(String path, String iconPath);
}
