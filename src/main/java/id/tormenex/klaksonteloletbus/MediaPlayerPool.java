/*
 * Keeps one started MediaPlayer per sound string in players and releases each one as it leaves the
 * map. Every play goes through stop first, and every removal stops and releases, so no player is
 * left running without an entry.
 */
package id.tormenex.klaksonteloletbus;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays the horns: one MediaPlayer for each sound that plays, kept under the file path or URI string
 * that started it, so that several horns can sound at once and each release stops its own.
 */
public class MediaPlayerPool {
    private static final String TAG = "MediaPlayerPool";

    private final Context context;
    final Map<String, MediaPlayer> players = new HashMap<>();

    public MediaPlayerPool(Context context) {
        // Holds the application context, so the pool keeps no reference to the activity that made
        // it.
        this.context = context.getApplicationContext();
    }

    /**
     * Starts a file path, or an android.resource:// or content:// URI string.
     */
    public void play(String sound) {
        // A second press of a sounding horn restarts it, instead of leaving the first player
        // running out of reach.
        stop(sound);
        MediaPlayer player = new MediaPlayer();
        try {
            if (sound.startsWith("/")) {
                player.setDataSource(sound);
            } else {
                player.setDataSource(context, Uri.parse(sound));
            }
            player.prepare();
            player.start();
            // Stored only after a successful start; a failed source is released and leaves no
            // entry.
            players.put(sound, player);
        } catch (IOException e) {
            Log.e(TAG, "Cannot play " + sound, e);
            player.release();
        }
    }

    public void stop(String sound) {
        MediaPlayer player = players.remove(sound);
        if (player != null) {
            player.stop();
            player.release();
        }
    }

    public void stopAll() {
        for (MediaPlayer player : players.values()) {
            player.stop();
            player.release();
        }
        players.clear();
    }
}
