/*
 * Reads a color resource, passing the context's theme on API 23 and later and using the theme-less
 * call on older releases.
 */
package com.dorvovex.docsafe.ui.helper;

import android.annotation.TargetApi;
import android.content.Context;

public final class ColorUtils
{
	@TargetApi(23)
	public static int getColorCompat(final Context context, final int colorResId)
	{
		if (PermissionUtils.isMarshmallowOrLater())
		{
			return context.getResources().getColor(colorResId, context.getTheme());
		}
		else
		{
			return context.getResources().getColor(colorResId);
		}
	}
}
