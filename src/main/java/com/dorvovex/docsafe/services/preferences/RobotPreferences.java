package com.dorvovex.docsafe.services.preferences;

import com.google.inject.Singleton;

/**
 * The cached value is filled on first read; setLastSessionExpiredTimestamp writes it and the
 * preferences.
 */
@Singleton
public final class RobotPreferences extends BasePreferences
{
	private long lastSessionExpiredTimestamp;

	public final void setLastSessionExpiredTimestamp(final long timestamp)
	{
		lastSessionExpiredTimestamp = timestamp;
		putLong("lastsessionexpiredtimestamp", timestamp);
	}

	public final long getLastSessionExpiredTimestamp()
	{
		// Zero doubles as "not loaded", so a stored 0 is read again from preferences each time.
		if (lastSessionExpiredTimestamp == 0L)
			lastSessionExpiredTimestamp = getLong("lastsessionexpiredtimestamp");

		return lastSessionExpiredTimestamp;
	}
}
