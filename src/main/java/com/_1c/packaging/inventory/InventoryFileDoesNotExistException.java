/*
 * Signals that an inventory file is missing. The superclass stores the path as absolute and
 * normalized, and both the localized message and debugDescription report it.
 */
package com._1c.packaging.inventory;

import java.nio.file.Path;

/**
 * Исключение, сигнализирующее о том, что файл инвентаря не существует.
 * 
 */
public class InventoryFileDoesNotExistException
		extends InventoryConsistencyException {

	public InventoryFileDoesNotExistException(Path file) {
		super(file, IMessagesList.Messages.inventoryFileDoesNotExist(file));
	}

	/**
	 * getFile() returns the absolute, normalized path, so a relative argument still appears here
	 * in full.
	 */
	public String debugDescription() {
		StringBuilder sb = new StringBuilder("InventoryFileDoesNotExistException [");
		sb.append("file ").append(getFile()).append(" does not exist]");
		return sb.toString();
	}

}
