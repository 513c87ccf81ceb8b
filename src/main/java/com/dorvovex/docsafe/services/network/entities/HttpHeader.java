package com.dorvovex.docsafe.services.network.entities;

/**
 * Immutable name and value for one request header.
 */
public final class HttpHeader
{
	private String name, value;

	public HttpHeader(final String name, final String value)
	{
		this.name = name;
		this.value = value;
	}

	public final String getName()
	{
		return name;
	}

	public final String getValue()
	{
		return value;
	}

	@Override
	public String toString()
	{
		// Prints the name only, so logging a request never shows a session header's value.
		return "HttpHeader{" + name + "}";
	}
}
