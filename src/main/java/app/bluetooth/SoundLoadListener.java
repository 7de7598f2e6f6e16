/*
 * Load-completion callback for the SoundManager pool. It marks the finished sample's entry as
 * loaded or not. Once the sample with the highest sound id completes, it flags the whole manager
 * ready and notifies its callback.
 */
package app.bluetooth;

import android.media.SoundPool;

import java.util.Map;

public final class SoundLoadListener implements SoundPool.OnLoadCompleteListener {

    public final SoundManager manager;

    public SoundLoadListener(final SoundManager manager) {
        super();
        this.manager = manager;
    }

    @Override
    public final void onLoadComplete(final SoundPool soundPool, final int sampleId, final int status) {
        final SoundManager pm = manager;
        SoundEntry soundEntry = null;
        // Entries are keyed by resource id, so the sample is found by scanning for a matching
        // soundId.
        for (final Map.Entry<Integer, SoundEntry> entry : pm.sounds.entrySet()) {
            final SoundEntry entry2 = entry.getValue();
            if (entry2.soundId == sampleId) {
                soundEntry = entry2;
                break;
            }
        }

        if (soundEntry != null) {
            // Status 0 means success; any other status leaves the entry unplayable.
            soundEntry.loaded = status == 0;
        }

        int maxId = 0;
        for (final Map.Entry<Integer, SoundEntry> entry3 : this.manager.sounds.entrySet()) {
            maxId = Math.max(entry3.getValue().soundId, maxId);
        }

        // the last sample has finished loading
        if (sampleId == maxId) {
            this.manager.loaded = true;
            this.manager.callback.onSoundsReady(true);
        }
    }

}
