package com._1c.packaging.inventory;

import com._1c.chassis.gears.env.IEnvironment;
import com._1c.packaging.inventory.internal.IPersister;
import com._1c.packaging.inventory.internal.Inventory;
import com._1c.packaging.inventory.internal.InventoryLocation;
import com._1c.packaging.inventory.internal.yaml.YamlPersister;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.annotation.concurrent.NotThreadSafe;
import javax.inject.Inject;

/**
 * Фабрика инвентарей.
 * 
 */
@NotThreadSafe
public class InventoryFactory {
	private final IEnvironment env;
	
	@Inject
	public InventoryFactory(IEnvironment env) {
		this.env = env;
	}
	
	/**
	 * Возвращает центральный инвентарь системы. Если файла {@code inventory.loc} нет,
	 * используется каталог {@code inventory} рядом с его предполагаемым расположением.
	 * 
	 * @return центральный инвентарь системы
	 */
	public IInventory createCentralInventory() {
		InventoryDefaults def = new InventoryDefaults(env);
		// The default central path is the directory holding inventory.loc; the inventory itself
		// may be elsewhere.
		Path inventoryLocFile = def.centralInventoryPath().resolve("inventory.loc");
		return createInventoryByLocation(inventoryLocFile, InventoryType.CENTRAL);
	}
	
	/**
	 * Возвращает инвентарь текущего пользователя. Если файла {@code inventory.loc} нет,
	 * используется каталог {@code inventory} рядом с его предполагаемым расположением.
	 * 
	 * @return инвентарь текущего пользователя
	 */
	IInventory createCurrentUserInventory() {
		InventoryDefaults def = new InventoryDefaults(env);
		Path inventoryLocFile = def.userInventoryPath().resolve("inventory.loc");
		return createInventoryByLocation(inventoryLocFile, InventoryType.USER);
	}
	
	/**
	 * Возвращает центральный инвентарь, расположенный в заданном каталоге, и сохраняет
	 * это расположение в файле {@code inventory.loc}; если ранее был сохранён другой путь,
	 * он заменяется, а версия сбрасывается.
	 *
	 * @param inventoryDir путь к каталогу инвентаря
	 * @return центральный инвентарь
	 */
	public IInventory createCentralInventoryAtSpecifiedLocation(Path inventoryDir) {
		Preconditions.checkArgument(inventoryDir != null, "inventoryDir must not be null");
		InventoryType type = InventoryType.CENTRAL;
		
		InventoryDefaults def = new InventoryDefaults(env);
		Path inventoryLocDir = def.inventoryPath(type);
		Path inventoryLocFile = inventoryLocDir.resolve("inventory.loc");
		IPersister persister = new YamlPersister();
		
		InventoryLocation loc;
		// Files.exists is also false when existence cannot be determined, and that case takes the
		// new-location branch.
		if (Files.exists(inventoryLocFile)) {
			loc = persister.loadInventoryLocation(inventoryLocDir);
			// The stored root is compared with inventoryDir made absolute and normalized, so
			// differently spelled paths to the same place count as equal.
			if (!inventoryDir.toAbsolutePath().normalize().equals(loc.getRootPath())) {
				// Пути отличаются, нужно синхронизировать данные (новый путь + сброс версии).
				loc.setRootPath(inventoryDir);
				loc.setVersion(Inventory.NO_VERSION);
			}
		} else {
			loc = new InventoryLocation(inventoryDir, Inventory.NO_VERSION);
		}
		// The location file is rewritten on every call, even when nothing changed.
		persister.saveInventoryLocationTransactionally(inventoryLocDir, loc);
		// The inventory is built from what the location object holds, not from inventoryDir
		// directly.
		Inventory ret = new Inventory(loc.getRootPath(), inventoryLocDir, loc.getVersion(), type, persister, env, def);
		ret.loadVersionsList(false);
		return ret;
	}
	
	/**
	 * Возвращает инвентарь по файлу расположения {@code inventory.loc}.
	 *
	 * @param inventoryLocFile путь к файлу {@code inventory.loc}
	 *
	 * @param type тип инвентаря
	 * @return инвентарь, расположение которого задано указанным файлом
	 */
	@VisibleForTesting
	IInventory createInventoryByLocation(Path inventoryLocFile, InventoryType type) {
		Preconditions.checkArgument(inventoryLocFile != null, "inventoryLocFile must not be null");
		Preconditions.checkArgument(type != null, "type must not be null");
		
		// For a bare relative file name getParent() returns null, and the resolve below would then
		// throw NullPointerException.
		Path inventoryLocDir = inventoryLocFile.getParent();
		
		Path inventoryDir;
		int inventoryVersion;
		if (Files.exists(inventoryLocFile)) {
			InventoryLocation location = new YamlPersister().loadInventoryLocation(inventoryLocDir);
			inventoryDir = location.getRootPath();
			inventoryVersion = location.getVersion();
		} else {
			// Without inventory.loc, the inventory is taken to be the "inventory" directory beside
			// it, with no version.
			inventoryDir = inventoryLocDir.resolve("inventory"); 
			inventoryVersion = Inventory.NO_VERSION;
		}
		Inventory ret = new Inventory(inventoryDir, inventoryLocDir, inventoryVersion, type, new YamlPersister(), env, new InventoryDefaults(env));
		ret.loadVersionsList(false);
		return ret;
	}
	
	/**
	 * Записывает в каталог inventoryLocDir файл расположения инвентаря, указывающий
	 * на каталог {@code inventory} внутри него, с версией 0.
	 *
	 * @param inventoryLocDir каталог для файла расположения инвентаря
	 */
	@VisibleForTesting
	void createInventoryForce(Path inventoryLocDir) {
		Preconditions.checkArgument(inventoryLocDir != null, "inventoryLocDir must not be null");
		// Any existing inventory.loc in this directory is replaced.
		InventoryLocation loc = new InventoryLocation(inventoryLocDir.resolve("inventory"), Inventory.NO_VERSION);
		new YamlPersister().saveInventoryLocationTransactionally(inventoryLocDir, loc);
	}
	
}
