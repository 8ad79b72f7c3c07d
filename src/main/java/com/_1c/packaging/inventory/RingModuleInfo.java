/*
 * Holds a module name and file path, rejecting a null or empty name or a null file with
 * IllegalArgumentException and storing the path normalized.
 */
package com._1c.packaging.inventory;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.nio.file.Path;

import javax.annotation.Nonnull;

/**
 * Info about module in ring
 */
public final class RingModuleInfo {

    /**
     * Module name
     */
    private final String name;
    /**
     * Module file path
     */
    private final Path file;

    public RingModuleInfo(String name, Path file) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(name), "name must be not null or empty");
        Preconditions.checkArgument(file != null, "file must be not null");
        this.name = name;
        // normalize only drops redundant . and .. parts; unlike the lock exceptions, the path is
        // not made absolute.
        this.file = file.normalize();
    }

    @Nonnull
    public String getName() {
        return name;
    }

    @Nonnull
    public Path getFile() {
        return file;
    }


}
