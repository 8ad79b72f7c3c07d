package com._1c.packaging.inventory.internal;

/**
 * Interface for persistent data disk clearing.
 */
interface IPersistentData {

	/**
	 * Delete persistent data from disk.
	 */
	void deleteData();
}
