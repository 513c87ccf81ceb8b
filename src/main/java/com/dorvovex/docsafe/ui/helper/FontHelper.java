/*
 * Loads three bundled typefaces from the assets "fonts" folder on demand and caches them in a
 * static map shared by all instances. applyFontTree walks a view hierarchy, sets a typeface and
 * optional text color on each TextView, and marks each visited ViewGroup so later calls skip it. A
 * TextView whose tag equals one of two string resources gets that tag's style instead of the
 * requested one.
 */
package com.dorvovex.docsafe.ui.helper;

import android.app.Application;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.inject.Inject;
import com.dorvovex.ent.docsafe.R;

import java.util.HashMap;
import java.util.Map;

public final class FontHelper
{
	private final static Map<FontStyle, Typeface> fontCache = new HashMap<>(FontStyle.values().length);

	private String plainFontTag;
	private String boldFontTag;

	@Inject
	private Application application;

	public enum FontStyle
	{
		B3_LIGHT("TheSansB_TT3_App.ttf"),
		B5_PLAIN("TheSansB_TT5_App.ttf"),
		B7_BOLD("TheSansB_TT7_App.ttf");

		private String fileName;

		FontStyle(String fileName)
		{
			this.fileName = fileName;
		}
	}

	/**
	 * The first request for a style loads it from assets and stores it; later requests return the
	 * cached Typeface.
	 */
	public final Typeface getTypeface(final FontStyle fontStyle)
	{
		if (!fontCache.containsKey(fontStyle))
		{
			final String fontPath = "fonts/" + fontStyle.fileName;
			fontCache.put(fontStyle, Typeface.createFromAsset(application.getAssets(), fontPath));
		}
		return fontCache.get(fontStyle);
	}

	/**
	 * Pass a negative textColorId, as every public caller here does with -1, to keep the view's
	 * current color.
	 */
	private void applyTextFont(final TextView view, final FontStyle fontStyle, final int textColorId)
	{
		if (view != null)
		{
			FontStyle appliedStyle = fontStyle;
			// Both tag strings are read once and then kept on the instance.
			if (this.plainFontTag == null)
			{
				this.plainFontTag = application.getString(R.string.font_b5);
			}
			if (this.plainFontTag.equals(view.getTag()))
			{
				appliedStyle = FontStyle.B5_PLAIN;
			}
			else
			{
				if (this.boldFontTag == null)
				{
					this.boldFontTag = application.getString(R.string.font_b7);
				}
				if (this.boldFontTag.equals(view.getTag()))
				{
					appliedStyle = FontStyle.B7_BOLD;
				}
			}
			view.setTypeface(getTypeface(appliedStyle));
			if (textColorId >= 0)
			{
				view.setTextColor(application.getResources().getColor(textColorId));
			}
		}
	}

	public final void applyFont(final View view)
	{
		applyFontTree(view, FontStyle.B3_LIGHT, -1);
	}

	public final void applyFontTree(final View view, final FontStyle fontStyle, final int textColorId)
	{
		if (view != null)
		{
			if (view instanceof ViewGroup)
			{
				final ViewGroup vg = (ViewGroup) view;

				// After the children are styled, the group's tag is replaced by this marker, so
				// any earlier tag on it is lost and children added later are not styled by another
				// call on the same group.
				if (!"FONT_APPLIED_TAG".equals(vg.getTag()))
				{
					for (int i = 0; i < vg.getChildCount(); i++)
					{
						final View child = vg.getChildAt(i);
						if (child != null)
						{
							applyFontTree(child, fontStyle, textColorId);
						}
					}
					vg.setTag("FONT_APPLIED_TAG");
				}
			}
			else
			{
				if (view instanceof TextView)
				{
					applyTextFont((TextView) view, fontStyle, textColorId);
				}
			}
		}
	}

	public final void applyTextFontDefault(final TextView textView)
	{
		applyTextFont(textView, FontStyle.B3_LIGHT, -1);
	}

	public final void applyTextFontStyle(final TextView textView, final FontStyle fontStyle)
	{
		applyTextFont(textView, fontStyle, -1);
	}
}
