package com.weldatro.osmanmusic;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI over HTTP(S) into TO_PATH and broadcasts DOWNLOADING, PROGRESS,
 * DOWNLOADED or ERROR, each with the extras it was started with.
 */
public class FileDownloader extends IntentService {
    /** Creates this service. */
    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Downloads the file, sending ACCEPT_HEADER as the Accept header; an HTTP status other
     * than OK, a content type in UNACCEPTABLE_MIME_TYPES or an I/O failure ends in ERROR.
     *
     * @param intent intent with the FROM_URI, TO_PATH and ACCEPT_HEADER extras
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        send(create(intent, "com.weldatro.osmanmusic.FileDownloader.broadcast.DOWNLOADING"));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(
                    intent.getStringExtra("com.weldatro.osmanmusic.extra.FROM_URI")).openConnection();
            connection.setRequestProperty("Accept",
                    intent.getStringExtra("com.weldatro.osmanmusic.extra.ACCEPT_HEADER"));
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                sendError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String contentType = connection.getContentType();
            String mimeType = (contentType != null) ? contentType.split(";")[0].trim() : "";
            ArrayList<String> unacceptable =
                    intent.getStringArrayListExtra("com.weldatro.osmanmusic.extra.UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(mimeType)) {
                sendError(intent, "Unacceptable MIME type " + mimeType);
                return;
            }
            long totalBytes = connection.getContentLengthLong();
            long bytesRead = 0;
            byte[] buffer = new byte[8192];
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(
                         intent.getStringExtra("com.weldatro.osmanmusic.extra.TO_PATH"))) {
                for (int count; (count = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, count);
                    bytesRead += count;
                    send(create(intent, "com.weldatro.osmanmusic.FileDownloader.broadcast.PROGRESS")
                            .putExtra("com.weldatro.osmanmusic.extra.PROGRESS_BYTES", bytesRead)
                            .putExtra("com.weldatro.osmanmusic.extra.TOTAL_BYTES", totalBytes));
                }
            }
            send(create(intent, "com.weldatro.osmanmusic.FileDownloader.broadcast.DOWNLOADED"));
        } catch (IOException e) {
            sendError(intent, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** Broadcasts ERROR with the message. */
    private void sendError(Intent request, String errorMessage) {
        send(create(request, "com.weldatro.osmanmusic.FileDownloader.broadcast.ERROR")
                .putExtra("com.weldatro.osmanmusic.extra.ERROR_MESSAGE", errorMessage));
    }

    /** Sends the broadcast through LocalBroadcastManager. */
    private void send(Intent broadcast) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /** @return a broadcast of the action carrying the request's extras */
    private static Intent create(Intent request, String action) {
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        return broadcast.putExtras(request);
    }
}
