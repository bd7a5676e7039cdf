package com.weldatro.osmanmusic;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This service manages playlists stored in files.
 * The {@link #ACTION_LOAD} action loads a playlist from a file, the {@link #ACTION_EXPAND}
 * action expands the current playlist from resource arrays, and the {@link #ACTION_SAVE}
 * action saves the current playlist to a file.
 */
public class PlaylistManager extends IntentService {

    //*****************************************************
    // CONSTANTS
    //*****************************************************

    // Actions
    private static final String ACTION_PREFIX = "com.weldatro.osmanmusic.Audioplayer_1581443443_477d2fc758.PlaylistManager.";
    /**
     * Only handled in onStartCommand, because onHandleIntent reaches it only after every earlier
     * queued intent has finished.
     */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    // Broadcasts
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX
            + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX
            + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX
            + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX
            + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    // Intent extras
    private static final String EXTRA_PREFIX = "com.weldatro.osmanmusic.PlaylistManager.";
    /**
     * Extras use a shorter prefix than actions, so senders must use these constants rather than
     * building keys from getActionPrefix().
     */
    static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    /**
     * The four resource-array IDs default to 0 when absent, which names no resource, so an expand
     * intent must carry all four.
     */
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    /**
     * When absent from a load intent, the age limit is one day; zero or less turns the check off.
     */
    static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    /**
     * Read only when the expand intent's filename is not the empty string.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    // SharedPreferences
    private static final String PREF_NAME = ACTION_PREFIX.substring(0,
            ACTION_PREFIX.length() - 1); // remove trailing dot
    /**
     * The only key stored; its value is a PlaylistStatus name.
     */
    private static final String PREF_STATUS = "STATUS";

    //*****************************************************
    // MEMBER DATA
    //*****************************************************

    // Broadcast manager
    private LocalBroadcastManager broadcastManager;

    // cancelled
    private volatile boolean cancelled;

    // currentPlaylist
    private static Playlist currentPlaylist;

    // expander
    private volatile Playlist.PlaylistExpander expander;

    // loader
    private volatile Playlist.PlaylistLoader loader;

    // Playlist status
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    //*********************************************************************************
    // CONSTRUCTORS
    //*********************************************************************************

    /** Creates this service. */
    public PlaylistManager() {
        // IntentService runs every intent, one at a time and in arrival order, on one worker
        // thread with this name.
        super("PlaylistManager");
    }


    //*********************************************************************************
    // CREATE LOAD INTENT
    //*********************************************************************************

    /**
     * Creates an intent to load the playlist from a file.
     *
     * @param context The application's environment.
     * @param filename The name of the file that stores the playlist.
     * @return An intent for loading the playlist regardless of the file's age.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        // Uses an explicit component, so only this service receives the intent.
        final Intent intent = new Intent(ACTION_LOAD, null, context,
                PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 turns off the age check in loadPlaylist; without this extra the one-day default in
        // onHandleIntent would apply.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }


    //*********************************************************************************
    // GET ACTION PREFIX
    //*********************************************************************************

    /**
     * @return The prefix used to designate actions to invoked with startService() calls.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }


    //*********************************************************************************
    // GET CURRENT PLAYLIST
    //*********************************************************************************

    /**
     * Returns the current playlist.
     *
     * @return The current playlist.
     */
    static Playlist getCurrentPlaylist() {
        // Static, so it outlives each service instance and is shared by every instance in the
        // process.
        return currentPlaylist;
    }


    //*********************************************************************************
    // SET CURRENT PLAYLIST
    //*********************************************************************************

    /**
     * Replaces the current playlist.
     *
     * @param playlist The new current playlist.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }


    //*********************************************************************************
    // GET STATUS
    //*********************************************************************************

    /**
     * Returns the status of the most recently requested operation.
     *
     * @param context The application's environment.
     * @return The status of the most recently requested operation.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        // UNKNOWN is returned when no status has ever been stored.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences settings = context.getSharedPreferences(PREF_NAME,
                Context.MODE_PRIVATE);
        if ((settings != null) && settings.contains(PREF_STATUS)) {
            final String statusString =
                    settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException for a stored name that is not a current
            // constant, so renaming or removing a PlaylistStatus constant breaks reading values
            // already saved.
            status = PlaylistStatus.valueOf(statusString);
        }
        return status;
    }


    //*********************************************************************************
    // IS EXPANDING
    //*********************************************************************************

    /**
     * Identifies whether this service is currently busy expanding its playlist.
     *
     * @param context The application's environment.
     * @return {@code true} if this service is currently busy expanding its playlist, {@code false}
     *         if it is not.
     */
    static boolean isExpanding(final ContextWrapper context) {
        // Reads the persisted status, so if a service stops in the middle of an operation,
        // EXPANDING or LOADING stays stored until the next setStatus.
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }


    //*********************************************************************************
    // IS LOADING OR EXPANDING
    //*********************************************************************************

    /**
     * Identifies whether this service is currently busy loading or expanding its playlist.
     *
     * @param context The application's environment.
     * @return {@code true} if this service is currently busy loading or expanding its playlist,
     *         {@code false} if it is not.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }


    //*********************************************************************************
    // IS SAVING OR EXPANDING
    //*********************************************************************************

    /**
     * Identifies whether this service is currently busy saving or expanding its playlist.
     *
     * @param context The application's environment.
     * @return {@code true} if this service is currently busy saving or expanding its playlist,
     *         {@code false} if it is not.
     */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }


    //*********************************************************************************
    // LOAD PLAYLIST
    //*********************************************************************************

    /**
     * Loads a playlist from a file.
     *
     * @param filename The full path to the file that stores the playlist.
     * @param maxAgeMillis The maximum age, in milliseconds, of the playlist data.  If the data
     *                     file is older than this age, then {@code null} will be returned.
     *                     Zero or less disables the age check.
     * @return The playlist stored in the file, or {@code null} if either the file is more than
     *         {@code maxAgeMillis} old or could not be read.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        // Stays null on every path except a fresh, uncancelled, successful load.
        Playlist result = null;
        PlaylistStatus status;
        // Kept in a field so onStartCommand and onDestroy can cancel it from another thread.
        loader = new Playlist.PlaylistLoader();
        try {
            // Retrieve the playlist metadata.  If it is too old, then return null.
            final long now = System.currentTimeMillis();
            // The clock is read before loading, so time spent reading the file does not count
            // toward the age.
            loader.load(this, filename);
            // On a cancelled or failed load, no status is set here and null is returned;
            // onHandleIntent decides what to report.
            final boolean isLoaderStopped = loader.isCancelled()
                    || (loader.state == Playlist.PlaylistLoader.LoaderState.FAILED);
            if (!isLoaderStopped) {
                final long age = now - loader.savedTimeMillis;
                // A negative age means the saved time lies ahead of the clock; it counts as stale
                // too. Example: with a one-day limit of 86,400,000 ms, an age of 90,000,000 ms is
                // stale.
                if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
                    setStatus(PlaylistStatus.STALE);
                    return result;
                }
                result = new Playlist(loader, this);
                setStatus(PlaylistStatus.FRESH);
                // The playback service receives the playlist here, before onHandleIntent makes it
                // current and broadcasts it.
                AudioService.onPlaylistLoaded(result);
            }
            return result;
        }
        catch (final FileNotFoundException e) {
            // A missing file is reported as NOT_FOUND with no stack trace; every other IOException
            // becomes ERROR_LOADING.
            status = PlaylistStatus.NOT_FOUND;
        }
        catch (final IOException e) {
            e.printStackTrace();
            status = PlaylistStatus.ERROR_LOADING;
        }
        setStatus(status);
        return result;
    }


    //*********************************************************************************
    // ON CREATE
    //*********************************************************************************

    /**
     * Configures this service.
     */
    @Override
    public void onCreate() {
        // The broadcast manager must exist before any intent is handled, because every outcome is
        // broadcast.
        super.onCreate();

        // Create a broadcast manager for broadcasting among application components.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    //*********************************************************************************
    // ON DESTROY
    //*********************************************************************************

    /**
     * Cancels any running loader or expander before this service is destroyed.
     */
    @Override
    public void onDestroy() {
        // Cancel the loader and expander, if they are running.
        if (status != PlaylistStatus.SAVING) {
            // While SAVING, the loader is the writer created in savePlaylist, so it is left
            // running to finish the file.
            if (loader != null) {
                final boolean isLoading =
                        (loader.state == Playlist.PlaylistLoader.LoaderState.LOADING);
                final boolean isPaused =
                        (loader.state == Playlist.PlaylistLoader.LoaderState.PAUSED);
                if (isLoading || isPaused) {
                    // Only a loader that is LOADING or PAUSED is cancelled; one that finished or
                    // failed keeps its state.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            boolean isExpanding =
                    (expander.state == Playlist.PlaylistExpander.ExpanderState.EXPANDING);
            final boolean isPaused =
                    (expander.state == Playlist.PlaylistExpander.ExpanderState.PAUSED);
            if (isExpanding || isPaused) {
                // Only an expander that is EXPANDING or PAUSED is cancelled.
                expander.cancel();
            }
        }
        super.onDestroy();
    }


    //*********************************************************************************
    // ON HANDLE INTENT
    //*********************************************************************************

    /**
     * Loads a playlist from a file, expands a playlist into multiple tracks or saves it.
     *
     * @param intent The intent with information about the operation to perform.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        // A null intent is ignored; no status is changed and nothing is broadcast.
        if (intent != null) {
            final String action = intent.getAction();
            // Load a playlist if ACTION_LOAD was passed.
            if (ACTION_LOAD.equals(action)) {
                // Stored first, so isLoadingOrExpanding is true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                DateUtils.DAY_IN_MILLIS); // one day by default
                // A null or empty filename is never loaded and ends as ERROR_LOADING.
                if ((filename != null) && !"".equals(filename)) {
                    final Playlist p = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after the load and takes priority, so even a loaded
                    // playlist is neither made current nor reported as loaded.
                    if (cancelled || ((loader != null) && loader.isCancelled())
                            || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (p != null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Made current before sendBroadcast, so receivers that call
                        // getCurrentPlaylist see the new playlist.
                        currentPlaylist = p;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, p.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    else { // broadcast failure
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the reason, such as STALE, NOT_FOUND or ERROR_LOADING, to
                        // receivers.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            // Expand a playlist if ACTION_EXPAND was passed.
            else if (ACTION_EXPAND.equals(action)) {
                // Try to expand the playlist.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Read once, so the whole expansion works on the playlist that was current when it
                // began.
                final Playlist p = currentPlaylist;
                if (p != null) {
                    final String playlistId = p.id;
                    boolean saveAfterExpanding = false;
                    final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still reads the save flag; savePlaylist then ends as
                    // ERROR_SAVING and broadcasts an error.
                    if (!"".equals(filename)) {
                        saveAfterExpanding =
                                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p.id);
                    }
                    else {
                        final Resources resources = getResources();
                        // With no resources the playlist stays null and the expansion ends as
                        // ERROR_EXPANDING.
                        if (resources != null) {
                            // Create a playlist expander.
                            expander =
                                    new Playlist.PlaylistExpander(p.id, p.name);
                            final String[] files =
                                    resources.getStringArray(filesResID);
                            final String[] titles =
                                    resources.getStringArray(titlesResId);
                            final String[] descriptions =
                                    resources.getStringArray(descsResId);
                            final String[] trackTypes =
                                    resources.getStringArray(typesResId);
                            // The id and name go in through the constructor; the remaining shared
                            // metadata is copied from the current playlist.
                            expander.artist = p.artist;
                            expander.artworkUri = p.artworkUri;
                            expander.album = p.album;
                            expander.genre = p.genre;
                            playlist =
                                    expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                    // A cancelled expander takes priority over a built playlist, so a cancelled
                    // expansion is never made current.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The playback service receives the expanded playlist before it becomes
                        // current and is broadcast.
                        AudioService.onPlaylistExpanded(playlist);
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                        // The save runs after the EXPANDED broadcast, so the stored status ends as
                        // SAVED or ERROR_SAVING, not EXPANDED.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else { // broadcast failure
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            // Save a playlist if ACTION_SAVE was passed.
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A null current playlist ends as ERROR_SAVING.
                savePlaylist(currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }


    //*********************************************************************************
    // ON START COMMAND
    //*********************************************************************************

    /**
     * Responds to requests during service startup.
     *
     * @param intent The requesting intent.
     * @param flags Control options.
     * @param startId A unique ID representing this specific request.
     * @return An integer describing how the system should handle this service if it is restarted.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread as soon as the intent arrives, while onHandleIntent may
            // still be busy with an earlier intent.
            if (ACTION_CANCEL.equals(action)) {
                // Never cleared, so any load or expand this instance still handles afterwards ends
                // as cancelled.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // The CANCEL intent is still passed to super below and queued; onHandleIntent does
                // nothing with it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent,  flags, startId);
    }


    //*********************************************************************************
    // SAVE PLAYLIST
    //*********************************************************************************

    /**
     * Saves the given playlist.
     *
     * @param playlist The playlist to save.
     * @param filename The full path to the file that stores the playlist.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist, or a null or empty filename, skips the write and ends as ERROR_SAVING.
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            // Set again because the expand path reaches here without passing through the SAVING
            // status set for ACTION_SAVE.
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so a later CANCEL or onDestroy acts on this writer.
            loader = new Playlist.PlaylistLoader(playlist);
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returns early so that a successful save never falls through to the error
                // broadcast.
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }


    //*********************************************************************************
    // SET STATUS
    //*********************************************************************************

    /**
     * Updates the status of this playlist manager.
     *
     * @param status The new playlist status.
     */
    private void setStatus(final PlaylistStatus status) {
        // The field feeds the broadcasts; the preference feeds getStatus for other components.
        this.status = status;
        // commit writes synchronously on the worker thread, so the stored status is updated before
        // the next step.
        saveStatusPref(PREF_STATUS, status);
    }


    //*********************************************************************************
    // BROADCAST ERROR
    //*********************************************************************************

    /**
     * Broadcasts that this service has encountered an error.
     *
     * @param filename The name of the file being processed.
     * @param playlistId The ID of the playlist being processed.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports the status field, so callers must call setStatus before broadcastError.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        // Null values are left out of the broadcast rather than sent as null extras.
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }


    //*********************************************************************************
    // BROADCAST PLAYLIST SAVED
    //*********************************************************************************

    /**
     * Broadcasts that the playlist was saved to a file.
     *
     * @param filename The name of the file that stores the playlist.
     */
    private void broadcastPlaylistSaved(final String filename) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Includes the filename, so receivers can tell which save finished.
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }


    //*********************************************************************************
    // SAVE STATUS PREF
    //*********************************************************************************

    /**
     * Saves a key-value pair in the service's persistent shared preferences.
     *
     * @param key The key to the value.  Must be non-null.
     * @param status The status to save under the specified key.  Must be non-null.
     */
    private void saveStatusPref(final String key, final PlaylistStatus status) {
        final SharedPreferences settings = getSharedPreferences(PREF_NAME,
                Context.MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                // Stored as the constant's name, which getStatus turns back with valueOf.
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }
}
