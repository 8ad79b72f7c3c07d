package com._1c.packaging.inventory;

import com._1c.packaging.model.shared.Architecture;
import com._1c.packaging.model.shared.ComponentKey;
import com._1c.packaging.model.shared.ProductKey;
import com.google.common.base.Preconditions;

import java.nio.file.Path;

import javax.annotation.Nonnull;

/**
 * Класс, предоставляющий информацию о расположении файлов в файловой системе.
 * 
 */
public final class InstalledFilesLayout {

	/**
	 * Возвращает путь к каталогу, соответствующему продукту с заданным
	 * {@code productKey}.
	 * 
	 * @param productsHome путь к каталогу продуктов (абсолютный)
	 * @param productKey идентификатор продукта
	 * 
	 * @throws IllegalArgumentException если на вход был передан {@code null}
	 *
	 * @throws IllegalArgumentException если указан неабсолютный путь
	 *
	 * @return путь к каталогу, в котором должны находиться файлы заданного продукта
	 */
	@Nonnull
	public static Path getProductDir(Path productsHome, ProductKey productKey) {
		// The null check must stay before isAbsolute(), or a null productsHome fails with
		// NullPointerException instead of IllegalArgumentException.
		Preconditions.checkArgument(productsHome != null, "productsHome must not be null");
		Preconditions.checkArgument(productsHome.isAbsolute(), "productsHome is not absolute: %s", productsHome);
		Preconditions.checkArgument(productKey != null, "productKey must not be null");
		
		// Example: id "app" with a version whose string form is 1.0.0 gives "app-1.0.0". Any
		// architecture other than ANYARCH adds "-" and its name.
		String dir = productKey.getId() + "-" + productKey.getVersion();
		if (productKey.getArchitecture() != Architecture.ANYARCH) {
			dir = dir + "-" + productKey.getArchitecture().getName();
		}
		
		// Products live under "products" and components under "components", so a product and a
		// component with the same id and version get different directories.
		return productsHome.resolve("products").resolve(dir);
	}
	
	/**
	 * Возвращает путь к каталогу, соответствующему компоненте с заданным идентификатором
	 * {@code componentKey}.
	 * 
	 * @param productsHome путь к каталогу продуктов (абсолютный)
	 * @param componentKey идентификатор компоненты
	 * 
	 * @throws IllegalArgumentException если на вход был передан {@code null}
	 *
	 * @throws IllegalArgumentException если указан неабсолютный путь
	 *
	 * @return путь к каталогу, в котором должны находиться файлы заданной компоненты
	 */
	@Nonnull
	public static Path getComponentDir(Path productsHome, ComponentKey componentKey) {
		// Same checks and order as getProductDir: null first, then absoluteness.
		Preconditions.checkArgument(productsHome != null, "productsHome must not be null");
		Preconditions.checkArgument(productsHome.isAbsolute(), "productsHome is not absolute: %s", productsHome);
		Preconditions.checkArgument(componentKey != null, "componentKey must not be null");
		
		String dir = componentKey.getId() + "-" + componentKey.getVersion();
		if (componentKey.getArchitecture() != Architecture.ANYARCH) {
			dir = dir + "-" + componentKey.getArchitecture().getName();
		}
		
		// Example: "<productsHome>/components/app-1.0.0" for an ANYARCH component.
		return productsHome.resolve("components").resolve(dir);
	}
	
	private InstalledFilesLayout() {
		// Вспомогательный класс.
	}
	
}
