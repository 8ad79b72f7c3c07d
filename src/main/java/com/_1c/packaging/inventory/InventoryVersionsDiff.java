/*
 * Computes and holds the difference between two inventory versions: a change of installer
 * component, distros registered or unregistered, products installed or uninstalled whole, and
 * products whose component sets changed. create reads each version's metadata through
 * populateVersionDistrosAndProductsAndGetInstaller into working maps and sets, treating a null
 * version as empty. It then derives every result with set differences and hands them to the
 * private constructor. The getters return unmodifiable views of the outer sets and maps, built
 * once in create.
 */
package com._1c.packaging.inventory;

import com._1c.packaging.model.shared.ComponentKey;
import com._1c.packaging.model.shared.DistroKey;
import com._1c.packaging.model.shared.ProductKey;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

@Immutable
public final class InventoryVersionsDiff { // NOSONAR

    /**
     * Key of the installer present before that is gone or replaced after; null when the installer
     * did not change or there was none before.
     */
    private final @Nullable ComponentKey uninstalledInstaller;
    /**
     * Key of the installer present after that was absent or different before; null otherwise.
     */
    private final @Nullable ComponentKey installedInstaller;

    /**
     * Distro keys in the current version but not the previous one; the next field holds the
     * reverse.
     */
    private final Set<DistroKey> registeredDistros;
    private final Set<DistroKey> unregisteredDistros;

    /**
     * Products found only in the current version, each mapped to its full component key set; the
     * next field mirrors this for products found only in the previous version.
     */
    private final Map<ProductKey, Set<ComponentKey>> installedProductsToInstalledComponents;
    private final Map<ProductKey, Set<ComponentKey>> uninstalledProductsToUninstalledComponents;

    /**
     * Products present in both versions with differing component sets, mapped to the components
     * added; the next field maps the same products to the components removed, so each modified
     * product is a key in both maps, possibly with an empty set on one side.
     */
    private final Map<ProductKey, Set<ComponentKey>> modifiedProductsToInstalledComponents;
    private final Map<ProductKey, Set<ComponentKey>> modifiedProductsToUninstalledComponents;

    /**
     * Either version may be null and then counts as empty; with a null previous version, for
     * example, every current product is installed, every distro registered and any installer
     * installed.
     */
    public static InventoryVersionsDiff create(final @Nullable IInventoryVersion previousVersion,
            final @Nullable IInventoryVersion currentVersion) {

        // Initialize components with empty values
        //
        IInstallerComponent currentInstallerComponent = null;
        // Working map of product key to component keys, filled only when currentVersion is
        // non-null; left empty, every previous product counts as uninstalled.
        final Map<ProductKey, HashSet<ComponentKey>> currentVersionProducts = new HashMap<>();
        final Set<DistroKey> currentVersionDistros = new HashSet<>();

        // Populate current version registries
        //
        if (currentVersion != null) {
            currentInstallerComponent =
                    populateVersionDistrosAndProductsAndGetInstaller(currentVersion, currentVersionProducts,
                            currentVersionDistros);
        }

        IInstallerComponent previousInstallerComponent = null;
        final Map<ProductKey, HashSet<ComponentKey>> previousVersionProducts = new HashMap<>();
        final Set<DistroKey> previousVersionDistros = new HashSet<>();

        // Populate previous version registries
        //
        if (previousVersion != null) {
            previousInstallerComponent =
                    populateVersionDistrosAndProductsAndGetInstaller(previousVersion, previousVersionProducts,
                            previousVersionDistros);
        }

        ComponentKey uninstalledInstallerKey = null;
        ComponentKey installedInstallerKey = null;

        // Calculate diff for user-mode installer changes
        //
        if (previousInstallerComponent == null && currentInstallerComponent != null) {
            installedInstallerKey = currentInstallerComponent.getKey();
        } else if (previousInstallerComponent != null && currentInstallerComponent == null) {
            uninstalledInstallerKey = previousInstallerComponent.getKey();
        } else if (previousInstallerComponent != null && currentInstallerComponent != null
                && !previousInstallerComponent.getKey().equals(currentInstallerComponent.getKey())) {
            // if both installers are exists we compare them
            uninstalledInstallerKey = previousInstallerComponent.getKey();
            installedInstallerKey = currentInstallerComponent.getKey();
        } else {
            // This branch also covers neither version having an installer.
            uninstalledInstallerKey = null; // same installer before and after
            installedInstallerKey = null; // same installer before and after
        }

        // Calculate diff for distros
        //

        // in current version, but not in previous version - newly registered
        final Set<DistroKey> registeredDistros = currentVersionDistros.stream()
                .filter(d -> !previousVersionDistros.contains(d))
                .collect(Collectors.toSet());

        // in previous version, but not in current version - unregistered
        final Set<DistroKey> unregisteredDistros = previousVersionDistros.stream()
                .filter(d -> !currentVersionDistros.contains(d))
                .collect(Collectors.toSet());

        // Calculate diff for products/components
        //

        // in current version, but not in previous version - installed
        final Map<ProductKey, Set<ComponentKey>> installedProductsToInstalledComponents = currentVersionProducts
                .entrySet().stream()
                .filter(e -> !previousVersionProducts.keySet().contains(e.getKey()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

        // in previous version, but not in current version - uninstalled
        final Map<ProductKey, Set<ComponentKey>> uninstalledProductsToUninstalledComponents = previousVersionProducts
                .entrySet().stream()
                .filter(e -> !currentVersionProducts.keySet().contains(e.getKey()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

        // modified products are products that exists in both versions and have changes in their components list
        final Set<ProductKey> probablyModifiedProducts = currentVersionProducts.keySet().stream()
                .filter(pk -> previousVersionProducts.keySet().contains(pk))
                .collect(Collectors.toSet());

        // The symmetric difference is empty exactly when both sets are equal, so only products
        // whose components differ pass; previous {a,b} and current {b,c} give {a,c}, so the
        // product counts as modified.
        final Set<ProductKey> modifiedProducts = probablyModifiedProducts.stream()
                .filter(pk -> !Sets.symmetricDifference(currentVersionProducts.get(pk), previousVersionProducts.get(pk))
                        .isEmpty())
                .collect(Collectors.toSet());

        // For modified components we provide delta between previous version and current version
        //

        // modified products to installed components
        final Map<ProductKey, Set<ComponentKey>> modifiedProductsToInstalledComponents = new HashMap<>();
        // Sets.difference returns a live view backed by both sets; copyInto detaches it into a
        // plain HashSet. For {a,b} to {b,c} this records {c} as installed, and the next step
        // records {a} as uninstalled.
        modifiedProducts.forEach(pk -> modifiedProductsToInstalledComponents.put(pk,
                Sets.difference(currentVersionProducts.get(pk), previousVersionProducts.get(pk))
                        .copyInto(new HashSet<>())));

        // modified products to uninstalled components
        final Map<ProductKey, Set<ComponentKey>> modifiedProductsToUninstalledComponents = new HashMap<>();
        modifiedProducts.forEach(pk -> modifiedProductsToUninstalledComponents.put(pk,
                Sets.difference(previousVersionProducts.get(pk), currentVersionProducts.get(pk))
                        .copyInto(new HashSet<>())));

        return new InventoryVersionsDiff(uninstalledInstallerKey, installedInstallerKey,
                registeredDistros, unregisteredDistros,
                installedProductsToInstalledComponents, uninstalledProductsToUninstalledComponents,
                modifiedProductsToInstalledComponents, modifiedProductsToUninstalledComponents);
    }

    /**
     * Fills the caller's map with each product's component keys and the caller's set with each
     * distro key, then returns the installer component, or null when the metadata has none. A
     * product key repeated in productsStream overwrites the earlier entry, as Map.put does.
     */
    @Nullable
    private static IInstallerComponent populateVersionDistrosAndProductsAndGetInstaller(
            final IInventoryVersion version,
            final Map<ProductKey, HashSet<ComponentKey>> versionProducts,
            final Set<DistroKey> versionDistros) {
        // Metadata is fetched once and reused for products, distros and installer.
        final IInventoryMeta metadata = version.getMetadataUninterruptibly();

        // Component keys are gathered into a set first, so duplicate components of one product
        // collapse into one key.
        metadata.productsStream().forEach(p -> versionProducts.put(p.getKey(), new HashSet<>(p.getComponents().stream()
                .map(IComponent::getKey).collect(Collectors.toSet()))));

        metadata.distrosStream()
                .map(IDistro::getKey)
                .forEach(versionDistros::add);

        return metadata.getInstallerComponent().orElse(null);
    }

    /**
     * Wraps only the outer sets and maps in unmodifiable views without copying them; the component
     * sets inside are the ones create built.
     */
    private InventoryVersionsDiff(@Nullable final ComponentKey uninstalledInstaller,
            @Nullable final ComponentKey installedInstaller,
            final Set<DistroKey> registeredDistros,
            final Set<DistroKey> unregisteredDistros,
            final Map<ProductKey, Set<ComponentKey>> installedProductsToInstalledComponents,
            final Map<ProductKey, Set<ComponentKey>> uninstalledProductsToUninstalledComponents,
            final Map<ProductKey, Set<ComponentKey>> modifiedProductsToInstalledComponents,
            final Map<ProductKey, Set<ComponentKey>> modifiedProductsToUninstalledComponents) {
        this.uninstalledInstaller = uninstalledInstaller;
        this.installedInstaller = installedInstaller;
        this.registeredDistros = Collections.unmodifiableSet(registeredDistros);
        this.unregisteredDistros = Collections.unmodifiableSet(unregisteredDistros);
        this.installedProductsToInstalledComponents = Collections.unmodifiableMap(installedProductsToInstalledComponents);
        this.uninstalledProductsToUninstalledComponents = Collections.unmodifiableMap(uninstalledProductsToUninstalledComponents);
        this.modifiedProductsToInstalledComponents = Collections.unmodifiableMap(modifiedProductsToInstalledComponents);
        this.modifiedProductsToUninstalledComponents = Collections.unmodifiableMap(modifiedProductsToUninstalledComponents);
    }

    /**
     * Empty when the installer was neither removed nor replaced.
     */
    public Optional<ComponentKey> getUninstalledInstaller() {
        return Optional.ofNullable(uninstalledInstaller);
    }

    public Optional<ComponentKey> getInstalledInstaller() {
        return Optional.ofNullable(installedInstaller);
    }

    public Set<DistroKey> getRegisteredDistros() {
        return registeredDistros;
    }

    public Set<DistroKey> getUnregisteredDistros() {
        return unregisteredDistros;
    }

    public Map<ProductKey, Set<ComponentKey>> getInstalledProductsToInstalledComponents() {
        return installedProductsToInstalledComponents;
    }

    public Map<ProductKey, Set<ComponentKey>> getUninstalledProductsToUninstalledComponents() {
        return uninstalledProductsToUninstalledComponents;
    }

    public Map<ProductKey, Set<ComponentKey>> getModifiedProductsToInstalledComponents() {
        return modifiedProductsToInstalledComponents;
    }

    public Map<ProductKey, Set<ComponentKey>> getModifiedProductsToUninstalledComponents() {
        return modifiedProductsToUninstalledComponents;
    }
}
