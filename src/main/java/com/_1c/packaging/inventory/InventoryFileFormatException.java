package com._1c.packaging.inventory;

import java.nio.file.Path;

import javax.annotation.Nonnull;

/**
 * Исключение, сигнализирующее о том, что формат файла не соответствует ожидаемому.
 * 
 */
public class InventoryFileFormatException extends InventoryStructureException {

	/**
	 * Файл, формат которого не соответствует ожидаемому.
	 */
	private final Path file;

	/**
	 * The path is stored absolute and normalized. A relative path resolves against the working
	 * directory, and null throws NullPointerException.
	 */
	public InventoryFileFormatException(Path file, String message) {
		super(message);
		this.file = file.toAbsolutePath().normalize();
	}

	public InventoryFileFormatException(Path file, String message, Throwable cause) {
		super(message, cause);
		this.file = file.toAbsolutePath().normalize();
	}

	/**
	 * Возвращает файл, неправильный формат которого привёл к исключению.
	 *
	 * @return файл, неправильный формат которого привёл к исключению
	 */
	@Nonnull
	public Path getFile() {
		return file;
	}

}
