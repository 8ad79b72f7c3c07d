/*
 * Reports an environment variable that could not be read. The variable name is kept for callers,
 * and the localized message is built from it by IMessagesList.
 */
package com._1c.packaging.inventory;

import javax.annotation.Nonnull;

/**
 * Исключение, сигнализирующее о том, что не удаётся прочитать переменную
 * окружения.
 * 
 */
public class InventoryCannotReadEnvironmentVariableException
		extends InventoryException {

	private final String variableName;

	public InventoryCannotReadEnvironmentVariableException(String variableName) {
		// The user-facing message comes from the message catalogue, while debugDescription gives a
		// fixed, non-localized form.
		super(IMessagesList.Messages.cannotReadEnvironmentVariable(variableName));
		this.variableName = variableName;
	}

	@Nonnull
	public String getVariableName() {
		return variableName;
	}

	/**
	 * For a variable named X this returns "InventoryCannotReadEnvironmentVariableException
	 * [variableName=[X]]".
	 */
	public String debugDescription() {
		StringBuilder sb =
				new StringBuilder("InventoryCannotReadEnvironmentVariableException [");
		sb.append("variableName=[").append(variableName).append(']');
		sb.append(']');
		return sb.toString();
	}

}
