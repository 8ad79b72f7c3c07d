package com._1c.packaging.inventory;

import javax.annotation.concurrent.NotThreadSafe;

/**
 * Not thread safe. Confine use to one thread or synchronize externally.
 */
@NotThreadSafe
public interface IInstalledShortcutsContainer
{
    /**
     * Visits all shortcuts.
     *
     * @param visitor shortcuts visitor.
     */
    void forEachShortcut(IInstalledShortcutsVisitor visitor);

    /**
     * Tells if there are any shortcuts.
     * 
     * @return {@code true} if there are shortcuts.
     */
    boolean hasShortcuts();
}
