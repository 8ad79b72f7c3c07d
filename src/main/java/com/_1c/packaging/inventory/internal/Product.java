/*
 * Presents one installed product by pairing its key and owning distro with a ProductData record
 * and the inventory version whose metadata tracks shared component data. Read queries come from
 * the data record: localized strings fall back to the product id, the distro's home URL or empty
 * text. Component installation is validated by ComponentInstallationValidator, and the metadata
 * acquires or releases component data per key. Installing a singleton component scans every
 * product in the inventory, replacing older installed versions of the same id, OS and
 * architecture. If a newer version already exists, that one is added to this product instead, and
 * the oldSingletons map carries it from the scan to the install. Equality and hashing use only the
 * product key.
 */
package com._1c.packaging.inventory.internal;

import com._1c.chassis.gears.bytesize.ByteSize;
import com._1c.chassis.gears.env.IEnvironment;
import com._1c.chassis.gears.versions.FullSemanticVersionComparator;
import com._1c.chassis.gears.versions.SemanticVersion;
import com._1c.packaging.inventory.CannotInstallComponentException;
import com._1c.packaging.inventory.FileType;
import com._1c.packaging.inventory.IComponent;
import com._1c.packaging.inventory.IComponentInstallationValidationResult;
import com._1c.packaging.inventory.IDistro;
import com._1c.packaging.inventory.IFileSnapshotVisitor;
import com._1c.packaging.inventory.IInstalledShortcutsVisitor;
import com._1c.packaging.inventory.IMutableComponent;
import com._1c.packaging.inventory.IMutableDistro;
import com._1c.packaging.inventory.IMutableProduct;
import com._1c.packaging.inventory.IProduct;
import com._1c.packaging.inventory.IUninterruptibleFileSnapshotVisitor;
import com._1c.packaging.inventory.InclusionType;
import com._1c.packaging.model.shared.Architecture;
import com._1c.packaging.model.shared.ComponentKey;
import com._1c.packaging.model.shared.CopyrightPeriod;
import com._1c.packaging.model.shared.DistroKey;
import com._1c.packaging.model.shared.OsType;
import com._1c.packaging.model.shared.ProductKey;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import java.time.ZonedDateTime;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Concrete inventory product implementation internal class, represents one installed product.
 *
 * Data are kept inside {@link ProductData} and accessed via this class.
 *
 */
public class Product implements IProduct, IMutableProduct {
    private final ProductKey key;
    private final IDistro distro;
    private final InventoryVersion inventoryVersion;

    /**
     * The validator is built from the environment in the constructor and is used both for this
     * product and for the cross-product check before a singleton replacement.
     */
    private final ComponentInstallationValidator validator;
    private final ProductData data;

    // singleton components already installed elsewhere in a newer version than requested, keyed by their own key
    private final Map<ComponentKey, IMutableComponent> oldSingletons = new HashMap<>();
    /**
     * Orders the versions of singleton components so the code can decide whether the installed or
     * the requested one is newer.
     */
    private final FullSemanticVersionComparator versionComparator = new FullSemanticVersionComparator();

    Product(ProductKey productKey, IDistro distro, InventoryVersion inventoryVersion, IEnvironment env,
        ProductData data) {
        Preconditions.checkArgument(productKey != null, "productKey must not be null");
        Preconditions.checkArgument(distro != null, "distro must not be null");
        Preconditions.checkArgument(inventoryVersion != null, "inventoryVersion must not be null");
        Preconditions.checkArgument(env != null, "env must not be null");
        Preconditions.checkArgument(data != null, "data must not be null");

        key = productKey;
        this.distro = distro;
        this.inventoryVersion = inventoryVersion;
        validator = new ComponentInstallationValidator(env);
        this.data = data;
    }

    /**
     * @return product localization as it is
     */
    @Nonnull
    public Localization getLocalization() {
        return data.localization();
    }

    @Nonnull
    @Override
    public DistroKey getDistroKey() {
        return distro.getKey();
    }

    @Nonnull
    @Override
    public ProductKey getKey() {
        return key;
    }

    @Nonnull
    @Override
    public String getId() {
        return key.getId();
    }

    @Nonnull
    @Override
    public SemanticVersion getVersion() {
        return key.getVersion();
    }

    @Nonnull
    @Override
    public OsType getOs() {
        return key.getOsType();
    }

    @Nonnull
    @Override
    public Architecture getArch() {
        return key.getArchitecture();
    }

    @Nonnull
    @Override
    public ByteSize getOwnSize() {
        return data.getOwnSize();
    }

    @Nonnull
    @Override
    public Collection<IComponent> getComponents() {
        // Copies the values into an immutable list, so later installs or uninstalls do not show up
        // in a collection that was already returned.
        return ImmutableList.copyOf(data.components().values());
    }

    @Nonnull
    @Override
    public Optional<IComponent> findComponent(ComponentKey componentKey) {
        Preconditions.checkArgument(componentKey != null, "componentKey must not be null");

        return Optional.ofNullable(data.components().get(componentKey));
    }

    @Nonnull
    @Override
    public CopyrightPeriod getCopyrightPeriod() {
        return data.getCopyrightPeriod();
    }

    @Nonnull
    @Override
    public String getName(String locale) {
        // Passes the product id as the fallback value for a missing localized name.
        return data.localization().get(locale, "name", key.getId());
    }

    @Nonnull
    @Override
    public String getDescription(String locale) {
        return data.localization().get(locale, "description", "");
    }

    @Nonnull
    @Override
    public String getHomeUrl(String locale) {
        // Uses the distro's home URL for the same locale as the fallback value.
        return data.localization().get(locale, "home-url", distro.getHomeUrl(locale));
    }

    @Nonnull
    @Override
    public String getVendor(String locale) {
        return data.localization().get(locale, "vendor", "");
    }

    @Nonnull
    @Override
    public ZonedDateTime getInstalledAt() {
        return data.getInstalledAt();
    }

    @Nullable
    @Override
    public String getLogoImagePath() {
        return data.getLogoImagePath();
    }

    @Nonnull
    @Override
    public Set<String> getComponentGroupNames() {
        // Components without a group are skipped, and collecting into a set merges groups shared
        // by several components.
        return Collections.unmodifiableSet(data.components().values().stream()
                .map(Component::getGroupId)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toSet()));
    }

    @Nonnull
    @Override
    public Set<IComponent> getComponentsInGroup(String groupName) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(groupName), "groupName must not be null or empty");
        // Group names are matched by exact, case-sensitive equality.
        return Collections.unmodifiableSet(data.components().values().stream()
                .filter(c -> c.getGroupId().isPresent() && c.getGroupId().get().equals(groupName))
                .collect(Collectors.toSet()));
    }

    @Override
    public void setLogoImagePath(@Nullable String logoImagePath) {
        data.setLogoImagePath(logoImagePath);
    }

    @Override
    public void addLocalization(String locale, String name, @Nullable String text) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(locale), "locale must not be null or empty");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(name), "name must not be null or empty");

        // A null text is ignored, so any existing entry for that locale and name stays unchanged
        // rather than being cleared.
        if (text != null) {
            data.localization().set(locale, name, text);
        }
    }

    @Override
    public void setNameLocalization(String locale, @Nullable String text) {
        addLocalization(locale, "name", text);
    }

    @Override
    public void setDescriptionLocalization(String locale, @Nullable String text) {
        addLocalization(locale, "description", text);
    }

    @Override
    public void setHomeUrlLocalization(String locale, @Nullable String text) {
        addLocalization(locale, "home-url", text);
    }

    @Override
    public void setVendorLocalization(String locale, @Nullable String text) {
        addLocalization(locale, "vendor", text);
    }

    @Override
    public void addFileMeta(String pathName, String sha1, FileType type, boolean modifiable) {
        data.installedFiles().addFileMeta(pathName, sha1, type, modifiable);
    }

    @Override
    public void addShortcutFileMeta(String knownFolderAbsolutePath, String relativePath) {
        data.addShortcut(knownFolderAbsolutePath, relativePath);
    }

    @Override
    public void snapshotAction(IFileSnapshotVisitor visitor) throws InterruptedException {
        data.installedFiles().snapshotAction(visitor);
    }

    @Override
    public void snapshotActionUninterruptibly(IUninterruptibleFileSnapshotVisitor visitor) {
        data.installedFiles().snapshotActionUninterruptibly(visitor);
    }

    @Override
    public void forEachShortcut(IInstalledShortcutsVisitor visitor) {
        data.forEachShortcut(visitor);
    }

    @Override
    public boolean hasShortcuts() {
        return data.hasShortcuts();
    }

    @Nonnull
    @Override
    public Optional<String> getActualFileSha1(String relativeFilePathName) throws InterruptedException {
        return data.installedFiles().getActualFileSha1(relativeFilePathName);
    }

    @Nonnull
    @Override
    public Optional<String> getActualFileSha1Uninterruptibly(String relativeFilePathName) {
        return data.installedFiles().getActualFileSha1Uninterruptibly(relativeFilePathName);
    }

    @Nonnull
    @Override
    public IMutableComponent installComponentIfAbsent(ComponentKey componentKey,
        IMutableComponent.IRequiredAttributes attributes) {
        Preconditions.checkArgument(componentKey != null, "componentKey must not be null");
        Preconditions.checkArgument(attributes != null, "attributes must not be null");

        // An already present key is returned as is, without validation, which makes repeated calls
        // idempotent.
        Component component = data.components().get(componentKey);
        if (component != null) {
            return component;
        }

        // Validation runs against the mutable metadata before anything changes, and a failed
        // result falls through to the exception at the end.
        IComponentInstallationValidationResult result =
            validator.canInstallComponent(inventoryVersion.getMutableMetadata(), key, componentKey, attributes);
        if (result.isInstallationOk()) {
            if (attributes.getInclusionType() == InclusionType.SINGLETON) {
                // Replace older versions of the singleton in other products, or get the key of a newer installed one
                ComponentKey newComponentKey = replaceSingletonIfNecessary(componentKey, attributes);
                // newComponentKey is either the requested key or the key of a newer installed
                // singleton. If this product already holds that key, it is returned unchanged.
                Optional<IMutableComponent> c = getMutableComponent(newComponentKey);
                if (c.isPresent()) {
                    return c.get();
                }
                // A newer version is installed in another product: add it to this product as well
                if (oldSingletons.containsKey(newComponentKey)) {

                    // Get old component data and its version to recreate
                    IMutableComponent old = oldSingletons.get(newComponentKey);
                    // The shared data is acquired with the newer component's own inclusion type
                    // and size, not the requested ones, while the required flag still comes from
                    // the request.
                    ComponentData oldComponentData =
                        inventoryVersion.getMutableMetadata().acquireComponentData(newComponentKey,
                            old.view().getInclusionType(), old.view().getSize());

                    Component oldCompInNewProduct = new Component(newComponentKey, this, oldComponentData,
                        attributes.isRequired());
                    data.components().put(newComponentKey, oldCompInNewProduct);
                    return oldCompInNewProduct;
                }
            }
            // Non-singletons land here, as do singletons where no newer version exists. In the
            // latter case older copies elsewhere have already been replaced, and the requested key
            // is added to this product too.
            return addComponent(componentKey, attributes);
        }
        throw new CannotInstallComponentException(result, componentKey);
    }

    /**
     * Performs no validation or presence check. It acquires the shared component data from the
     * metadata and overwrites any map entry with the same key, so callers must validate first.
     */
    public Component addComponent(ComponentKey componentKey, IMutableComponent.IRequiredAttributes attributes) {
        Preconditions.checkArgument(componentKey != null, "componentKey must not be null");
        Preconditions.checkArgument(attributes != null, "inclusionType must not be null");

        ComponentData componentData = inventoryVersion.getMutableMetadata().acquireComponentData(componentKey,
            attributes.getInclusionType(), attributes.getSize());
        Component component = new Component(componentKey, this, componentData, attributes.isRequired());
        data.components().put(componentKey, component);
        return component;
    }

    @Nonnull
    @Override
    public Optional<IMutableComponent> getMutableComponent(ComponentKey componentKey) {
        Preconditions.checkArgument(componentKey != null, "componentKey must not be null");

        return Optional.ofNullable(data.components().get(componentKey));
    }

    @Override
    public void uninstallComponentIfPresent(ComponentKey componentKey) {
        Preconditions.checkArgument(componentKey != null, "componentKey must not be null");

        // Data is released only when a component was actually removed, so a second uninstall of
        // the same key releases nothing.
        IComponent c = data.components().remove(componentKey);
        if (c != null) {
            inventoryVersion.getMutableMetadata().releaseComponentData(componentKey);
        }
    }

    @Nonnull
    @Override
    public IComponentInstallationValidationResult canInstallComponent(ComponentKey componentKey,
        IMutableComponent.IRequiredAttributes attributes) {
        Preconditions.checkArgument(componentKey != null, "componentKey must not be null");
        Preconditions.checkArgument(attributes != null, "attributes must not be null");

        // Only validates; neither the product nor the metadata is changed.
        return validator.canInstallComponent(inventoryVersion.getMutableMetadata(), key, componentKey, attributes);
    }

    @Nonnull
    @Override
    public IProduct view() {
        return this;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("Product [");
        sb.append("uid=").append('[').append(key).append(']');
        sb.append(", components=").append('[').append(data.components()).append(']');
        sb.append(']');
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Product product = (Product)o;
        // Distro, data and components are ignored, so two instances with the same key are equal.
        return key.equals(product.key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    ProductData getData() {
        return data;
    }

    private ComponentKey replaceSingletonIfNecessary(ComponentKey componentKey,
        IMutableComponent.IRequiredAttributes attributes) {
        // Delegates the cross-product scan and converts its optional result into the key this
        // product should end up holding.
        Optional<ComponentKey> replacedComponentKey =  replaceSingletonInAllProductsIfNecessary(componentKey, attributes);

        // Use the key of the already installed newer singleton when it differs from the requested one
        if (!replacedComponentKey.isPresent() || replacedComponentKey.get().equals(componentKey)) {
            return componentKey;
        }
        return replacedComponentKey.get();
    }

    private Optional<ComponentKey> replaceSingletonInAllProductsIfNecessary(ComponentKey newKey,
        IMutableComponent.IRequiredAttributes attributes) {
        Preconditions.checkArgument(newKey != null, "newKey must be not null");
        Preconditions.checkArgument(attributes != null, "attributes must be not null");
        Preconditions.checkArgument(attributes.getInclusionType() == InclusionType.SINGLETON,
            "inclusionType must be singleton for replacement");

        // Every product lacking the key is validated before any removal, so a rejection aborts the
        // install with no product modified.
        checkSingletonPreInstallation(newKey, attributes);

        Optional<ComponentKey> result = Optional.empty();
        InventoryMeta meta = inventoryVersion.getMutableMetadata();
        // Walks all products of all distros in the metadata, so every product holding a matching
        // singleton is checked.
        for (IDistro someDistro : meta.view().getDistros()) {
            for (IProduct product : someDistro.getProducts()) {
                // Matching ignores version: a component with the same id, OS and architecture
                // counts as the same singleton.
                Optional<IComponent> component = getSingletonComponent(product, newKey);
                if (!component.isPresent()) {
                    continue;
                }
                ComponentKey oldKey = component.get().getKey();
                // For example, installed 2.1.0 against requested 2.0.0 compares greater than zero,
                // so 2.1.0 is kept, stored in oldSingletons, and its key is returned at once,
                // ending the scan.
                if (versionComparator.compare(oldKey.getVersion(), newKey.getVersion()) > 0) {
                    // The installed component is newer: keep it and remember it for installation into this product

                    // Retrieve old component to save and replay later
                    oldSingletons.put(oldKey,
                        inventoryVersion.getMutableMetadata().getMutableDistro(someDistro.getKey())
                        .get().getMutableProduct(product.getKey()).get().getMutableComponent(oldKey).get());

                    return Optional.of(oldKey);
                }
                // ids are equal and the new version is not older: replace the installed component
                IMutableDistro mutableDistro = meta.getMutableDistro(someDistro.getKey()).get();
                IMutableProduct mutableProduct = mutableDistro.getMutableProduct(product.getKey()).get();

                result = Optional.of(newKey);

                // The old mutable component is fetched before its removal so it can still be
                // passed when dropping dependencies below.
                IMutableComponent mutableComponent = mutableProduct.getMutableComponent(oldKey).get();
                // The replacement keeps the old component's required flag but takes its size from
                // the new request.
                IMutableComponent.IRequiredAttributes attrs =
                    IMutableComponent.attributesBuilder().inclusionType(InclusionType.SINGLETON)
                        .required(component.get().isRequired())
                        .size(attributes.getSize()).build();

                // there can be only one installed component of given id,
                // thus eliminate the old one
                Product pr = (Product) product;

                // The old entry is removed from the product and its shared data released before
                // the new one is acquired.
                pr.getData().components().remove(oldKey);
                meta.releaseComponentData(oldKey);

                // move dependencies of that product's components from the old component to the replacement
                Set<Component> componentsWithRemovedDependency = new HashSet<>();
                // Components that depended on the old key lose that dependency and are remembered,
                // so they can be pointed at the replacement afterwards.
                pr.getData().components().values().forEach(c -> {
                    if (c.view().dependsOn(component.get().getKey())) {
                        c.removeDependencyIfPresent(mutableComponent);
                        componentsWithRemovedDependency.add(c);
                    }
                });

                // Goes through addComponent, which skips validation because
                // checkSingletonPreInstallation already approved the key for every product.
                Component replacement = pr.addComponent(newKey, attrs);
                // keep the group of the replaced component
                component.get().getGroupId().ifPresent(replacement::setGroupName);

                // Restores the dependencies recorded above, now pointing at the replacement
                // component.
                pr.getData().components().values().forEach(c -> {
                    if (componentsWithRemovedDependency.contains(c)) {
                        c.addDependencyIfAbsent(replacement);
                    }
                });
            }
        }
        // The result is the new key if at least one product had its singleton replaced, and empty
        // if no product held a matching component.
        return result;
    }

    private void checkSingletonPreInstallation(ComponentKey newKey, IMutableComponent.IRequiredAttributes attributes) {
        // Products that already hold exactly this key are not validated again.
        inventoryVersion.getMutableMetadata().productsStream().forEach(product -> {
            if (!product.findComponent(newKey).isPresent()) {
                IComponentInstallationValidationResult validationResult = validator.canInstallComponent(
                    inventoryVersion.getMutableMetadata(), product.getKey(), newKey, attributes);
                if (!validationResult.isInstallationOk()) {
                    throw new CannotInstallComponentException(validationResult, newKey);
                }
            }
        });
    }

    private Optional<IComponent> getSingletonComponent(IProduct product, ComponentKey key) {
        // findAny returns one arbitrary match if a product somehow holds several components with
        // the same id, OS and architecture.
        return product.getComponents().stream()
            .filter(c -> c.getId().equals(key.getId()))
            .filter(c -> c.getOs().equals(key.getOsType()))
            .filter(c -> c.getArch().equals(key.getArchitecture()))
            .findAny();
    }

}
