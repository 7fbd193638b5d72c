package com.pelnoren.suaraayamhutan;

import android.content.Context;

/** The playback settings. */
public class PodcastPreferences {

    /** STREAM, the one player type there is; no setting chooses another. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
