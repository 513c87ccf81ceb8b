/*
 * Keeps the signed-in user's settings in SharedPreferences and serves as the SessionHolder that
 * RequestExecutor uses. Most values are cached in nullable fields, where null means not yet
 * loaded. Their getters read preferences once, and their setters update the field and storage
 * together. The tutorial flag is not cached and is read from storage on every call.
 */
package com.dorvovex.docsafe.services.preferences;

import com.google.inject.Singleton;
import com.dorvovex.docsafe.services.network.entities.SessionHolder;

@Singleton
public final class UserPreferences extends BasePreferences implements SessionHolder
{
	private String userId;
	private String safeIdAlias;
	/**
	 * Holds the encrypted token. A null field makes getSessionToken read storage again, and after
	 * setSessionToken(null) the key is gone, so that read returns null too.
	 */
	private String sessionToken;
	private Boolean offlineOptInShown;
	private Boolean favoriteDownloadEnabled;

	public final String getUserId()
	{
		if (userId == null)
		{
			userId = getString("userId");
		}
		return userId;
	}

	public final void setUserId(final String userId)
	{
		this.userId = userId;
		putOrRemoveString("userId", userId);
	}

	public final String getSafeIdAlias()
	{
		if (safeIdAlias == null)
		{
			safeIdAlias = getString("safeIdAlias");
		}

		return safeIdAlias;
	}

	public final void setSafeIdAlias(final String safeIdAlias)
	{
		this.safeIdAlias = safeIdAlias;
		putOrRemoveString("safeIdAlias", safeIdAlias);
	}

	public final Boolean getTutorialShown()
	{
		return getBoolean("tutorialShown");
	}

	public final void setTutorialShown(final Boolean tutorialShown)
	{
		putBoolean("tutorialShown", tutorialShown);
	}

	public final Boolean getOfflineOptInShown()
	{
		if (offlineOptInShown == null)
		{
			offlineOptInShown = getBoolean("offlineOptInShown");
		}
		return offlineOptInShown;
	}

	/**
	 * Sets the flag to true only; this class offers no way to set it back to false.
	 */
	public final void setOfflineOptInShown()
	{
		this.offlineOptInShown = true;
		putBoolean("offlineOptInShown", offlineOptInShown);
	}

	public final Boolean getFavoriteDownloadEnabled()
	{
		if (favoriteDownloadEnabled == null)
		{
			favoriteDownloadEnabled = getBoolean("favoriteDownloadEnabled");
		}
		return favoriteDownloadEnabled;
	}

	public final void setFavoriteDownloadEnabled(final Boolean favoriteDownloadEnabled)
	{
		this.favoriteDownloadEnabled = favoriteDownloadEnabled;
		putBoolean("favoriteDownloadEnabled", favoriteDownloadEnabled);
	}

	/**
	 * RequestExecutor sends the decrypted token under this header name.
	 */
	@Override
	public String getCookieName()
	{
		return "Cookie";
	}

	/**
	 * Returns false, so requests carrying this token are not marked as requiring a session.
	 */
	@Override
	public boolean isSessionBound()
	{
		return false;
	}

	@Override
	public void setSessionToken(final String sessionToken)
	{
		this.sessionToken = sessionToken;
		putOrRemoveString("sessionToken", sessionToken);
	}

	@Override
	public final String getSessionToken()
	{
		if (sessionToken == null)
			sessionToken = getString("sessionToken");
		return sessionToken;
	}
}
