/*
 * Value pair of a known folder name and a path relative to it, compared and hashed on both fields,
 * with getIdentifier joining them into one string.
 */
package com._1c.packaging.inventory.internal;

import java.util.Objects;

class InstalledShortcut {
	private final String knownFolderName;
	private final String relativePath;

	InstalledShortcut(String knownFolderName, String relativePath) {
		this.knownFolderName = knownFolderName;
		this.relativePath = relativePath;
	}

	String getKnownFolderName() {
		return knownFolderName;
	}

	String getRelativePath() {
		return relativePath;
	}

	/**
	 * Returns string which is composed from known folder name and relative path relative to this
	 * known folder.
	 * 
	 * @return string identifier
	 */
	String getIdentifier() {
		// For example folder "Desktop" and path "App.lnk" give "Desktop-App.lnk"; a null field
		// appears as the text null.
		return knownFolderName + "-" + relativePath;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		// The getClass comparison means an instance of a subclass never equals a plain
		// InstalledShortcut.
		if (o == null || getClass() != o.getClass())
			return false;
		InstalledShortcut that = (InstalledShortcut) o;
		return Objects.equals(knownFolderName, that.knownFolderName)
				&& Objects.equals(relativePath, that.relativePath);
	}

	@Override
	public int hashCode() {
		return Objects.hash(knownFolderName, relativePath);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("InstalledShortcut [");
		sb.append("knownFolderName=[").append(knownFolderName).append(']');
		sb.append(", relativePath=[").append(relativePath).append(']');
		sb.append(']');
		return sb.toString();
	}
}
