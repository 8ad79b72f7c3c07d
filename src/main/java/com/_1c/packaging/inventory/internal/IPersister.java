package com._1c.packaging.inventory.internal;

import com._1c.packaging.inventory.IComponent;
import com._1c.packaging.inventory.IInstallerComponent;
import com._1c.packaging.inventory.IProduct;
import com._1c.packaging.inventory.InventoryStructureException;

import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Each interruptible method throws InterruptedException; its Uninterruptibly twin declares no
 * checked exception, for flows that cannot pass it on.
 */
public interface IPersister {

	/**
	 * Never returns null.
	 */
	@Nonnull
	InventoryLocation loadInventoryLocation(final Path inventoryLocDir);

	void saveInventoryLocationTransactionally(final Path inventoryLocDir,
			final InventoryLocation inventoryLocation);

	/**
	 * Loads from the given file into the passed meta.
	 */
	void loadMeta(final InventoryMeta meta, final Path file) throws InterruptedException;

	/**
	 * Equivalent of loadMeta(meta, file) call for non-interruptible flow.
	 */
	void loadMetaUninterruptibly(final InventoryMeta meta, final Path file);

	/**
	 * Descriptions are read and saved per locale; the same locale string pairs a save with a later
	 * load.
	 */
	void loadDescriptions(final InventoryMeta meta, final Path file, final String locale)
			throws InterruptedException;

	/**
	 * Equivalent of loadDescriptions(meta, file, locale) call for non-interruptible flow.
	 */
	void loadDescriptionsUninterruptibly(final InventoryMeta meta, final Path file,
			final String locale);

	void saveMeta(final InventoryMeta meta);

	void saveDescriptions(final InventoryMeta meta, final String locale);

	/**
	 * Component snapshots and attributes are written through the meta, while products take an
	 * explicit target file.
	 */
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

	void loadComponentSnapshot(final InventoryMeta meta, final Path file)
			throws InterruptedException;

	/**
	 * Equivalent of loadComponentSnapshot(meta, file) call for non-interruptible flows.
	 */
	void loadComponentSnapshotUninterruptibly(final InventoryMeta meta, final Path file);

	void loadComponentsAttributes(final InventoryMeta meta, final Path file)
			throws InterruptedException;

	/**
	 * Equivalent of loadComponentsAttributes(meta, file) call for non-interruptible flows.
	 */
	void loadComponentsAttributesUninterruptibly(final InventoryMeta meta, final Path file);

	void saveComponentsAttributes(final Set<IComponent> components, final InventoryMeta meta)
			throws InterruptedException;

	/**
	 * Equivalent of saveComponentsAttributes(components, meta) call for non-interruptible flows.
	 */
	void saveComponentsAttributesUninterruptibly(final Set<IComponent> components,
			final InventoryMeta meta);

	void saveProductsSnapshot(final Set<IProduct> products, final Path file)
			throws InterruptedException;

	/**
	 * Equivalent of saveProductsSnapshot(products, file) call for non-interruptible flows.
	 */
	void saveProductsSnapshotUninterruptibly(final Set<IProduct> products, final Path file);

	void loadProductsSnapshot(final InventoryMeta meta, final Path file)
			throws InterruptedException;

	/**
	 * Equivalent of loadProductsSnapshot(meta, file) call for non-interruptible flows.
	 */
	void loadProductsSnapshotUninterruptibly(final InventoryMeta meta, final Path file);

	/**
	 * Files are keyed by Path here, while FilesSnapshot keys them by String name.
	 */
	void saveInventorySnapshot(final Map<Path, String> files, final InventoryVersion version);

	/**
	 * @throws InventoryStructureException if inventory snapshot is malformed
	 */
	void loadInventorySnapshot(final Path file, final FilesSnapshot snapshot)
			throws InventoryStructureException;

}
