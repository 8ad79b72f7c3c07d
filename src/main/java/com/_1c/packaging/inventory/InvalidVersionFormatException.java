package com._1c.packaging.inventory;

import javax.annotation.Nonnull;

/**
 * Исключение, возникающее при неверном формате указанной версии.
 * 
 */
public class InvalidVersionFormatException extends InventoryStructureException {

	private final String invalidVersion;

	/**
	 * The message text comes from IMessagesList, and the raw version string is kept for
	 * getInvalidVersion().
	 */
	public InvalidVersionFormatException(String invalidVersion) {
		super(IMessagesList.Messages.invalidVersionFormat(invalidVersion));
		this.invalidVersion = invalidVersion;
	}

	/**
	 * Возвращает версию, имеющую некорректный формат.
	 *
	 * @return версия, имеющая некорректный формат
	 */
	@Nonnull
	public String getInvalidVersion() {
		return invalidVersion;
	}

	/**
	 * Example: "InvalidVersionFormatException [Invalid version format: 1.x]".
	 */
	public String debugDescription() {
		StringBuilder sb = new StringBuilder("InvalidVersionFormatException [");
		sb.append("Invalid version format: ").append(invalidVersion).append(']');
		return sb.toString();
	}

}
