/*
 * Signals that the inventory location is locked, keeping the file as an absolute normalized path
 * for getFile and the debug text.
 */
package com._1c.packaging.inventory;

import java.nio.file.Path;

import javax.annotation.Nonnull;

/**
 * Is thrown when the inventory location is locked
 */
public class InventoryLocationLockedException extends InventoryException {

    private final Path file;

    public InventoryLocationLockedException(Path file) {
        super(IMessagesList.Messages.inventoryLocationLocked(file));
        // Normalizing after the super call means the message uses the path as passed, while
        // getFile returns the resolved form.
        this.file = file.toAbsolutePath().normalize();
    }

    @Nonnull
    public Path getFile() {
        return file;
    }

    @Override
    public String debugDescription() {
        StringBuilder sb = new StringBuilder("InventoryLocationLockedException [");
        sb.append("file=[").append(file).append("] is locked. Try to reacquire lately.");
        return sb.toString();
    }
}
