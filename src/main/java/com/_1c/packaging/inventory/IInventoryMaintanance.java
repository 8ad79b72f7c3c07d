package com._1c.packaging.inventory;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

public interface IInventoryMaintanance
{
    /**
     * Finds versions dirs.
     *
     * @param versions Versions to find dirs for.
     * @return Dirs of the found versions.
     */
    @Nonnull
    Map<Integer, Path> findVersionsDirs(List<Integer> versions);
}
