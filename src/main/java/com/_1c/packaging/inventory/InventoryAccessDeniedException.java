package com._1c.packaging.inventory;

import java.nio.file.Path;

/**
 * Исключение, сигнализирующее о том, что доступ к файлу инвентаря невозможен.
 * 
 */
public class InventoryAccessDeniedException extends InventoryException {

	/**
	 * The cause is kept, and the message names only the inventory file.
	 */
	public InventoryAccessDeniedException(Path inventoryFile, Throwable cause) {
		super(IMessagesList.Messages.noAccessToInventoryFile(inventoryFile), cause);
	}

}
