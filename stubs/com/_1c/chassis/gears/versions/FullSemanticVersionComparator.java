/*
 * Stand-in for com._1c.chassis.gears, the maker's utility library, which no registry serves:
 * only the members the inventory library calls.
 */
package com._1c.chassis.gears.versions;

import java.util.Comparator;

/**
 * Orders versions by Semantic Versioning precedence; versions of equal precedence are then ordered
 * by their build metadata, so that only equal versions compare as equal.
 */
public class FullSemanticVersionComparator implements Comparator<SemanticVersion>
{
    @Override
    public int compare(SemanticVersion a, SemanticVersion b)
    {
        int r = Long.compare(a.major, b.major);
        if (r == 0)
            r = Long.compare(a.minor, b.minor);
        if (r == 0)
            r = Long.compare(a.patch, b.patch);
        if (r == 0)
            r = comparePreRelease(a.preRelease, b.preRelease);
        return r != 0 ? r : a.build.compareTo(b.build);
    }

    private static int comparePreRelease(String a, String b)
    {
        // a release is newer than any of its pre-releases
        if (a.isEmpty() || b.isEmpty())
            return Boolean.compare(a.isEmpty(), b.isEmpty());

        String[] as = a.split("\\.");
        String[] bs = b.split("\\.");
        for (int i = 0; i < Math.min(as.length, bs.length); i++)
        {
            int r = compareIdentifier(as[i], bs[i]);
            if (r != 0)
                return r;
        }
        return Integer.compare(as.length, bs.length);
    }

    private static int compareIdentifier(String a, String b)
    {
        boolean aNumeric = a.chars().allMatch(Character::isDigit);
        boolean bNumeric = b.chars().allMatch(Character::isDigit);
        if (aNumeric && bNumeric)
        {
            // numbers of any length: the longer is larger, leading zeros aside
            String an = a.replaceFirst("^0+(?=.)", "");
            String bn = b.replaceFirst("^0+(?=.)", "");
            return an.length() != bn.length() ? Integer.compare(an.length(), bn.length()) : an.compareTo(bn);
        }
        if (aNumeric != bNumeric)
            // numeric identifiers have lower precedence than alphanumeric ones
            return aNumeric ? -1 : 1;
        return a.compareTo(b);
    }
}
