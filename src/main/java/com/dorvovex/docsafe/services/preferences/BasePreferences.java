/*
 * Typed read and write helpers over an injected SharedPreferences, for use by subclasses. Reads
 * fall back to null, 0 or false when a key is absent.
 */
package com.dorvovex.docsafe.services.preferences;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.inject.Inject;

public abstract class BasePreferences
{
	@Inject
	private SharedPreferences prefs;

	protected final String getString(final String key)
	{
		return prefs.getString(key, null);
	}

	protected final long getLong(final String key)
	{
		return prefs.getLong(key, 0L);
	}

	protected final boolean getBoolean(final String key)
	{
		return prefs.getBoolean(key, false);
	}

	/**
	 * A null or empty value deletes the key instead of storing "", so a later getString returns
	 * null. apply writes to disk asynchronously but updates the in-memory values at once.
	 */
	protected final void putOrRemoveString(final String key, final String value)
	{
		if (TextUtils.isEmpty(value))
			prefs.edit().remove(key).apply();
		else
			prefs.edit().putString(key, value).apply();
	}

	protected final void putBoolean(final String key, final boolean value)
	{
		prefs.edit().putBoolean(key, value).apply();
	}

	protected final void putLong(final String key, final long value)
	{
		prefs.edit().putLong(key, value).apply();
	}
}
