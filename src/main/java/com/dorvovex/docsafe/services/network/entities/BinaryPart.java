/*
 * Holds one file part of a multipart upload: the form field name, a base file name with a separate
 * extension, a MIME type, and the InputStream that supplies the bytes. MultipartBody groups these
 * parts with plain text fields.
 */
package com.dorvovex.docsafe.services.network.entities;

import java.io.InputStream;

public final class BinaryPart
{
	private String paramName;
	private String fileName;
	private String mimeType;
	private String extension;
	private InputStream stream;

	public final String getParamName()
	{
		return paramName;
	}

	public final void setParamName(final String paramName)
	{
		this.paramName = paramName;
	}

	/**
	 * Joins base name and extension with a dot, so fileName "scan" and extension "pdf" give
	 * "scan.pdf". There is no getter for either part on its own.
	 */
	public final String getFullFileName()
	{
		return fileName + "." + extension;
	}

	public final void setFileName(final String fileName)
	{
		this.fileName = fileName;
	}

	public final String getMimeType()
	{
		return mimeType;
	}

	public final void setMimeType(final String mimeType)
	{
		this.mimeType = mimeType;
	}

	public final InputStream getStream()
	{
		return stream;
	}

	public final void setStream(final InputStream stream)
	{
		this.stream = stream;
	}

	public final void setExtension(final String extension)
	{
		this.extension = extension;
	}

	@Override
	public String toString()
	{
		return "BinaryPart{" +
				"paramName='" + paramName + '\'' +
				", fileName='" + fileName + '\'' +
				", mimeType='" + mimeType + '\'' +
				", extension='" + extension + '\'' +
				'}';
	}
}
