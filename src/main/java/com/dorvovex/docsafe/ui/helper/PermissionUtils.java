/*
 * Static checks for the Android release and for runtime permissions, used to decide whether to ask
 * for a permission and to read the result of a request.
 */
package com.dorvovex.docsafe.ui.helper;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

public final class PermissionUtils
{
	public static boolean isJellyBeanMr1OrLater()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
	}

	/**
	 * Always false before API 23, where permissions are granted at install time, which also guards
	 * the checkSelfPermission call.
	 */
	public static boolean needsPermissionRequest(final Activity activity, final String permission)
	{
		return isMarshmallowOrLater() && (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED);
	}

	/**
	 * Tells whether the app's manifest declares the permission; a missing package gives false.
	 */
	public static boolean isPermissionRequested(final Context context, final String permission)
	{
		final String packageName = context.getPackageName();
		try
		{
			final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
			final String[] requestedPermissions = packageInfo.requestedPermissions;

			if (requestedPermissions != null && requestedPermissions.length > 0)
			{
				for (String p : requestedPermissions)
				{
					if (p.equals(permission))
					{
						return true;
					}
				}
			}
		}
		catch (PackageManager.NameNotFoundException e)
		{
		}
		return false;
	}

	/**
	 * An empty array, e.g. an interrupted request, counts as not granted.
	 */
	public static boolean allGranted(final int[] grantResults)
	{
		for (int result : grantResults)
		{
			if (result == PackageManager.PERMISSION_DENIED)
			{
				return false;
			}
		}
		return grantResults.length > 0;
	}

	/**
	 * requestCode is used as an index into grantResults, e.g. {GRANTED, DENIED} with 1 gives
	 * false; an index beyond the end also gives false.
	 */
	public static boolean isGranted(final int[] grantResults, final int requestCode)
	{
		return grantResults.length > requestCode && grantResults[requestCode] == PackageManager.PERMISSION_GRANTED;
	}


	// Helper
	public static boolean isMarshmallowOrLater()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
	}
}
