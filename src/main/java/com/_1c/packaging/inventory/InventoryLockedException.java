/*
 * Signals that another process holds the inventory lock, keeping the locked file as an absolute
 * normalized path for getFile and the debug text.
 */
package com._1c.packaging.inventory;

import java.nio.file.Path;

import javax.annotation.Nonnull;

/**
 * Is thrown when the inventory is locked by another process
 */
public class InventoryLockedException extends InventoryException {

    private final Path file;

    public InventoryLockedException(Path file) {
        super(IMessagesList.Messages.inventoryLocked(file));
        // A relative path is resolved against the working directory at construction time.
        this.file = file.toAbsolutePath().normalize();
    }

    @Nonnull
    public Path getFile() {
        return file;
    }

    @Override
    public String debugDescription() {
        StringBuilder sb = new StringBuilder("InventoryLockedException [");
        sb.append("file=[").append(file).append("] is locked. Another process is working with the registry.");
        return sb.toString();
    }
}
