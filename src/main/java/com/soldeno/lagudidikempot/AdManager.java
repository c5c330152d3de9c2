package com.soldeno.lagudidikempot;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/*
 * A plain stand-in for the app's ad glue: no ad service is rebuilt here. With the ad network
 * "none" AdProvider gives no provider, so no banner is ever shown and its layout is hidden.
 */
public final class AdManager
{
	private AdManager()
	{
	}

	/**
	 * Shows the banner in layout, or hides layout when AdProvider gives no provider (always, as
	 * the ad network is "none").
	 */
	public static void showBanner(Activity activity, LinearLayout layout)
	{
		if(layout != null && AdProvider.get(activity) == null)
			layout.setVisibility(View.GONE);
	}

	/**
	 * Resumes ad loading; without an ad provider there is nothing to resume.
	 */
	public static void resume()
	{
	}
}
