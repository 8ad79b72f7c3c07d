package com._1c.packaging.inventory;

import com._1c.chassis.gears.bytesize.ByteSize;
import com._1c.chassis.gears.digest.FileDigester;
import com._1c.chassis.gears.versions.SemanticVersion;
import com._1c.packaging.model.shared.Architecture;
import com._1c.packaging.model.shared.ComponentKey;
import com._1c.packaging.model.shared.DistroKey;
import com._1c.packaging.model.shared.OsType;
import com._1c.packaging.model.shared.ProductKey;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.function.Consumer;

/**
 * Keys, attributes and versions that the tests build on.
 */
final class Fixtures {

    /**
     * Parses with SemanticVersion.fromString, so every version string in the tests must be a full
     * semantic version such as "1.0.0".
     */
    static SemanticVersion ver(String version) {
        return SemanticVersion.fromString(version);
    }

    static DistroKey distro(String id) {
        // Always version 1.0.0 on Windows x86_64, so two calls with the same id give equal keys,
        // which the tests compare with assertEquals.
        return new DistroKey(id, ver("1.0.0"), OsType.WINDOWS, Architecture.X86_64);
    }

    static ProductKey product(String id, String version) {
        // Windows x86_64 suits the machine of TestEnvironment.windows(tmp), so products built here
        // pass the OS and architecture checks there.
        return new ProductKey(id, ver(version), OsType.WINDOWS, Architecture.X86_64);
    }

    static ComponentKey component(String id, String version) {
        return new ComponentKey(id, ver(version), OsType.WINDOWS, Architecture.X86_64);
    }

    static IMutableProduct.IRequiredAttributes productAttributes() {
        // Only the required attributes are set; the tests that need an install time or other
        // values build their own.
        return IMutableProduct.attributesBuilder().copyrightPeriod("1996-2024").ownSize("10 MB").build();
    }

    static IMutableComponent.IRequiredAttributes componentAttributes(InclusionType type) {
        return IMutableComponent.attributesBuilder().inclusionType(type).required(true)
                .size(ByteSize.fromString("2 MB")).build();
    }

    /** The central inventory of a Windows machine in {@code tmp}, kept in {@code tmp/inventory}. */
    static IInventory open(Path tmp) {
        return new InventoryFactory(TestEnvironment.windows(tmp)).createCentralInventoryAtSpecifiedLocation(tmp.resolve("inventory"));
    }

    /** Locks the inventory, derives a version from the current one, fills it in, commits it and unlocks. */
    static IInventoryVersion commit(IInventory inventory, Consumer<IMutableInventoryMeta> changes) throws InterruptedException {
        inventory.lock();
        try {
            // createNewVersion needs the lock taken above. FILES is the smallest feature set any
            // test uses, and a derived version may only keep or add features.
            changes.accept(inventory.createNewVersion(inventory.getCurrentVersion(), EnumSet.of(Feature.FILES)).getMutableMetadata());
            inventory.commitNewVersion();
            return inventory.getCurrentVersion();
        } finally {
            // Unlocked in finally so a failing change or commit does not leave the write lock held
            // for the next open of the same folder.
            inventory.unlock();
        }
    }

    /** Installs distribution {@code d}, product {@code p} 1.0.0 in it, and general component {@code c} 1.0.0 in that. */
    static IMutableComponent installComponent(IMutableInventoryMeta meta, String d, String p, String c) {
        return meta.installDistroIfAbsent(distro(d)).installProductIfAbsent(product(p, "1.0.0"), productAttributes())
                .installComponentIfAbsent(component(c, "1.0.0"), componentAttributes(InclusionType.GENERAL));
    }

    static String sha1(Path file) throws IOException {
        return new FileDigester().digestFileUninterruptibly(file);
    }

    /** Writes a file of a committed version and records its new checksum as a commit would. */
    static void rewriteSigned(IInventoryVersion version, String file, String content) throws IOException {
        Path path = version.getPath().resolve(file);
        // The old checksum is read before the write because it is the text searched for in the
        // list.
        String oldSha1 = sha1(path);
        Files.writeString(path, content);
        Path list = version.getPath().resolve("inventory-list.yml");
        // Every occurrence of the old checksum is replaced, so two listed files with equal content
        // would both get the new value.
        Files.writeString(list, Files.readString(list).replace(oldSha1, sha1(path)));
        // Written after the list because the hash file holds the SHA-1 of the list itself; in the
        // other order reading the metadata would report a corrupted file.
        Files.writeString(version.getPath().resolve("inventory-list.hash"), sha1(list));
    }

    private Fixtures() {
    }
}
