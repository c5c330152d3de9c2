package com.soldeno.lagudidikempot;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads values from a context's theme.
 */
public final class ThemeUtils
{
	private ThemeUtils()
	{
	}

	/**
	 * @return the resource id the theme gives attr (such as a style for toolbar_theme), or 0 when
	 * the theme leaves it unset or gives a plain value
	 */
	public static int getResourceId(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		if(!context.getTheme().resolveAttribute(attr, value, true))
			return 0;
		if(value.resourceId != 0)
			return value.resourceId;
		return value.type == TypedValue.TYPE_REFERENCE ? value.data : 0;
	}

	/**
	 * @return context with the style themeResId applied over its theme
	 */
	public static Context getThemedContext(Context context, int themeResId)
	{
		return new ContextThemeWrapper(context, themeResId);
	}

	/**
	 * @return the theme's colorPrimary, 0 when unset
	 */
	public static int getPrimaryColor(Context context)
	{
		return getColor(context, R.attr.colorPrimary);
	}

	/**
	 * @return the theme's colorAccent, or primary when the theme leaves it unset
	 */
	public static int getSecondaryColor(Context context, int primary)
	{
		TypedArray array = context.obtainStyledAttributes(new int[] { R.attr.colorAccent });
		try
		{
			return array.getColor(0, primary);
		}
		finally
		{
			array.recycle();
		}
	}

	/**
	 * @return the color the theme gives attr, 0 when unset
	 */
	public static int getColor(Context context, int attr)
	{
		TypedArray array = context.obtainStyledAttributes(new int[] { attr });
		try
		{
			return array.getColor(0, 0);
		}
		finally
		{
			array.recycle();
		}
	}
}
