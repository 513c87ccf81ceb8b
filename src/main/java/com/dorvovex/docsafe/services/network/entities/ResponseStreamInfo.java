/*
 * Describes where a streamed download goes: a target file plus the file name and MIME type. The
 * no-argument constructor makes an empty instance, with all fields null, that reports itself
 * through isEmpty.
 */
package com.dorvovex.docsafe.services.network.entities;

import java.io.File;

public final class ResponseStreamInfo
{
	private File file;
	private String fileName;
	private String mimeType;
	private boolean empty;

	public ResponseStreamInfo()
	{
		empty = true;
	}

	public ResponseStreamInfo(final File file, final String fileName, final String mimeType)
	{
		this.file = file;
		this.fileName = fileName;
		this.mimeType = mimeType;
		this.empty = false;
	}

	public final File getFile()
	{
		return file;
	}

	public final String getFileName()
	{
		return fileName;
	}

	public final String getMimeType()
	{
		return mimeType;
	}

	public final boolean isEmpty()
	{
		return empty;
	}

	@Override
	public String toString()
	{
		return "ResponseStreamInfo{" +
				"fileName='" + fileName + '\'' +
				", mimeType='" + mimeType + '\'' +
				'}';
	}
}
