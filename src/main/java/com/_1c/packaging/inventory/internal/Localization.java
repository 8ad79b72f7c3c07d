/*
 * Stores localized text by locale and key, such as name, description or vendor, and looks it up
 * with a fallback from the requested locale to English, then to the caller's default, then to an
 * empty string.
 */
package com._1c.packaging.inventory.internal;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Localized strings set
 */
public class Localization
{
	public static final String NAME_PARAM = "name";
	public static final String DESCRIPTION_PARAM = "description";
	public static final String HOME_URL_PARAM = "home-url";
	public static final String VENDOR_PARAM = "vendor";
	public static final String GROUP_NAME_PARAM = "group-name";

	static final String DEFAULT_LOCALE = "en";

	/**
	 * Locale to (key to text); a locale's inner map is created on its first set.
	 */
	private final Map<String, Map<String, String>> vals = new HashMap<>();

	@Nullable
	public Map<String, String> getLocale(String locale)
	{
		var m = this.vals.get(locale);
		// A read-only view of the stored map, or null for a locale never set.
		return m != null ? Collections.unmodifiableMap(m) : null;
	}

	@Nonnull
	public String get(String locale, String name, @Nullable String def)
	{
		Preconditions.checkArgument(!Strings.isNullOrEmpty(locale), "locale must not be null or empty");
		Preconditions.checkArgument(!Strings.isNullOrEmpty(name), "name must not be null or empty");

		// Fallback works per locale, not per key: if ru exists but lacks name, the result is def,
		// not the English name.
		Map<String, String> l = this.vals.get(locale);
		if (l == null)
		{
			l = this.vals.get(DEFAULT_LOCALE);
		}

		String ret = null;
		if (l != null)
		{
			ret = l.get(name);
		}
		if (ret == null)
		{
			ret = def;
		}
		// A missing entry with a null default yields an empty string, never null.
		if (ret == null)
		{
			ret = "";
		}

		return ret;
	}

	public void set(String locale, String name, @Nullable String text)
	{
		var l = vals.computeIfAbsent(locale, s -> new HashMap<String, String>());
		// A null text is stored as is and behaves like a missing entry in get.
		l.put(name, text);
	}
}
