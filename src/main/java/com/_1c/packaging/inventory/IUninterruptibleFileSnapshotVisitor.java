package com._1c.packaging.inventory;

/**
 * Непрерываемый обработчик информации об установленных файлах.
 */
public interface IUninterruptibleFileSnapshotVisitor {

	/**
	 * Обрабатывает информацию об установленном файле.
	 *
	 * @param path путь файла
	 * @param meta информация об установленном файле
	 */
	public void visit(String path, IFileMeta meta);

}
