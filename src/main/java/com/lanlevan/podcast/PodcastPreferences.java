/*
 * Reads the player type setting from the app's default shared preferences and turns the stored
 * name back into a PlayerType, falling back to STREAM when nothing usable is stored.
 */
package com.lanlevan.podcast;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The user's settings that the station pages read when they start.
 */
public final class PodcastPreferences {
    /**
     * Must match the key the setting is saved under, or every read falls back to STREAM.
     */
    private static final String PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    /**
     * The player type stored under "player_type" in the app's default preferences, by enum name.
     * Nothing stored, or a name that is no longer a constant, gives STREAM.
     */
    public static PlayerType getPlayerType(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String name = prefs.getString(PLAYER_TYPE, null);
        if (name != null) {
            // A linear search instead of valueOf, so an unknown name falls through to the default
            // rather than throwing IllegalArgumentException.
            for (PlayerType type : PlayerType.values()) {
                if (type.name().equals(name)) {
                    return type;
                }
            }
        }
        return PlayerType.STREAM;
    }
}
