package com._1c.packaging.inventory;

import javax.annotation.concurrent.NotThreadSafe;

/**
 * Мутабельное хранилище информации об установленных файлах.
 * 
 */
@NotThreadSafe
public interface IMutableInstalledFilesContainer {
	
	/**
	 * Добавляет файл к хранилищу информации об установленных файлах.
	 * 
	 * @param path путь файла
	 * @param checksum контрольная сумма
	 * @param type тип файла
	 * @param executable признак того, что файл исполняемый
	 */
	public void addFileMeta(String path, String checksum, FileType type, boolean executable);
	
}
