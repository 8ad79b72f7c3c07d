/*
 * Immutable metadata for one file: its SHA-1 checksum string, file type and whether it may be
 * modified. The constructor rejects a null or empty checksum and a null type, so both getters
 * never return null.
 */
package com._1c.packaging.inventory.internal;

import com._1c.packaging.inventory.FileType;
import com._1c.packaging.inventory.IFileMeta;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.Immutable;

/**
 * Immutable static file meta info.
 */
@Immutable
final class FileMeta implements IFileMeta {

  private final String sha1;
  private final FileType type;
  private final boolean modifiable;

  /**
   * The checksum must be non-empty, but its format and length are not checked; modifiable has no
   * default and must be given.
   */
  FileMeta(String sha1, FileType type, boolean modifiable) {
    Preconditions.checkArgument(!Strings.isNullOrEmpty(sha1), "sha1 must not be null or empty");
    Preconditions.checkArgument(type != null, "type must not be null");

    this.sha1 = sha1;
    this.type = type;
    this.modifiable = modifiable;
  }

  @Nonnull
  @Override
  public String getSha1() {
    return sha1;
  }

  @Nonnull
  @Override
  public FileType getType() {
    return type;
  }

  @Override
  public boolean isModifiable() {
    return modifiable;
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder("FileMeta [");
    sb.append("sha1=[").append(sha1).append(']');
    sb.append(", type=[").append(type).append(']');
    sb.append(", modifiable=[").append(modifiable).append(']');
    sb.append(']');
    return sb.toString();
  }
}
