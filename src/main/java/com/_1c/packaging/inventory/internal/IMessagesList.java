/*
 * Declares the localizable message texts for the inventory package. Each method returns a string
 * whose default text comes from its annotation, where placeholders such as {0} and {1} stand for
 * the method arguments in order. The shared Messages instance is built from this interface by
 * LocalizableFactory.
 */
package com._1c.packaging.inventory.internal;

import com._1c.packaging.inventory.Feature;
import com._1c.packaging.model.shared.ComponentKey;
import com._1c.packaging.model.shared.ProductKey;
import com.e1c.g5.i18n.DefaultString;
import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;

import java.util.Set;

@Localizable
interface IMessagesList {

	/**
	 * Single shared instance through which callers reach every text, for example
	 * IMessagesList.Messages.filesProcessingInterrupted() when a walk over files is stopped by
	 * interruption.
	 */
	IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

	@DefaultString("Ok")
	String ok();

	@DefaultString("Duplicate component already installed: {0}.")
	String sameComponentAlreadyInstalled(ComponentKey key);

	@DefaultString("Duplicate product already installed: {0}.")
	String sameProductAlreadyInstalled(ProductKey key);

	@DefaultString("Cannot install on OS other then current machine OS: {0}.")
	String cannotInstallOnOsOtherThenCurrentMachine(String os);

	@DefaultString("Cannot install \"anyos\" and {0} builds alongside.")
	String cannotInstallAnyAndSpecialOsAtOnce(String os);

	@DefaultString("Cannot install \"anyarch\" and {0} builds alongside.")
	String cannotInstallAnyAndSpecialArchAtOnce(String arch);

	/**
	 * {1} is a single string, so the caller must format the list of conflicting versions itself
	 * before passing it.
	 */
	@DefaultString("Component {0} conflicts with already installed components: {1}.")
	String componentVersionsConflict(ComponentKey key, String conflictingVersions);

	@DefaultString("Component ID \"{0}\" cannot be used in inventory.")
	String componentIdProhibited(String componentId);

	@DefaultString("Architecture mismatch detected.")
	String cannotInstallOnArchMismatch();

	/**
	 * The texts from here down to filesProcessingInterrupted describe an operation stopped by
	 * thread interruption; the installed files container passes two of them as
	 * InterruptedException messages.
	 */
	@DefaultString("The metadata extraction has been interrupted.")
	String metadataExtractionInterrupted();

	@DefaultString("Attributes metadata extraction has been interrupted.")
	String attributesMetadataLoadInterrupted();

	@DefaultString("Product snapshot load has been interrupted.")
	String productSnapshotLoadInterrupted();

	@DefaultString("Component attributes load has been interrupted.")
	String componentsAttributesLoadInterrupted();

	@DefaultString("Component snapshot load has been interrupted.")
	String componentsSnapshotLoadInterrupted();

	@DefaultString("Component attributes load has been interrupted.")
	String componentAttributesSaveInterrupted();

	@DefaultString("Descriptions load has been interrupted.")
	String descriptionsLoadInterrupted();

	@DefaultString("Metadata load has been interrupted.")
	String metaLoadInterrupted();

	@DefaultString("File SHA1 calculation has been interrupted.")
	String actualFileSha1CalculationInterrupted();

	@DefaultString("New inventory version creation has been interrupted.")
	String newVersionCreationInterrupted();

	@DefaultString("New inventory version commit has been interrupted.")
	String newVersionCommitInterrupted();

	@DefaultString("Files processing has been interrupted.")
	String filesProcessingInterrupted();

	/**
	 * {0} receives the old feature set and {1} the new one, in that order.
	 */
	@DefaultString(
			"Cannot create new inventory version because old feature set has features that are not supported by new feature set, old features: {0}, new features: {1}.")
	String cannotCreateInventoryVersionFeaturesReduction(Set<Feature> oldFeatures,
			Set<Feature> newFeatures);

}
