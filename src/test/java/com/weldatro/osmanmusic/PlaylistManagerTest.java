/*
 * Runs PlaylistManager as an IntentService under Robolectric, one intent per send(), then idles
 * the main looper so its broadcasts are delivered, and reads back the static status. Playlist
 * files are written as JSON into the app's files directory with a chosen savedTimeMillis, which is
 * what separates FRESH from STALE. The current playlist is static state, reset in setUp so one
 * test cannot leak into the next. The receiver records each broadcast action without the prefix,
 * in delivery order.
 */
package com.weldatro.osmanmusic;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * What the playlist manager does, sending it its intents as Android would.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Taken from the manager itself so action names follow it; the filename extra is spelled out
     * in full.
     */
    private static final String PREFIX = PlaylistManager.getActionPrefix();
    private static final String FILENAME = "com.weldatro.osmanmusic.PlaylistManager.extra.FILENAME";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Strips the prefix, so "...broadcast.ERROR" is recorded as "broadcast.ERROR".
            broadcasts.add(intent.getAction().substring(PREFIX.length()));
        }
    };

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Clears the shared current playlist left by any earlier test.
        PlaylistManager.setCurrentPlaylist(null);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    /**
     * Creates the service, handles the one intent on this thread and destroys it; idling then
     * delivers its broadcasts before the status is read.
     */
    private PlaylistStatus send(Intent intent) {
        Robolectric.buildIntentService(PlaylistManager.class, intent)
                .create().handleIntent().destroy();
        shadowOf(getMainLooper()).idle();
        return PlaylistManager.getStatus(app);
    }

    private String playlistFile(String name, long savedTimeMillis) throws Exception {
        File file = new File(app.getFilesDir(), name);
        // One track; the savedTimeMillis value is what the load checks for age.
        Files.write(file.toPath(), ("{\"savedTimeMillis\":" + savedTimeMillis + ",\"id\":\"p1\","
                + "\"name\":\"Osman\",\"artist\":\"A\",\"artworkUri\":\"\",\"album\":\"B\",\"genre\":\"C\","
                + "\"tracks\":[{\"file\":\"a.mp3\",\"title\":\"A\",\"description\":\"\",\"trackType\":\"audio\"}]}")
                .getBytes(StandardCharsets.UTF_8));
        return file.getPath();
    }

    private Intent intent(String action, String filename) {
        return new Intent(PREFIX + "action." + action).putExtra(FILENAME, filename);
    }

    @Test
    public void loadsASavedPlaylist() throws Exception {
        String path = playlistFile("fresh.json", System.currentTimeMillis());
        assertEquals(PlaylistStatus.FRESH, send(
                PlaylistManager.createLoadIntent(app, path)));
        assertEquals(List.of("broadcast.PLAYLIST_LOADED"), broadcasts);
        Playlist playlist = PlaylistManager.getCurrentPlaylist();
        assertEquals("Osman", playlist.name);
        assertEquals("a.mp3", playlist.tracks.get(0).file);
    }

    @Test
    public void loadFailuresSayWhy() throws Exception {
        // 2 * 24 * 3600 * 1000 = 172,800,000 ms, two days back, which is expected to load as STALE
        // while a file stamped now is FRESH.
        String old = playlistFile("old.json", System.currentTimeMillis() - 2 * 24 * 3600 * 1000L);
        assertEquals(PlaylistStatus.STALE, send(intent("LOAD", old)));
        assertEquals(PlaylistStatus.NOT_FOUND, send(intent("LOAD", old + ".missing")));
        // A missing file gives NOT_FOUND with PLAYLIST_NOT_LOADED, but an empty filename gives
        // ERROR_LOADING with ERROR, and no load sets a playlist.
        assertEquals(PlaylistStatus.ERROR_LOADING, send(intent("LOAD", "")));
        assertEquals(List.of("broadcast.PLAYLIST_NOT_LOADED", "broadcast.PLAYLIST_NOT_LOADED", "broadcast.ERROR"),
                broadcasts);
        assertNull(PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void expandsAndSavesThePlaylist() throws Exception {
        send(PlaylistManager.createLoadIntent(app,
                playlistFile("short.json", System.currentTimeMillis())));
        String saved = new File(app.getFilesDir(), "expanded.json").getPath();
        // Files and track types come from one framework array and titles and descriptions from
        // another; with SAVE_AFTER_EXPANDING the final status is SAVED rather than EXPANDED.
        Intent expand = intent("EXPAND", saved)
                .putExtra(PlaylistManager.EXTRA_FILES_RES_ID,
                        android.R.array.emailAddressTypes)
                .putExtra(PlaylistManager.EXTRA_TITLES_RES_ID,
                        android.R.array.postalAddressTypes)
                .putExtra(PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
                        android.R.array.postalAddressTypes)
                .putExtra(PlaylistManager.EXTRA_TRACK_TYPES_RES_ID,
                        android.R.array.emailAddressTypes)
                .putExtra(PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        assertEquals(PlaylistStatus.SAVED, send(expand));
        String[] files = app.getResources().getStringArray(android.R.array.emailAddressTypes);
        assertEquals(files.length, PlaylistManager.getCurrentPlaylist().tracks.size());
        // The expanded playlist is also handed on to AudioService.playlist.
        assertEquals(files.length, AudioService.playlist.tracks.size());

        // Clearing and reloading from the saved file proves the save kept the original id and
        // album alongside the expanded tracks.
        PlaylistManager.setCurrentPlaylist(null);
        assertEquals(PlaylistStatus.FRESH,
                send(PlaylistManager.createLoadIntent(app, saved)));
        Playlist playlist = PlaylistManager.getCurrentPlaylist();
        assertEquals("p1", playlist.id);
        assertEquals("B", playlist.album);
        assertEquals(files.length, playlist.tracks.size());
        assertEquals(files[1], playlist.tracks.get(1).file);
        assertEquals(List.of("broadcast.PLAYLIST_LOADED", "broadcast.PLAYLIST_EXPANDED",
                "broadcast.PLAYLIST_SAVED", "broadcast.PLAYLIST_LOADED"), broadcasts);
    }

    @Test
    public void nothingToExpandOrNowhereToSaveIsAnError() throws Exception {
        // EXPAND with no playlist loaded fails as ERROR_EXPANDING, and SAVE with a null filename
        // fails as ERROR_SAVING, each sending ERROR.
        assertEquals(PlaylistStatus.ERROR_EXPANDING, send(intent("EXPAND", "")));
        send(PlaylistManager.createLoadIntent(app,
                playlistFile("any.json", System.currentTimeMillis())));
        assertEquals(PlaylistStatus.ERROR_SAVING, send(intent("SAVE", null)));
        assertEquals(List.of("broadcast.ERROR", "broadcast.PLAYLIST_LOADED", "broadcast.ERROR"), broadcasts);
    }

    @Test
    public void cancelBeforeAQueuedLoad() throws Exception {
        IntentServiceController<PlaylistManager> manager =
                Robolectric.buildIntentService(PlaylistManager.class,
                        PlaylistManager.createLoadIntent(app,
                                playlistFile("queued.json", System.currentTimeMillis()))).create();
        // CANCEL is delivered through onStartCommand before handleIntent runs the queued load, so
        // the load ends as CANCELLED_LOADING with a single ERROR and no PLAYLIST_LOADED.
        manager.get().onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);
        manager.handleIntent();
        shadowOf(getMainLooper()).idle();

        assertEquals(PlaylistStatus.CANCELLED_LOADING, PlaylistManager.getStatus(app));
        assertEquals(List.of("broadcast.ERROR"), broadcasts);
    }
}
