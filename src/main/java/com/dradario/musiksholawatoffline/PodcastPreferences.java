/*
 * Supplies screens with playback settings, here only a fixed player type.
 */
package com.dradario.musiksholawatoffline;

import android.content.Context;

/**
 * Playback preferences the screens read when they start.
 */
public class PodcastPreferences {

    /**
     * Returns the player type to use. The app has no setting for it, so it is always
     * {@link PlayerType#STREAM}.
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
