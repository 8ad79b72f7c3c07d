/*
 * Exercises each job of the inventory library the way a caller does through InventoryFactory. The
 * jobs covered are locating the central inventory, locking, committing and reading back versions,
 * deriving, rolling back and activating versions, refused installs, singleton replacement,
 * uninstalls, component data items, file state checks, version diffs, the installed files layout,
 * listeners and maintenance. Each test gets a fresh TempDir and a Windows TestEnvironment rooted
 * in it, so the location and lock files lie under tmp/ProgramData and the inventory itself under
 * tmp/inventory. Most tests write through Fixtures.commit and then check persisted state through a
 * fresh open(tmp) rather than through the in-memory objects.
 */
package com._1c.packaging.inventory;

import com._1c.chassis.gears.bytesize.ByteSize;
import com._1c.chassis.gears.io.FileUtil;
import com._1c.chassis.gears.versions.SemanticVersion;
import com._1c.packaging.inventory.internal.DistroSource;
import com._1c.packaging.inventory.internal.InventoryMeta;
import com._1c.packaging.model.shared.Architecture;
import com._1c.packaging.model.shared.ComponentKey;
import com._1c.packaging.model.shared.CopyrightPeriod;
import com._1c.packaging.model.shared.OsType;
import com._1c.packaging.model.shared.ProductKey;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com._1c.packaging.inventory.Fixtures.commit;
import static com._1c.packaging.inventory.Fixtures.component;
import static com._1c.packaging.inventory.Fixtures.componentAttributes;
import static com._1c.packaging.inventory.Fixtures.distro;
import static com._1c.packaging.inventory.Fixtures.installComponent;
import static com._1c.packaging.inventory.Fixtures.open;
import static com._1c.packaging.inventory.Fixtures.product;
import static com._1c.packaging.inventory.Fixtures.productAttributes;
import static com._1c.packaging.inventory.Fixtures.sha1;
import static com._1c.packaging.inventory.Fixtures.ver;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * One test for each job of the library, through {@link InventoryFactory} as a caller uses it.
 */
class InventoryJobsTest {

    /**
     * A fixed 40-character hex string recorded as a checksum in metadata only. No file on disk is
     * made to match it, so tests that use it never verify file contents.
     */
    private static final String SHA1 = "0123456789abcdef0123456789abcdef01234567";
    /**
     * The install time read back is compared as an instant, so a different zone in the stored form
     * would still pass.
     */
    private static final ZonedDateTime INSTALLED_AT = ZonedDateTime.of(2024, 5, 6, 7, 8, 9, 0, ZoneOffset.UTC);
    private static final ProductKey PLATFORM = product("platform", "8.3.24");
    private static final ComponentKey SERVER = component("server", "8.3.24");
    private static final ComponentKey LIB = component("lib", "8.3.24");

    @TempDir
    Path tmp;

    /**
     * The folder that holds inventory.loc and inventory.write.lock for a Windows environment
     * rooted in tmp, as the assertions in the tests below rely on.
     */
    private Path locDir() {
        return tmp.resolve("ProgramData/1C/1CE");
    }

    @Test
    void opensTheInventoryThatInventoryLocNames() throws Exception {
        InventoryFactory factory = new InventoryFactory(TestEnvironment.windows(tmp));
        Path dir = tmp.resolve("inventory");

        // the OS default folder does not exist yet
        commit(factory.createCentralInventoryAtSpecifiedLocation(dir), meta -> { });
        assertEquals(dir.resolve("v1"), factory.createCentralInventory().getCurrentVersion().getPath());
        assertEquals(1, factory.createCentralInventoryAtSpecifiedLocation(dir).getCurrentVersion().getVersion());

        // another folder replaces the recorded one and resets the version
        assertNull(factory.createCentralInventoryAtSpecifiedLocation(tmp.resolve("other")).getCurrentVersion());
        assertTrue(Files.readString(locDir().resolve("inventory.loc")).contains(tmp.resolve("other").toString()));
        assertNull(factory.createCentralInventory().getCurrentVersion());

        // without inventory.loc: the "inventory" folder beside it
        Files.delete(locDir().resolve("inventory.loc"));
        IInventory byDefault = factory.createCentralInventory();
        commit(byDefault, meta -> { });
        assertEquals(locDir().resolve("inventory/v1"), byDefault.getCurrentVersion().getPath());
    }

    @Test
    void defaultLocationsOnWindowsComeFromTheEnvironment() {
        TestEnvironment env = TestEnvironment.windows(tmp);
        // The central inventory sits under ProgramData, the central products home under
        // ProgramFiles, and both user paths share the same folder under LocalAppData.
        InventoryDefaults defaults = new InventoryDefaults(env);
        assertEquals(locDir(), defaults.centralInventoryPath());
        assertEquals(tmp.resolve("LocalAppData/1C/1CE"), defaults.userInventoryPath());
        assertEquals(tmp.resolve("ProgramFiles/1C/1CE"), defaults.centralProductsHomePath());
        assertEquals(tmp.resolve("LocalAppData/1C/1CE"), defaults.userProductsHomePath());

        // The defaults object was built before the variable was removed and still throws
        // afterwards. This shows that the variable is read on each call, not captured when the
        // object is built.
        env.vars.remove("ProgramData");
        InventoryCannotReadEnvironmentVariableException e =
                assertThrows(InventoryCannotReadEnvironmentVariableException.class, defaults::centralInventoryPath);
        assertEquals("ProgramData", e.getVariableName());
        assertEquals("Cannot access environment variable ProgramData.", e.getMessage());
    }

    @Test
    void secondHolderOfTheLockIsRefused() throws Exception {
        IInventory first = open(tmp);
        IInventory second = open(tmp);
        first.lock();
        assertFalse(second.tryLock());
        assertFalse(second.tryLock(20, TimeUnit.MILLISECONDS));
        InventoryLockedException e = assertThrows(InventoryLockedException.class, second::lock);
        assertEquals(locDir().resolve("inventory.write.lock"), e.getFile());
        assertThrows(InventoryLockedException.class, () -> second.lock(20, TimeUnit.MILLISECONDS));
        assertThrows(IllegalStateException.class, () -> second.createNewVersion(null, EnumSet.of(Feature.FILES)));

        // Once the first holder unlocks, the second one can take the lock.
        first.unlock();
        assertTrue(second.tryLock());
        second.unlock();
    }

    /** What a committed version holds and reads back. */
    private void populate(IMutableInventoryMeta meta) {
        meta.setProductsHome(tmp.resolve("products"));
        meta.registerLocale("en");
        meta.registerLocale("ru");

        IMutableDistro distro = meta.installDistroIfAbsent(distro("distro"));
        distro.setSource(DistroSource.ofFile("/media/distro.zip"));
        distro.setNameLocalization("en", "Distribution");
        distro.setDescriptionLocalization("en", "Everything");
        distro.setHomeUrlLocalization("en", "https://example.com");
        distro.setVendorLocalization("en", "1C");

        IMutableProduct product = distro.installProductIfAbsent(PLATFORM, IMutableProduct.attributesBuilder()
                .copyrightPeriod("1996-2024").ownSize("10 MB").installedAt(INSTALLED_AT).build());
        product.setNameLocalization("en", "Platform");
        // Only the product gets a Russian name. The distro and the component group have English
        // strings only, so reading them in "ru" shows the fallback to "en".
        product.setNameLocalization("ru", "Платформа");
        product.setLogoImagePath("logo.png");
        product.addFileMeta("bin/app.exe", SHA1, FileType.EXECUTABLE, false);
        product.addShortcutFileMeta("Desktop", "Platform.lnk");

        IMutableComponent lib = product.installComponentIfAbsent(LIB, componentAttributes(InclusionType.GENERAL));
        IMutableComponent server = product.installComponentIfAbsent(SERVER, IMutableComponent.attributesBuilder()
                .inclusionType(InclusionType.MULTIVERSION).required(false).size(ByteSize.fromString("3 MB")).build());
        // LIB is installed in the same product first because the dependency is added as a
        // component object, not as a key.
        server.addDependencyIfAbsent(lib);
        server.setGroupName("servers");
        server.setGroupNameLocalization("en", "Servers");
        server.setPaths(List.of(Paths.get("bin"), Paths.get("conf")));
        server.setRingModules(List.of(new RingModuleInfo("srv", Paths.get("lib/srv.jar"))));
        // This is the only file added with the modifiable flag set to true; files() below shows
        // the flag round-trips.
        server.addFileMeta("bin/server.exe", SHA1, FileType.EXECUTABLE, true);
        server.addShortcutFileMeta("StartMenu", "Server.lnk");

        IMutableInstallerComponent installer =
                meta.installInstallerComponentIfAbsent(ver("2.0.0"), OsType.WINDOWS, Architecture.X86_64);
        installer.setPaths(List.of(Paths.get("installer")));
        installer.addFileMeta("setup.exe", SHA1, FileType.EXECUTABLE, false);
    }

    /**
     * Flattens each recorded file into one string of checksum, type and modifiable flag, so a
     * whole container compares in one assertEquals.
     */
    private static Map<String, String> files(IInstalledFilesContainer container) {
        Map<String, String> files = new TreeMap<>();
        container.snapshotActionUninterruptibly((path, meta) ->
                files.put(path, meta.getSha1() + " " + meta.getType() + " " + meta.isModifiable()));
        return files;
    }

    /**
     * Collects shortcuts as folder/path strings in the order the container visits them.
     */
    private static List<String> shortcuts(IInstalledShortcutsContainer container) {
        List<String> shortcuts = new ArrayList<>();
        container.forEachShortcut((folder, path) -> shortcuts.add(folder + "/" + path));
        return shortcuts;
    }

    @Test
    void commitWritesTheVersionAndMakesItCurrent() throws Exception {
        IInventoryVersion v1 = commit(open(tmp), this::populate);

        assertEquals(1, v1.getVersion());
        assertTrue(v1.isActive());
        for (String file : List.of("inventory-list.yml", "inventory-list.hash", "installed/inventory.yml",
                "installed/descriptions/description_en.yml", "installed/descriptions/description_ru.yml",
                "installed/components/server/snapshot.yml", "installed/components/server/attributes.yml",
                "installed/components/1c-enterprise-installer/snapshot.yml", "installed/products/platform/snapshot.yml")) {
            assertTrue(Files.isRegularFile(tmp.resolve("inventory/v1").resolve(file)), file);
        }
        assertTrue(Files.readString(locDir().resolve("inventory.loc")).contains("inventory-version: 1"));
        assertFalse(Files.exists(tmp.resolve("inventory/temp")));
    }

    @Test
    void readsBackWhatWasCommitted() throws Exception {
        // The inventory is reopened so every value is read from disk. Snapshots and attributes are
        // loaded before getMetadata is called, and the metadata is asked for in the "ru" locale.
        commit(open(tmp), this::populate);
        IInventoryVersion current = open(tmp).getCurrentVersion();
        current.loadComponentSnapshots();
        current.loadProductSnapshotsUninterruptibly();
        current.loadComponentAttributes();
        IInventoryMeta meta = current.getMetadata("ru");

        assertEquals(tmp.resolve("products"), meta.getProductsHome());
        assertEquals(EnumSet.of(Feature.FILES), meta.getFeatures());
        // The format version comes from the library, not from anything populate sets.
        assertEquals(ver("1.0.0-0"), meta.getMetadataFormatVersion());
        IDistro distro = meta.findDistro(distro("distro")).get();
        assertEquals("/media/distro.zip", distro.getSource().getPath());
        assertEquals(List.of("Distribution", "Everything", "https://example.com", "1C"),
                List.of(distro.getName("ru"), distro.getDescription("ru"), distro.getHomeUrl("ru"), distro.getVendor("ru")));

        IProduct product = distro.findProduct(PLATFORM).get();
        // The product has no home URL of its own and reads the distro's. Its vendor is not
        // inherited that way and reads as empty.
        assertEquals(List.of("Платформа", "Platform", "https://example.com", ""),
                List.of(product.getName("ru"), product.getName("en"), product.getHomeUrl("ru"), product.getVendor("ru")));
        assertEquals("1996-2024", CopyrightPeriod.toRangeString(product.getCopyrightPeriod()));
        assertEquals(ByteSize.fromString("10 MB"), product.getOwnSize());
        assertEquals(INSTALLED_AT.toInstant(), product.getInstalledAt().toInstant());
        assertEquals("logo.png", product.getLogoImagePath());
        assertEquals(Map.of("bin/app.exe", SHA1 + " EXECUTABLE false"), files(product));
        assertEquals(List.of("Desktop/Platform.lnk"), shortcuts(product));

        IComponent server = product.findComponent(SERVER).get();
        assertEquals(InclusionType.MULTIVERSION, server.getInclusionType());
        assertFalse(server.isRequired());
        assertEquals(ByteSize.fromString("3 MB"), server.getSize());
        assertEquals(List.of(LIB), server.getDependencies().stream().map(IComponent::getKey).collect(Collectors.toList()));
        assertEquals(Optional.of("servers"), server.getGroupId());
        assertEquals("Servers", server.getGroupName("ru"));
        // Group membership is looked up by the group id set with setGroupName, not by the
        // localized group name.
        assertEquals(Set.of(server), product.getComponentsInGroup("servers"));
        assertEquals(List.of(Paths.get("bin"), Paths.get("conf")), server.getPaths());
        assertEquals("srv", server.getRingModules().get(0).getName());
        assertEquals(Paths.get("lib/srv.jar"), server.getRingModules().get(0).getFile());
        assertEquals(Map.of("bin/server.exe", SHA1 + " EXECUTABLE true"), files(server));
        assertEquals(List.of("StartMenu/Server.lnk"), shortcuts(server));
        // LIB's required flag comes from Fixtures.componentAttributes, which always sets it to
        // true.
        assertTrue(product.findComponent(LIB).get().isRequired());

        IInstallerComponent installer = meta.getInstallerComponent().get();
        assertEquals(ver("2.0.0"), installer.getVersion());
        assertEquals(List.of(Paths.get("installer")), installer.getPaths());
        assertEquals(Map.of("setup.exe", SHA1 + " EXECUTABLE false"), files(installer));
    }

    @Test
    void aFileChangedAfterCommitIsReportedWithBothChecksums() throws Exception {
        IInventoryVersion v1 = commit(open(tmp), meta -> installComponent(meta, "d", "p", "c"));
        Path file = v1.getPath().resolve("installed/inventory.yml");
        String recorded = sha1(file);
        Files.writeString(file, "\n", StandardOpenOption.APPEND);

        InventoryFileCorruptedException e = assertThrows(InventoryFileCorruptedException.class,
                () -> open(tmp).getCurrentVersion().getMetadata());
        assertEquals(recorded, e.getEtalonSha1());
        assertEquals(sha1(file), e.getActualSha1());
        assertEquals("An inventory system file " + file + " must have an control sum SHA1 " + recorded
                + " but it has " + sha1(file) + ".", e.getMessage());
    }

    @Test
    void derivedVersionKeepsTheSourceAndHasTheNewFeatures() throws Exception {
        IInventory inventory = open(tmp);
        IInventoryVersion v1 = commit(inventory, meta -> {
            meta.registerLocale("en");
            IMutableComponent c = installComponent(meta, "d", "p", "c");
            c.setNameLocalization("en", "Component");
            c.addFileMeta("c.dll", SHA1, FileType.NONEXECUTABLE, false);
            c.setPaths(List.of(Paths.get("lib")));
            ((InventoryMeta)meta).writeComponentCommonDataItem("settings", "c", "common");
            ((InventoryMeta)meta).writeComponentVersionDataItem("state", "c", ver("1.0.0"), Architecture.X86_64, "state");
        });
        // Taken again because Fixtures.commit unlocked at its end.
        inventory.lock();
        inventory.createNewVersion(v1, EnumSet.of(Feature.FILES, Feature.PATHS));
        inventory.commitNewVersion();
        InventoryFeaturesExtensionException fewer = assertThrows(InventoryFeaturesExtensionException.class,
                () -> inventory.createNewVersion(inventory.getCurrentVersion(), EnumSet.of(Feature.PATHS)));
        assertEquals("Cannot create new inventory version because old feature set has features that are not supported "
                + "by new feature set, old features: [FILES, PATHS], new features: [PATHS].", fewer.getMessage());
        inventory.unlock();

        // A fresh inventory object confirms that v2 was persisted as the current version.
        IInventoryVersion v2 = open(tmp).getCurrentVersion();
        assertEquals(2, v2.getVersion());
        v2.loadComponentSnapshots();
        v2.loadComponentAttributes();
        InventoryMeta meta = (InventoryMeta)v2.getMetadata();
        assertEquals(EnumSet.of(Feature.FILES, Feature.PATHS), meta.getFeatures());
        IComponent c = meta.componentsStream().findFirst().get();
        assertEquals("Component", c.getName("en"));
        assertEquals(Map.of("c.dll", SHA1 + " NONEXECUTABLE false"), files(c));
        assertEquals(List.of(Paths.get("lib")), c.getPaths());
        assertEquals(Optional.of("common"), meta.readComponentCommonDataItem("settings", "c"));
        assertEquals(Optional.of("state"), meta.readComponentVersionDataItem("state", "c", ver("1.0.0"), Architecture.X86_64));
    }

    @Test
    void rollbackDropsTheEditingVersion() throws Exception {
        IInventory inventory = open(tmp);
        commit(inventory, meta -> { });
        inventory.lock();
        inventory.createNewVersion(inventory.getCurrentVersion(), EnumSet.of(Feature.FILES))
                .getMutableMetadata().installDistroIfAbsent(distro("d"));
        assertTrue(Files.isDirectory(tmp.resolve("inventory/temp")));

        inventory.rollbackNewVersion();
        inventory.unlock();
        assertNull(inventory.getEditingVersion());
        assertFalse(Files.exists(tmp.resolve("inventory/temp")));
        assertEquals(1, inventory.getVersions().size());
        assertTrue(inventory.getCurrentVersion().getMetadata().getDistros().isEmpty());
    }

    @Test
    void activatedVersionStaysCurrent() throws Exception {
        IInventory inventory = open(tmp);
        IInventoryVersion v1 = commit(inventory, meta -> { });
        commit(inventory, meta -> { });
        assertEquals(1, inventory.getPreviousVersion().getVersion());

        inventory.activate(v1);
        assertEquals(1, inventory.getCurrentVersion().getVersion());
        IInventory reopened = open(tmp);
        assertEquals(1, reopened.getCurrentVersion().getVersion());
        assertEquals(2, reopened.getVersions().size());
    }

    @Test
    void refusedInstallsThrowWithTheReport() throws Exception {
        IInventory inventory = open(tmp);
        inventory.lock();
        IMutableInventoryMeta meta = inventory.createNewVersion(null, EnumSet.of(Feature.FILES)).getMutableMetadata();
        IMutableDistro distro = meta.installDistroIfAbsent(distro("d"));
        ProductKey linux = new ProductKey("p", ver("1.0.0"), OsType.LINUX, Architecture.X86_64);

        CannotInstallProductException p = assertThrows(CannotInstallProductException.class,
                () -> distro.installProductIfAbsent(linux, productAttributes()));
        assertEquals("A product p:1.0.0:linux:x86_64 cannot be installed because of the following error: "
                + "Cannot install on OS other then current machine OS: Windows..", p.getMessage());
        assertTrue(p.getInstallationError().isWrongOs());

        IMutableProduct product = distro.installProductIfAbsent(product("p", "1.0.0"), productAttributes());
        ComponentKey reserved = component(IInstallerComponent.INSTALLER_ID, "1.0.0");
        CannotInstallComponentException c = assertThrows(CannotInstallComponentException.class,
                () -> product.installComponentIfAbsent(reserved, componentAttributes(InclusionType.GENERAL)));
        assertEquals("A component 1c-enterprise-installer:1.0.0:windows:x86_64 cannot be installed because of the "
                + "following error: Component ID \"1c-enterprise-installer\" cannot be used in inventory..", c.getMessage());

        // A second installer of another version is refused as a duplicate, even on the same OS and
        // architecture.
        meta.installInstallerComponentIfAbsent(ver("1.0.0"), OsType.WINDOWS, Architecture.X86_64);
        CannotInstallInstallerComponentException i = assertThrows(CannotInstallInstallerComponentException.class,
                () -> meta.installInstallerComponentIfAbsent(ver("2.0.0"), OsType.WINDOWS, Architecture.X86_64));
        assertEquals("Duplicate component already installed: 1c-enterprise-installer:1.0.0:windows:x86_64.",
                i.getInstallationError().getTextErrorReport());
        inventory.unlock();
    }

    @Test
    void newerSingletonReplacesTheOlderInEveryProduct() throws Exception {
        IInventory inventory = open(tmp);
        inventory.lock();
        IMutableDistro distro = inventory.createNewVersion(null, EnumSet.of(Feature.FILES)).getMutableMetadata()
                .installDistroIfAbsent(distro("d"));
        IMutableProduct a = distro.installProductIfAbsent(product("a", "1.0.0"), productAttributes());
        IMutableComponent oldLib = a.installComponentIfAbsent(component("lib", "1.0.0"), componentAttributes(InclusionType.SINGLETON));
        oldLib.setGroupName("libs");
        a.installComponentIfAbsent(component("app", "1.0.0"), componentAttributes(InclusionType.GENERAL)).addDependencyIfAbsent(oldLib);

        IMutableProduct b = distro.installProductIfAbsent(product("b", "1.0.0"), productAttributes());
        ComponentKey newLib = component("lib", "2.0.0");
        assertEquals(newLib, b.installComponentIfAbsent(newLib, componentAttributes(InclusionType.SINGLETON)).view().getKey());

        IProduct first = a.view();
        assertEquals(Set.of(component("app", "1.0.0"), newLib),
                first.getComponents().stream().map(IComponent::getKey).collect(Collectors.toSet()));
        assertTrue(first.findComponent(component("app", "1.0.0")).get().dependsOn(newLib));
        assertEquals(Optional.of("libs"), first.findComponent(newLib).get().getGroupId());
        inventory.unlock();
    }

    @Test
    void uninstalledPartsAreGoneFromTheNextVersion() throws Exception {
        IInventory inventory = open(tmp);
        commit(inventory, meta -> {
            installComponent(meta, "d", "p", "c");
            installComponent(meta, "d", "p", "gone");
            installComponent(meta, "d", "q", "x");
            installComponent(meta, "e", "r", "y");
            meta.installInstallerComponentIfAbsent(ver("1.0.0"), OsType.WINDOWS, Architecture.X86_64);
            ((InventoryMeta)meta).writeComponentVersionDataItem("state", "gone", ver("1.0.0"), Architecture.X86_64, "x");
        });
        IInventoryVersion v2 = commit(inventory, meta -> {
            IMutableDistro d = meta.getMutableDistro(distro("d")).get();
            d.getMutableProduct(product("p", "1.0.0")).get().uninstallComponentIfPresent(component("gone", "1.0.0"));
            d.uninstallProductIfPresent(product("q", "1.0.0"));
            meta.uninstallDistroIfPresent(distro("e"));
            meta.uninstallInstallerComponentIfPresent();
            assertEquals(List.of(component("c", "1.0.0")),
                    meta.view().componentsStream().map(IComponent::getKey).collect(Collectors.toList()));
        });

        IInventoryMeta meta = open(tmp).getCurrentVersion().getMetadata();
        assertEquals(List.of(distro("d")), meta.distrosStream().map(IDistro::getKey).collect(Collectors.toList()));
        assertEquals(List.of(component("c", "1.0.0")), meta.componentsStream().map(IComponent::getKey).collect(Collectors.toList()));
        assertFalse(meta.getInstallerComponent().isPresent());
        assertFalse(Files.exists(v2.getPath().resolve("installed/components/gone")));
    }

    @Test
    void componentDataItemsAreStoredInTheVersion() throws Exception {
        SemanticVersion v = ver("1.0.0");
        IInventoryVersion v1 = commit(open(tmp), mutable -> {
            installComponent(mutable, "d", "p", "c");
            InventoryMeta meta = (InventoryMeta)mutable;
            meta.writeComponentVersionDataItem("state", "c", v, Architecture.X86_64, "version data");
            meta.writeComponentVersionDataItem("old-state", "c", v, Architecture.X86_64, "x");
            meta.deleteComponentVersionDataItem("old-state", "c", v, Architecture.X86_64);
            meta.writeComponentCommonDataItem("settings", "c", "common data");
            meta.writeComponentCommonDataItem("old-settings", "c", "x");
            meta.deleteComponentCommonDataItem("old-settings", "c");
        });

        InventoryMeta meta = (InventoryMeta)open(tmp).getCurrentVersion().getMetadata();
        assertEquals(Optional.of("version data"), meta.readComponentVersionDataItem("state", "c", v, Architecture.X86_64));
        assertEquals(Optional.empty(), meta.readComponentVersionDataItem("old-state", "c", v, Architecture.X86_64));
        assertEquals(Optional.of("common data"), meta.readComponentCommonDataItem("settings", "c"));
        assertEquals(Optional.empty(), meta.readComponentCommonDataItem("old-settings", "c"));
        assertTrue(Files.isRegularFile(v1.getPath().resolve("installed/components/c/x86_64/1.0.0/state")));
    }

    @Test
    void stateCheckReportsChangedAndAbsentFiles() throws Exception {
        // Files are created where InstalledFilesLayout places them under the products home, and
        // their real checksums are recorded at commit. The product file is then rewritten, and the
        // component also lists "lib/absent.dll", which is never created.
        Path home = tmp.resolve("products");
        Path productFile = InstalledFilesLayout.getProductDir(home, product("p", "1.0.0")).resolve("bin/app.exe");
        Path componentFile = InstalledFilesLayout.getComponentDir(home, component("c", "1.0.0")).resolve("lib/c.dll");
        Path installerFile = InstalledFilesLayout.getComponentDir(home,
                component(IInstallerComponent.INSTALLER_ID, "1.0.0")).resolve("setup.exe");
        for (Path file : List.of(productFile, componentFile, installerFile)) {
            Files.createDirectories(file.getParent());
            Files.writeString(file, file.getFileName().toString());
        }
        String productSha1 = sha1(productFile);
        String componentSha1 = sha1(componentFile);
        String installerSha1 = sha1(installerFile);
        commit(open(tmp), meta -> {
            meta.setProductsHome(home);
            IMutableComponent c = installComponent(meta, "d", "p", "c");
            c.addFileMeta("lib/c.dll", componentSha1, FileType.NONEXECUTABLE, false);
            c.addFileMeta("lib/absent.dll", componentSha1, FileType.NONEXECUTABLE, false);
            meta.getMutableDistro(distro("d")).get().getMutableProduct(product("p", "1.0.0")).get()
                    .addFileMeta("bin/app.exe", productSha1, FileType.EXECUTABLE, false);
            meta.installInstallerComponentIfAbsent(ver("1.0.0"), OsType.WINDOWS, Architecture.X86_64)
                    .addFileMeta("setup.exe", installerSha1, FileType.EXECUTABLE, false);
        });
        Files.writeString(productFile, "changed");

        IInventoryVersion current = open(tmp).getCurrentVersion();
        current.loadComponentSnapshots();
        current.loadProductSnapshots();
        IInventoryMeta meta = current.getMetadata();
        // A StateCheckReport is passed as the snapshot action, so it sees each recorded file and
        // sorts it as changed, absent or intact. The product reports its rewritten file, the
        // component reports its missing one, and the untouched installer reports all files as
        // fine.
        StateCheckReport product = new StateCheckReport(meta.productsStream().findFirst().get());
        meta.productsStream().findFirst().get().snapshotActionUninterruptibly(product);
        assertEquals(List.of("bin/app.exe"), product.getFilesWithContentChanged());
        assertFalse(product.isAllFilesOk());
        StateCheckReport component = new StateCheckReport(meta.componentsStream().findFirst().get());
        meta.componentsStream().findFirst().get().snapshotActionUninterruptibly(component);
        assertEquals(List.of("lib/absent.dll"), component.getAbsentFiles());
        assertEquals(List.of(), component.getFilesWithContentChanged());
        StateCheckReport installer = new StateCheckReport(meta.getInstallerComponent().get());
        meta.getInstallerComponent().get().snapshotActionUninterruptibly(installer);
        assertTrue(installer.isAllFilesOk());
        assertEquals(List.of(), installer.getAbsentFiles());
    }

    @Test
    void diffOfAFirstVersionListsAllItHolds() throws Exception {
        IInventoryVersion v1 = commit(open(tmp), meta -> {
            installComponent(meta, "d", "p", "c");
            meta.installInstallerComponentIfAbsent(ver("1.0.0"), OsType.WINDOWS, Architecture.X86_64);
        });

        InventoryVersionsDiff diff = InventoryVersionsDiff.create(null, v1);
        assertEquals(Optional.of(component(IInstallerComponent.INSTALLER_ID, "1.0.0")), diff.getInstalledInstaller());
        assertEquals(Optional.empty(), diff.getUninstalledInstaller());
        assertEquals(Set.of(distro("d")), diff.getRegisteredDistros());
        assertEquals(Map.of(product("p", "1.0.0"), Set.of(component("c", "1.0.0"))),
                diff.getInstalledProductsToInstalledComponents());
        assertTrue(diff.getUninstalledProductsToUninstalledComponents().isEmpty());
        assertTrue(diff.getModifiedProductsToInstalledComponents().isEmpty());
    }

    @Test
    void filesLayoutNamesFoldersByKey() {
        Path home = tmp.resolve("home");
        assertEquals(home.resolve("products/p-1.0.0"), InstalledFilesLayout.getProductDir(home,
                new ProductKey("p", ver("1.0.0"), OsType.ANYOS, Architecture.ANYARCH)));
        assertEquals(home.resolve("products/p-1.0.0-x86_64"), InstalledFilesLayout.getProductDir(home, product("p", "1.0.0")));
        assertEquals(home.resolve("components/c-2.0.0-x86"), InstalledFilesLayout.getComponentDir(home,
                new ComponentKey("c", ver("2.0.0"), OsType.WINDOWS, Architecture.X86)));
        assertThrows(IllegalArgumentException.class,
                () -> InstalledFilesLayout.getProductDir(Paths.get("relative"), product("p", "1.0.0")));
    }

    @Test
    void listenersHearEveryStepAndCannotBreakIt() throws Exception {
        List<String> events = new ArrayList<>();
        IInventory inventory = open(tmp);
        inventory.addListener(new DefaultInventoryListener() {
            @Override
            public void newVersionCommitted(IInventoryVersion newVersion) {
                throw new IllegalStateException("a failing listener");
            }
        });
        IInventoryListener recorder = new IInventoryListener() {
            public void beforeCreateNewVersion(IInventoryVersion previousVersion) { events.add("beforeCreate"); }
            public void newVersionCreated(IInventoryVersion previousVersion, IMutableInventoryVersion editingVersion) { events.add("created"); }
            public void newVersionCreationError(IInventoryVersion previousVersion, Exception e) { events.add("creationError"); }
            public void beforeCommitNewVersion(IMutableInventoryVersion editingVersion) { events.add("beforeCommit"); }
            public void newVersionCommitted(IInventoryVersion newVersion) { events.add("committed " + newVersion.getVersion()); }
            public void newVersionCommitError(Exception e) { events.add("commitError"); }
            public void beforeVersionRollBack(IMutableInventoryVersion editingVersion) { events.add("beforeRollBack"); }
            public void versionRolledBack() { events.add("rolledBack"); }
            public void versionRollBackError(Exception e) { events.add("rollBackError"); }
            public void versionActivated(IInventoryVersion newVersion) { events.add("activated " + newVersion.getVersion()); }
            public void versionActivationError(IInventoryVersion newVersion, Exception e) { events.add("activationError"); }
        };
        inventory.addListener(recorder);

        IInventoryVersion v1 = commit(inventory, meta -> { });
        assertEquals(1, v1.getVersion());
        inventory.lock();
        inventory.createNewVersion(v1, EnumSet.of(Feature.FILES));
        inventory.rollbackNewVersion();
        // Deleting v1's hash file makes deriving from v1 fail. A rollback is still called and
        // reported, as the recorded sequence shows.
        Files.delete(v1.getPath().resolve("inventory-list.hash"));
        assertThrows(InventoryFileDoesNotExistException.class,
                () -> inventory.createNewVersion(inventory.getCurrentVersion(), EnumSet.of(Feature.FILES)));
        inventory.rollbackNewVersion();
        inventory.createNewVersion(null, EnumSet.of(Feature.FILES));
        // Replacing the temp folder with a plain file makes the commit fail with
        // InventoryFileIoException.
        FileUtil.delete(tmp.resolve("inventory/temp"), 1, 0, TimeUnit.MILLISECONDS);
        Files.writeString(tmp.resolve("inventory/temp"), "not a folder");
        assertThrows(InventoryFileIoException.class, inventory::commitNewVersion);
        inventory.rollbackNewVersion();
        inventory.unlock();
        inventory.removeListener(recorder);
        inventory.activate(v1);

        assertEquals(List.of("beforeCreate", "created", "beforeCommit", "committed 1",
                "beforeCreate", "created", "beforeRollBack", "rolledBack",
                "beforeCreate", "creationError", "beforeRollBack", "rolledBack",
                "beforeCreate", "created", "beforeCommit", "commitError", "beforeRollBack", "rolledBack"), events);
    }

    @Test
    void maintenanceFindsTheFoldersOfExistingVersions() throws Exception {
        IInventory inventory = open(tmp);
        commit(inventory, meta -> { });
        commit(inventory, meta -> { });
        // Only version numbers whose folders exist appear in the result, so 3 is left out.
        assertEquals(Map.of(1, tmp.resolve("inventory/v1"), 2, tmp.resolve("inventory/v2")),
                inventory.getMaintanance().findVersionsDirs(List.of(1, 2, 3)));
    }
}
