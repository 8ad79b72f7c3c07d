package com._1c.packaging.inventory;

/**
 * Base of the inventory exceptions.
 */
public class InventoryException extends RuntimeException {

    public InventoryException(String message) {
        super(message);
    }

    public InventoryException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Describes the exception for debugging.
     *
     * @return debug description
     */
    public String debugDescription() {
        StringBuilder sb = new StringBuilder(getClass().getSimpleName()).append(" [");
        sb.append("message=[").append(getMessage()).append(']');
        sb.append(']');
        return sb.toString();
    }
}
