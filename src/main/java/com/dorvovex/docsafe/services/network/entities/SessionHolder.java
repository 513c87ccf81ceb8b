/*
 * Keeps the encrypted session token and says which header carries it.
 */
package com.dorvovex.docsafe.services.network.entities;

public interface SessionHolder
{
	String getSessionToken();
	void setSessionToken(final String sessionToken);

	String getCookieName();

	boolean isSessionBound();
}
