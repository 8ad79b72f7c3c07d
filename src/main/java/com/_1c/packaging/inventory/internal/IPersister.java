package com._1c.packaging.inventory.internal;

import com._1c.packaging.inventory.IComponent;
import com._1c.packaging.inventory.IInstallerComponent;
import com._1c.packaging.inventory.IProduct;
import com._1c.packaging.inventory.InventoryStructureException;

import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

public interface IPersister {

	@Nonnull
	InventoryLocation loadInventoryLocation(final Path inventoryHome);

	void saveInventoryLocationTransactionally(final Path inventoryHome,
			final InventoryLocation inventoryLocation);

	void loadMeta(final InventoryMeta meta, final Path inventoryHome) throws InterruptedException;

	/**
	 * Equivalent of loadMeta(meta, inventoryHome) call for non-interruptible flow.
	 */
	void loadMetaUninterruptibly(final InventoryMeta meta, final Path inventoryHome);

	void loadDescriptions(final InventoryMeta meta, final Path inventoryHome, final String locale)
			throws InterruptedException;

	/**
	 * Equivalent of loadDescriptions(meta, inventoryHome, locale) call for non-interruptible flow.
	 */
	void loadDescriptionsUninterruptibly(final InventoryMeta meta, final Path inventoryHome,
			final String locale);

	void saveMeta(final InventoryMeta meta);

	void saveDescriptions(final InventoryMeta meta, final String locale);

	void saveComponentsSnapshot(final Set<IComponent> components, final InventoryMeta meta)
			throws InterruptedException;

	/**
	 * Equivalent of saveComponentsSnapshot(components, meta) call for non-interruptible flows.
	 */
	void saveComponentsSnapshotUninterruptibly(final Set<IComponent> components,
			final InventoryMeta meta);

	void saveInstallerComponentSnapshot(IInstallerComponent component, InventoryMeta meta)
			throws InterruptedException;

	/**
	 * Equivalent of saveInstallerComponentSnapshot(component, meta) call for non-interruptible
	 * flows.
	 */
	void saveInstallerComponentSnapshotUninterruptibly(IInstallerComponent component,
			InventoryMeta meta);

	void saveInstallerComponentsAttributes(IInstallerComponent component, InventoryMeta meta)
			throws InterruptedException;

	/**
	 * Equivalent of saveInstallerComponentsAttributes(component, meta) call for non-interruptible
	 * flows.
	 */
	void saveInstallerComponentsAttributesUninterruptibly(IInstallerComponent component,
			InventoryMeta meta);

	void loadComponentSnapshot(final InventoryMeta meta, final Path inventoryHome)
			throws InterruptedException;

	/**
	 * Equivalent of loadComponentSnapshot(meta, inventoryHome) call for non-interruptible flows.
	 */
	void loadComponentSnapshotUninterruptibly(final InventoryMeta meta, final Path inventoryHome);

	void loadComponentsAttributes(final InventoryMeta meta, final Path inventoryHome)
			throws InterruptedException;

	void loadComponentsAttributesUninterruptibly(final InventoryMeta meta, final Path inventoryHome);

	void saveComponentsAttributes(final Set<IComponent> components, final InventoryMeta meta)
			throws InterruptedException;

	/**
	 * Equivalent of saveComponentsAttributes(components, meta) call for non-interruptible flows.
	 */
	void saveComponentsAttributesUninterruptibly(final Set<IComponent> components,
			final InventoryMeta meta);

	void saveProductsSnapshot(final Set<IProduct> products, final Path inventoryHome)
			throws InterruptedException;

	/**
	 * Equivalent of saveProductsSnapshot(products, inventoryHome) call for non-interruptible flows.
	 */
	void saveProductsSnapshotUninterruptibly(final Set<IProduct> products, final Path inventoryHome);

	void loadProductsSnapshot(final InventoryMeta meta, final Path inventoryHome)
			throws InterruptedException;

	/**
	 * Equivalent of loadProductsSnapshot(meta, inventoryHome) call for non-interruptible flows.
	 */
	void loadProductsSnapshotUninterruptibly(final InventoryMeta meta, final Path inventoryHome);

	void saveInventorySnapshot(final Map<Path, String> files, final InventoryVersion version);

	/**
	 * @throws InventoryStructureException if inventory snapshot is malformed
	 */
	void loadInventorySnapshot(final Path inventoryHome, final FilesSnapshot snapshot)
			throws InventoryStructureException;

}
