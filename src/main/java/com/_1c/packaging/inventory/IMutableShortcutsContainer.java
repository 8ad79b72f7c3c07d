package com._1c.packaging.inventory;

import javax.annotation.concurrent.NotThreadSafe;

/**
 * Мутабельное хранилище информации о ярлыках.
 * 
 */
@NotThreadSafe
public interface IMutableShortcutsContainer {
	
	/**
	 * Добавляет информацию об установленном ярлыке.
	 * 
	 * @param shortcutName имя ярлыка
	 * @param filePath путь файла, на который ссылается ярлык
	 */
	public void addShortcutFileMeta(String shortcutName, String filePath);
	
}
