/*
 * Provides two per-install identifiers, each a random UUID created on first request, saved to
 * preferences and cached in a field so later reads skip the lookup.
 */
package com.dorvovex.docsafe.services.preferences;

import com.google.inject.Singleton;

import java.util.UUID;

@Singleton
public final class SystemPreferences extends BasePreferences
{
	private String siteCatalystUserId;
	private String randomSeed;

	public final String getRandomSeed()
	{
		if (randomSeed == null)
		{
			randomSeed = getString("randomSeed");
			// A new value is generated only when neither the cache nor storage has one, so the
			// value stays the same across restarts.
			if (randomSeed == null)
			{
				randomSeed = UUID.randomUUID().toString();
				putOrRemoveString("randomSeed", randomSeed);
			}
		}

		return randomSeed;
	}

	public final String getSiteCatalystUserId()
	{
		if (siteCatalystUserId == null)
		{
			siteCatalystUserId = getString("sitecatalystuserid");
			if (siteCatalystUserId == null)
			{
				siteCatalystUserId = UUID.randomUUID().toString();
				putOrRemoveString("sitecatalystuserid", siteCatalystUserId);
			}
		}

		return siteCatalystUserId;
	}
}
