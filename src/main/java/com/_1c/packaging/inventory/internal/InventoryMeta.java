/*
 * Keeps an in-memory model of an inventory: its list of distros, an optional installer component,
 * metadata fields, registered locale names, and product and component data objects shared by
 * reference count. Lookups, existence checks and the installed check all walk the distros, then
 * their products, then their components. Data-item methods map a component id, architecture and
 * version to a directory under the inventory version's components directory. Version-specific
 * reads and writes first require that component to be installed in some distro. Shared data is
 * taken with an acquire method and handed back with the matching release method, and the last
 * release deletes that data's persisted state.
 */
package com._1c.packaging.inventory.internal;

import com._1c.chassis.gears.bytesize.ByteSize;
import com._1c.chassis.gears.env.IEnvironment;
import com._1c.chassis.gears.io.FileUtil;
import com._1c.chassis.gears.versions.SemanticVersion;
import com._1c.packaging.inventory.CannotInstallInstallerComponentException;
import com._1c.packaging.inventory.Feature;
import com._1c.packaging.inventory.IComponent;
import com._1c.packaging.inventory.IDistro;
import com._1c.packaging.inventory.IInstallerComponent;
import com._1c.packaging.inventory.IInstallerComponentInstallationValidationResult;
import com._1c.packaging.inventory.IInventoryMeta;
import com._1c.packaging.inventory.IMutableDistro;
import com._1c.packaging.inventory.IMutableInstallerComponent;
import com._1c.packaging.inventory.IMutableInventoryMeta;
import com._1c.packaging.inventory.IMutableProduct;
import com._1c.packaging.inventory.IProduct;
import com._1c.packaging.inventory.InclusionType;
import com._1c.packaging.inventory.InventoryAccessDeniedException;
import com._1c.packaging.inventory.InventoryFileIoException;
import com._1c.packaging.model.shared.Architecture;
import com._1c.packaging.model.shared.ComponentKey;
import com._1c.packaging.model.shared.DistroKey;
import com._1c.packaging.model.shared.OsType;
import com._1c.packaging.model.shared.ProductKey;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

/**
 * One object serves as both the read and the mutable interface; view() returns this same instance
 * rather than a wrapper.
 */
public class InventoryMeta implements IInventoryMeta, IMutableInventoryMeta {

    /**
     * Supplies the components directory used to build every data-item path, and is the only field
     * that equals and hashCode look at.
     */
    private final InventoryVersion               inventoryVersion;
    /**
     * Kept in insertion order; every stream, lookup and installed check scans this list linearly.
     */
    private final List<IDistro>                  distros          = new ArrayList<>();
    /**
     * Only grows through registerLocale; nothing in this class removes entries.
     */
    private final Set<String>                    loadedLocales    = new HashSet<>();
    private final InstallerComponentInstallationValidator installerValidator;
    private final IEnvironment                   env;
    /**
     * Shared product data with a use count per key; an entry is created on the first acquire and
     * is never removed from the map.
     */
    private final Map<ProductKey, ObjectRef<ProductData>>      products;
    private final Map<ComponentKey, ObjectRef<ComponentData>> components;
    private Path                                 productsHome;
    private SemanticVersion                      metadataFormatVersion;
    private ZonedDateTime                        createdAt;
    private String                               createdBy;
    private InstallerComponent                   installer;
    private Set<Feature>                         features;

    /**
     * productsHome is stored exactly as given here, while setProductsHome makes it absolute and
     * normalized; features are copied into an immutable set so later changes to the caller's set
     * are not seen.
     */
    public InventoryMeta(InventoryVersion version, Path productsHome, IEnvironment env, Set<Feature> features) {
        Preconditions.checkArgument(version != null, "version must not be null");
        Preconditions.checkArgument(productsHome != null, "productsHome must not be null");
        Preconditions.checkArgument(env != null, "env must not be null");
        Preconditions.checkArgument(features != null, "features must not be null");

        products = new HashMap<>();
        components = new HashMap<>();

        this.inventoryVersion = version;
        this.productsHome = productsHome;
        this.installerValidator = new InstallerComponentInstallationValidator(env);
        this.env = env;
        this.features = ImmutableSet.copyOf(features);
    }

    @Nonnull
    @Override
    public List<IDistro> getDistros() {
        // Returns a fresh list, so callers cannot add or remove distros through it, but the distro
        // objects inside are the same ones held here.
        return new ArrayList<>(distros);
    }

    @Nonnull
    @Override
    public Optional<IDistro> findDistro(DistroKey distroKey) {
        Preconditions.checkArgument(distroKey != null, "distroKey must not be null");
        // The helper filters by key and casts the match to IDistro.
        return getDistro(distroKey, IDistro.class);
    }

    @Nonnull
    @Override
    public Optional<IInstallerComponent> getInstallerComponent() {
        // Callers of this read method get the installer's view, while getMutableInstallerComponent
        // hands out the installer object itself.
        return installer != null
                ? Optional.of(installer.view())
                : Optional.empty();
    }

    @Nonnull
    @Override
    public Optional<IMutableInstallerComponent> getMutableInstallerComponent() {
        return Optional.ofNullable(installer);
    }

    @Override
    public @Nonnull Set<Feature> getFeatures() {
        // The set is immutable, so callers cannot change the features through it.
        return features;
    }

    @Nonnull
    @Override
    public IMutableInstallerComponent installInstallerComponentIfAbsent(SemanticVersion version, OsType os, Architecture arch) {
        Preconditions.checkArgument(version != null, "version must not be null");
        Preconditions.checkArgument(os != null, "os must not be null");
        Preconditions.checkArgument(arch != null, "arch must not be null");

        // The id is always INSTALLER_ID, so installer keys differ only in version, OS and
        // architecture.
        ComponentKey installerKey = new ComponentKey(IInstallerComponent.INSTALLER_ID, version, os, arch);
        // Asking again for the installer that is already present returns it without running the
        // validator, which makes repeated calls harmless.
        if (installer != null && installer.getKey().equals(installerKey)) {
            return installer;
        }

        // For a different key the validator decides; on success the field is replaced by a new
        // installer, and on failure the exception carries the validation result and the key.
        IInstallerComponentInstallationValidationResult result = installerValidator.canInstallInstallerComponent(this, installerKey);
        if (result.isInstallationOk()) {
            installer = new InstallerComponent(version, os, arch, this);
        } else {
            throw new CannotInstallInstallerComponentException(result, installerKey);
        }
        return installer;
    }

    @Nonnull
    public InstallerComponent setInstallerComponent(SemanticVersion version, OsType os, Architecture arch) {
        // Skips both the same-key check and the validator and always creates a new installer
        // object, replacing any current one.
        installer = new InstallerComponent(version, os, arch, this);
        return installer;
    }

    @Override
    public void uninstallInstallerComponentIfPresent() {
        // The installer's version directory is removed before the field is cleared, because the
        // key is read from the installer object; with no installer the call does nothing.
        if (installer != null) {
            clearComponentVersionData(installer.getKey());
            installer = null;
        }
    }

    /**
     * Удаляет все данные компонента с версией componentKey. При этом все предыдущие папки от самого компонента до
     * версии рекурсивно удаляются, если они бали пусты.
     *
     * @param componentKey ключ компонента
     */
    void clearComponentVersionData(ComponentKey componentKey) {
        // Layout is components dir / id / architecture name / version, so a component "x" at
        // version 1.2.0 lives in "x/<arch name>/1.2.0" under the components dir.
        Path componentRootPath = inventoryVersion.getComponentsDir().resolve(componentKey.getId());
        Path dir = componentRootPath
                .resolve(componentKey.getArchitecture().getName())
                .resolve(componentKey.getVersion().toString());
        try {
            // The version directory must be gone first; otherwise its parent would never be empty
            // and the cleanup after it would keep it.
            FileUtil.delete(dir, 50, 50, TimeUnit.MILLISECONDS);
            DirectoryUtils.deleteEmptyDirectories(dir.getParent(), componentRootPath);
        } catch (AccessDeniedException e) {
            // AccessDeniedException is a subclass of IOException, so it must be caught first to
            // get the more specific inventory exception.
            throw new InventoryAccessDeniedException(dir, e);
        } catch (IOException e) {
            throw new InventoryFileIoException(dir, e);
        }
    }

    @Nonnull
    public Optional<String> readComponentVersionDataItem(String dataItemName,
                                                         @Nonnull String id,
                                                         @Nonnull SemanticVersion version,
                                                         @Nonnull Architecture arch) {

        Preconditions.checkArgument(!Strings.isNullOrEmpty(id), "id must not be null or empty");
        Preconditions.checkArgument(version != null, "version must not be null");
        Preconditions.checkArgument(arch != null, "arch must not be null");

        // Defaults to UTF-8; the overload repeats these checks and adds the charset check.
        return readComponentVersionDataItem(dataItemName, StandardCharsets.UTF_8, id, version, arch);
    }

    @Nonnull
    @Override
    public Stream<IDistro> distrosStream() {
        // Streams the live list instead of the copy that getDistros returns.
        return distros.stream();
    }

    @Nonnull
    @Override
    public Stream<IProduct> productsStream() {
        // Flattens every product of every distro; a product that appears in two distros is emitted
        // twice.
        return distros.stream()
                .flatMap(d -> d.getProducts().stream());
    }

    @Nonnull
    @Override
    public Stream<IComponent> componentsStream() {
        return distros.stream()
                .flatMap(d -> d.getProducts().stream())
                .flatMap(p -> p.getComponents().stream());
    }

    @Override
    public boolean componentExists(ComponentKey componentKey) {
        Preconditions.checkArgument(componentKey != null, " componentkey must be not null");
        // Linear scan over all components of all distros; true as soon as any product holds a
        // component with that key.
        return componentsStream()
                .anyMatch(c -> c.getKey().equals(componentKey));
    }

    @Override
    public boolean productExists(ProductKey productKey) {
        Preconditions.checkArgument(productKey != null, " productKey must be not null");
        // Same approach as componentExists, one level up, matching on product keys.
        return productsStream()
                .anyMatch(c -> c.getKey().equals(productKey));
    }

    @Nonnull
    public Optional<String> readComponentVersionDataItem(String dataItemName,
                                                         Charset charset,
                                                         @Nonnull String id,
                                                         @Nonnull SemanticVersion version,
                                                         @Nonnull Architecture arch) {

        Preconditions.checkArgument(!Strings.isNullOrEmpty(id), "id must not be null or empty");
        Preconditions.checkArgument(version != null, "version must not be null");
        Preconditions.checkArgument(arch != null, "arch must not be null");
        Preconditions.checkArgument(charset != null, "charset must not be null");

        // Version-specific items are only reachable for a component that some product in some
        // distro contains; common items have no such check.
        boolean installed = isComponentInstalled(id, version, arch);
        if (!installed) {
            String msg = "Component " + id + ":" + version + ":" + arch + " is not installed";
            throw new IllegalArgumentException(msg);
        }

        Path dir = getComponentRootPath(id)
                .resolve(arch.getName())
                .resolve(version.toString());
        // A missing file yields an empty Optional rather than an exception; read failures become
        // inventory exceptions.
        return readFileContent(dataItemName, dir, charset);
    }

    @Nonnull
    public Optional<String> readComponentCommonDataItem(String dataItemName, Charset charset, @Nonnull String id) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(id), "id must not be null or empty");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(dataItemName), "dataItemName must not be null or empty");
        Preconditions.checkArgument(charset != null, "charset must not be null");

        // Common items sit directly under the component's root folder, so every version and
        // architecture of that id shares them.
        Path dir = getComponentRootPath(id);
        return readFileContent(dataItemName, dir, charset);
    }

    @Nonnull
    public Optional<String> readComponentCommonDataItem(String dataItemName, @Nonnull String id) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(id), "id must not be null or empty");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(dataItemName), "dataItemName must not be null or empty");

        return readComponentCommonDataItem(dataItemName, StandardCharsets.UTF_8, id);
    }

    @Override
    public void registerLocale(String locale) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(locale), "locale must not be null or empty");
        // Registering the same locale twice leaves one entry.
        loadedLocales.add(locale);
    }

    public void writeComponentVersionDataItem(String dataItemName,
                                              @Nonnull String id,
                                              @Nonnull SemanticVersion version,
                                              @Nonnull Architecture arch,
                                              @Nonnull String content) {

        // Defaults to UTF-8; all argument checks happen in the overload.
        writeComponentVersionDataItem(dataItemName, StandardCharsets.UTF_8, id, version, arch, content);
    }

    public void writeComponentVersionDataItem(String dataItemName,
                                              Charset charset,
                                              @Nonnull String id,
                                              @Nonnull SemanticVersion version,
                                              @Nonnull Architecture arch,
                                              @Nonnull String content) {

        Preconditions.checkArgument(!Strings.isNullOrEmpty(dataItemName), "dataItemName must not be null or empty");
        Preconditions.checkArgument(charset != null, "charset must not be null");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(id), "id must not be null or empty");
        Preconditions.checkArgument(version != null, "version must not be null");
        Preconditions.checkArgument(arch != null, "arch must not be null");
        Preconditions.checkArgument(content != null, "content must not be null");

        // Writing is refused with IllegalArgumentException unless the exact id, version and
        // architecture are present in some distro.
        boolean installed = isComponentInstalled(id, version, arch);
        if (!installed) {
            String msg = "Component " + id + ":" + version + ":" + arch + " is not installed";
            throw new IllegalArgumentException(msg);
        }

        Path dir = getComponentRootPath(id)
                .resolve(arch.getName())
                .resolve(version.toString());
        try {
            // The version directory may not exist yet, so it is created before the write; an
            // existing file is overwritten in full.
            Files.createDirectories(dir);
            Path file = dir.resolve(dataItemName);

            com.google.common.io.Files.write(content.getBytes(charset), file.toFile());
        } catch (AccessDeniedException e) {
            throw new InventoryAccessDeniedException(dir, e);
        } catch (IOException e) {
            throw new InventoryFileIoException(dir, e);
        }
    }

    public void writeComponentCommonDataItem(String dataItemName,
                                             @Nonnull String id,
                                             @Nonnull String content) {
        // Defaults to UTF-8 and delegates all checks to the overload.
        writeComponentCommonDataItem(dataItemName, StandardCharsets.UTF_8, id, content);
    }

    public void writeComponentCommonDataItem(String dataItemName,
                                             Charset charset,
                                             @Nonnull String id,
                                             @Nonnull String content) {

        Preconditions.checkArgument(!Strings.isNullOrEmpty(dataItemName), "dataItemName must not be null or empty");
        Preconditions.checkArgument(charset != null, "charset must not be null");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(id), "id must not be null or empty");
        Preconditions.checkArgument(content != null, "content must not be null");

        // Unlike the version-specific write, no installed check is made here.
        Path dir = getComponentRootPath(id);
        try {
            Files.createDirectories(dir);
            Path file = dir.resolve(dataItemName);

            com.google.common.io.Files.write(content.getBytes(charset), file.toFile());
        } catch (AccessDeniedException e) {
            throw new InventoryAccessDeniedException(dir, e);
        } catch (IOException e) {
            throw new InventoryFileIoException(dir, e);
        }
    }

    public void deleteComponentVersionDataItem(String dataItemName, String id, SemanticVersion version,
                                               Architecture arch) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(dataItemName), "dataItemName must not be null or empty");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(id), "id must not be null or empty");
        Preconditions.checkArgument(version != null, "version must not be null");
        Preconditions.checkArgument(arch != null, "arch must not be null");

        // Unlike the version-specific read and write, this does not check that the component is
        // installed.
        Path dir = getComponentRootPath(id)
                .resolve(arch.getName())
                .resolve(version.toString());
        try {
            // The directory is created before the file is deleted, so after this call the version
            // directory exists even if it did not before.
            Files.createDirectories(dir);
            Path file = dir.resolve(dataItemName);

            FileUtil.delete(file, 50, 50, TimeUnit.MILLISECONDS);
        } catch (AccessDeniedException e) {
            throw new InventoryAccessDeniedException(dir, e);
        } catch (IOException e) {
            throw new InventoryFileIoException(dir, e);
        }
    }

    public void deleteComponentCommonDataItem(String dataItemName, String id) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(dataItemName), "dataItemName must not be null or empty");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(id), "id must not be null or empty");

        // Same order as the version-specific delete: the component root is ensured first, then the
        // named file is removed.
        Path dir = getComponentRootPath(id);
        try {
            Files.createDirectories(dir);
            Path file = dir.resolve(dataItemName);
            FileUtil.delete(file, 50, 50, TimeUnit.MILLISECONDS);
        } catch (AccessDeniedException e) {
            throw new InventoryAccessDeniedException(dir, e);
        } catch (IOException e) {
            throw new InventoryFileIoException(dir, e);
        }
    }

    @Nonnull
    @Override
    public IInstallerComponentInstallationValidationResult canInstallInstallerComponent(SemanticVersion version,
                                                                                        OsType os, Architecture arch) {
        Preconditions.checkArgument(version != null, "version must not be null");
        Preconditions.checkArgument(os != null, "os must not be null");
        Preconditions.checkArgument(arch != null, "arch must not be null");

        // Builds the same key as installInstallerComponentIfAbsent but only asks the validator,
        // changing no state.
        return installerValidator.canInstallInstallerComponent(this,
                new ComponentKey(IInstallerComponent.INSTALLER_ID, version, os, arch));
    }

    @Nonnull
    @Override
    public SemanticVersion getMetadataFormatVersion() {
        // Set only through setMetadataFormatVersion; until that call this returns null despite the
        // annotation.
        return metadataFormatVersion;
    }

    public void setMetadataFormatVersion(SemanticVersion metadataFormatVersion) {
        this.metadataFormatVersion = metadataFormatVersion;
    }

    @Nonnull
    @Override
    public ZonedDateTime getCreatedAt() {
        // Like the other metadata getters, this returns null until its setter has been called.
        return createdAt;
    }

    public void setCreatedAt(ZonedDateTime createdAt) {
        this.createdAt = createdAt;
    }

    @Nonnull
    @Override
    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    @Nonnull
    @Override
    public Path getProductsHome() {
        return productsHome;
    }

    @Override
    public void setProductsHome(Path productsHome) {
        Preconditions.checkArgument(productsHome != null, "productsHome must not be null");
        // Stored absolute and normalized; for example a relative "a/../b" becomes "b" resolved
        // against the current working directory.
        this.productsHome = productsHome.toAbsolutePath().normalize();
    }

    public void setFeatures(Set<Feature> features) {
        Preconditions.checkArgument(features != null, "features must not be null");
        // Copied into an immutable set, as in the constructor, so getFeatures never exposes the
        // caller's set.
        this.features = ImmutableSet.copyOf(features);
    }

    // ------------------------------------------------------------------------------------
    // Distributives
    // ------------------------------------------------------------------------------------

    @Nonnull
    @Override
    public IMutableDistro installDistroIfAbsent(DistroKey distroKey) {
        Preconditions.checkArgument(distroKey != null, "distroKey must not be null");

        // orElseGet calls addDistro only when no distro with this key exists, so an existing one
        // is returned unchanged.
        return getDistro(distroKey, IMutableDistro.class).orElseGet(() -> addDistro(distroKey));
    }

    @Nonnull
    public Distro addDistro(DistroKey distroKey) {
        // No duplicate check is made here; callers that skip installDistroIfAbsent can add two
        // distros with the same key, and lookups then use whichever findAny returns.
        Distro d = new Distro(distroKey, inventoryVersion, env);
        distros.add(d);
        return d;
    }

    @Nonnull
    @Override
    public Optional<IMutableDistro> getMutableDistro(DistroKey distroKey) {
        Preconditions.checkArgument(distroKey != null, "distroKey must not be null");
        return getDistro(distroKey, IMutableDistro.class);
    }

    @Override
    public void uninstallDistroIfPresent(DistroKey distroKey) {
        Preconditions.checkArgument(distroKey != null, "distroKey must not be null");

        // Looked up as the concrete Distro type because uninstall is called on it.
        Optional<Distro> od = getDistro(distroKey, Distro.class);
        if (od.isPresent()) {
            Distro d = od.get();
            // The distro leaves the list before its own uninstall runs.
            distros.remove(d);
            d.uninstall();
        }
    }

    @Nonnull
    @Override
    public IInventoryMeta view() {
        return this;
    }

    @Nonnull
    @Override
    public InventoryVersion getVersion() {
        return inventoryVersion;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("InventoryMeta [");
        // Fields are written in a fixed order, each wrapped in square brackets.
        sb.append(", version=[").append(inventoryVersion).append(']');
        sb.append(", metadataFormatVersion=[").append(metadataFormatVersion).append(']');
        sb.append(", createdAt=[").append(createdAt).append(']');
        sb.append(", createdBy=[").append(createdBy).append(']');
        sb.append(", productsHome=[").append(productsHome).append(']');
        sb.append(", distros=[").append(distros).append(']');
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
        InventoryMeta that = (InventoryMeta) o;
        // Two metas are equal only when they hold the very same InventoryVersion object, compared
        // by reference.
        return inventoryVersion == that.inventoryVersion;
    }

    @Override
    public int hashCode() {
        // Hashes only the inventory version, matching equals.
        return Objects.hash(inventoryVersion);
    }

    boolean isLocaleLoaded(String locale) {
        return loadedLocales.contains(locale);
    }

    @Nonnull
    Set<String> getLoadedLocales() {
        // The unmodifiable wrapper still shows locales registered after this call.
        return Collections.unmodifiableSet(loadedLocales);
    }

    @Nonnull
    ProductData acquireProductData(ProductKey productKey, IMutableProduct.IRequiredAttributes attributes) {
        // The attributes are used only when no entry exists for the key; later acquires get the
        // existing data regardless of the attributes passed.
        return acquireObjectRef(products, productKey, () -> new ProductData(productKey, inventoryVersion, attributes));
    }

    @Nonnull
    ComponentData acquireComponentData(ComponentKey componentKey, InclusionType inclusionType, ByteSize size) {
        // As with products, inclusion type and size apply only to the first acquire of a key.
        return acquireObjectRef(components, componentKey,
                () -> new ComponentData(componentKey, inclusionType, inventoryVersion, size));
    }

    void releaseProductData(ProductKey productKey) {
        releaseObjectRef(products, productKey);
    }

    void releaseComponentData(ComponentKey componentKey) {
        releaseObjectRef(components, componentKey);
    }

    @Nonnull
    private <K, V> V acquireObjectRef(Map<K, ObjectRef<V>> refs, K key, Supplier<V> factory) {
        // The factory runs only when the key is absent; a new ref starts at zero and addRef brings
        // it to one. Example: two acquires of one key give a count of 2 and the same object both
        // times.
        ObjectRef<V> ref = refs.computeIfAbsent(key, (ignore) -> new ObjectRef<>(factory.get()));
        ref.addRef();
        return ref.getRef();
    }

    private <K, V extends IPersistentData> void releaseObjectRef(Map<K, ObjectRef<V>> refs, K key) {
        Preconditions.checkArgument(key != null, "key must not be null");
        // The key must have been acquired before; the count is then lowered by one.
        ObjectRef<V> ref = refs.get(key);
        ref.removeRef();
        // When the count reaches zero the data deletes its persisted state, but the entry stays in
        // the map, so a later acquire reuses the same object and counts up from zero again.
        if (!ref.hasRefs()) {
            ref.getRef().deleteData();
        }
    }

    private boolean isComponentInstalled(String id, SemanticVersion version, Architecture arch) {
        // Matches on id, version and architecture only; the OS in a component key is not compared.
        return distros.stream()
                .flatMap(d -> d.getProducts().stream())
                .flatMap(p -> p.getComponents().stream())
                .anyMatch(c -> c.getId().equals(id)
                        && c.getVersion().equals(version)
                        && c.getArch().equals(arch));
    }

    @Nonnull
    private Optional<String> readFileContent(String fileName, Path dir, Charset charset) {
        Path file = dir.resolve(fileName);
        // An existence check decides between reading the file and returning empty.
        if (Files.exists(file)) {
            try {
                // The whole file is read into one string in the given charset.
                String content = com.google.common.io.Files.asCharSource(file.toFile(), charset).read();

                return Optional.of(content);
            } catch (AccessDeniedException e) {
                throw new InventoryAccessDeniedException(file, e);
            } catch (IOException e) {
                throw new InventoryFileIoException(file, e);
            }
        } else {
            return Optional.empty();
        }
    }

    @Nonnull
    private Path getComponentRootPath(String id) {
        // Root folder for one component id; version folders and common items live below it.
        return inventoryVersion.getComponentsDir().resolve(id);
    }

    @Nonnull
    private <T> Optional<T> getDistro(DistroKey distroKey, Class<T> resultType) {
        // Returns the first distro with an equal key that the stream finds and casts it to the
        // requested type, failing with ClassCastException if it is not of that type.
        return distros.stream()
                .filter(d -> d.getKey().equals(distroKey))
                .findAny()
                .map(resultType::cast);
    }

    /**
     * Pairs a shared value with a plain use counter; acquireObjectRef and releaseObjectRef are its
     * only callers.
     */
    private static final class ObjectRef<V> {
        private final V ref;
        private int     refCount;

        private ObjectRef(V ref) {
            Preconditions.checkArgument(ref != null, "ref must not be null");
            this.ref = ref;
        }

        void addRef() {
            ++refCount;
        }

        void removeRef() {
            // Releasing more often than acquiring throws IllegalStateException instead of letting
            // the count go negative.
            Preconditions.checkState(refCount > 0, "refCount already 0");
            --refCount;
        }

        boolean hasRefs() {
            return refCount > 0;
        }

        V getRef() {
            return ref;
        }
    }
}
