/*
 * Exception raised when the inventory location names a version number that has no matching
 * version. The number goes into the localized message and stays available through
 * getAbsentVersion.
 */
package com._1c.packaging.inventory;

/**
 * An inventory location file contains a version number which is absent.
 */
public class ActiveInventoryVersionMissingException extends InventoryStructureException
{
    private final int absentVersion;

    public ActiveInventoryVersionMissingException(int absentVersion)
    {
        super(IMessagesList.Messages.activeInventoryVersionMissing(absentVersion));

        this.absentVersion = absentVersion;
    }

    public int getAbsentVersion()
    {
        return absentVersion;
    }

    public String debugDescription()
    {
        final StringBuilder sb = new StringBuilder("ActiveInventoryVersionMissingException [");

        // For an absent version 5 the text reads "ActiveInventoryVersionMissingException [No
        // version 5]".
        sb.append("No version ").append(absentVersion).append(']');

        return sb.toString();
    }
}
