/*
 * Wraps another IPersister and, on each load of a file, checks the file before the wrapped
 * persister reads it. The check compares the file's SHA-1 digest with the one stored in the
 * snapshot, looked up by the file's path relative to versionRoot, and then checks the thread's
 * interrupt flag. Saves and inventory-location calls pass straight through, and only
 * saveComponentsAttributes checks for interruption, after it delegates. A missing meta file is an
 * error, while other missing files make a load return without doing anything.
 */
package com._1c.packaging.inventory.internal;

import com._1c.chassis.gears.digest.FileDigester;
import com._1c.packaging.inventory.IComponent;
import com._1c.packaging.inventory.IInstallerComponent;
import com._1c.packaging.inventory.IProduct;
import com._1c.packaging.inventory.InventoryAccessDeniedException;
import com._1c.packaging.inventory.InventoryFileCorruptedException;
import com._1c.packaging.inventory.InventoryFileDoesNotExistException;
import com._1c.packaging.inventory.InventoryFileIoException;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Adapter class for {@link IPersister} that checks for file corruption and interruption before
 * delegating to the wrapped {@code IPersister}.
 */
class CheckingPersister implements IPersister {

    /**
     * Wrapped persister that does the actual reading and writing once the checks pass.
     */
    private final IPersister adaptee;
    /**
     * Expected digests keyed by relative path; when empty, only the interruption check applies to
     * loads.
     */
    private final FilesSnapshot snapshot;
    /**
     * Base for turning a load path into a snapshot key.
     */
    private final Path versionRoot;

    /**
     * Create adapter for the {@code adaptee} which checks the files referenced in the
     * {@code snapshot} for corruption and data reading interruptions.
     * In case of {@code snapshot} is empty, the corruption checking is skipped and only the
     * interruption condition is checked.
     * @param adaptee {@code IPersister} for file reading.
     * @param snapshot files to check.
     * @param versionRoot to calculate relative path of the file to find it in fhe {@code snapshot}.
     */
    CheckingPersister(IPersister adaptee, FilesSnapshot snapshot, Path versionRoot) {
        // Null arguments fail here with IllegalArgumentException instead of on first use.
        Preconditions.checkArgument(adaptee != null, "adaptee must not be null");
        Preconditions.checkArgument(snapshot != null, "snapshot must not be null");
        Preconditions.checkArgument(versionRoot != null, "versionRoot must not be null");
        this.adaptee = adaptee;
        this.snapshot = snapshot;
        this.versionRoot = versionRoot;
    }

    /**
     * Inventory location files are not checked against the snapshot and are delegated as is.
     */
    @Nonnull
    @Override
    public InventoryLocation loadInventoryLocation(Path inventoryLocDir) {
        return adaptee.loadInventoryLocation(inventoryLocDir);
    }

    @Override
    public void saveInventoryLocationTransactionally(Path inventoryLocPath, InventoryLocation il) {
        adaptee.saveInventoryLocationTransactionally(inventoryLocPath, il);
    }

    @Override
    public void loadMeta(InventoryMeta im, final Path file) throws InterruptedException {
        // The meta file is mandatory, so its absence throws; the other loads treat a missing file
        // as nothing to load.
        if (!Files.exists(file)) {
            throw new InventoryFileDoesNotExistException(file);
        }
        // The digest runs before the interrupt check: if digesting is interrupted, checkSignature
        // restores the flag and returns early, and the next line turns that flag into
        // InterruptedException before the wrapped persister reads the file.
        checkSignature(file, true);
        checkInterruption(IMessagesList.Messages.metaLoadInterrupted());
        adaptee.loadMeta(im, file);
    }

    @Override
    public void loadMetaUninterruptibly(InventoryMeta im, Path file) {
        if (!Files.exists(file)) {
            throw new InventoryFileDoesNotExistException(file);
        }
        // The uninterruptible variant digests without giving up on interrupts and never checks the
        // flag.
        checkSignature(file, false);
        adaptee.loadMetaUninterruptibly(im, file);
    }

    @Override
    public void loadDescriptions(InventoryMeta im, final Path file, final String lang)
        throws InterruptedException {
        // Descriptions are optional, so an absent file leaves im unchanged and raises no error.
        if (!Files.exists(file)) {
            return;
        }
        checkSignature(file, true);
        checkInterruption(IMessagesList.Messages.descriptionsLoadInterrupted());
        adaptee.loadDescriptions(im, file, lang);
    }

    @Override
    public void loadDescriptionsUninterruptibly(InventoryMeta im, Path file, String lang) {
        if (!Files.exists(file)) {
            return;
        }
        checkSignature(file, false);
        adaptee.loadDescriptionsUninterruptibly(im, file, lang);
    }

    @Override
    public void saveComponentsAttributes(Set<IComponent> components, InventoryMeta im)
        throws InterruptedException {
        adaptee.saveComponentsAttributes(components, im);
        // Interruption is checked only after the wrapped save finishes, so the attributes are
        // already written when InterruptedException is thrown.
        checkInterruption(IMessagesList.Messages.componentAttributesSaveInterrupted());
    }

    @Override
    public void saveComponentsAttributesUninterruptibly(Set<IComponent> components,
        InventoryMeta im) {
        adaptee.saveComponentsAttributesUninterruptibly(components, im);
    }

    @Override
    public void saveMeta(InventoryMeta im) {
        adaptee.saveMeta(im);
    }

    @Override
    public void saveDescriptions(InventoryMeta im, String locale) {
        adaptee.saveDescriptions(im, locale);
    }

    @Override
    public void saveComponentsSnapshot(Set<IComponent> components, InventoryMeta im)
            throws InterruptedException {
        // Snapshot saves get no interruption check here; any reaction to interrupts is left to the
        // wrapped persister.
        adaptee.saveComponentsSnapshot(components, im);
    }

    @Override
    public void saveComponentsSnapshotUninterruptibly(Set<IComponent> components,
            InventoryMeta im) {
        adaptee.saveComponentsSnapshotUninterruptibly(components, im);
    }

    @Override
    public void saveInstallerComponentSnapshot(IInstallerComponent installerComponent,
            InventoryMeta meta)
            throws InterruptedException {
        adaptee.saveInstallerComponentSnapshot(installerComponent, meta);
    }

    @Override
    public void saveInstallerComponentSnapshotUninterruptibly(
            IInstallerComponent installerComponent, InventoryMeta meta) {
        adaptee.saveInstallerComponentSnapshotUninterruptibly(installerComponent, meta);
    }

    @Override
    public void saveInstallerComponentsAttributes(IInstallerComponent installerComponent,
            InventoryMeta meta) throws InterruptedException {
        adaptee.saveInstallerComponentsAttributes(installerComponent, meta);
    }

    @Override
    public void saveInstallerComponentsAttributesUninterruptibly(
            IInstallerComponent installerComponent,
            InventoryMeta meta) {
        adaptee.saveInstallerComponentsAttributesUninterruptibly(installerComponent, meta);
    }

    @Override
    public void loadComponentSnapshot(final InventoryMeta im, final Path file)
        throws InterruptedException {
        if (!Files.exists(file)) {
            return;
        }
        checkSignature(file, true);
        checkInterruption(IMessagesList.Messages.componentsSnapshotLoadInterrupted());
        adaptee.loadComponentSnapshot(im, file);
    }

    @Override
    public void loadComponentSnapshotUninterruptibly(InventoryMeta im, Path file) {
        if (!Files.exists(file)) {
            return;
        }
        checkSignature(file, false);
        adaptee.loadComponentSnapshotUninterruptibly(im, file);
    }

    @Override
    public void loadComponentsAttributes(InventoryMeta im, Path file)
        throws InterruptedException {
        if (!Files.exists(file)) {
            return;
        }
        checkSignature(file, true);
        checkInterruption(IMessagesList.Messages.componentsAttributesLoadInterrupted());
        adaptee.loadComponentsAttributes(im, file);
    }

    @Override
    public void loadComponentsAttributesUninterruptibly(InventoryMeta im, Path file) {
        if (!Files.exists(file)) {
            return;
        }
        checkSignature(file, false);
        adaptee.loadComponentsAttributesUninterruptibly(im, file);
    }

    @Override
    public void saveProductsSnapshot(Set<IProduct> products, Path snapshotFile)
        throws InterruptedException {
        adaptee.saveProductsSnapshot(products, snapshotFile);
    }

    @Override
    public void saveProductsSnapshotUninterruptibly(Set<IProduct> products, Path snapshotFile) {
        adaptee.saveProductsSnapshotUninterruptibly(products, snapshotFile);
    }

    @Override
    public void loadProductsSnapshot(InventoryMeta im, Path file) throws InterruptedException {
        if (!Files.exists(file)) {
            return;
        }
        checkSignature(file, true);
        checkInterruption(IMessagesList.Messages.productSnapshotLoadInterrupted());
        adaptee.loadProductsSnapshot(im, file);
    }

    @Override
    public void loadProductsSnapshotUninterruptibly(InventoryMeta im, Path file) {
        if (!Files.exists(file)) {
            return;
        }
        checkSignature(file, false);
        adaptee.loadProductsSnapshotUninterruptibly(im, file);
    }

    @Override
    public void saveInventorySnapshot(Map<Path, String> crcs, InventoryVersion iv) {
        adaptee.saveInventorySnapshot(crcs, iv);
    }

    @Override
    public void loadInventorySnapshot(Path file, FilesSnapshot snapshot) {
        // Always throws.
        throw new UnsupportedOperationException(
            "One cannot load snapshot via a Checking adapter");
    }

    /**
     * Throws InventoryFileDoesNotExistException if the file has no entry in a non-empty snapshot,
     * InventoryAccessDeniedException or InventoryFileIoException if reading fails, and
     * InventoryFileCorruptedException if the digests differ.
     */
    private void checkSignature(Path file, boolean interruptible) {
        // An empty snapshot disables verification entirely, including the lookup of the file.
        if (snapshot.isEmpty()) {
            return;
        }
        // Example: versionRoot /inv/v1 and file /inv/v1/meta/x gives the key "meta/x", written
        // with the platform's separator. Path.relativize throws IllegalArgumentException if one
        // path is absolute and the other relative.
        String relativePath = versionRoot.relativize(file).toString();
        // A file that exists on disk but is absent from a non-empty snapshot is reported as not
        // existing.
        final String sha1 = snapshot.getSha1(relativePath).orElseThrow(
            () -> new InventoryFileDoesNotExistException(file));
        final String actualSha1;
        try {
            if (interruptible) {
                try {
                    actualSha1 = new FileDigester().digestFile(file);
                } catch (InterruptedException ignored) {
                    // Restores the flag that the InterruptedException cleared and skips the
                    // comparison; the caller's checkInterruption then throws, so the unverified
                    // file is never handed to the wrapped persister.
                    Thread.currentThread().interrupt();
                    return;
                }
            } else {
                actualSha1 = new FileDigester().digestFileUninterruptibly(file);
            }
        } catch (AccessDeniedException e) {
            throw new InventoryAccessDeniedException(file, e);
        } catch (IOException e) {
            throw new InventoryFileIoException(file, e);
        }
        // The error carries both the actual and the expected digest.
        if (!actualSha1.equals(sha1)) {
            throw new InventoryFileCorruptedException(file, actualSha1, sha1);
        }
    }

    private void checkInterruption(String message) throws InterruptedException {
        // Thread.interrupted() clears the flag, so the interrupt is consumed and reported only
        // through the thrown exception.
        if (Thread.interrupted()) {
            throw new InterruptedException(message);
        }
    }
}
