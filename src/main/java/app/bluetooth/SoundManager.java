/*
 * Loads a fixed set of raw sound resources into a SoundPool and plays them by resource id. The
 * constructor creates the pool, registers a SoundLoadListener and starts every load. That listener
 * later sets loaded and reports readiness to the context, which must also be a SoundReadyListener.
 * Until then playSound only logs an error. release drops the pool and reports the sounds as
 * unavailable.
 */
package app.bluetooth;

import android.content.Context;
import android.media.SoundPool;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class SoundManager {

    public final Context context;
    /**
     * The map key is the resource id, while SoundEntry.soundId holds the pool's sample id.
     */
    public HashMap<Integer, SoundEntry> sounds;

    /**
     * Set only by SoundLoadListener and cleared by release. While it is false, playSound only logs
     * and stopAll does nothing.
     */
    public boolean loaded;
    public ArrayList<Integer> soundIds;
    public SoundPool pool;
    public final SoundReadyListener callback;

    public SoundManager(final Context context) {
        super();

        loaded = false;
        this.pool = null;
        this.soundIds = null;
        this.context = context;
        // The context must implement SoundReadyListener, otherwise construction throws
        // ClassCastException.
        this.callback = (SoundReadyListener) context;

        // raw sound resource ids
        this.soundIds = new ArrayList<>();
        this.soundIds.add(2131689472);
        this.soundIds.add(2131689475);
        this.soundIds.add(2131689474);

        synchronized (this) {
            if (this.pool == null) {
                final SoundPool.Builder builder = new SoundPool.Builder();
                // At most ten sounds can play at the same time.
                builder.setMaxStreams(10);
                this.pool = builder.build();
                if (this.pool != null) {
                    this.pool.setOnLoadCompleteListener(new SoundLoadListener(this));
                }

                try {
                    this.sounds = new HashMap<>();
                    final int soundCount = this.soundIds.size();

                    int id;
                    // Every entry starts unloaded with soundId 0, which playSound treats as not
                    // playable until load assigns a real id.
                    for (int i = 0; i < soundCount; i = id) {
                        Integer resId = this.soundIds.get(i);
                        SoundEntry soundEntry = new SoundEntry();
                        soundEntry.loaded = false;
                        soundEntry.soundId = 0;
                        this.sounds.put(resId, soundEntry);
                        id = i + 1;
                    }

                    // The counter is reused as the load priority, 1 to 3. HashMap iteration order,
                    // not list order, decides which sound gets which priority.
                    id = 0;
                    for (final Map.Entry<Integer, SoundEntry> entry : this.sounds.entrySet()) {
                        id++;
                        SoundEntry entry2 = entry.getValue();
                        // The sample ids returned here are what SoundLoadListener matches against.
                        entry2.soundId = this.pool.load(this.context, entry.getKey().intValue(), id);
                    }
                } catch (Exception ex) {
                    Log.e("vmsSoundPoolMgr", "initSoundPool.hashMap.Exception:" + ex.getMessage());
                }
            }
        }
    }

    public final void playSound(final int resId) {
        if (this.loaded) {
            SoundEntry entry = sounds.get(resId);
            if (entry != null) {
                if (entry.soundId > 0 && entry.loaded) {
                    // Plays once (loop 0) at normal rate and near-full volume, and keeps the new
                    // stream id so stopAll can stop it.
                    entry.streamId = pool.play(entry.soundId, 0.99F, 0.99F, 1, 0, 1.0f);
                } else {
                    Log.e("vmsSoundPoolMgr", "playSound.res!loaded");
                }
            }
        } else {
            Log.e("vmsSoundPoolMgr", "playSound.NOT_READY");
        }
    }

    public final void release() {
        synchronized (this) {
            // A second call to release finds pool null and does nothing.
            if (pool != null) {
                // loaded is cleared and the callback told before the pool is released. Afterwards
                // playSound logs NOT_READY instead of touching the released pool.
                loaded = false;
                callback.onSoundsReady(false);
                pool.release();
                pool = null;
            }
        }
    }

    public final void stopAll() {
        if (loaded) {
            for (final Map.Entry<Integer, SoundEntry> entry : sounds.entrySet()) {
                SoundEntry soundEntry = entry.getValue();
                // Entries that were never played still hold streamId 0.
                pool.stop(soundEntry.streamId);
            }
        }
    }

}
