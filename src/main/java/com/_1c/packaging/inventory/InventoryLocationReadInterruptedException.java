/*
 * Signals that reading the location lock file was interrupted, carrying the underlying cause and
 * the file as an absolute normalized path.
 */
package com._1c.packaging.inventory;

import java.nio.file.Path;

import javax.annotation.Nonnull;

/**
 * Is thrown when reading the location lock file is interrupted
 */
public class InventoryLocationReadInterruptedException extends InventoryException {

    private final Path file;

    public InventoryLocationReadInterruptedException(Path file, Throwable cause) {
        super(IMessagesList.Messages.inventoryLocationReadInterrupted(file), cause);
        // A relative path is resolved against the working directory here, after the message was
        // already built from the path as passed.
        this.file = file.toAbsolutePath().normalize();
    }

    @Nonnull
    public Path getFile() {
        return file;
    }

    @Override
    public String debugDescription() {
        StringBuilder sb = new StringBuilder("InventoryLocaltionReadException [");
        sb.append("Reading lock file file=[").append(file).append("] is broken. Try to read file lately.");
        return sb.toString();
    }
}
