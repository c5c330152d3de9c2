package com.soldeno.lagudidikempot;

import android.app.Activity;

/*
 * A plain stand-in for the app's ad glue: no ad service is rebuilt here. The app names the ad
 * network "none", so there is never a provider and get returns null.
 */
public final class AdProvider
{
	private AdProvider()
	{
	}

	/**
	 * @return the ad provider for the activity; null, as the ad network is "none"
	 */
	public static AdProvider get(Activity activity)
	{
		return null;
	}
}
