/*
 * Holds the pair that is persisted to record which version is active: the inventory root directory
 * and the active version number. Inventory builds one on activation and hands it to the persister;
 * the no-argument constructor and setters allow filling it field by field.
 */
package com._1c.packaging.inventory.internal;

import java.nio.file.Path;

public class InventoryLocation
{

	private Path rootPath;
	private int version;

	public InventoryLocation()
	{
	}

	public InventoryLocation(Path rootPath, int version)
	{
		this.rootPath = rootPath;
		this.version = version;
	}

	public Path getRootPath()
	{
		return rootPath;
	}

	public void setRootPath(Path rootPath)
	{
		this.rootPath = rootPath;
	}

	public int getVersion()
	{
		return version;
	}

	public void setVersion(int version)
	{
		this.version = version;
	}

	@SuppressWarnings("nls")
	@Override
	public String toString()
	{
		final StringBuilder sb = new StringBuilder("InventoryLocation [");
		sb.append("rootPath=[").append(this.rootPath).append(']');
		sb.append(", version=[").append(this.version).append(']');
		sb.append(']');
		return sb.toString();
	}
}
