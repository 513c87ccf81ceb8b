/*
 * Request kinds that HttpRequest carries; getVerb gives the HTTP verb, so the two multipart kinds
 * send POST and PUT.
 */
package com.dorvovex.docsafe.services.network.entities;

public enum HttpMethod
{
	GET("GET"),
	POST("POST"),
	POST_MULTIPART("POST"),
	DELETE("DELETE"),
	PUT("PUT"),
	PUT_MULTIPART("PUT");

	private String verb;

	HttpMethod(final String verb)
	{
		this.verb = verb;
	}

	public final String getVerb()
	{
		return verb;
	}
}
