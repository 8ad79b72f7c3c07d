/*
 * Signals an inventory file judged too big, keeping the reported size beside the file held by the
 * consistency base so both appear in the debug text.
 */
package com._1c.packaging.inventory;

import java.nio.file.Path;

/**
 * Inventory file is too big
 */
public class InventoryFileTooBigException extends InventoryConsistencyException {

    /**
     * Size exactly as the caller passed it; no range or unit is checked here.
     */
    private final long size;

    public InventoryFileTooBigException(Path file, long size) {
        super(file, IMessagesList.Messages.inventoryFileTooBig(file, size));
        this.size = size;
    }

    @Override
    public String debugDescription() {
        StringBuilder sb = new StringBuilder("InventoryFileTooBigException [");
        sb.append("size=[").append(size).append(']');
        sb.append(", file=[").append(getFile()).append(']');
        sb.append(']');
        return sb.toString();
    }
}
