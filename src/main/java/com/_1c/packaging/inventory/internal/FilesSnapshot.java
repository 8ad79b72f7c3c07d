/*
 * Maps file names to SHA-1 strings, kept sorted by name in a TreeMap; set overwrites any earlier
 * value for the same name.
 */
package com._1c.packaging.inventory.internal;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import javax.annotation.Nonnull;

public class FilesSnapshot {

	private final Map<String, String> files = new TreeMap<>();

	@Nonnull
	public Optional<String> getSha1(String fileName) {
		return Optional.ofNullable(files.get(fileName));
	}

	public void set(String name, String sha1) {
		Preconditions.checkArgument(!Strings.isNullOrEmpty(name), "name must not be null or empty");
		// A null sha1 is accepted, and getSha1 then reports that name as empty, just like an
		// unknown one.
		files.put(name, sha1);
	}

	public boolean isEmpty() {
		return files.isEmpty();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("FilesSnapshot [");
		sb.append("files.size=[").append(files.size()).append(']');
		sb.append(']');
		return sb.toString();
	}

}
