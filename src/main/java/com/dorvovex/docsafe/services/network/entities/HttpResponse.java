/*
 * The result of one call, filled through setters: the status code, the cookie string
 * RequestExecutor saves as the session token, raw content, and either a single parsed entity or a
 * parsed list of the same type T.
 */
package com.dorvovex.docsafe.services.network.entities;

import java.util.List;

public final class HttpResponse<T>
{
	private Integer statusCode;
	private String cookies;
	private T parsedEntity;
	private String content;
	private List<T> parsedList;

	public final void setStatusCode(final Integer statusCode)
	{
		this.statusCode = statusCode;
	}

	public final void setCookies(final String cookies)
	{
		this.cookies = cookies;
	}

	public final String getCookies()
	{
		return cookies;
	}

	public final String getContent()
	{
		return content;
	}

	public final void setContent(final String content)
	{
		this.content = content;
	}

	public final List<T> getParsedList()
	{
		return parsedList;
	}

	public final void setParsedList(List<T> parsedList)
	{
		this.parsedList = parsedList;
	}

	public final T getParsedEntity()
	{
		return parsedEntity;
	}

	public final void setParsedEntity(final T parsedEntity)
	{
		this.parsedEntity = parsedEntity;
	}

	public final Integer getStatusCode()
	{
		return this.statusCode;
	}

	@Override
	public String toString()
	{
		// Reports only whether any body is present, so logging a response never prints its
		// content.
		return "HttpResponse{" +
				"statusCode=" + statusCode +
				", hasContent=" + (content != null || parsedList != null || parsedEntity != null) +
				'}';
	}
}
