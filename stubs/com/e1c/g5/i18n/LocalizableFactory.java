/*
 * Stand-in for com.e1c.g5.i18n, the maker's messages library, which no registry serves:
 * only the members the inventory library calls.
 */
package com.e1c.g5.i18n;

import com.google.common.base.Preconditions;

import java.lang.reflect.Proxy;
import java.text.MessageFormat;
import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * Creates implementations of {@link Localizable} interfaces.
 */
public final class LocalizableFactory
{
    /**
     * @return an implementation whose every method returns its {@link DefaultString} text with the
     *         call's arguments filled in
     */
    @Nonnull
    public static <T> T create(Class<T> type)
    {
        Preconditions.checkArgument(type != null && type.isInterface() && type.isAnnotationPresent(Localizable.class),
            "%s is not a @Localizable interface", type);
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
            DefaultString text = method.getAnnotation(DefaultString.class);
            Preconditions.checkState(text != null, "%s has no @DefaultString", method);
            return new MessageFormat(text.value(), Locale.ROOT).format(args == null ? new Object[0] : args);
        }));
    }

    private LocalizableFactory()
    {
    }
}
