// Stand-in for aFileChooser's FileUtils (com.ipaulpro.afilechooser.utils), which is not available
// here. Only the members the app calls: the chooser intent and the path of a chosen Uri.
package com.ipaulpro.afilechooser.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;

public class FileUtils
{
	private FileUtils()
	{
	}

	/** An ACTION_GET_CONTENT intent for any openable file. */
	public static Intent createGetContentIntent()
	{
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("*/*");
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		return intent;
	}

	/**
	 * The file path of a file: Uri, or of a content: Uri through its "_data" column; null when
	 * there is none.
	 */
	public static String getPath(Context context, Uri uri)
	{
		// Document-provider Uris get no special mapping here, unlike aFileChooser, which resolves
		// storage, downloads and media documents to paths.
		if (ContentResolver.SCHEME_FILE.equalsIgnoreCase(uri.getScheme()))
		{
			return uri.getPath();
		}
		if (ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(uri.getScheme()))
		{
			String[] projection = { "_data" };
			Cursor cursor = null;
			try
			{
				cursor = context.getContentResolver().query(uri, projection, null, null, null);
				if (cursor != null && cursor.moveToFirst())
				{
					int column = cursor.getColumnIndex("_data");
					if (column >= 0)
					{
						return cursor.getString(column);
					}
				}
			}
			finally
			{
				if (cursor != null)
				{
					cursor.close();
				}
			}
		}
		return null;
	}

	/** The file of getPath, or null when the Uri has no path. */
	public static File getFile(Context context, Uri uri)
	{
		String path = getPath(context, uri);
		if (path == null)
		{
			return null;
		}
		return new File(path);
	}

	/** False for http:// and https:// addresses, true for anything else. */
	public static boolean isLocal(String url)
	{
		// A null url throws here, whereas aFileChooser returns false.
		return !url.startsWith("http://") && !url.startsWith("https://");
	}
}
