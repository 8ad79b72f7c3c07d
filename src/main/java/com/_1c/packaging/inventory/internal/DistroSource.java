/*
 * Immutable value pairing a source type with an optional path that records where a distro came
 * from. Instances come only from the static factories; the type is mandatory while the path may be
 * null.
 */
package com._1c.packaging.inventory.internal;

import com._1c.packaging.inventory.IDistroSource;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

/**
 * Value implementation of {@link IDistroSource}
 */
@Immutable
public final class DistroSource implements IDistroSource {

  /**
   * Creates source of {@link SourceType#FILE} type.
   *
   * @param path  path
   * @return source
   */
  public static IDistroSource ofFile(@Nullable String path) {
    // Shortcut for a FILE source; the path is not checked and may be null.
    return new DistroSource(SourceType.FILE, path);
  }

  /**
   * Creates source.
   *
   * @param type  source type
   * @param path  path
   * @return source
   */
  @SuppressWarnings("WeakerAccess")
  public static IDistroSource of(SourceType type, @Nullable String path) {
    return new DistroSource(type, path);
  }

  private final SourceType type;

  private final String path;

  private DistroSource(SourceType type, @Nullable String path) {
    // A null type is rejected with IllegalArgumentException; the path is stored unchecked.
    Preconditions.checkArgument(type != null, "type must not be null");

    this.type = type;
    this.path = path;
  }

  @Nonnull
  @Override
  public SourceType getType() {
    return type;
  }

  @Nullable
  @Override
  public String getPath() {
    return path;
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder("DistroSource [");
    sb.append("type=[").append(type).append(']');
    sb.append(", path=[").append(path).append(']');
    sb.append(']');
    return sb.toString();
  }
}
