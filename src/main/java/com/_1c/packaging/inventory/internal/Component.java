package com._1c.packaging.inventory.internal;

import com._1c.chassis.gears.bytesize.ByteSize;
import com._1c.chassis.gears.versions.SemanticVersion;
import com._1c.packaging.inventory.FileType;
import com._1c.packaging.inventory.IComponent;
import com._1c.packaging.inventory.IFileSnapshotVisitor;
import com._1c.packaging.inventory.IInstalledShortcutsVisitor;
import com._1c.packaging.inventory.IMutableComponent;
import com._1c.packaging.inventory.IProduct;
import com._1c.packaging.inventory.IUninterruptibleFileSnapshotVisitor;
import com._1c.packaging.inventory.InclusionType;
import com._1c.packaging.inventory.RingModuleInfo;
import com._1c.packaging.model.shared.Architecture;
import com._1c.packaging.model.shared.ComponentKey;
import com._1c.packaging.model.shared.OsType;
import com._1c.packaging.model.shared.ProductKey;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.StringJoiner;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Class representing 1C Platform's application component.
 */
public class Component implements IComponent, IMutableComponent {

    // ====================================================================================
    // PRIVATE FIELDS
    // ====================================================================================

    /**
     * Component unique id containing id, version, os, arch.
     */
    private final ComponentKey key;

    /**
     * Parent product.
     */
    private final IProduct product;

    /**
     * Wrapper for component data that needs to be persisted.
     */
    private final ComponentData data;

    /**
     * Is component required or not.
     */
    private final boolean required;

    /**
     * Name of group for special components representation.
     */
    private String groupName;

    // ====================================================================================
    // CONSTRUCTOR
    // ====================================================================================

    /**
     * Creates component class object.
     *
     * @param componentKey Unique component key
     * @param product Product this component is connected to
     * @param data Wrapper for component data that needs to be persisted
     * @param required is component required or not
     */
    Component(
        final ComponentKey componentKey,
        final IProduct product,
        final ComponentData data,
        final boolean required) {
        // The key is fixed here and is the only basis of equals and hashCode.
        Preconditions.checkArgument(componentKey != null, "componentKey must not be null");
        Preconditions.checkArgument(product != null, "product must not be null");
        Preconditions.checkArgument(data != null, "data must not be null");
        this.key = componentKey;
        this.product = product;
        this.data = data;
        this.required = required;
    }

    /**
     * @return the component localization information bundle.
     */
    @Nonnull
    public Localization getLocalization() {
        return data.localization();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public ProductKey getProductKey() {
        return product.getKey();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public ComponentKey getKey() {
        return key;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public String getId() {
        return key.getId();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public SemanticVersion getVersion() {
        return key.getVersion();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public OsType getOs() {
        return key.getOsType();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public Architecture getArch() {
        return key.getArchitecture();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public InclusionType getInclusionType() {
        return data.inclusionType();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public ByteSize getSize() {
        return data.getSize();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public Optional<String> getGroupId() {
        // The group id is the raw value passed to setGroupName and stays empty until set. It is
        // independent of the localized "group-name" that getGroupName reads.
        return Optional.ofNullable(groupName);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public String getGroupName(final String locale) {
        // Falls back to an empty string when the locale has no "group-name" entry.
        return data.localization().get(locale, "group-name", "");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isRequired() {
        return required;
    }

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public Collection<IComponent> getDependencies() {
        // Read-only view over the live dependency map. Later additions and removals show through,
        // in insertion order.
        return Collections.unmodifiableCollection(data.dependencies().values());
    }

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public List<RingModuleInfo> getRingModules() {
        return data.getRingModules();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setRingModules(List<RingModuleInfo> ringModules) {
        data.setRingModules(ringModules);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean dependsOn(final ComponentKey componentKey) {
        return data.dependencies().containsKey(componentKey);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public String getName(final String locale) {
        // The name falls back to the component id, so it is never empty for a component with an
        // id.
        return data.localization().get(locale, "name", key.getId());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public String getDescription(final String locale) {
        return data.localization().get(locale, "description", "");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public String getHomeUrl(final String locale) {
        // The home URL falls back to the parent product's URL for the same locale. The product
        // lookup is evaluated on every call, even when the component has its own value.
        return data.localization().get(locale, "home-url", product.getHomeUrl(locale));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setPaths(final List<Path> paths) {
        data.setPaths(paths);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setGroupName(@Nullable final String groupName) {
        this.groupName = groupName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public List<Path> getPaths() {
        return data.getPaths();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public String getVendor(final String locale) {
        return data.localization().get(locale, "vendor", "");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addFileMeta(
            String relativeFilePathName, String sha1, FileType fileType, boolean modifiable) {
        data.installedFiles().addFileMeta(relativeFilePathName, sha1, fileType, modifiable);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addShortcutFileMeta(String knownFolderAbsolutePath, String relativePath) {
        data.addShortcut(knownFolderAbsolutePath, relativePath);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void snapshotAction(IFileSnapshotVisitor action) throws InterruptedException {
        data.installedFiles().snapshotAction(action);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void snapshotActionUninterruptibly(IUninterruptibleFileSnapshotVisitor action) {
        data.installedFiles().snapshotActionUninterruptibly(action);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void forEachShortcut(IInstalledShortcutsVisitor action) {
        data.forEachShortcut(action);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasShortcuts() {
        return data.hasShortcuts();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public Optional<String> getActualFileSha1(String relativeFilePathName)
        throws InterruptedException {
        return data.installedFiles().getActualFileSha1(relativeFilePathName);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public Optional<String> getActualFileSha1Uninterruptibly(String relativeFilePathName) {
        return data.installedFiles().getActualFileSha1Uninterruptibly(relativeFilePathName);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addLocalization(String locale, String key, @Nullable String value) {
        // Both locale and key must be non-empty. The value may be null.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(locale),
            "locale must not be null or empty");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(key),
            "name must not be null or empty");
        data.localization().set(locale, key, value);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setNameLocalization(final String locale, @Nullable final String value) {
        addLocalization(locale, "name", value);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setDescriptionLocalization(final String locale, @Nullable final String value) {
        addLocalization(locale, "description", value);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setHomeUrlLocalization(final String locale, @Nullable final String value) {
        addLocalization(locale, "home-url", value);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setVendorLocalization(final String locale, @Nullable final String value) {
        addLocalization(locale, "vendor", value);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setGroupNameLocalization(final String locale, @Nullable final String value) {
        addLocalization(locale, "group-name", value);
    }

    /**
     * toString override.
     * @return string representation of Component
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("Component [");
        sb.append("uid=[").append(key).append(']');
        sb.append(", inclusionType=[").append(data.inclusionType()).append(']');
        // Appends "null" when no group name has been set.
        sb.append(", groupName=[").append(groupName).append(']');
        StringJoiner deps = new StringJoiner(";");
        final Map<ComponentKey, Component> dependencies = data.dependencies();
        // Only dependency keys are printed, so the output never descends into each dependency's
        // own dependencies.
        dependencies.keySet().forEach(dependencyKey -> deps.add(dependencyKey.toString()));
        sb.append(", dependencies=[").append(deps.toString()).append(']');
        sb.append(']');

        return sb.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addDependencyIfAbsent(final IMutableComponent component) {
        Preconditions.checkArgument(component != null, "component must not be null");
        // A dependency must belong to the same product, compared by product key.
        Preconditions.checkArgument(component.view().getProductKey().equals(product.getKey()),
            "component %s does not belong to product %s", component.view().getKey(),
            product.getKey());
        // Only Component instances are accepted. Any other IMutableComponent implementation fails
        // here with ClassCastException.
        Component newDep = (Component) component;
        // An existing dependency with the same key is kept, not replaced.
        data.dependencies().putIfAbsent(newDep.getKey(), newDep);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeDependencyIfPresent(final IMutableComponent component) {
        Preconditions.checkArgument(component != null, "component must not be null");
        // Removal is by key alone, and there is no product check. A key that is not present is
        // ignored.
        data.dependencies().remove(component.view().getKey());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void clearDependencies() {
        data.dependencies().clear();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IComponent view() {
        // Returns this same mutable instance, not a copy or a read-only wrapper.
        return this;
    }

    /**
     * Compares specified object with this component for equality. Returns <tt>true</tt> if the
     * specified object is also a component of the same class and the two components have
     * identical keys (in dependency on {@link ComponentKey#equals(Object)}.
     * <p>
     * Please pay attention that equality only takes into account component keys and doesn't
     * take into account
     * other component data.
     *
     * @param   o object to be compared for equality with this component
     * @return  <tt>true</tt> if the specified object is equal to this component
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Exact class comparison, so a subclass instance never equals a Component, even with the
        // same key.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        Component component = (Component) o;
        return key.equals(component.key);
    }

    /**
     * Returns the hash code value for this Component.
     * The hash code of an component is defined to be just hash code of its key.
     * <p>
     * This ensures that <tt>c1.equals(c2)</tt> implies that they have identical hash codes.
     *
     * @return the hash code value for this Component
     */
    @Override
    public int hashCode() {
        // Hashing only the key keeps hashCode consistent with equals. Changes to component data
        // leave the hash unchanged, so a component stays findable in hash collections after
        // mutation.
        return key.hashCode();
    }
}
