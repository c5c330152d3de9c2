package com.soldeno.lagudidikempot;

import android.content.Context;

/**
 * Reads the player settings from the app's default preferences.
 */
public final class PodcastPreferences
{
	static final String KEY_PLAYER_TYPE = "player_type";

	private PodcastPreferences()
	{
	}

	/**
	 * @return the PlayerType named under "player_type" in the default preferences, STREAM when none
	 * or an unknown name is stored
	 */
	public static PlayerType getPlayerType(Context context)
	{
		String name = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE)
				.getString(KEY_PLAYER_TYPE, null);
		if(name != null)
		{
			for(PlayerType type : PlayerType.values())
				if(type.name().equals(name))
					return type;
		}
		return PlayerType.STREAM;
	}
}
