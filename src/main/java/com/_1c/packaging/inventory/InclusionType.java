package com._1c.packaging.inventory;

/**
 * Тип включения компоненты (модуля) в продукт.
 */
public enum InclusionType {
	
	/**
	 * Declaration order fixes ordinal() and the order of values().
	 */
	SINGLETON,
	
	GENERAL,
	
	MULTIVERSION
	
}
