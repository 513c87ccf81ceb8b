/*
 * A name and value with no setters, used for query, form and multipart text fields.
 */
package com.dorvovex.docsafe.services.network.entities;

public final class NameValuePair
{
	private String name;
	private String value;

	public NameValuePair(final String name, final String value)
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
}
