/*
 * Maps requested version numbers to version directories that exist on disk. For each number it
 * takes the path of a loaded version with that number, or otherwise the root/v<N> path, and keeps
 * the entry only if that path exists, so a directory not in the loaded list is still found.
 */
package com._1c.packaging.inventory.internal;

import com._1c.packaging.inventory.IInventoryMaintanance;
import com._1c.packaging.inventory.IInventoryVersion;
import com.google.common.base.Preconditions;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

public class InventoryMaintanance implements IInventoryMaintanance
{
	private final Inventory inventory;

	InventoryMaintanance(Inventory inventory)
	{
		this.inventory = inventory;
	}

	@Override
	@Nonnull
	public Map<Integer, Path> findVersionsDirs(List<Integer> versionNumbers)
	{
		Preconditions.checkArgument(versionNumbers != null, "versionNumbers must not be null."); //$NON-NLS-1$
		Map<Integer, Path> existentVersionToDir = new HashMap<>();
		for (Integer versionNumber : versionNumbers)
		{
			// Example: for [2, 7] with v2 loaded and no v7 directory, the result is {2 -> v2
			// path}; a repeated number yields a single entry.
			Path inventoryVersionDirPath = inventory //
				.getVersions()
				.stream()
				.filter(v -> v.getVersion() == versionNumber)
				.findFirst()
				.map(IInventoryVersion::getPath)
				.orElseGet(() -> inventory.getRootPath().resolve("v" + versionNumber)); //$NON-NLS-1$
			if (Files.exists(inventoryVersionDirPath))
			{
				existentVersionToDir.put(versionNumber, inventoryVersionDirPath);
			}
		}
		return existentVersionToDir;
	}

}
