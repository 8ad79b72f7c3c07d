/*
 * Supplies the user-facing texts for the inventory YAML code: a path that cannot be unlocked,
 * interrupted saves of snapshots and attributes, interrupted file processing, and a corrupted
 * inventory file. Callers reach every text through the shared Messages constant.
 */
package com._1c.packaging.inventory.internal.yaml;

import com.e1c.g5.i18n.DefaultString;
import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;

import java.nio.file.Path;

@Localizable
interface IMessagesList {
	/**
	 * Interface fields are implicitly public static final, so this proxy is created once, when the
	 * interface is initialized, and shared by all callers.
	 */
	static IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

	@DefaultString("Cannot unlock {0}.")
	String cannotUnlock(Path path);

	@DefaultString("Installer components persistence has been interrupted.")
	String installerComponentsAttributesSaveInterrupted();
	
	@DefaultString("\"1C:Enterprise Installer\" components snapshot persistence has been interrupted.")
	String installerComponentSnapshotSaveInterrupted();

	@DefaultString("Components snapshot persistence has been interrupted.")
	String componentsSnapshotSaveInterrupted();

	@DefaultString("Component attributes persistence has been interrupted.")
	String componentsAttributesSaveInterrupted();

	@DefaultString("Product snapshot persistence has been interrupted.")
	String productSnapshotSaveInterrupted();

	@DefaultString("Files processing has been interrupted.")
	String filesProcessingInterrupted();

	/**
	 * The file name fills the {0} placeholder.
	 */
	@DefaultString("Invalid inventory file format. File \"{0}\" is corrupted.")
	String invalidFileFormat(String fileName);
}
