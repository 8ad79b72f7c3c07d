package com._1c.packaging.inventory;

/**
 * Mean that something is wrong with inventory
 */
public class InventoryStructureException extends InventoryException {

    /**
     * The message is used as given, not looked up in IMessagesList.
     */
    public InventoryStructureException(String message) {
        super(message);
    }

    public InventoryStructureException(String message, Throwable cause) {
        super(message, cause);
    }
}
