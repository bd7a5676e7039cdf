package com.weldatro.osmanmusic;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the audio cache's index held under a filename to the app's private file of that
 * name, and broadcasts whether it was saved.
 */
public class AudioCacheSaver extends IntentService {
    private static final int NOTIFICATION_ID = 1;

    /** Creates this service. */
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Puts a service started with startForegroundService in the foreground, from Android 8,
     * with a notification on the "audio_cache" channel that AudioCacheService creates.
     *
     * @param service service to put in the foreground
     */
    static void startForeground(Service service) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            service.startForeground(NOTIFICATION_ID,
                    new NotificationCompat.Builder(service, "audio_cache")
                            .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                            .setSmallIcon(android.R.drawable.ic_menu_save)
                            .build());
        }
    }

    /**
     * Writes a cache index to the app's private file of that name.
     *
     * @param context context
     * @param filename file name
     * @param cache map to write
     * @throws IOException when the file can't be written
     */
    static void write(Context context, String filename, AudioCacheMap cache) throws IOException {
        try (OutputStream out = context.openFileOutput(filename, MODE_PRIVATE)) {
            cache.write(out);
        }
    }

    /**
     * Saves AudioCacheService.getCache(FILENAME); broadcasts SAVED or ERROR with FILENAME.
     *
     * @param intent intent with the FILENAME extra
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(this);
        String filename = intent.getStringExtra("com.weldatro.osmanmusic.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        boolean saved = false;
        if (cache != null) {
            try {
                write(this, filename, cache);
                saved = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(saved
                ? "com.weldatro.osmanmusic.AudioCacheSaver.broadcast.SAVED"
                : "com.weldatro.osmanmusic.AudioCacheSaver.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.weldatro.osmanmusic.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
