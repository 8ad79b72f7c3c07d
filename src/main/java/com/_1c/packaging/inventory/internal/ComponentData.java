package com._1c.packaging.inventory.internal;

import com._1c.chassis.gears.bytesize.ByteSize;
import com._1c.packaging.inventory.IInstalledShortcutsVisitor;
import com._1c.packaging.inventory.InclusionType;
import com._1c.packaging.inventory.InstalledFilesLayout;
import com._1c.packaging.inventory.RingModuleInfo;
import com._1c.packaging.model.shared.ComponentKey;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.annotation.Nonnull;

/**
 * Class to wrap component data that needs to be persisted.
 */
class ComponentData implements IPersistentData {

    // ====================================================================================
    // PRIVATE FIELDS
    // ====================================================================================

    /**
     * Component unique id containing id, version, os and architecture.
     */
    private final ComponentKey key;

    /**
     * Inclusion type for the component.
     */
    private final InclusionType inclusionType;

    /**
     * Dependencies of component.
     */
    private final Map<ComponentKey, Component> dependencies = new LinkedHashMap<>();

    /**
     * Component localization information.
     */
    private final Localization localization = new Localization();

    /**
     * Files described in meta-info for this component.
     */
    private final InstalledFilesContainerMixin installedFiles;

    /**
     * Shortcuts of the component keyed by their identifiers.
     */
    private final Map<String, InstalledShortcut> shortcuts = new TreeMap<>();

    /**
     * Inventory's version.
     */
    private final InventoryVersion inventoryVersion;

    /**
     * Paths that should be used in place of built-in default.
     */
    private List<Path> paths;

    /**
     * Modules for RING launcher.
     */
    private List<RingModuleInfo> ringModules;

    /**
     * Size of files from meta file
     */
    private final ByteSize size;

    /**
     * Creates component data class object.
     * @param componentKey Unique component key
     * @param inclusionType Inclusion type for the component
     * @param inventoryVersion Component's inventory
     * @param size Size of files from meta file
     */
    ComponentData(
            final ComponentKey componentKey, final InclusionType inclusionType,
            final InventoryVersion inventoryVersion, final ByteSize size) {
        Preconditions.checkArgument(componentKey != null, "componentKey must not be null");
        Preconditions.checkArgument(inclusionType != null, "inclusionType must not be null");
        Preconditions.checkArgument(inventoryVersion != null,
            "inventoryVersion must not be null");
        Preconditions.checkArgument(size != null, "size must not be null");

        key = componentKey;
        this.inclusionType = inclusionType;
        this.inventoryVersion = inventoryVersion;
        // Files resolve against this component's directory under the products home, which is read
        // from the inventory metadata at each resolution.
        installedFiles = new InstalledFilesContainerMixin(this::resolveComponentFile);
        this.size = size;
    }

    /**
     * @return inclusion type for the component.
     */
    @Nonnull
    InclusionType inclusionType() {
        return inclusionType;
    }

    /**
     * @return dependencies of this component.
     */
    @Nonnull
    Map<ComponentKey, Component> dependencies() {
        // Returns the live map, and Component adds and removes dependencies through it directly.
        return dependencies;
    }

    /**
     * @return the component localization information bundle.
     */
    @Nonnull
    Localization localization() {
        return localization;
    }

    /**
     * @return snapshot of the files described bu this component.
     */
    @Nonnull
    InstalledFilesContainerMixin installedFiles() {
        return installedFiles;
    }

    /**
     * Adds shortcut for the component.
     * @param knownFolderAbsolutePath Absolute path of the known folder for the shortcut.
     * @param relativePath Relative path of the shortcut.
     */
    void addShortcut(String knownFolderAbsolutePath, String relativePath) {
        // Shortcuts are keyed by identifier, so adding one with an existing identifier replaces
        // it. The TreeMap makes forEachShortcut visit them sorted by identifier.
        InstalledShortcut s = new InstalledShortcut(knownFolderAbsolutePath, relativePath);
        shortcuts.put(s.getIdentifier(), s);
    }

    /**
     * Visits all the shortcuts associated with the component.
     * @param action Visitor for shortcuts visits.
     */
    void forEachShortcut(IInstalledShortcutsVisitor action) {
        shortcuts.values().forEach(s -> action.visit(s.getKnownFolderName(), s.getRelativePath()));
    }

    /**
     * @return <tt>true</tt> if there is at least one shortcut for this component.
     */
    boolean hasShortcuts() {
        return !shortcuts.isEmpty();
    }

    /**
     * Sets paths that should be used in place of built-in default. Paths are normalized.
     * @param paths Paths to set. Can't be null.
     */
    void setPaths(final List<Path> paths) {
        Preconditions.checkArgument(paths != null, "paths must be not null");
        // Each path is normalized, e.g. "a/./b/../c" becomes "a/c", and a null element throws
        // NullPointerException. The stored list is an immutable copy, so later changes to the
        // caller's list are not seen.
        final List<Path> normalizedPaths = new ArrayList<>();
        for (Path path : paths) {
            normalizedPaths.add(path.normalize());
        }
        this.paths = ImmutableList.copyOf(normalizedPaths);
    }

    /**
     * @return user-defined paths, or an empty list if none were set
     * @see #setPaths(List)
     */
    @Nonnull
    List<Path> getPaths() {
        // Never returns null. An empty list stands in until setPaths is called.
        if (paths == null) {
            paths = Collections.emptyList();
        }
        return paths;
    }

    /**
     * Gets modules for RING launcher
     * @return modules for RING launcher
     */
    @Nonnull
    List<RingModuleInfo> getRingModules() {
        if (ringModules == null) {
            ringModules = Collections.emptyList();
        }
        return ringModules;
    }

    /**
     * Sets modules for RING launcher
     * @param ringModules modules for RING launcher
     */
    void setRingModules(final List<RingModuleInfo> ringModules) {
        Preconditions.checkArgument(ringModules != null, "ringModules must be not null");
        // Stored as an immutable copy. ImmutableList.copyOf rejects null elements.
        this.ringModules = ImmutableList.copyOf(ringModules);
    }

    @Nonnull
    ByteSize getSize() {
        return size;
    }

    @Override
    public void deleteData() {
        // Removes this component's version data from the inventory metadata by key. The in-memory
        // fields here are left as they are.
        inventoryVersion.getMutableMetadata().clearComponentVersionData(key);
    }

    // Returns null if interrupted while reading the metadata; the interrupt flag is restored.
    private Path resolveComponentFile(String relativePath) {
        try {
            // The result is the component directory that InstalledFilesLayout derives from the
            // products home and the key, with relativePath appended.
            final Path productsHome = inventoryVersion.getMetadata().getProductsHome();
            return InstalledFilesLayout.getComponentDir(productsHome, key)
                    .resolve(relativePath);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }
}
