package com._1c.packaging.inventory.internal;

import com._1c.chassis.gears.bytesize.ByteSize;
import com._1c.packaging.inventory.IInstalledShortcutsVisitor;
import com._1c.packaging.inventory.IMutableProduct;
import com._1c.packaging.inventory.InstalledFilesLayout;
import com._1c.packaging.model.shared.ComponentKey;
import com._1c.packaging.model.shared.CopyrightPeriod;
import com._1c.packaging.model.shared.ProductKey;
import com.google.common.base.Preconditions;

import java.nio.file.Path;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Holds the data of a product within one inventory version.
 *
 */
class ProductData implements IPersistentData {

    private final ProductKey key;
    /**
     * LinkedHashMap keeps insertion order, so iteration and toString list components in the order
     * they were added.
     */
    private final Map<ComponentKey, Component> components = new LinkedHashMap<>();
    private final Localization localization = new Localization();
    private final InventoryVersion inventoryVersion;
    private final InstalledFilesContainerMixin installedFiles;
    private final List<InstalledShortcut> shortcuts = new ArrayList<>();

    private final CopyrightPeriod copyrightPeriod;
    private final ByteSize ownSize;
    private final ZonedDateTime installedAt;

    private String logoImagePath;

    ProductData(ProductKey productKey, InventoryVersion inventoryVersion,
                IMutableProduct.IRequiredAttributes attributes) {
        Preconditions.checkArgument(productKey != null, "productKey must not be null");
        Preconditions.checkArgument(inventoryVersion != null, "inventoryVersion must not be null");
        Preconditions.checkArgument(attributes != null, "attributes must not be null");

        this.key = productKey;
        this.inventoryVersion = inventoryVersion;
        // The container resolves relative file names through resolveProductFile when it needs
        // them, so the products home is looked up at that time rather than now.
        this.installedFiles = new InstalledFilesContainerMixin(this::resolveProductFile);

        copyrightPeriod = attributes.getCopyrightPeriod();
        ownSize = attributes.getOwnSize();
        installedAt = attributes.getInstalledAt();
    }

    @Nonnull
    Map<ComponentKey, Component> components() {
        return components;
    }

    @Nonnull
    Localization localization() {
        return localization;
    }

    @Nonnull
    InstalledFilesContainerMixin installedFiles() {
        return installedFiles;
    }

    void addShortcut(String knownFolderAbsolutePath, String relativePath) {
        // Shortcuts are appended without a duplicate check, so adding the same pair twice makes
        // the visitor see it twice.
        shortcuts.add(new InstalledShortcut(knownFolderAbsolutePath, relativePath));
    }

    void forEachShortcut(IInstalledShortcutsVisitor visitor) {
        // The visitor receives shortcuts in the order they were added.
        shortcuts.forEach(s -> visitor.visit(s.getKnownFolderName(), s.getRelativePath()));
    }

    boolean hasShortcuts() {
        return !shortcuts.isEmpty();
    }

    @Nonnull
    ByteSize getOwnSize() {
        return ownSize;
    }

    @Nonnull
    public CopyrightPeriod getCopyrightPeriod() {
        return copyrightPeriod;
    }

    @Nonnull
    ZonedDateTime getInstalledAt() {
        return installedAt;
    }

    @Nullable
    String getLogoImagePath() {
        return logoImagePath;
    }

    void setLogoImagePath(@Nullable String logoImagePath) {
        this.logoImagePath = logoImagePath;
    }

    @Override
    public void deleteData() {
        // Each key is released while the map still holds it; clearing first would leave nothing to
        // iterate over.
        components.keySet().forEach(componentKey ->
            inventoryVersion.getMutableMetadata().releaseComponentData(componentKey)
        );
        components.clear();
    }

    private Path resolveProductFile(String relativeFilePathName) {
        try {
            // Reading the metadata can be interrupted, so this method has to handle
            // InterruptedException.
            Path productsHome = inventoryVersion.getMetadata().getProductsHome();
            return InstalledFilesLayout.getProductDir(productsHome, key).resolve(relativeFilePathName);
        } catch (InterruptedException ex) {
            // The interrupt flag is restored, and null is returned to the file container, because
            // this method declares no checked exception.
            Thread.currentThread().interrupt();
            return null;
        }
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("ProductData [");
        sb.append("key=").append('[').append(key).append(']');
        sb.append(", copyrightPeriod=").append('[').append(copyrightPeriod).append(']');
        sb.append(", ownSize=").append('[').append(ownSize).append(']');
        sb.append(", logoImagePath=").append('[').append(logoImagePath).append(']');
        String keys = components.keySet().stream()
                .map(ComponentKey::toString)
                .collect(Collectors.joining("; "));
        sb.append(", components=").append('[')
                .append(keys)
                .append("], installedAt=").append('[').append(installedAt);
        sb.append(']');
        sb.append(']');
        return sb.toString();
    }
}
