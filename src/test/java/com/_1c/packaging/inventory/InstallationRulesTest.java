/*
 * Checks the validation an inventory runs before it installs products, components and the
 * installer component, and the handling of singleton components. Each test gets mutable metadata
 * from editing, which builds a fresh central inventory for a Windows machine of a chosen
 * architecture, locks it and starts a version from nothing, so every check runs on uncommitted
 * metadata. Conflicts are set up by installing entries first and then asking the canInstall
 * methods about keys that differ from them only in id, version, OS or architecture. The test reads
 * each result's flags, its conflicting entries and its text report.
 */
package com._1c.packaging.inventory;

import com._1c.chassis.gears.env.OsArchitecture;
import com._1c.chassis.gears.versions.SemanticVersion;
import com._1c.packaging.model.shared.Architecture;
import com._1c.packaging.model.shared.ComponentKey;
import com._1c.packaging.model.shared.OsType;
import com._1c.packaging.model.shared.ProductKey;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com._1c.packaging.inventory.Fixtures.component;
import static com._1c.packaging.inventory.Fixtures.componentAttributes;
import static com._1c.packaging.inventory.Fixtures.distro;
import static com._1c.packaging.inventory.Fixtures.product;
import static com._1c.packaging.inventory.Fixtures.productAttributes;
import static com._1c.packaging.inventory.Fixtures.ver;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The rules of installing products, components and the installer component, and of singleton components.
 */
class InstallationRulesTest {

    /**
     * Version shared by the keys built inline with a non-default OS or architecture.
     */
    private static final SemanticVersion V1 = ver("1.0.0");

    @TempDir
    Path tmp;

    /** The metadata of a new version of an inventory on a Windows machine of the given architecture. */
    private IMutableInventoryMeta editing(OsArchitecture arch) throws InterruptedException {
        // The folder is named after the architecture, so the two editing calls in one test open
        // separate inventories with separate location and lock files instead of contending for one
        // lock.
        Path dir = tmp.resolve(arch.name());
        IInventory inventory = new InventoryFactory(TestEnvironment.windows(dir, arch))
                .createCentralInventoryAtSpecifiedLocation(dir.resolve("inventory"));
        // The lock must be held before createNewVersion; without it that call throws
        // IllegalStateException, as InventoryJobsTest shows.
        inventory.lock();
        // A null source version starts from empty metadata, so only what the test installs
        // afterwards is present.
        return inventory.createNewVersion(null, EnumSet.of(Feature.FILES)).getMutableMetadata();
    }

    /**
     * Needed for keys whose OS or architecture differs from the Windows x86_64 pair that
     * Fixtures.component always uses.
     */
    private static ComponentKey componentKey(String id, OsType os, Architecture arch) {
        return new ComponentKey(id, V1, os, arch);
    }

    @Test
    void productRules() throws Exception {
        // The product "p" is a concrete Windows x86_64 build, and "any" is an anyos/anyarch build;
        // the requests below are each checked against these two.
        IMutableDistro distro = editing(OsArchitecture.X86_64).installDistroIfAbsent(distro("d"));
        distro.installProductIfAbsent(product("p", "1.0.0"), productAttributes());
        distro.installProductIfAbsent(new ProductKey("any", V1, OsType.ANYOS, Architecture.ANYARCH), productAttributes());

        // Only the exact same key counts as a duplicate, and the report prints it as
        // id:version:os:arch.
        IProductInstallationValidationResult duplicate = distro.canInstallProduct(product("p", "1.0.0"), productAttributes());
        assertEquals(product("p", "1.0.0"), duplicate.getDuplicate().get().getKey());
        assertEquals("Duplicate product already installed: p:1.0.0:windows:x86_64.", duplicate.getTextErrorReport());

        IProductInstallationValidationResult wrongOs =
                distro.canInstallProduct(new ProductKey("q", V1, OsType.MAC_OS, Architecture.X86_64), productAttributes());
        assertTrue(wrongOs.isWrongOs());
        assertEquals("Cannot install on OS other then current machine OS: Windows.", wrongOs.getTextErrorReport());

        // This request is Windows and anyarch, while the installed "any" is anyos and anyarch.
        // Only the OS axis mixes "any" with a specific value, so getAnyAndSpecOs reports the
        // installed product and getAnyAndSpecArch stays empty.
        IProductInstallationValidationResult anyOs =
                distro.canInstallProduct(new ProductKey("any", V1, OsType.WINDOWS, Architecture.ANYARCH), productAttributes());
        assertEquals("any", anyOs.getAnyAndSpecOs().get().getId());
        assertFalse(anyOs.getAnyAndSpecArch().isPresent());
        assertEquals("Cannot install \"anyos\" and any OS builds alongside.", anyOs.getTextErrorReport());

        // This is the mirror case: both builds are anyos, but the request names x86 where the
        // installed build is anyarch, so the conflict is on the architecture axis.
        IProductInstallationValidationResult anyArch =
                distro.canInstallProduct(new ProductKey("any", V1, OsType.ANYOS, Architecture.X86), productAttributes());
        assertEquals("any", anyArch.getAnyAndSpecArch().get().getId());
        assertEquals("Cannot install \"anyarch\" and anyarch builds alongside.", anyArch.getTextErrorReport());

        // an x86_64 host takes x86 builds; other versions of an installed product are no conflict
        IProductInstallationValidationResult ok =
                distro.canInstallProduct(new ProductKey("p", ver("2.0.0"), OsType.WINDOWS, Architecture.X86), productAttributes());
        // A successful result still has a text report, which reads "Ok".
        assertTrue(ok.isInstallationOk());
        assertEquals("Ok", ok.getTextErrorReport());

        // On an x86 host, an x86_64 product is refused even though nothing else is installed in
        // the new inventory.
        IProductInstallationValidationResult wrongArch = editing(OsArchitecture.X86).installDistroIfAbsent(distro("d"))
                .canInstallProduct(product("p", "1.0.0"), productAttributes());
        assertTrue(wrongArch.isWrongArch());
        assertEquals("Architecture mismatch detected.", wrongArch.getTextErrorReport());
    }

    @Test
    void componentRules() throws Exception {
        IMutableProduct product = editing(OsArchitecture.X86_64).installDistroIfAbsent(distro("d"))
                .installProductIfAbsent(product("p", "1.0.0"), productAttributes());
        // GENERAL and MULTIVERSION versions are installed side by side so that the rules for
        // adding a second version can be compared.
        product.installComponentIfAbsent(component("general", "1.0.0"), componentAttributes(InclusionType.GENERAL));
        product.installComponentIfAbsent(component("multi", "1.0.0"), componentAttributes(InclusionType.MULTIVERSION));
        product.installComponentIfAbsent(componentKey("any", OsType.ANYOS, Architecture.ANYARCH), componentAttributes(InclusionType.GENERAL));

        IComponentInstallationValidationResult duplicate =
                product.canInstallComponent(component("general", "1.0.0"), componentAttributes(InclusionType.GENERAL));
        assertTrue(duplicate.getDuplicate().isPresent());
        assertEquals("Duplicate component already installed: general:1.0.0:windows:x86_64.", duplicate.getTextErrorReport());

        // A second version of a GENERAL component conflicts with the installed one, and the result
        // lists that component by key.
        IComponentInstallationValidationResult general =
                product.canInstallComponent(component("general", "2.0.0"), componentAttributes(InclusionType.GENERAL));
        assertEquals(List.of(component("general", "1.0.0")), keys(general.getVersionConflictingComponents()));
        assertEquals("Component general:2.0.0:windows:x86_64 conflicts with already installed components: "
                + "general:1.0.0:windows:x86_64.", general.getTextErrorReport());
        // Declaring the new version MULTIVERSION does not help while the installed version is
        // GENERAL. A second version is accepted only when both are MULTIVERSION, as the next
        // assertion shows.
        assertFalse(product.canInstallComponent(component("general", "2.0.0"), componentAttributes(InclusionType.MULTIVERSION))
                .isInstallationOk());
        assertTrue(product.canInstallComponent(component("multi", "2.0.0"), componentAttributes(InclusionType.MULTIVERSION))
                .isInstallationOk());

        IComponentInstallationValidationResult wrongOs = product.canInstallComponent(
                componentKey("c", OsType.LINUX, Architecture.X86_64), componentAttributes(InclusionType.GENERAL));
        assertTrue(wrongOs.isWrongOs());
        IComponentInstallationValidationResult anyOs = product.canInstallComponent(
                componentKey("any", OsType.WINDOWS, Architecture.ANYARCH), componentAttributes(InclusionType.GENERAL));
        assertTrue(anyOs.getAnyAndSpecOs().isPresent());
        assertEquals("Cannot install \"anyos\" and any OS builds alongside.", anyOs.getTextErrorReport());
        IComponentInstallationValidationResult anyArch = product.canInstallComponent(
                componentKey("any", OsType.ANYOS, Architecture.X86_64), componentAttributes(InclusionType.GENERAL));
        assertTrue(anyArch.getAnyAndSpecArch().isPresent());

        // The installer's id is reserved, so a product cannot take it as an ordinary component.
        IComponentInstallationValidationResult reserved = product.canInstallComponent(
                component(IInstallerComponent.INSTALLER_ID, "1.0.0"), componentAttributes(InclusionType.GENERAL));
        assertTrue(reserved.isComponentIdProhibited());

        // The product here is x86, but the component is x86_64 and the host is x86. The component
        // is checked against the host, not just against its product, so the result is an
        // architecture mismatch.
        IComponentInstallationValidationResult wrongArch = editing(OsArchitecture.X86).installDistroIfAbsent(distro("d"))
                .installProductIfAbsent(new ProductKey("p", V1, OsType.WINDOWS, Architecture.X86), productAttributes())
                .canInstallComponent(component("c", "1.0.0"), componentAttributes(InclusionType.GENERAL));
        assertTrue(wrongArch.isWrongArch());
        assertEquals("Architecture mismatch detected.", wrongArch.getTextErrorReport());
    }

    @Test
    void installerComponentRules() throws Exception {
        IMutableInventoryMeta meta = editing(OsArchitecture.X86_64);
        assertEquals("Ok", meta.canInstallInstallerComponent(V1, OsType.WINDOWS, Architecture.X86_64).getTextErrorReport());
        IMutableInstallerComponent installer = meta.installInstallerComponentIfAbsent(V1, OsType.WINDOWS, Architecture.X86_64);
        // Asking again with the same version, OS and architecture returns the installer already
        // installed, not a new one and not an error.
        assertSame(installer, meta.installInstallerComponentIfAbsent(V1, OsType.WINDOWS, Architecture.X86_64));

        // A different version and OS produces two errors at once. The report keeps both, joined by
        // the platform line separator, with the duplicate first.
        IInstallerComponentInstallationValidationResult other =
                meta.canInstallInstallerComponent(ver("2.0.0"), OsType.LINUX, Architecture.X86_64);
        assertEquals(installer.view(), other.getDuplicate().get());
        assertTrue(other.isWrongOs());
        assertEquals("Duplicate component already installed: 1c-enterprise-installer:1.0.0:windows:x86_64."
                + System.lineSeparator() + "Cannot install on OS other then current machine OS: Windows.", other.getTextErrorReport());

        // On an x86 host the x86_64 installer is refused as an architecture mismatch.
        assertTrue(editing(OsArchitecture.X86).canInstallInstallerComponent(V1, OsType.WINDOWS, Architecture.X86_64).isWrongArch());
    }

    @Test
    void olderSingletonAskedForGetsTheNewerInstalledOne() throws Exception {
        IMutableDistro distro = editing(OsArchitecture.X86_64).installDistroIfAbsent(distro("d"));
        ComponentKey newer = component("lib", "2.0.0");
        // Product "a" gets singleton lib 2.0.0 with one file, so it can be shown below that "b"
        // shares this same component, file list included.
        distro.installProductIfAbsent(product("a", "1.0.0"), productAttributes())
                .installComponentIfAbsent(newer, componentAttributes(InclusionType.SINGLETON))
                .addFileMeta("lib.dll", "0123", FileType.NONEXECUTABLE, false);

        IMutableProduct b = distro.installProductIfAbsent(product("b", "1.0.0"), productAttributes());
        // Asking "b" for the older lib 1.0.0 yields the newer 2.0.0 already installed in "a".
        // Product "b" then lists only 2.0.0, the file recorded under "a" is visible through it,
        // and "a" still has 2.0.0.
        IComponent installed = b.installComponentIfAbsent(component("lib", "1.0.0"),
                componentAttributes(InclusionType.SINGLETON)).view();
        assertEquals(newer, installed.getKey());
        assertEquals(List.of(newer), keys(b.view().getComponents()));
        List<String> files = new ArrayList<>();
        installed.snapshotActionUninterruptibly((path, meta) -> files.add(path));
        assertEquals(List.of("lib.dll"), files);
        assertEquals(List.of(newer), keys(distro.getMutableProduct(product("a", "1.0.0")).get().view().getComponents()));
    }

    /**
     * Keeps the collection's iteration order, so assertions compare key lists and not sets.
     */
    private static List<ComponentKey> keys(Collection<IComponent> components) {
        return components.stream().map(IComponent::getKey).collect(Collectors.toList());
    }
}
