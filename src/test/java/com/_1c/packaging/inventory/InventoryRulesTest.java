/*
 * Checks how the inventory rejects damaged files and how it derives default folders and
 * differences between versions. Most tests commit real versions into a temporary folder through
 * the Fixtures helpers, edit the stored files, and then open the inventory again to see which
 * exception comes out. File checks happen when metadata is read, but a bad inventory.loc makes the
 * open itself fail. The remaining tests cover version folders that disappear or come back, the
 * Linux and macOS default paths, and the installer, distro, product and component changes that
 * InventoryVersionsDiff reports.
 */
package com._1c.packaging.inventory;

import com._1c.chassis.gears.env.OsArchitecture;
import com._1c.chassis.gears.env.OsType;
import com._1c.chassis.gears.io.FileUtil;
import com._1c.packaging.inventory.internal.Inventory;
import com._1c.packaging.model.shared.Architecture;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com._1c.packaging.inventory.Fixtures.commit;
import static com._1c.packaging.inventory.Fixtures.component;
import static com._1c.packaging.inventory.Fixtures.componentAttributes;
import static com._1c.packaging.inventory.Fixtures.distro;
import static com._1c.packaging.inventory.Fixtures.installComponent;
import static com._1c.packaging.inventory.Fixtures.open;
import static com._1c.packaging.inventory.Fixtures.product;
import static com._1c.packaging.inventory.Fixtures.rewriteSigned;
import static com._1c.packaging.inventory.Fixtures.ver;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The rules and error paths that reading, deriving and comparing versions rest on.
 */
class InventoryRulesTest {

    @TempDir
    Path tmp;

    /**
     * Writes the edited text into the version's inventory.yml and reads metadata through a freshly
     * opened inventory, so each case reads the file again. The thrown exception is returned so
     * callers can check its fields.
     */
    private <T extends Throwable> T rejected(Class<T> type, IInventoryVersion version, String inventoryYml) throws Exception {
        rewriteSigned(version, "installed/inventory.yml", inventoryYml);
        return assertThrows(type, () -> open(tmp).getCurrentVersion().getMetadata());
    }

    /**
     * The exception has to name both the attribute and the raw text that failed to parse, not just
     * report that the file is bad.
     */
    private void assertInvalid(IInventoryVersion version, String inventoryYml, String attr, String value) throws Exception {
        InvalidValueException e = rejected(InvalidValueException.class, version, inventoryYml);
        assertEquals(attr, e.getAttrName());
        assertEquals(value, e.getInvalidValue());
    }

    @Test
    void malformedInventoryFilesAreRejected() throws Exception {
        // The app component depends on lib inside the same product, so the committed yml holds a
        // dependencies list that the broken-dependency case below can edit.
        IInventoryVersion v1 = commit(open(tmp), meta -> {
            IMutableComponent lib = installComponent(meta, "d", "p", "lib");
            meta.getMutableDistro(distro("d")).get().getMutableProduct(product("p", "1.0.0")).get()
                    .installComponentIfAbsent(component("app", "1.0.0"), componentAttributes(InclusionType.GENERAL))
                    .addDependencyIfAbsent(lib);
        });
        // Every case edits this valid text once, so each rejection has a single cause.
        // replaceFirst takes a regex; for example "installed-at: .*" stops at the end of the line
        // because the dot does not match a newline.
        String yml = Files.readString(v1.getPath().resolve("installed/inventory.yml"));

        // Renaming the key leaves the required attribute absent, and the exception names the
        // expected key products-home rather than the unknown home.
        AttributeDoesNotExistException missing =
                rejected(AttributeDoesNotExistException.class, v1, yml.replace("products-home:", "home:"));
        assertEquals("products-home", missing.getAttributeName());
        assertInvalid(v1, yml.replaceFirst("os: windows", "os: solaris"), "os", "solaris");
        assertInvalid(v1, yml.replaceFirst("inclusion-type: general", "inclusion-type: sometimes"), "inclusion-type", "sometimes");
        assertInvalid(v1, yml.replaceFirst("installed-at: .*", "installed-at: yesterday"), "installed-at", "yesterday");
        assertInvalid(v1, yml.replaceFirst("size: 2 MB", "size: huge"), "size", "huge");
        // The first "- files" entry in the file is expected to lie in the features list, so the
        // exception names features.
        assertInvalid(v1, yml.replaceFirst("- files", "- teleport"), "features", "teleport");

        // An unclosed flow sequence is not valid YAML, and the message quotes the full path of the
        // corrupted file.
        InventoryFileFormatException malformed = rejected(InventoryFileFormatException.class, v1, "inventory: [");
        assertEquals("Invalid inventory file format. File \"" + v1.getPath().resolve("installed/inventory.yml")
                + "\" is corrupted.", malformed.getMessage());
        // The corrupted file from the previous step is still in place. The second call on the same
        // object must fail again instead of returning something from the first attempt.
        IInventoryVersion unreadable = open(tmp).getCurrentVersion();
        assertThrows(InventoryFileFormatException.class, () -> unreadable.getMetadata());
        assertThrows(InventoryFileFormatException.class, () -> unreadable.getMetadata()); // nothing half-read is kept
        // Empty content gets its own exception, separate from a malformed file.
        rejected(InventoryFileIsEmptyException.class, v1, "");
        // Group 1 keeps "dependencies:", the whitespace and newline after it, and "- id: ", so
        // only lib becomes gone. The message then reports app:1.0.0 depending on gone:1.0.0.
        BrokenComponentDependencyException broken = rejected(BrokenComponentDependencyException.class, v1,
                yml.replaceFirst("(dependencies:\\s+- id: )lib", "$1gone"));
        assertEquals("An inventory contains a component app:1.0.0. It is mentioned that this component depends on a "
                + "component gone:1.0.0 which is absent in a same products scope.", broken.getMessage());

        // Unlike the yml cases, a non-numeric version number in inventory.loc makes open itself
        // throw, before any version is read.
        Path loc = tmp.resolve("ProgramData/1C/1CE/inventory.loc");
        Files.writeString(loc, Files.readString(loc).replace("inventory-version: 1", "inventory-version: first"));
        InvalidValueException version = assertThrows(InvalidValueException.class, () -> open(tmp));
        assertEquals("inventory-version", version.getAttrName());
    }

    @Test
    void versionWithoutAValidChecksumListIsRejected() throws Exception {
        // Even a commit with no changes writes the version's checksum list.
        IInventoryVersion v1 = commit(open(tmp), meta -> { });
        Path hash = v1.getPath().resolve("inventory-list.hash");
        String sha1 = Files.readString(hash);

        // The checksum file is taken through three states: empty, then two digests on two lines
        // (too big), then deleted. The last exception carries the missing path.
        Files.writeString(hash, "");
        assertThrows(InventoryFileIsEmptyException.class, () -> open(tmp).getCurrentVersion().getMetadata());
        Files.writeString(hash, sha1 + "\n" + sha1);
        assertThrows(InventoryFileTooBigException.class, () -> open(tmp).getCurrentVersion().getMetadata());
        Files.delete(hash);
        InventoryFileDoesNotExistException e = assertThrows(InventoryFileDoesNotExistException.class,
                () -> open(tmp).getCurrentVersion().getMetadata());
        assertEquals(hash, e.getFile());
    }

    @Test
    void missingActiveVersionLeavesNoCurrentVersion() throws Exception {
        IInventory inventory = open(tmp);
        IInventoryVersion v1 = commit(inventory, meta -> { });
        // Removing the only version folder leaves inventory.loc naming version 1, which no longer
        // exists.
        FileUtil.delete(v1.getPath(), 1, 0, TimeUnit.MILLISECONDS);

        // The reload runs on the already opened handle through the internal Inventory type and
        // reports the missing number.
        ActiveInventoryVersionMissingException e =
                assertThrows(ActiveInventoryVersionMissingException.class, () -> ((Inventory)inventory).loadVersionsList(true));
        assertEquals(1, e.getAbsentVersion());
        assertEquals("An inventory.loc file contains a version number 1 which is missing", e.getMessage());
        // After the failed reload the handle has no current version, and a fresh open gives null
        // as well instead of throwing.
        assertNull(inventory.getCurrentVersion());
        assertNull(open(tmp).getCurrentVersion());
    }

    @Test
    void versionsOfAFolderBackAfterOpeningAreFound() throws Exception {
        IInventory inventory = open(tmp);
        IInventoryVersion v1 = commit(inventory, meta -> { });
        IInventoryVersion v2 = commit(inventory, meta -> { });
        // Both handles are opened while no version folders exist. Once the folder is back, asking
        // for previous on one and current on the other still finds v1 and v2, so the empty list
        // seen at opening is not kept.
        Files.move(tmp.resolve("inventory"), tmp.resolve("away"));
        IInventory askedForCurrent = open(tmp);
        IInventory askedForPrevious = open(tmp);
        Files.move(tmp.resolve("away"), tmp.resolve("inventory"));

        assertEquals(v1.getPath(), askedForPrevious.getPreviousVersion().getPath());
        assertEquals(v2.getPath(), askedForCurrent.getCurrentVersion().getPath());
        assertEquals(v2.getPath(), askedForPrevious.getCurrentVersion().getPath());
    }

    /**
     * Only the OS type matters here. The Windows variables stay unset, and user folders come from
     * the user.home system property.
     */
    @Test
    void linuxAndMacOsDefaultsUseFixedFoldersAndTheUserHome() {
        String home = System.getProperty("user.home");
        InventoryDefaults linux = new InventoryDefaults(new TestEnvironment(OsType.LINUX, OsArchitecture.X86_64));
        assertEquals(Paths.get("/etc/1C/1CE"), linux.centralInventoryPath());
        assertEquals(Paths.get(home, ".1C/1CE"), linux.userInventoryPath());
        assertEquals(Paths.get("/opt/1C/1CE"), linux.centralProductsHomePath());
        assertEquals(Paths.get(home, "1C/1CE"), linux.userProductsHomePath());

        InventoryDefaults mac = new InventoryDefaults(new TestEnvironment(OsType.MAC_OS, OsArchitecture.X86_64));
        assertEquals(Paths.get("/Library/Application Support/1C/1CE"), mac.centralInventoryPath());
        assertEquals(Paths.get(home, "Library/Application Support/1C/1CE"), mac.userInventoryPath());
        assertEquals(Paths.get("/Applications/1C/1CE"), mac.centralProductsHomePath());
        assertEquals(Paths.get(home, "Applications/1C/1CE"), mac.userProductsHomePath());
    }

    /**
     * v1 has d/p/c, d/q/x and installer 1.0.0. v2 swaps c for c2, drops q, adds distro e with r/y
     * and moves the installer to 2.0.0. v3 drops e and the installer.
     */
    @Test
    void diffReportsInstallerDistroAndProductChanges() throws Exception {
        IInventory inventory = open(tmp);
        IInventoryVersion v1 = commit(inventory, meta -> {
            installComponent(meta, "d", "p", "c");
            installComponent(meta, "d", "q", "x");
            // The model's OsType is written in full because the chassis OsType is already
            // imported.
            meta.installInstallerComponentIfAbsent(ver("1.0.0"), com._1c.packaging.model.shared.OsType.WINDOWS, Architecture.X86_64);
        });
        IInventoryVersion v2 = commit(inventory, meta -> {
            IMutableDistro d = meta.getMutableDistro(distro("d")).get();
            IMutableProduct p = d.getMutableProduct(product("p", "1.0.0")).get();
            p.uninstallComponentIfPresent(component("c", "1.0.0"));
            p.installComponentIfAbsent(component("c2", "1.0.0"), componentAttributes(InclusionType.GENERAL));
            d.uninstallProductIfPresent(product("q", "1.0.0"));
            installComponent(meta, "e", "r", "y");
            // The old installer is removed before 2.0.0 is installed, and the diff is expected to
            // show both sides of that swap.
            meta.uninstallInstallerComponentIfPresent();
            meta.installInstallerComponentIfAbsent(ver("2.0.0"), com._1c.packaging.model.shared.OsType.WINDOWS, Architecture.X86_64);
        });
        IInventoryVersion v3 = commit(inventory, meta -> {
            meta.uninstallDistroIfPresent(distro("e"));
            meta.uninstallInstallerComponentIfPresent();
        });

        // p is in both versions with changed components, so it counts as modified. q left with its
        // component x, r came with the new distro e, and d already existed, so it is not
        // registered.
        InventoryVersionsDiff changed = InventoryVersionsDiff.create(v1, v2);
        assertEquals(Optional.of(component(IInstallerComponent.INSTALLER_ID, "1.0.0")), changed.getUninstalledInstaller());
        assertEquals(Optional.of(component(IInstallerComponent.INSTALLER_ID, "2.0.0")), changed.getInstalledInstaller());
        assertEquals(Set.of(distro("e")), changed.getRegisteredDistros());
        assertEquals(Map.of(product("r", "1.0.0"), Set.of(component("y", "1.0.0"))),
                changed.getInstalledProductsToInstalledComponents());
        assertEquals(Map.of(product("q", "1.0.0"), Set.of(component("x", "1.0.0"))),
                changed.getUninstalledProductsToUninstalledComponents());
        assertEquals(Map.of(product("p", "1.0.0"), Set.of(component("c2", "1.0.0"))),
                changed.getModifiedProductsToInstalledComponents());
        assertEquals(Map.of(product("p", "1.0.0"), Set.of(component("c", "1.0.0"))),
                changed.getModifiedProductsToUninstalledComponents());

        // With no installer left in v3, the installed side is empty while the uninstalled side
        // holds 2.0.0.
        InventoryVersionsDiff removed = InventoryVersionsDiff.create(v2, v3);
        assertEquals(Optional.of(component(IInstallerComponent.INSTALLER_ID, "2.0.0")), removed.getUninstalledInstaller());
        assertEquals(Optional.empty(), removed.getInstalledInstaller());
        assertEquals(Set.of(distro("e")), removed.getUnregisteredDistros());
        // A version compared with itself yields no modified products.
        assertTrue(InventoryVersionsDiff.create(v3, v3).getModifiedProductsToInstalledComponents().isEmpty());
    }
}
