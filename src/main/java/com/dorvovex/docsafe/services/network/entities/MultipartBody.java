/*
 * Body of a multipart upload: plain text fields plus binary file parts. postMultipart and
 * putMultipart pass it to HttpManager separately from the HttpRequest.
 */
package com.dorvovex.docsafe.services.network.entities;

import java.util.List;

public final class MultipartBody
{
	private List<NameValuePair> params;
	private List<BinaryPart> files;

	public MultipartBody(final List<NameValuePair> params, final List<BinaryPart> files)
	{
		this.params = params;
		this.files = files;
	}

	public final List<NameValuePair> getParams()
	{
		return params;
	}

	public final List<BinaryPart> getFiles()
	{
		return files;
	}
}
