/*
 * Reads the saved player type from private preferences, giving STREAM when none is saved.
 */
package com.alvelor.orgen;

import android.content.Context;

final class PodcastPreferences {

    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        // valueOf throws when the saved name matches no PlayerType constant.
        return PlayerType.valueOf(context.getSharedPreferences("PodcastPreferences", Context.MODE_PRIVATE)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name()));
    }
}
