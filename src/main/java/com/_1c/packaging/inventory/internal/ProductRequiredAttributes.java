package com._1c.packaging.inventory.internal;

import com._1c.chassis.gears.bytesize.ByteSize;
import com._1c.packaging.inventory.IMutableProduct;
import com._1c.packaging.model.shared.CopyrightPeriod;

import java.time.ZonedDateTime;

import javax.annotation.Nonnull;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkState;

/**
 * Created only through the builder, so every instance has passed the build checks.
 */
public final class ProductRequiredAttributes implements IMutableProduct.IRequiredAttributes {
    private final CopyrightPeriod cp;
    private final ByteSize ownSize;
    private final ZonedDateTime installedAt;

    /**
     * Copies the builder fields once; later builder calls do not change an instance already built.
     */
    private ProductRequiredAttributes(ProductRequiredAttributesBuilder builder) {
        this.cp = builder.cp;
        this.ownSize = builder.ownSize;
        this.installedAt = builder.installedAt;
    }

    @Nonnull
    @Override
    public CopyrightPeriod getCopyrightPeriod() {
        return cp;
    }

    @Nonnull
    @Override
    public ByteSize getOwnSize() {
        return ownSize;
    }

    @Nonnull
    @Override
    public ZonedDateTime getInstalledAt() {
        return installedAt;
    }

    @Override
    public String toString() {
        return "ProductRequiredAttributes{" +
                "cp=" + cp +
                ", ownSize=" + ownSize +
                ", installedAt=" + installedAt +
                '}';
    }

    /**
     * Setters return the same builder so calls can be chained; each build call makes a new
     * instance from the current values, and a later call to the same setter replaces the earlier
     * value.
     */
    public static class ProductRequiredAttributesBuilder implements IMutableProduct.IRequiredAttributesBuilder {
        private CopyrightPeriod cp;
        private ByteSize ownSize;
        /**
         * Defaults to the moment the builder is created, not the moment build runs, so installedAt
         * need not be set explicitly.
         */
        private ZonedDateTime installedAt = ZonedDateTime.now();

        @Nonnull
        @Override
        public IMutableProduct.IRequiredAttributesBuilder copyrightPeriod(CopyrightPeriod copyrightPeriod) {
            checkArgument(copyrightPeriod != null, "copyrightPeriod must not be null");
            this.cp = copyrightPeriod;
            return this;
        }

        @Nonnull
        @Override
        public IMutableProduct.IRequiredAttributesBuilder ownSize(ByteSize ownSize) {
            checkArgument(ownSize != null, "ownSize must not be null");
            this.ownSize = ownSize;
            return this;
        }

        @Nonnull
        @Override
        public IMutableProduct.IRequiredAttributesBuilder ownSize(String ownSize) {
            // Parses the text with ByteSize.fromString instead of checking it here.
            this.ownSize = ByteSize.fromString(ownSize);
            return this;
        }

        @Nonnull
        @Override
        public IMutableProduct.IRequiredAttributesBuilder copyrightPeriod(String copyrightPeriod) {
            this.cp = CopyrightPeriod.fromRangeString(copyrightPeriod);
            return this;
        }

        @Nonnull
        @Override
        public IMutableProduct.IRequiredAttributesBuilder installedAt(ZonedDateTime installedAt) {
            checkArgument(installedAt != null, "installedAt must not be null");
            this.installedAt = installedAt;
            return this;
        }

        @Nonnull
        @Override
        public IMutableProduct.IRequiredAttributes build() {
            checkState(cp != null, "copyrightPeriod must not be null");
            checkState(ownSize != null, "ownSize must not be null");
            checkState(installedAt != null, "installedAt must not be null");

            return new ProductRequiredAttributes(this);
        }
    }
}
