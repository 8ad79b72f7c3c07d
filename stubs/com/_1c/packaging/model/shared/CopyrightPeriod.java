/*
 * Stand-in for com._1c.packaging.model.shared, the maker's packaging model, which no registry serves:
 * only the members the inventory library calls.
 */
package com._1c.packaging.model.shared;

import com.google.common.base.Preconditions;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.Immutable;

/**
 * Years of a copyright: {@code 1996-2024}, or {@code 2024} for a single year.
 */
@Immutable
public final class CopyrightPeriod
{
    private static final Pattern RANGE = Pattern.compile("(\\d{4})(?:-(\\d{4}))?");

    private final int from;
    private final int to;

    private CopyrightPeriod(int from, int to)
    {
        this.from = from;
        this.to = to;
    }

    /**
     * @throws IllegalArgumentException if the string is not a range of years
     */
    @Nonnull
    public static CopyrightPeriod fromRangeString(String range)
    {
        Preconditions.checkArgument(range != null, "range must not be null");
        Matcher m = RANGE.matcher(range.trim());
        Preconditions.checkArgument(m.matches(), "Invalid copyright period: %s", range);
        int from = Integer.parseInt(m.group(1));
        int to = m.group(2) == null ? from : Integer.parseInt(m.group(2));
        Preconditions.checkArgument(from <= to, "Invalid copyright period: %s", range);
        return new CopyrightPeriod(from, to);
    }

    @Nonnull
    public static String toRangeString(CopyrightPeriod period)
    {
        return period.from == period.to ? String.valueOf(period.from) : period.from + "-" + period.to;
    }
}
