/*
 * Represents one mutable distribution in an inventory version, identified by its key, holding its
 * products in insertion order and per-locale texts. New products go through
 * installProductIfAbsent, which validates them against the version's mutable metadata and then
 * calls addProduct. addProduct acquires product data in that metadata and registers a Product.
 * Uninstalling a product, or the whole distro, releases that data, so the product map and the
 * metadata must stay in step. view returns this same object behind the read-only interface.
 */
package com._1c.packaging.inventory.internal;

import com._1c.chassis.gears.env.IEnvironment;
import com._1c.chassis.gears.versions.SemanticVersion;
import com._1c.packaging.inventory.CannotInstallProductException;
import com._1c.packaging.inventory.IDistro;
import com._1c.packaging.inventory.IDistroSource;
import com._1c.packaging.inventory.IMutableDistro;
import com._1c.packaging.inventory.IMutableProduct;
import com._1c.packaging.inventory.IProduct;
import com._1c.packaging.inventory.IProductInstallationValidationResult;
import com._1c.packaging.inventory.InventoryStructureException;
import com._1c.packaging.model.shared.Architecture;
import com._1c.packaging.model.shared.DistroKey;
import com._1c.packaging.model.shared.OsType;
import com._1c.packaging.model.shared.ProductKey;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Provides access to managed distribution.
 */
public class Distro implements IDistro, IMutableDistro {

  /**
   * The key alone decides equality and hash code.
   */
  private final DistroKey key;
  private final InventoryVersion inventoryVersion;
  /**
   * Insertion order is kept, so getProducts and toString list products in the order they were
   * added.
   */
  private final Map<ProductKey, Product> products;
  private final Localization localization;
  private final ProductInstallationValidator validator;
  private final IEnvironment env;

  /**
   * May be null; it is neither set nor checked by the constructor.
   */
  private IDistroSource source;

  Distro(DistroKey distroKey, InventoryVersion inventoryVersion, IEnvironment env) {
    this.products = new LinkedHashMap<>();
    this.localization = new Localization();

    Preconditions.checkArgument(distroKey != null, "distroKey must not be null");
    Preconditions.checkArgument(inventoryVersion != null, "inventoryVersion must not be null");
    Preconditions.checkArgument(env != null, "env must not be null");

    this.key = distroKey;
    this.inventoryVersion = inventoryVersion;
    // The validator uses the same environment as the products created here.
    this.validator = new ProductInstallationValidator(env);
    this.env = env;
  }

  /** @return localization data */
  public Localization getLocalization() {
    return localization;
  }

  @Nonnull
  @Override
  public DistroKey getKey() {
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

  @Nullable
  @Override
  public IDistroSource getSource() {
    return source;
  }

  @Override
  public void setSource(@Nullable IDistroSource source) {
    this.source = source;
  }

  @Override
  public IMutableProduct installProductIfAbsent(
      ProductKey productKey, IMutableProduct.IRequiredAttributes attributes) throws InventoryStructureException {
    Preconditions.checkArgument(productKey != null, "productKey must not be null");
    Preconditions.checkArgument(attributes != null, "attributes must not be null");

    // An existing product is returned as it is, with no validation and its attributes ignored, so
    // repeated calls are idempotent.
    Product ret = products.get(productKey);
    if (ret == null) {
      // Only a new product is validated; a failed result is thrown inside
      // CannotInstallProductException together with the key.
      IProductInstallationValidationResult result = canInstallProduct(productKey, attributes);
      if (!result.isInstallationOk()) {
        throw new CannotInstallProductException(result, productKey);
      }
      ret = addProduct(productKey, attributes);
    }
    return ret;
  }

  /** Adds product without validation. */
  public Product addProduct(ProductKey productKey, IMutableProduct.IRequiredAttributes attributes) {
    Preconditions.checkArgument(productKey != null, "productKey must not be null");

    // Registers the product in the version's shared metadata; attributes are not null-checked
    // here, unlike in installProductIfAbsent.
    final ProductData productData =
        inventoryVersion
            .getMutableMetadata()
            .acquireProductData(productKey, attributes);
    // The product gets a back-reference to this distro and shares its inventory version and
    // environment.
    Product product = new Product(productKey, this, inventoryVersion, env, productData);
    // An entry already under this key is replaced.
    products.put(productKey, product);
    return product;
  }

  @Override
  public Optional<IMutableProduct> getMutableProduct(ProductKey productKey) {
    Preconditions.checkArgument(productKey != null, "productKey must not be null");

    return Optional.ofNullable(products.get(productKey));
  }

  @Override
  public void uninstallProductIfPresent(ProductKey productKey) {
    Preconditions.checkArgument(productKey != null, "productKey must not be null");

    // remove returns null for an absent key, so metadata is released only for a product that was
    // present; an absent key is a no-op.
    final Product p = products.remove(productKey);
    if (p != null) {
      inventoryVersion
          .getMutableMetadata()
          .releaseProductData(productKey);
    }
  }

  @Override
  public IDistro view() {
    return this;
  }

  @Nonnull
  @Override
  public IProductInstallationValidationResult canInstallProduct(
      ProductKey productKey, IMutableProduct.IRequiredAttributes attributes) {

    Preconditions.checkArgument(productKey != null, "productKey must not be null");
    Preconditions.checkArgument(attributes != null, "attributes must not be null");

    // Validation reads the version's metadata, and the distro key is passed so the validator knows
    // which distro the product would join.
    return validator.canInstallProduct(
        inventoryVersion.getMutableMetadata(), key, productKey, attributes);
  }

  @Nonnull
  @Override
  public Collection<IProduct> getProducts() {
    // Returns a snapshot, so later installs or uninstalls do not change a list already handed out.
    return ImmutableList.copyOf(products.values());
  }

  @Nonnull
  @Override
  public String getName(String locale) {
    // The name falls back to the distro id; the other texts fall back to an empty string.
    return localization.get(locale, "name", key.getId());
  }

  @Nonnull
  @Override
  public String getDescription(String locale) {
    return localization.get(locale, "description", "");
  }

  @Nonnull
  @Override
  public String getHomeUrl(String locale) {
    return localization.get(locale, "home-url", "");
  }

  @Nonnull
  @Override
  public String getVendor(String locale) {
    return localization.get(locale, "vendor", "");
  }

  @Override
  public void addLocalization(@Nonnull String locale, @Nonnull String name, @Nullable String text) {
    // Empty or null locale and name are rejected with IllegalArgumentException.
    Preconditions.checkArgument(!Strings.isNullOrEmpty(locale), "locale must not be null or empty");
    Preconditions.checkArgument(!Strings.isNullOrEmpty(name), "name must not be null or empty");

    // A null text is ignored, leaving any earlier value for that locale and name in place.
    if (text != null) {
      localization.set(locale, name, text);
    }
  }

  @Override
  public void setNameLocalization(@Nonnull String locale, @Nullable String text) {
    addLocalization(locale, "name", text);
  }

  @Override
  public void setDescriptionLocalization(@Nonnull String locale, @Nullable String text) {
    addLocalization(locale, "description", text);
  }

  @Override
  public void setHomeUrlLocalization(@Nonnull String locale, @Nullable String text) {
    addLocalization(locale, "home-url", text);
  }

  @Override
  public void setVendorLocalization(@Nonnull String locale, @Nullable String text) {
    addLocalization(locale, "vendor", text);
  }

  @Nonnull
  @Override
  public Optional<IProduct> findProduct(ProductKey productKey) {
    Preconditions.checkArgument(productKey != null, "productKey must not be null");

    return Optional.ofNullable(products.get(productKey));
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder("Distro [");
    sb.append("uid=[").append(key).append(']');
    sb.append(", source=[").append(source).append(']');
    sb.append(", products=[").append(products).append(']');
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
    final Distro distro = (Distro) o;
    // Only keys are compared, so two distros with the same key are equal even if their products
    // differ.
    return key.equals(distro.key);
  }

  @Override
  public int hashCode() {
    return key.hashCode();
  }

  /** Uninstalls this distro and all its products */
  void uninstall() {
    // Metadata for every product is released first and the map cleared afterwards, since removing
    // entries during the forEach would break the iteration.
    products.keySet().forEach(productKey -> {
      inventoryVersion.getMutableMetadata().releaseProductData(productKey);
    });
    products.clear();
  }
}
