/*
 * Stand-in for com._1c.chassis.gears, the maker's utility library, which no registry serves:
 * only the members the inventory library calls.
 */
package com._1c.chassis.gears.bytesize;

import com.google.common.base.Preconditions;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.Immutable;

/**
 * A size in bytes, written as a number and an optional binary unit: {@code 512}, {@code 10 KB}, {@code 1.5 GB}.
 */
@Immutable
public final class ByteSize
{
    private static final String[] UNITS = { "B", "KB", "MB", "GB", "TB", "PB" };
    private static final Pattern FORMAT = Pattern.compile("(\\d+(?:\\.\\d+)?)\\s*([A-Za-z]*)");

    private final long bytes;

    private ByteSize(long bytes)
    {
        this.bytes = bytes;
    }

    /**
     * @throws IllegalArgumentException if the string is not a size
     */
    @Nonnull
    public static ByteSize fromString(String str)
    {
        Preconditions.checkArgument(str != null, "str must not be null");
        Matcher m = FORMAT.matcher(str.trim());
        Preconditions.checkArgument(m.matches(), "Invalid size: %s", str);
        String unit = m.group(2).isEmpty() ? "B" : m.group(2).toUpperCase(Locale.ROOT);
        for (int i = 0; i < UNITS.length; i++)
        {
            if (UNITS[i].equals(unit))
            {
                BigDecimal size = new BigDecimal(m.group(1)).multiply(BigDecimal.valueOf(1L << (10 * i)));
                return new ByteSize(size.setScale(0, RoundingMode.HALF_UP).longValueExact());
            }
        }
        throw new IllegalArgumentException("Invalid size unit: " + str);
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof ByteSize && ((ByteSize)o).bytes == bytes;
    }

    @Override
    public int hashCode()
    {
        return Long.hashCode(bytes);
    }

    /**
     * @return the size in the largest unit that holds it whole, as {@link #fromString(String)} reads it
     */
    @Override
    public String toString()
    {
        int unit = 0;
        long value = bytes;
        while (value != 0 && value % 1024 == 0 && unit < UNITS.length - 1)
        {
            value /= 1024;
            unit++;
        }
        return value + " " + UNITS[unit];
    }
}
