/*
 * prepare must run before effects can play, while music works without it. Effects are loaded into
 * the pool on first use, and music gets a new MediaPlayer for each track. Both check enabled only
 * when a play starts, so clearing it neither stops nor pauses what is already playing.
 */
package engine;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

/**
 * Effects through a SoundPool and music through a MediaPlayer. Sound n is the raw resource
 * soundResource + n (m00, m01, ...).
 */
public class SoundPlayer {

    public Context context;
    /** The first raw resource, R.raw.m00. */
    public int soundResource;
    public boolean loaded;
    /** Sound and music on (the settings switch). */
    public boolean enabled;
    public boolean paused;
    public int currentTrack;
    public boolean looping;

    private SoundPool pool;
    private final int[] samples = new int[32];
    private MediaPlayer music;

    /** Makes the pool; an effect loads on its first play and plays once loaded. */
    public final void prepare() {
        // Sample ids belong to the old pool, so they are forgotten along with it.
        java.util.Arrays.fill(samples, 0);
        pool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
        pool.setOnLoadCompleteListener((p, sample, status) -> {
            // Status 0 means loaded; this is how the first play of each effect is heard, once
            // loading ends.
            if (status == 0) {
                p.play(sample, 1f, 1f, 0, 0, 1f);
            }
        });
        loaded = true;
    }

    /** Plays effect soundId once. */
    public final void play(int soundId) {
        if (!enabled || pool == null) {
            return;
        }
        // soundId must be below 32; the first call only starts the load.
        if (samples[soundId] == 0) {
            samples[soundId] = pool.load(context, soundResource + soundId, 1);
        } else {
            pool.play(samples[soundId], 1f, 1f, 0, 0, 1f);
        }
    }

    /** Starts music track (unless it is playing already), or with resume continues the paused one. */
    public final void play(int track, boolean loop, boolean resume) {
        if (!enabled) {
            return;
        }
        if (resume) {
            if (music != null) {
                // resume continues from where pause stopped; with no player it does nothing.
                music.start();
            }
            return;
        }
        // Some screens ask for their track every frame: the track already playing goes on.
        if (music != null && track == currentTrack && music.isPlaying()) {
            return;
        }
        // The old player is released before the new one is made, so only one exists at a time.
        stopMusic();
        currentTrack = track;
        looping = loop;
        // create gives null when the track can't be played
        music = MediaPlayer.create(context, soundResource + track);
        if (music != null) {
            music.setLooping(loop);
            music.start();
        }
    }

    public final void pause() {
        if (music != null && music.isPlaying()) {
            music.pause();
        }
    }

    public final void stopMusic() {
        if (music != null) {
            music.release();
            music = null;
        }
    }
}
