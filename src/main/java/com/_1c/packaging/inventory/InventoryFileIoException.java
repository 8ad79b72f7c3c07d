/*
 * Wraps an IOException raised while working with an inventory file. The path goes to the
 * superclass, and the localized message includes the IOException's own message.
 */
package com._1c.packaging.inventory;

import java.io.IOException;
import java.nio.file.Path;

/**
 * Исключение, сигнализирующее об ошибке ввода-вывода при работе с файлом инвентаря.
 * 
 */
public class InventoryFileIoException extends InventoryConsistencyException {

	public InventoryFileIoException(Path file, IOException cause) {
		// The IOException is passed on as the cause, so debugDescription can read its message back
		// through getCause().
		super(file, IMessagesList.Messages.inventoryFileIo(file, cause.getMessage()), cause);
	}

	public String debugDescription() {
		StringBuilder sb = new StringBuilder("InventoryFileIOException [");
		sb.append("file=[").append(getFile()).append(']');
		// getCause() is the IOException given to the constructor; a null message is appended as
		// the text "null".
		sb.append(", cause=[").append(getCause().getMessage()).append(']');
		sb.append(']');
		return sb.toString();
	}

}
