/*
 * Exception for an inventory system file that lacks a required attribute. The file path goes to
 * the parent format exception, and the attribute name is kept for getAttributeName and
 * debugDescription.
 */
package com._1c.packaging.inventory;

import java.nio.file.Path;

import javax.annotation.Nonnull;

/**
 * An inventory system file has no required attribute.
 */
public class AttributeDoesNotExistException extends InventoryFileFormatException
{
    private final String attrName;

    public AttributeDoesNotExistException(Path file, String attrName)
    {
        super(file, IMessagesList.Messages.attributeDoesNotExist(file, attrName));

        this.attrName = attrName;
    }

    @Nonnull
    public String getAttributeName()
    {
        return attrName;
    }

    public String debugDescription()
    {
        final StringBuilder sb = new StringBuilder("AttrDoesNotExistException [");

        // For attribute "name" in file a.xml this yields "AttrDoesNotExistException [Attribute
        // [name] in file [a.xml] is absent]", using the path's toString.
        sb.append("Attribute [").append(attrName).append("] in file [").append(getFile().toString());
        sb.append("] is absent]");

        return sb.toString();
    }
}
