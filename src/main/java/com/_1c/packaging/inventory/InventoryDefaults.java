package com._1c.packaging.inventory;

import com._1c.chassis.gears.env.IEnvironment;
import com._1c.packaging.inventory.internal.OsPaths;

import java.nio.file.Path;

import javax.annotation.Nonnull;
import javax.inject.Inject;

/**
 * Инструмент для предоставления информации о настройках инвентаря по умолчанию на данной машине.
 * 
 */
public class InventoryDefaults implements IInventoryDefaults {
    
    private final IEnvironment env;
    
    @Inject
    public InventoryDefaults(IEnvironment env) {
        this.env = env;
    }

    /**
     * Возвращает путь к каталогу центрального инвентаря (общего для всей машины) по умолчанию.
     *
     * @return путь к каталогу центрального инвентаря по умолчанию
     */
    @Nonnull
    public Path centralInventoryPath() {
        // Each call builds a new OsPaths from env, so nothing is cached and every result reflects
        // env at call time.
        return new OsPaths(env).getCentralInventoryPath();
    }
    
    /**
     * Возвращает путь к каталогу инвентаря текущего пользователя (по умолчанию).
     *
     * @return путь к каталогу инвентаря текущего пользователя (по умолчанию)
     */
    @Nonnull
    public Path userInventoryPath() {
        return new OsPaths(env).getCurrentUserInventoryPath();
    }
    
    @Override
    @Nonnull
    public Path centralProductsHomePath() {
        return new OsPaths(env).getDefaultProductsHomePath(InventoryType.CENTRAL);
    }
    
    @Override
    @Nonnull
    public Path userProductsHomePath() {
        return new OsPaths(env).getDefaultProductsHomePath(InventoryType.USER);
    }
    
	@Override
	@Nonnull
	public Path productsHomePath(InventoryType type) {
		return new OsPaths(env).getDefaultProductsHomePath(type);
	}
	
	@Nonnull
	public Path inventoryPath(InventoryType type) {
		OsPaths osPaths = new OsPaths(env);
		// Any type other than CENTRAL, null included, yields the current user's inventory path.
		return (type == InventoryType.CENTRAL)
			? osPaths.getCentralInventoryPath()
		    : osPaths.getCurrentUserInventoryPath();
	}
	
}
