package com._1c.packaging.inventory;

import java.nio.file.Path;

import javax.annotation.Nonnull;

/**
 * Исключение, сообщающее о том, что файл инвентаря имеет некорректное содержимое.
 * 
 */
public class InventoryFileCorruptedException extends InventoryConsistencyException {

	private final String actualSha1;
	private final String etalonSha1;

	public InventoryFileCorruptedException(Path file, String actualSha1,
			String etalonSha1) {
		// The message helper takes the expected checksum before the actual one, the reverse of
		// this constructor's order. Keep the order when editing.
		super(file, IMessagesList.Messages.inventoryFileCorrupted(file, etalonSha1, actualSha1));
		this.actualSha1 = actualSha1;
		this.etalonSha1 = etalonSha1;
	}

	/**
	 * Фактическая контрольная сумма файла.
	 *
	 * @return фактическая контрольная сумма файла
	 */
	@Nonnull
	public String getActualSha1() {
		return actualSha1;
	}

	/**
	 * Эталонная (ожидаемая) контрольная сумма файла.
	 *
	 * @return эталонная контрольная сумма файла
	 */
	@Nonnull
	public String getEtalonSha1() {
		return etalonSha1;
	}

	/**
	 * Example: "InventoryFileCorruptedException [file=[/abs/f] has wong checksum: actualSha1=[a],
	 * etalonSha1=[b]]".
	 */
	public String debugDescription() {
		StringBuilder sb = new StringBuilder("InventoryFileCorruptedException [");
		sb.append("file=[").append(getFile()).append("] has wong checksum:");
		sb.append(" actualSha1=[").append(actualSha1).append(']');
		sb.append(", etalonSha1=[").append(etalonSha1).append(']');
		sb.append(']');
		return sb.toString();
	}

}
