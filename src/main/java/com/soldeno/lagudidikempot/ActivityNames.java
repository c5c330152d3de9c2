package com.soldeno.lagudidikempot;

import android.content.Context;
import android.content.res.Resources;

/**
 * Titles of the app's screens, as listed in activity_000_classes.
 */
public final class ActivityNames
{
	private ActivityNames()
	{
	}

	/**
	 * @return the title of the screen at index of activity_000_classes: the string resource named
	 * after its entry plus "_activity_title" (for "Audio574089", Audio574089_activity_title); ""
	 * for an invalid index or when there is no such string
	 */
	public static String getTitle(Context context, int index)
	{
		Resources resources = context.getResources();
		String[] classes = resources.getStringArray(R.array.activity_000_classes);
		if(index < 0 || index >= classes.length)
			return "";
		int id = resources.getIdentifier(classes[index] + "_activity_title", "string", context.getPackageName());
		return id != 0 ? resources.getString(id) : "";
	}
}
