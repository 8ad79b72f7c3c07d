/*
 * Stand-in for com._1c.packaging.model.shared, the maker's packaging model, which no registry serves:
 * only the members the inventory library calls.
 */
package com._1c.packaging.model.shared;

import com._1c.chassis.gears.versions.SemanticVersion;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.Locale;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.Immutable;

/**
 * Identifies one build of a distribution, product or component: id, version, OS and architecture.
 */
@Immutable
abstract class BuildKey
{
    private final String id;
    private final SemanticVersion version;
    private final OsType osType;
    private final Architecture architecture;

    BuildKey(String id, SemanticVersion version, OsType osType, Architecture architecture)
    {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(id), "id must not be null or empty");
        Preconditions.checkArgument(version != null, "version must not be null");
        Preconditions.checkArgument(osType != null, "osType must not be null");
        Preconditions.checkArgument(architecture != null, "architecture must not be null");
        this.id = id;
        this.version = version;
        this.osType = osType;
        this.architecture = architecture;
    }

    @Nonnull
    public String getId()
    {
        return id;
    }

    @Nonnull
    public SemanticVersion getVersion()
    {
        return version;
    }

    @Nonnull
    public OsType getOsType()
    {
        return osType;
    }

    @Nonnull
    public Architecture getArchitecture()
    {
        return architecture;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        BuildKey that = (BuildKey)o;
        return id.equals(that.id) && version.equals(that.version) && osType == that.osType
            && architecture == that.architecture;
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(id, version, osType, architecture);
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder(id);
        sb.append(':').append(version);
        sb.append(':').append(osType.name().toLowerCase(Locale.ROOT));
        sb.append(':').append(architecture.getName());
        return sb.toString();
    }
}
