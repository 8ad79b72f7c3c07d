/*
 * Stores per-language texts. Four setters cover name, description, home URL and vendor,
 * addLocalization takes any attribute name, and each one accepts a null value.
 */
package com._1c.packaging.inventory;

import javax.annotation.Nullable;
import javax.annotation.concurrent.NotThreadSafe;

@NotThreadSafe
public interface ILocalizable
{
    void addLocalization(String lang, String attribute, @Nullable String value);

    void setNameLocalization(String lang, @Nullable String value);

    void setDescriptionLocalization(String lang, @Nullable String value);

    void setHomeUrlLocalization(String lang, @Nullable String value);

    void setVendorLocalization(String lang, @Nullable String value);
}
