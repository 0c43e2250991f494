package com.mivorio.dev137436.app343878;

import android.content.Context;
import android.preference.PreferenceManager;

public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * The player mode stored under "player_mode" in the default preferences, STREAM when none is.
     */
    public static PlayerMode getPlayerMode(Context context) {
        String mode = PreferenceManager.getDefaultSharedPreferences(context).getString("player_mode", null);
        try {
            return (mode != null) ? PlayerMode.valueOf(mode) : PlayerMode.STREAM;
        } catch (IllegalArgumentException e) {
            return PlayerMode.STREAM;
        }
    }
}
