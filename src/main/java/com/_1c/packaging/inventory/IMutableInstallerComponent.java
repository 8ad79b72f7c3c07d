package com._1c.packaging.inventory;

import java.nio.file.Path;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Изменяемый объект, представляющий собой установленную компоненту установщика.
 * 
 */
@NotThreadSafe
public interface IMutableInstallerComponent extends
		IMutableInstalledFilesContainer,
		IMutableShortcutsContainer {
	
	/**
	 * Возвращает представление о создаваемой компоненте.
	 * 
	 * @return представление о создаваемой компоненте
	 */
	@Nonnull
	public IInstallerComponent view();
	
	/**
	 * Устанавливает пути, по которым располагается компонента в форме относительных путей в файловой системе (к файлам).
	 * 
	 * @param paths пути к файлам данного компонента (относительные в файловой системе)
	 */
	public void setPaths(List<Path> paths);
	
}
