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
		// Prints the value too, so logging a session header shows its value.
		return "HttpHeader{" + name + ":" + value + "}";
	}
}
