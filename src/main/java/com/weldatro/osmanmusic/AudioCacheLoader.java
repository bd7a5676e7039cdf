package com.weldatro.osmanmusic;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads an audio cache's index from the app's private file of the given name, puts it with
 * AudioCacheService.putCache and broadcasts LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {
    /** Creates this service. */
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Reads the cache index kept in the app's private file of that name.
     *
     * @param context context
     * @param filename file name
     * @return a new map with the file's items
     * @throws IOException FileNotFoundException when there is no file, IOException when it
     *         can't be read
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try (InputStream in = context.openFileInput(filename)) {
            cache.read(in);
        }
        return cache;
    }

    /**
     * Loads the file named by FILENAME; the broadcast carries FILENAME and MERGE_AND_DELETE.
     *
     * @param intent intent with the FILENAME and, optionally, MERGE_AND_DELETE extras
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.weldatro.osmanmusic.extra.FILENAME");
        String action = "com.weldatro.osmanmusic.AudioCacheLoader.broadcast.LOADED";
        try {
            AudioCacheService.putCache(filename, read(this, filename));
        } catch (FileNotFoundException e) {
            action = "com.weldatro.osmanmusic.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            action = "com.weldatro.osmanmusic.AudioCacheLoader.broadcast.ERROR";
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.weldatro.osmanmusic.extra.FILENAME", filename);
        broadcast.putExtra("com.weldatro.osmanmusic.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.weldatro.osmanmusic.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
