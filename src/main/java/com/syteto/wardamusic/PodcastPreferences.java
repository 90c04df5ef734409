/*
 * Reads the saved player type from a private preferences file, or STREAM when none is stored; a
 * stored name unknown to PlayerType makes valueOf throw.
 */
package com.syteto.wardamusic;

import android.content.Context;
import android.content.SharedPreferences;

public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("com.syteto.wardamusic.PodcastPreferences",
                Context.MODE_PRIVATE);
        return PlayerType.valueOf(prefs.getString("PLAYER_TYPE", PlayerType.STREAM.name()));
    }
}
