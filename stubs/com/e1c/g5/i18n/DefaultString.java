/*
 * Stand-in for com.e1c.g5.i18n, the maker's messages library, which no registry serves:
 * only the members the inventory library calls.
 */
package com.e1c.g5.i18n;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The text of a message, a {@link java.text.MessageFormat} pattern over the method's arguments.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface DefaultString
{
    String value();
}
