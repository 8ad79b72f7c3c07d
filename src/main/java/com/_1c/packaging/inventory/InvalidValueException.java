package com._1c.packaging.inventory;

import java.nio.file.Path;

import javax.annotation.Nonnull;

/**
 * Исключение, сообщающее о том, что атрибут имеет недопустимое значение.
 * 
 */
public class InvalidValueException extends InventoryFileFormatException {

	private final String attrName;
	private final String invalidValue;

	/**
	 * The message is built from the raw arguments. getFile() returns the absolute, normalized path
	 * set by the superclass.
	 */
	public InvalidValueException(Path file, String attrName, String invalidValue) {
		super(file, IMessagesList.Messages.invalidValue(file, attrName, invalidValue));
		this.attrName = attrName;
		this.invalidValue = invalidValue;
	}

	public InvalidValueException(Path file, String attrName, String invalidValue, Throwable cause) {
		super(file, IMessagesList.Messages.invalidValue(file, attrName, invalidValue), cause);
		this.attrName = attrName;
		this.invalidValue = invalidValue;
	}

	/**
	 * Значение атрибута, не являющееся корректным.
	 *
	 * @return значение атрибута, не являющееся корректным
	 */
	@Nonnull
	public String getInvalidValue() {
		return invalidValue;
	}

	/**
	 * Возвращает имя атрибута, значение которого некорректно.
	 *
	 * @return имя атрибута, значение которого некорректно
	 */
	@Nonnull
	public String getAttrName() {
		return attrName;
	}

	/**
	 * Example: "InvalidValueException [Attribute [size] in file [/abs/f] has invalid value [x]]".
	 * A null attribute or value is printed as "null".
	 */
	public String debugDescription() {
		StringBuilder sb = new StringBuilder("InvalidValueException [");
		sb.append("Attribute [").append(attrName).append("] in file [").append(getFile().toString());
		sb.append("] has invalid value [").append(invalidValue).append("]]");
		return sb.toString();
	}

}
