/*
 * Localized message templates for inventory errors. The exceptions in this package build their
 * messages by calling methods on the shared Messages instance, passing the values that fill each
 * template.
 */
package com._1c.packaging.inventory;

import com._1c.chassis.gears.versions.SemanticVersion;
import com._1c.packaging.model.shared.ComponentKey;
import com._1c.packaging.model.shared.ProductKey;
import com.e1c.g5.i18n.DefaultString;
import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;

import java.nio.file.Path;

@Localizable
interface IMessagesList
{
    /**
     * Single instance created by LocalizableFactory from this interface; callers use
     * IMessagesList.Messages instead of implementing the interface.
     */
    IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

    /**
     * The placeholders {0}, {1} and so on follow the method's parameter order, so
     * activeInventoryVersionMissing(7) puts 7 into {0}.
     */
    @DefaultString("An inventory.loc file contains a version number {0} which is missing")
    String activeInventoryVersionMissing(int version);

    @DefaultString("An inventory system file {0} contains no required attribute {1}.")
    String attributeDoesNotExist(Path file, String attrName);

    /**
     * The concatenated default puts componentId and componentVersion into {0}:{1} and the
     * dependency into {2}:{3}, matching the order of the four parameters.
     */
    @DefaultString("An inventory contains a component {0}:{1}. It is mentioned that this component depends on a "
            + "component "
            + "{2}:{3} which is absent in a same products scope.")
    String brokenComponentDependency(String componentId, SemanticVersion componentVersion, String dependencyId,
            SemanticVersion dependencyVersion);

    /**
     * Shared by the component and installer component exceptions, which both pass the validation
     * result's text report as error.
     */
    @DefaultString("A component {0} cannot be installed because of the following error: {1}.")
    String cannotInstallComponent(ComponentKey key, String error);

    @DefaultString("A product {0} cannot be installed because of the following error: {1}.")
    String cannotInstallProduct(ProductKey productKey, String error);

    @DefaultString("An inventory system file {0} contains an attribute {1} which has an invalid value {2}.")
    String invalidValue(Path file, String attr, String value);

    @DefaultString("An inventory version format {0} is not supported.")
    String invalidVersionFormat(String formatVersion);

    /**
     * Takes the expected SHA1 before the actual one, so swapping the two arguments would invert
     * the message.
     */
    @DefaultString("An inventory system file {0} must have an control sum SHA1 {1} but it has {2}.")
    String inventoryFileCorrupted(Path file, String expectedSha1, String actualSha1);

    @DefaultString("An inventory system file {0} does not exist.")
    String inventoryFileDoesNotExist(Path file);

    @DefaultString("An inventory file {0} IO error: {1}.")
    String inventoryFileIo(Path file, String error);

    @DefaultString("An inventory file {0} is empty.")
    String inventoryFileIsEmpty(Path file);

    /**
     * fileSize fills {1} and is reported as a count of bytes.
     */
    @DefaultString("An inventory file {0} is too big: {1} bytes.")
    String inventoryFileTooBig(Path file, long fileSize);

    /**
     * This message names the location file, while inventoryLocked names a separate lock file.
     */
    @DefaultString("An inventory location file {0} is locked. May be another program works with the inventory. Close"
            + " it or wait for it to finish.")
    String inventoryLocationLocked(Path file);

    @DefaultString("An inventory location file {0} read is interrupted.")
    String inventoryLocationReadInterrupted(Path file);

    @DefaultString("An inventory is locked. A lock file {0}. May be another program works with the inventory. Close"
            + " it or wait for it to finish.")
    String inventoryLocked(Path lockFile);

    @DefaultString("Cannot access environment variable {0}.")
    String cannotReadEnvironmentVariable(String variable);

    @DefaultString("No rights to read inventory location file {0}.")
    String noAccessToInventoryFile(Path file);
}
