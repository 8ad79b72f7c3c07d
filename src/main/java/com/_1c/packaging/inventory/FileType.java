/*
 * Records whether an installed file is executable, as reported by IFileMeta.getType.
 */
package com._1c.packaging.inventory;

public enum FileType
{
    NONEXECUTABLE,
    EXECUTABLE
}
