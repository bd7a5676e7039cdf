package com.weldatro.osmanmusic;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Marks a finished download as downloaded in the cache file it belonged to, when that cache
 * is no longer the current one, and broadcasts SAVED or ERROR.
 */
public class AudioCacheUpdater extends IntentService {
    /** Creates this service. */
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Marks KEY downloaded, with its file at PATH, in the cache of AUDIO_CACHE_FILENAME and
     * writes that file; the broadcast carries the extras it was given.
     *
     * @param intent SET_DOWNLOADED intent
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        AudioCacheSaver.startForeground(this);
        if (!"com.weldatro.osmanmusic.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.weldatro.osmanmusic.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.weldatro.osmanmusic.extra.KEY");
        String path = intent.getStringExtra("com.weldatro.osmanmusic.extra.PATH");
        boolean saved = false;
        try {
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                cache = AudioCacheLoader.read(this, filename);
            }
            cache.setFlag(key, true);
            cache.setFileName(key, new File(path).getName());
            cache.setStatus(key, CacheItem.Status.DOWNLOADED);
            AudioCacheSaver.write(this, filename, cache);
            saved = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent(saved
                ? "com.weldatro.osmanmusic.AudioCacheUpdater.broadcast.SAVED"
                : "com.weldatro.osmanmusic.AudioCacheUpdater.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
