/*
 * Represents the installer's own component: its key always uses the installer ID together with the
 * given version, OS and architecture, and all file operations are delegated to an
 * InstalledFilesContainerMixin. That mixin resolves relative file names against the component
 * directory that InstalledFilesLayout derives from the shared InventoryMeta's products home and
 * this key. Shortcuts are kept in insertion order, and the object serves as its own read-only
 * view.
 */
package com._1c.packaging.inventory.internal;

import com._1c.chassis.gears.versions.SemanticVersion;
import com._1c.packaging.inventory.FileType;
import com._1c.packaging.inventory.IFileSnapshotVisitor;
import com._1c.packaging.inventory.IInstalledShortcutsVisitor;
import com._1c.packaging.inventory.IInstallerComponent;
import com._1c.packaging.inventory.IMutableInstallerComponent;
import com._1c.packaging.inventory.IUninterruptibleFileSnapshotVisitor;
import com._1c.packaging.inventory.InstalledFilesLayout;
import com._1c.packaging.model.shared.Architecture;
import com._1c.packaging.model.shared.ComponentKey;
import com._1c.packaging.model.shared.OsType;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nonnull;

public class InstallerComponent
		implements
			IInstallerComponent,
			IMutableInstallerComponent {

	private final ComponentKey key;
	private final InventoryMeta meta;
	private final InstalledFilesContainerMixin installedFiles;
	private final List<InstalledShortcut> shortcuts = new ArrayList<>();
	/**
	 * Null until setPaths runs; getPaths replaces a null value with an empty list.
	 */
	private List<Path> paths;

	InstallerComponent(final SemanticVersion version, final OsType os, final Architecture arch,
			final InventoryMeta meta) {
		this.meta = meta;
		key = new ComponentKey(IInstallerComponent.INSTALLER_ID, version, os, arch);
		// The method reference captures this, so the resolver reads meta's products home at each
		// lookup rather than at construction.
		installedFiles = new InstalledFilesContainerMixin(this::resolveInstallerFile);
	}

	@Override
	public @Nonnull ComponentKey getKey() {
		return key;
	}

	@Override
	public @Nonnull String getId() {
		return key.getId();
	}

	@Override
	public @Nonnull SemanticVersion getVersion() {
		return key.getVersion();
	}

	@Override
	public @Nonnull OsType getOs() {
		return key.getOsType();
	}

	@Override
	public @Nonnull Architecture getArch() {
		return key.getArchitecture();
	}

	@Override
	public void setPaths(List<Path> paths) {
		Preconditions.checkArgument(paths != null, "paths must be not null");

		List<Path> normalizedPaths = new ArrayList<>();
		for (Path path : paths) {
			// Each path is normalized, so for example a/./b/../c is stored as a/c; the immutable
			// copy keeps later changes to the caller's list from reaching this component.
			normalizedPaths.add(path.normalize());
		}

		this.paths = ImmutableList.copyOf(normalizedPaths);
	}

	@Override
	public @Nonnull List<Path> getPaths() {
		if (paths == null) {
			// If the paths were never set, they become an empty list so callers always get a
			// non-null list.
			paths = Collections.emptyList();
		}
		return paths;
	}

	@Override
	public @Nonnull Optional<String> getActualFileSha1(String relativeFilePathName)
			throws InterruptedException {
		return installedFiles.getActualFileSha1(relativeFilePathName);
	}

	@Override
	public @Nonnull Optional<String> getActualFileSha1Uninterruptibly(String relativeFilePathName) {
		return installedFiles.getActualFileSha1Uninterruptibly(relativeFilePathName);
	}

	@Override
	public void snapshotAction(IFileSnapshotVisitor visitor) throws InterruptedException {
		installedFiles.snapshotAction(visitor);
	}

	@Override
	public void snapshotActionUninterruptibly(IUninterruptibleFileSnapshotVisitor visitor) {
		installedFiles.snapshotActionUninterruptibly(visitor);
	}

	@Override
	public String toString() {
		return new StringBuilder().append("InstallerComponent [key=[").append(key).append(']')
				.append(']').toString();
	}

	@Override
	public void addFileMeta(String pathName, String sha1, FileType type, boolean modifiable) {
		installedFiles.addFileMeta(pathName, sha1, type, modifiable);
	}

	@Override
	public void addShortcutFileMeta(String knownFolderAbsolutePath, String relativePath) {
		// Duplicates are kept and visited again, since the list does not filter them.
		shortcuts.add(new InstalledShortcut(knownFolderAbsolutePath, relativePath));
	}

	@Override
	public void forEachShortcut(IInstalledShortcutsVisitor visitor) {
		shortcuts.forEach(
				s -> visitor.visit(s.getKnownFolderName(), s.getRelativePath()));
	}

	@Override
	public boolean hasShortcuts() {
		return !shortcuts.isEmpty();
	}

	@Override
	public @Nonnull IInstallerComponent view() {
		// Returns the same mutable object, so the view reflects any later changes made through the
		// mutable interface.
		return this;
	}

	private Path resolveInstallerFile(String relativeFilePathName) {
		Path productsHome = meta.getProductsHome();
		return InstalledFilesLayout.getComponentDir(productsHome, key).resolve(relativeFilePathName);
	}

}
