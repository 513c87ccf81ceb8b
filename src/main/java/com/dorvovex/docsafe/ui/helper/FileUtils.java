/*
 * Static helpers handle names, MIME types, plain files and streams, while instance methods use the
 * Guice-injected Application for the content resolver, private files dir, assets and FileProvider.
 * Content is imported by taking its display name, creating a same-named file under an internal
 * directory, turning that file into a FileProvider URI and streaming the bytes through the
 * resolver. Temporary images are created in public Pictures with a "dss_" prefix, and
 * cleanUpTempFiles later deletes files with that prefix along with the contents of the internal
 * temp and upload directories. Most failures are logged and returned as null, false or a partial
 * result rather than thrown.
 */
package com.dorvovex.docsafe.ui.helper;

import android.app.Application;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.google.inject.Inject;
import com.dorvovex.ent.docsafe.R;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import roboguice.util.Ln;

import unnamed.Document;

public final class FileUtils
{
	/**
	 * Needed by every instance method, so those work only on an injected instance; the static
	 * methods need no injection.
	 */
	@Inject
	private Application application;

	/**
	 * Two-digit year, month and day, an underscore, then hours, minutes and seconds; used only as
	 * the temp image name prefix.
	 */
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMdd_HHmmss", Locale.getDefault());

	/**
	 * The directory is created if it does not exist yet.
	 */
	public static File getDownloadsDir()
	{
		return FileUtils.getPublicDirectory(Environment.DIRECTORY_DOWNLOADS);
	}

	/**
	 * With an empty name, a name is generated from the MIME subtype, e.g. type "image/PNG" gives
	 * "ds<millis>.png"; otherwise every character outside letters, digits, dot and hyphen becomes
	 * "_", e.g. "my file(1).pdf" gives "my_file_1_.pdf".
	 */
	public static String getSafeFileName(final String name, final String type)
	{
		if (TextUtils.isEmpty(name))
		{
			// type must be non-null on this path, since stripFirstSegment calls contains on it.
			final String mimetype = stripFirstSegment(type).toLowerCase();

			return "ds" + System.currentTimeMillis() + "." + mimetype;
		}
		else
		{
			return name.replaceAll("[^a-zA-Z0-9\\.\\-]", "_");
		}
	}

	/**
	 * Accepts null, and logs an IOException from close instead of throwing it.
	 */
	public static void closeQuietly(final Closeable closeable)
	{
		try
		{
			if (closeable != null)
			{
				closeable.close();
			}
		}
		catch (IOException e)
		{
			Ln.e(e);
		}
	}

	/**
	 * Errors are only logged, so the caller cannot tell whether the destination is complete.
	 */
	public static void copyFile(final File source, final File destination)
	{
		try
		{
			copyStream(new FileInputStream(source), new FileOutputStream(destination));
		}
		catch (Exception e)
		{
			Ln.e(e, "Error copying from %s to %s", source, destination);
		}
	}

	/**
	 * Takes ownership of both streams and closes them in finally, whether or not the copy
	 * succeeds.
	 */
	private static void copyStream(final InputStream sourceStream, final OutputStream targetStream) throws IOException
	{
		try
		{
			final byte[] buffer = new byte[1024];
			for (; ; )
			{
				final int cnt = sourceStream.read(buffer);
				// A read of 0 bytes also ends the copy, along with end of stream (-1).
				if (cnt <= 0)
				{
					break;
				}
				targetStream.write(buffer, 0, cnt);
			}
		}
		finally
		{
			FileUtils.closeQuietly(sourceStream);
			FileUtils.closeQuietly(targetStream);
		}
	}

	/**
	 * Returns true once both streams were opened and the copy ran, and false on any exception.
	 */
	private boolean copyUri(Uri sourceUri, Uri destinationUri)
	{
		InputStream sourceStream = null;
		try
		{
			sourceStream = application.getContentResolver().openInputStream(sourceUri);
			copyStream(sourceStream, application.getContentResolver().openOutputStream(destinationUri));
			return true;
		}
		catch (Exception e)
		{
			// If openOutputStream throws, copyStream is never entered and so cannot close the
			// source, which is why it is closed here.
			FileUtils.closeQuietly(sourceStream);
			Ln.e(e, "Error copying from %s to %s", sourceUri, destinationUri);
			return false;
		}
	}

	public static String toMimeFilter(final String mimeType)
	{
		if (mimeType == null || mimeType.trim().isEmpty())
		{
			return null;
		}
		else
		{
			final String type = mimeType.trim().toLowerCase();
			if (type.startsWith("audio"))
			{
				return "audio/*";
			}
			else if (type.startsWith("video"))
			{
				return "video/*";
			}
			else if (type.startsWith("image"))
			{
				return "image/*";
			}
			else if (type.startsWith("text"))
			{
				return "text/*";
			}
			else if (type.endsWith("pdf"))
			{
				return "application/pdf";
			}
			else
			{
				return type;
			}
		}
	}

	/**
	 * Same replacement as getSafeFileName, but name must be non-null and a null extension adds no
	 * dot, e.g. ("a b", "txt") gives "a_b.txt".
	 */
	public static String toSafeFileName(final String name, final String extension)
	{
		final String safe = name.replaceAll("[^a-zA-Z0-9\\.\\-]", "_");

		return (extension != null) ? safe + "." + extension : safe;
	}

	/**
	 * Does nothing for null or missing files, and does not report whether delete succeeded.
	 */
	public static void deleteFile(final File file)
	{
		if ((file != null) && (file.exists()))
		{
			file.delete();
		}
	}

	/**
	 * Reads with the platform default charset; returns null on an IOException.
	 */
	public static String readFile(final File file)
	{
		BufferedReader reader = null;
		try
		{
			reader = new BufferedReader(new FileReader(file));
			final StringBuilder contents = new StringBuilder();

			String line = null;

			while ((line = reader.readLine()) != null)
			{
				// readLine strips line breaks, so lines are joined with no separator between them.
				contents.append(line);
			}
			return contents.toString();
		}
		catch (IOException e)
		{
			Ln.e(e, "Error reading file %s", file);
			return null;
		}
		finally
		{
			FileUtils.closeQuietly(reader);
		}
	}

	/**
	 * Compares case-insensitively against extensions without a dot, so "jpg" and "Png" match but
	 * ".jpg" does not.
	 */
	public static boolean isImageExtension(final String extension)
	{
		return extension != null && (extension.toUpperCase().equals("JPEG") || extension.toUpperCase().equals("JPG") || extension.toUpperCase().equals("PNG") || extension.toUpperCase().equals("GIF") || extension.toUpperCase().equals("BMP"));
	}

	/**
	 * Looks up the MediaStore DATA column; returns null when the cursor is null or empty, or when
	 * the query throws.
	 */
	private String queryDataPath(final Uri uri)
	{
		String result = null;
		Cursor cursor = null;
		try
		{
			final String[] columns = new String[]{MediaStore.MediaColumns.DATA};
			cursor = application.getContentResolver().query(uri, columns, null, null, null);
			if (cursor != null && cursor.moveToFirst())
			{
				final int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
				result = cursor.getString(index);
			}
		}
		catch (Exception e)
		{
			Ln.e(e);
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * The result of mkdirs is not checked, so the returned directory may still be missing.
	 */
	private static File getPublicDirectory(final String type)
	{
		final File directory = Environment.getExternalStoragePublicDirectory(type);

		if (!directory.exists())
		{
			directory.mkdirs();
		}
		return directory;
	}

	/**
	 * Returns the part after the first "/", e.g. "application/x-foo" gives "x-foo"; a value
	 * without a slash is returned unchanged.
	 */
	private static String stripFirstSegment(final String type)
	{
		return type.contains("/") ? type.substring(type.indexOf("/") + 1) : type;
	}

	/**
	 * The copy keeps the source's display name inside the named internal directory, so a second
	 * import with the same name overwrites the earlier file.
	 */
	public final Uri copyToInternalDir(final Uri uri, final String dirName)
	{
		try
		{
			final String internalName = getDisplayName(uri);
			final File internalFile = getFileInDir(dirName, internalName);
			final Uri internalUri = getUriForFile(internalFile);
			Ln.i("Copying content file %s to internal directory", uri);
			if (copyUri(uri, internalUri))
			{
				return internalUri;
			}
			else
			{
				Ln.i("File %s could not be copied, might be permission problem", uri);
				return null;
			}
		}
		catch (Exception e)
		{
			Ln.e(e, "Error copying file %s to internal dir %s", uri, dirName);
			return null;
		}
	}


	/**
	 * The package name is used as the FileProvider authority, so a provider with that authority
	 * whose paths cover the file must be declared, or FileProvider throws
	 * IllegalArgumentException.
	 */
	public final Uri getUriForFile(final File file)
	{
		return (file == null) ? null : FileProvider.getUriForFile(application, application.getPackageName(), file);
	}

	/**
	 * A "file" URI yields its path directly, while any other scheme goes through the MediaStore
	 * DATA lookup; an empty or missing path gives null.
	 */
	public final File getFileFromUri(final Uri uri)
	{
		final String uriPath;
		if ("file".equals(uri.getScheme()))
		{
			uriPath = uri.getPath();
		}
		else
		{
			uriPath = queryDataPath(uri);
		}

		return (TextUtils.isEmpty(uriPath)) ? null : new File(uriPath);
	}

	/**
	 * The stored file is named by the document id plus the extension after the last dot of its
	 * file name, e.g. id 42 with "report.pdf" gives "offline/42.pdf".
	 */
	public final File getOfflineFile(final Document document)
	{
		final File parentDir = getInternalDir("offline");
		final String fileName = document.getFileName();
		// Without a dot, lastIndexOf gives -1, so the whole file name is used as the extension.
		final String extension = fileName.substring(fileName.lastIndexOf(".") + 1);

		return new File(parentDir, document.getId() + "." + extension);
	}

	/**
	 * Returns "" for a blank type and a string resource for the note type; otherwise it asks
	 * MimeTypeMap and falls back to the subtype.
	 */
	public final String getFileExtension(final String type)
	{
		if (type == null || type.trim().isEmpty())
		{
			return "";
		}
		else if ("text/sc-docsafe.note".equalsIgnoreCase(type))
		{
			return application.getString(R.string.note_format);
		}
		else
		{
			// MimeTypeMap gives null for unknown types, e.g. "application/x-unknown", which then
			// yields "x-unknown".
			String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
			if (extension == null)
			{
				extension = FileUtils.stripFirstSegment(type);
			}
			return extension;
		}
	}

	/**
	 * The name comes from the DISPLAY_NAME column when the query returns a row, and from the URI
	 * path otherwise; only the part after the last "/" is kept.
	 */
	public final String getDisplayName(final Uri uri)
	{
		String result = null;
		String stringPath = null;
		Cursor cursor = null;
		try
		{
			if (uri != null)
			{
				cursor = application.getContentResolver().query(uri, null, null, null, null);
				if (cursor == null || !cursor.moveToFirst())
				{
					result = uri.getPath();
				}
				else
				{
					final int columnIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
					result = cursor.getString(columnIndex);
				}
				stringPath = result;
			}
			// E.g. a path of "/storage/docs/a.pdf" becomes "a.pdf"; a null uri leaves the result
			// null.
			if (stringPath != null && stringPath.contains("/"))
			{
				result = stringPath.substring(stringPath.lastIndexOf("/") + 1);
			}
		}
		catch (Exception e)
		{
			Ln.e(e);
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * Tries three sources in turn and stops at the first non-null one: the resolver's type, then
	 * the extension of fileName, then a guess from the display name; all three can give null.
	 */
	public final String getMimeType(final Uri uri, final String fileName)
	{
		String type = application.getContentResolver().getType(uri);
		if (type == null)
		{
			if (fileName != null)
			{
				type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileName.substring(fileName.lastIndexOf(".") + 1));
			}
		}

		if (type == null)
		{
			final String displayName = getDisplayName(uri);
			if (displayName != null)
			{
				type = URLConnection.guessContentTypeFromName(displayName);
			}
		}
		return type;
	}

	/**
	 * The "dss_" prefix matches the names made by createTempImageUri, so those public images are
	 * removed here too.
	 */
	public final void cleanUpTempFiles()
	{
		clearDirectory("temp");
		clearDirectory("upload");

		// listFiles gives null when the directory cannot be listed (no permission, no storage).
		final File[] downloads = FileUtils.getPublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles();
		for (File file : downloads != null ? downloads : new File[0])
		{
			if (file.getName().startsWith("dss_"))
			{
				file.delete();
			}
		}

		final File[] pictures = FileUtils.getPublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
		for (File file : pictures != null ? pictures : new File[0])
		{
			if (file.getName().startsWith("dss_"))
			{
				file.delete();
			}
		}
	}

	/**
	 * createTempFile inserts random characters between prefix and suffix, so each call gets a new
	 * file; returns null if creation or the URI lookup fails.
	 */
	public final Uri createTempImageUri()
	{
		try
		{
			return getUriForFile(File.createTempFile("dss_" + dateFormat.format(new Date()), ".jpg", FileUtils.getPublicDirectory(Environment.DIRECTORY_PICTURES)));
		}
		catch (Exception e)
		{
			Ln.e(e, "Error creating file");
			return null;
		}
	}

	public final File getFileInDir(final String dirName, final String fileName)
	{
		final File rootDir = getInternalDir(dirName);
		return new File(rootDir, fileName);
	}

	/**
	 * Takes the text after the last dot of the display name, e.g. "a.tar.gz" gives "gz"; otherwise
	 * it queries DISPLAY_NAME again and takes the text after its first dot.
	 */
	public final String getFileExtensionFromUri(final Uri uri)
	{
		String extension = null;
		Cursor cursor = null;
		try
		{
			final String name = getDisplayName(uri);
			extension = name;

			// When the display name has no dot, extension still holds the whole name (or null),
			// and that is what is returned unless the second query finds a dot.
			if (name != null && name.contains("."))
			{
				return name.substring(name.lastIndexOf(".") + 1);
			}

			cursor = application.getContentResolver().query(uri, null, null, null, null);
			if (cursor != null && cursor.moveToFirst())
			{
				final String uriString = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
				if (uriString.contains("."))
				{
					extension = uriString.substring(uriString.indexOf(".") + 1, uriString.length());
				}
			}
		}
		catch (Exception e)
		{
			Ln.e(e);
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
		return extension;
	}

	/**
	 * Null is ignored and resolver errors are only logged.
	 */
	public final void deleteUri(final Uri uri)
	{
		if (uri != null)
		{
			try
			{
				application.getContentResolver().delete(uri, null, null);
			}
			catch (Exception e)
			{
				Ln.e(e, "Error deleting from URI '%s'", uri);
			}
		}
	}

	/**
	 * Deletes only the direct entries; File.delete fails on a subdirectory that is not empty.
	 */
	public final void clearDirectory(final String dirName)
	{
		final File directory = getInternalDir(dirName);

		Ln.i("Deleting files from directory: %s", directory.getAbsolutePath());

		for (File file : directory.listFiles())
		{
			file.delete();
		}
	}

	/**
	 * Resolves under the app's private files dir and creates it if missing; the File is returned
	 * even if creation failed, with only a warning logged.
	 */
	public final File getInternalDir(final String dirName)
	{
		final File directory = new File(application.getFilesDir(), dirName);

		if (!directory.exists())
		{
			if (directory.mkdirs())
			{
				Ln.i("Directory '%s' created", directory.getAbsolutePath());
			}
			else
			{
				Ln.w("Failed to create directory '%s'", directory.getAbsolutePath());
			}
		}
		return directory;
	}

	/**
	 * Returns null when the resolver cannot open the URI.
	 */
	public final InputStream openInputStream(final Uri uri)
	{
		try
		{
			return application.getContentResolver().openInputStream(uri);
		}
		catch (FileNotFoundException e)
		{
			Ln.e(e, "Error opening input stream for uri %s", uri);
			return null;
		}
	}

	/**
	 * Decodes as UTF-8 and joins lines without separators; on an error it returns whatever was
	 * read so far, possibly "", never null.
	 */
	public final String readAsset(final String fileName)
	{
		final StringBuilder builder = new StringBuilder();
		BufferedReader reader = null;
		String mLine;
		try
		{
			final InputStream inputStream = application.getAssets().open(fileName);
			reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));

			while ((mLine = reader.readLine()) != null)
			{
				builder.append(mLine);
			}
		}
		catch (IOException e)
		{
			Ln.e(e, "Error reading asset file %s", fileName);
		}
		finally
		{
			FileUtils.closeQuietly(reader);
		}
		return builder.toString();
	}
}
