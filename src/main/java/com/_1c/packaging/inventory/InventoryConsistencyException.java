package com._1c.packaging.inventory;

import java.nio.file.Path;

import javax.annotation.Nonnull;

/**
 * Общее исключение, сигнализирующее о том, что инвентарь находится в некорректном
 * состоянии и с данным инвентарём не удаётся производить операции.
 * 
 */
public class InventoryConsistencyException extends InventoryStructureException {
	
	/**
	 * Файл, при обработке которого возникло исключение.
	 */
	private final Path file;
	
	/**
	 * The path is made absolute and normalized here, so getFile() does not depend on how the
	 * caller spelled it. A relative path is resolved against the working directory at
	 * construction. A null file throws NullPointerException.
	 */
	public InventoryConsistencyException(Path file, String message) {
		super(message);
		this.file = file.toAbsolutePath().normalize();
	}
	
	public InventoryConsistencyException(Path file, String message, Throwable cause) {
		super(message, cause);
		this.file = file.toAbsolutePath().normalize();
	}
	
	/**
	 * Возвращает файл, при обработке которого возникло исключение.
	 * 
	 * @return файл, при обработке которого возникло исключение (абсолютный, нормализованный)
	 */
	@Nonnull
	public Path getFile() {
		return file;
	}
	
}
