/*
 * Holds a component's required attributes, its inclusion type, required flag and size, as an
 * immutable value. Instances are meant to come from the nested builder, whose setters reject null
 * and whose build checks that inclusion type and size were set. The required flag is optional and
 * stays false unless set.
 */
package com._1c.packaging.inventory.internal;

import com._1c.chassis.gears.bytesize.ByteSize;
import com._1c.packaging.inventory.IMutableComponent.IRequiredAttributes;
import com._1c.packaging.inventory.IMutableComponent.IRequiredAttributesBuilder;
import com._1c.packaging.inventory.InclusionType;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/** {@link IRequiredAttributes} implementation. */
public class ComponentRequiredAttributes implements IRequiredAttributes {

  private final InclusionType inclusionType;

  private final boolean required;
  private final ByteSize size;

  /**
   * Package-private and unchecked; the builder is the path that validates values.
   */
  ComponentRequiredAttributes(
      InclusionType inclusionType, boolean required, ByteSize size) {
    this.inclusionType = inclusionType;
    this.required = required;
    this.size = size;
  }

  @Nonnull
  @Override
  public InclusionType getInclusionType() {
    return inclusionType;
  }

  @Override
  public boolean isRequired() {
    return required;
  }

  @Override
  public ByteSize getSize() {
    return size;
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder("ComponentAttributes [");
    sb.append("inclusionType=[").append(inclusionType).append(']');
    sb.append(", required=[").append(required).append(']');
    sb.append(", size=[").append(size).append(']');
    sb.append(']');
    return sb.toString();
  }

  /** Builder for immutable {@link ComponentRequiredAttributes} instances. */
  public static class ComponentRequiredAttributesBuilder implements IRequiredAttributesBuilder {

    /**
     * Null until set; build refuses to run while it is still null.
     */
    private InclusionType inclusionType;

    /**
     * Defaults to false when required is never called.
     */
    private boolean required;
    private ByteSize size;

    @Nonnull
    @Override
    public IRequiredAttributesBuilder inclusionType(InclusionType inclusionType) {
      // Null is rejected at once with IllegalArgumentException rather than waiting for build.
      Preconditions.checkArgument(inclusionType != null, "inclusionType must not be null");
      this.inclusionType = inclusionType;
      return this;
    }

    @Nonnull
    @Override
    public IRequiredAttributesBuilder required(boolean required) {
      this.required = required;
      return this;
    }

    @Nonnull
    @Override
    public IRequiredAttributesBuilder size(ByteSize size) {
      Preconditions.checkArgument(size != null, "size must not be null");
      this.size = size;
      return this;
    }

    @Nonnull
    @Override
    public IRequiredAttributes build() {
      // Throws IllegalStateException if inclusionType or size was never set; each call creates a
      // new instance from the builder's current fields, so the builder can be reused.
      Preconditions.checkState(inclusionType != null, "inclusionType must not be null");
      Preconditions.checkState(size != null, "size must not be null");

      return new ComponentRequiredAttributes(inclusionType, required, size);
    }
  }
}
