/*
 * Describes one outgoing call: the method, target URL, the class expected for the response, a
 * parameter list, and at most one body form. The constructor chosen decides which body form is
 * set, either a multipart parameter list or a JSON object. RequestExecutor builds the request,
 * appends headers, and hands it to HttpManager.
 */
package com.dorvovex.docsafe.services.network.entities;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public final class HttpRequest
{
	private Class responseClass;
	private String url;
	private JSONObject jsonBody;
	/**
	 * Stays false unless RequestExecutor restores a session token from a holder that reports
	 * itself as session bound.
	 */
	private boolean requiresSession;
	private HttpMethod method;
	/**
	 * Starts empty and only grows through addHeader; headers with the same name are kept as
	 * separate entries, not replaced.
	 */
	private List<HttpHeader> headers = new ArrayList<>();
	private List<NameValuePair> params;
	private List<NameValuePair> multipartParams;

	public HttpRequest(final HttpMethod method, final Class<?> responseClass, final String url,
			final List<NameValuePair> getParams, final List<NameValuePair> multipartParams)
	{
		this.method = method;
		this.responseClass = responseClass;
		this.url = url;
		this.multipartParams = multipartParams;
		this.params = getParams;
	}

	/**
	 * Leaves both multipartParams and jsonBody null; RequestExecutor uses it for GET, DELETE and
	 * the multipart calls whose body travels separately.
	 */
	public HttpRequest(final HttpMethod method, final Class<?> responseClass, final String url,
			final List<NameValuePair> getParams)
	{
		this.method = method;
		this.responseClass = responseClass;
		this.url = url;
		this.params = getParams;
	}

	public HttpRequest(final HttpMethod method, final Class<?> responseClass, final String url,
			final List<NameValuePair> getParams, final JSONObject jsonBody)
	{
		this.method = method;
		this.responseClass = responseClass;
		this.url = url;
		this.jsonBody = jsonBody;
		this.params = getParams;
	}

	public final Class getResponseClass()
	{
		return responseClass;
	}

	public final void addHeader(final String name, final String value)
	{
		headers.add(new HttpHeader(name, value));
	}

	public final void setRequiresSession(boolean value)
	{
		requiresSession = value;
	}

	public final String getUrl()
	{
		return url;
	}

	public final List<NameValuePair> getParams()
	{
		return params;
	}

	public final List<NameValuePair> getMultipartParams()
	{
		return multipartParams;
	}

	public final JSONObject getJsonBody()
	{
		return jsonBody;
	}

	public final List<HttpHeader> getHeaders()
	{
		return headers;
	}

	public final HttpMethod getMethod()
	{
		return method;
	}

	public final boolean isRequiresSession()
	{
		return requiresSession;
	}

	@Override
	public String toString()
	{
		return "HttpRequest{" + method + " " + url + " " + headers + "}";
	}
}
