/*
 * Reads the player type setting from the default shared preferences; nothing here writes it.
 */
package com.velrovan.preikanankiri;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's audio player settings, kept in the app's default shared preferences.
 */
public final class PodcastPreferences
{
	/** key of the preferred player type, stored by its name */
	private static final String KEY_PLAYER_TYPE = "player_type";

	private PodcastPreferences()
	{
	}

	/** @return the preferred player type; STREAM when none is stored */
	public static PlayerType getPlayerType(Context context)
	{
		// valueOf throws IllegalArgumentException if the stored string matches no PlayerType
		// constant, so the stored value must be exactly a constant's name().
		return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
			.getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name()));
	}
}
