package com._1c.packaging.inventory;

/**
 * Type of inventory
 */
public enum InventoryType {
    /**
     * Global accounting registry installed in common location for several users
     */
    CENTRAL,
    /**
     * Accounting database in user's home directory
     */
    USER
}
