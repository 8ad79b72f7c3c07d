/*
 * Stand-in for com._1c.chassis.gears, the maker's utility library, which no registry serves:
 * only the members the inventory library calls.
 */
package com._1c.chassis.gears.versions;

import com.google.common.base.Preconditions;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.Immutable;

/**
 * A version in the Semantic Versioning 2.0.0 format: {@code MAJOR.MINOR.PATCH[-PRE-RELEASE][+BUILD]}.
 */
@Immutable
public final class SemanticVersion
{
    private static final String IDENTIFIERS = "[0-9A-Za-z-]+(?:\\.[0-9A-Za-z-]+)*";
    private static final Pattern FORMAT = Pattern.compile(
        "(0|[1-9]\\d*)\\.(0|[1-9]\\d*)\\.(0|[1-9]\\d*)(?:-(" + IDENTIFIERS + "))?(?:\\+(" + IDENTIFIERS + "))?");

    final long major;
    final long minor;
    final long patch;
    /** Pre-release identifiers, empty if none. */
    final String preRelease;
    /** Build metadata, empty if none. */
    final String build;

    private SemanticVersion(long major, long minor, long patch, String preRelease, String build)
    {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
        this.preRelease = preRelease;
        this.build = build;
    }

    /**
     * @throws IllegalArgumentException if the string is not a semantic version
     */
    @Nonnull
    public static SemanticVersion fromString(String str)
    {
        Preconditions.checkArgument(str != null, "str must not be null");
        Matcher m = FORMAT.matcher(str);
        Preconditions.checkArgument(m.matches(), "Invalid semantic version: %s", str);
        return new SemanticVersion(Long.parseLong(m.group(1)), Long.parseLong(m.group(2)),
            Long.parseLong(m.group(3)), m.group(4) == null ? "" : m.group(4), m.group(5) == null ? "" : m.group(5));
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        return toString().equals(o.toString());
    }

    @Override
    public int hashCode()
    {
        return toString().hashCode();
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(major).append('.').append(minor).append('.').append(patch);
        if (!preRelease.isEmpty())
            sb.append('-').append(preRelease);
        if (!build.isEmpty())
            sb.append('+').append(build);
        return sb.toString();
    }
}
