package com._1c.packaging.inventory;

/**
 * Исключение, сообщающее о том, что в инвентаре установлена неизвестная ему
 * особенность или версия формата, которую он не может обработать.
 * 
 */
public class InventoryFeaturesExtensionException extends InventoryException {

	/**
	 * The message is passed through as is; no file or cause is attached.
	 */
	public InventoryFeaturesExtensionException(String message) {
		super(message);
	}

}
