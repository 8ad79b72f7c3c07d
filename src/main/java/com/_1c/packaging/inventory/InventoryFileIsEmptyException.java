/*
 * Signals that an inventory file is empty, passing the file and its message to the consistency
 * base; debugDescription renders a fixed text naming that file.
 */
package com._1c.packaging.inventory;

import java.nio.file.Path;

/**
 * File is empty
 */
public class InventoryFileIsEmptyException extends InventoryConsistencyException {

    public InventoryFileIsEmptyException(Path file) {
        super(file, IMessagesList.Messages.inventoryFileIsEmpty(file));
    }

    @Override
    public String debugDescription() {
        StringBuilder sb = new StringBuilder("FileIsEmptyException [");
        sb.append("file ").append(getFile()).append(" is empty]");
        return sb.toString();
    }

}
