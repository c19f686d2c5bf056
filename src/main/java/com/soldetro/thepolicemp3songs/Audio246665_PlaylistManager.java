/*
 * Runs playlist load, expand and save requests on the IntentService worker thread and reports each
 * outcome as a broadcast. onHandleIntent dispatches on the action: load goes through loadPlaylist,
 * expand builds a new playlist from the static current playlist plus string-array resources via a
 * PlaylistExpander, and save writes the current playlist through savePlaylist. Each phase change
 * goes through setStatus, which keeps an in-memory copy and persists the name to
 * SharedPreferences, so the static getStatus helpers can read it from other components. Cancel
 * intents are acted on in onStartCommand, which flags the running PlaylistFile or expander.
 * onDestroy does the same, except during a save.
 */
package com.soldetro.thepolicemp3songs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass that loads, expands and saves playlists in the
 * background and reports the results through broadcasts.
 */
public class Audio246665_PlaylistManager extends IntentService {
    /**
     * An IntentService must always have a constructor that calls the super constructor. The
     * string supplied to the super constructor is used to give a name to the IntentService's
     * background thread.
     */
    public Audio246665_PlaylistManager() {
        super("Audio246665_PlaylistManager");
    }

    /** the action requested */
    private static final String ACTION_BASE =
            "com.soldetro.thepolicemp3songs.Audio246665.PlaylistManager.action.";
    private static final String ACTION_LOAD = ACTION_BASE + "LOAD";
    private static final String ACTION_SAVE = ACTION_BASE + "SAVE";
    private static final String ACTION_EXPAND = ACTION_BASE + "EXPAND";
    private static final String ACTION_CANCEL = ACTION_BASE + "CANCEL";
    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile; once set it stays true for this service instance, so later requests
     * handled by the same instance also see it.
     */
    private volatile boolean cancelled = false;

    /**
     * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast copy
     * its name into STATUS_EXTRA, and onDestroy checks it to avoid cancelling a save.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /** the current playlist, if any */
    private static Playlist currentPlaylist;
    /** the file associated with a playlist. */
    private volatile Playlist.PlaylistFile playlistFile;
    /** the playlist expander */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * SharedPreferences file shared by setStatus (writer) and getStatus (reader), so both sides
     * must use this exact name.
     */
    public static final String PREFS_FILE_NAME = "com.soldetro.thepolicemp3songs.Audio246665."
            + "PlaylistManager";
    private static final String INTENT_BASE = "com.soldetro.thepolicemp3songs.Audio246665."
            + "PlaylistManager.";
    /**
     * Extras use this prefix, which lacks the "Audio246665." segment found in the action and
     * broadcast prefixes, so extra keys and action strings are not built from the same base.
     */
    private static final String EXTRA_BASE = "com.soldetro.thepolicemp3songs."
            + "PlaylistManager.";
    public static final String STATUS_PREF_NAME = "STATUS";
    public static final String FILENAME_EXTRA = EXTRA_BASE + "extra.FILENAME";
    private static final String MAX_AGE_MILLISECS_EXTRA = EXTRA_BASE + "extra.MAX_AGE_MILLISECS";
    private static final String PLAYLIST_ID_EXTRA = EXTRA_BASE + "extra.PLAYLIST_ID";
    private static final String STATUS_EXTRA = EXTRA_BASE + "extra.STATUS";

    /* extras used with ACTION_EXPAND intent */
    public static final String FILES_RES_ID_EXTRA = EXTRA_BASE + "extra.FILES_RES_ID";
    public static final String TITLES_RES_ID_EXTRA = EXTRA_BASE + "extra.TITLES_RES_ID";
    public static final String DESCRIPTIONS_RES_ID_EXTRA =
            EXTRA_BASE + "extra.DESCRIPTIONS_RES_ID";
    public static final String TRACK_TYPES_RES_ID_EXTRA =
            EXTRA_BASE + "extra.TRACK_TYPES_RES_ID";
    public static final String SAVE_AFTER_EXPANDING_EXTRA =
            EXTRA_BASE + "extra.SAVE_AFTER_EXPANDING";

    public static final String PLAYLIST_LOADED_RECEIVED_BROADCAST_ACTION =
            INTENT_BASE + "broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION =
            INTENT_BASE + "broadcast.PLAYLIST_NOT_LOADED";

    public static final String PLAYLIST_SAVED_BROADCAST_ACTION =
            INTENT_BASE + "broadcast.PLAYLIST_SAVED";

    private static final String PLAYLIST_EXPANDED_RECEIVED_BROADCAST_ACTION =
            INTENT_BASE + "broadcast.PLAYLIST_EXPANDED";

    private static final String ERROR_BROADCAST_ACTION =
            INTENT_BASE + "broadcast.ERROR";

    /* the default max age of a saved playlist in milliseconds */
    static final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = (long)1 * 24 * 60 * 60 * 1000;
    // 1 day

    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        // Returns a Playlist only when the file loads, is not cancelled or in ERROR state, and is
        // fresh enough; otherwise it returns null, and status records STALE, NOT_FOUND or
        // ERROR_LOADING, or stays at LOADING from the caller when the file ends in ERROR.
        Playlist playlist = null;

        // Stored in the field rather than a local so onStartCommand and onDestroy can mark this
        // file CANCELLED while load is still running.
        playlistFile = new Playlist.PlaylistFile();
        if(playlistFile != null) {
            try {
                // Taken before load so the age is measured from the start of the request, not from
                // when reading finished.
                long now = System.currentTimeMillis();
                playlistFile.load(this, fileName);
                if(!playlistFile.isCancelled()
                        && playlistFile.state != Playlist.PlaylistFile.PlaylistFileState.ERROR) {
                    long age = now - playlistFile.lastModified;
                    // Example with the one-day default: maxAge = 86,400,000 ms and a file modified
                    // two days ago gives age = 172,800,000, which exceeds it, so STALE. A negative
                    // age (modified time in the future) is also stale, and maxAge <= 0 turns the
                    // check off.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        // a stale playlist is not returned
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = new Playlist(playlistFile, this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            }
            catch(FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        // Stays false when the playlist is null or the file name is null or empty, which skips
        // writing and falls through to ERROR_SAVING plus an error broadcast.
        boolean hasSavedPlaylist = false;

        if(playlist != null && (fileName != null) && !("".equals(fileName))) {
            setStatus(PlaylistStatus.SAVING);

            // Kept in the field so onDestroy can see it; because status is SAVING, onDestroy
            // leaves it running to avoid a half-written file.
            playlistFile = new Playlist.PlaylistFile(playlist);
            if(playlistFile != null) {
                playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.SAVING;

                DataOutputStream out = null;
                try {
                    try {
                        // MODE_PRIVATE writes into the app's private files directory and replaces
                        // any existing file of that name.
                        out = new DataOutputStream(new BufferedOutputStream(
                                openFileOutput(fileName, Context.MODE_PRIVATE)));
                        playlistFile.write(out);
                        playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.DONE;
                    }
                    catch (IOException e) {
                        playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.ERROR;
                        // Rethrown so the outer catch skips setting hasSavedPlaylist; the finally
                        // block still flushes and closes the stream first.
                        throw e;
                    }
                    finally { if(out != null) { try { out.flush(); } finally { out.close(); } } }
                    hasSavedPlaylist = true;
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }

        if(hasSavedPlaylist) {
            // notify that playlist was saved
            setStatus(PlaylistStatus.SAVED);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(PLAYLIST_SAVED_BROADCAST_ACTION);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Receivers get the file name back so they can match the broadcast to the save they
            // requested.
            broadcastIntent.putExtra(FILENAME_EXTRA, fileName);
            sendBroadcast(broadcastIntent);
        } else {
            // indicate save was not successful
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    private void setStatus(PlaylistStatus status) {
        // The field is updated first for this instance; commit() writes synchronously, so the
        // persisted value is already visible to getStatus before any broadcast that follows.
        this.status = status;
        SharedPreferences prefs =
                getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(STATUS_PREF_NAME, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String fileName, String playlistId) {
        // STATUS_EXTRA is read from the status field, so callers set the failure status before
        // calling; every call here does so.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ERROR_BROADCAST_ACTION);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(STATUS_EXTRA, status.name());
        if(fileName != null) {
            broadcastIntent.putExtra(FILENAME_EXTRA, fileName);
        }
        if(playlistId != null) {
            broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }
        sendBroadcast(broadcastIntent);
    }

    static boolean isExpanding(ContextWrapper context) {
        // get status from SharedPreferences
        PlaylistStatus status = getStatus(context);

        // Reads the persisted value, not the field, so an activity can ask without a reference to
        // the running service.
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        // get status from SharedPreferences
        PlaylistStatus status = getStatus(context);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        // get status from SharedPreferences
        PlaylistStatus status = getStatus(context);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static PlaylistStatus getStatus(ContextWrapper context) {
        // Falls back to UNKNOWN when nothing was ever stored; valueOf throws if the stored name no
        // longer matches a PlaylistStatus constant, so renaming a constant affects values already
        // persisted.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        if(prefs != null && prefs.contains(STATUS_PREF_NAME)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF_NAME,
                    PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Static, so the playlist outlives a single service instance and is shared with callers; it is
     * replaced after each successful load or expand.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // if currently saving playlist and we have a PlaylistFile,
        // we let it finish (so we don't corrupt file), else
        // we cancel it
        if(status != PlaylistStatus.SAVING && playlistFile != null &&
                (playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.LOADING
                        || playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.SAVING)) {
            // Marking the file CANCELLED lets an in-progress load stop; a save is excluded by the
            // status check above.
            playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
        }
        // FINISHED also triggers cancel(), so an expander that completed but whose result was not
        // yet reported ends up cancelled.
        if(expander != null &&
                (expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING
                        || expander.state == Playlist.PlaylistExpander.ExpanderState.FINISHED)) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles the load, expand and save actions; each result is reported through a broadcast.
     * @see IntentService
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before the file name is validated, so a missing name still moves the status
                // through LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                String fileName = intent.getStringExtra(FILENAME_EXTRA);
                // Defaults to one day when the caller omits the extra; a value of 0 or less
                // disables the staleness check in loadPlaylist.
                long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA,
                        DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);
                if(fileName != null && !("".equals(fileName))) {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);

                    boolean loadHasBeenCancelled = false;
                    // A cancel from onStartCommand can arrive while loadPlaylist runs, so
                    // cancellation is checked after it returns and overrides any playlist it
                    // produced.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        // the loadPlaylist operation has been cancelled
                        loadHasBeenCancelled = true;
                    }

                    if(loadHasBeenCancelled) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if(playlist != null) {
                        // notify that playlist has been loaded
                        if(playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_LOADED_RECEIVED_BROADCAST_ACTION);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced before sending, so a receiver
                            // calling getCurrentPlaylist already sees the new one.
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(FILENAME_EXTRA, fileName);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // indicate load was not successful
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Receivers learn why loading failed from this extra, such as STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra(STATUS_EXTRA, status.name());
                        broadcastIntent.putExtra(FILENAME_EXTRA, fileName);
                        sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if(ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                String playlistId = null;

                // Local copy of the static field, so the whole expand works on one playlist even
                // if setCurrentPlaylist is called meanwhile.
                Playlist sourcePlaylist = currentPlaylist;
                if(sourcePlaylist != null) {
                    playlistId = sourcePlaylist.id;
                    // Missing resource IDs default to 0; they are passed straight to
                    // getStringArray below.
                    int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                    int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                    int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                    int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
                    String fileName = intent.getStringExtra(FILENAME_EXTRA);
                    // A null file name passes the empty-string test, so saving depends only on the
                    // flag; savePlaylist then reports ERROR_SAVING for the null name.
                    boolean saveExpandedPlaylist = ! "".equals(fileName)
                            && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);

                    // Checked before any resource work so a cancel that arrived earlier skips the
                    // expand entirely.
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                    } else if(sourcePlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id,
                                    sourcePlaylist.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                // The expander is seeded with the source playlist's arrays before
                                // withArrays(...).build() applies the resource arrays to produce
                                // the new playlist.
                                expander.tracks = sourcePlaylist.tracks;
                                expander.descriptions = sourcePlaylist.descriptions;
                                expander.titles = sourcePlaylist.titles;
                                expander.trackTypes = sourcePlaylist.trackTypes;
                                playlist = expander.withArrays(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // An early cancel was already broadcast above, so this branch sends nothing to
                    // avoid a second error broadcast.
                    if(cancelled) {
                        // already reported as CANCELLED_EXPANDING above
                    } else if(expander != null && expander.isCancelled()) {
                        // the expand operation has been cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if(playlist != null) {
                        // notify that playlist has been expanded
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_EXPANDED_RECEIVED_BROADCAST_ACTION);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Updated before sending, so receivers and a following save both use
                            // the expanded playlist.
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                            sendBroadcast(broadcastIntent);
                        }

                        // The save runs after the EXPANDED broadcast, so receivers see that first,
                        // then a SAVED or error broadcast, and the status ends as SAVED or
                        // ERROR_SAVING.
                        if(saveExpandedPlaylist) {
                            savePlaylist(playlist, fileName);
                        }
                    } else {
                        // indicate expand was not successful
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Reached when no current playlist exists; the error broadcast then carries no
                    // playlist ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if(ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                String fileName = intent.getStringExtra(FILENAME_EXTRA);
                // Saves whatever getCurrentPlaylist would return; if none was loaded or expanded,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, fileName);
            } else if(ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread while onHandleIntent may be busy on the worker,
        // so handling cancel here takes effect without waiting in the queue.
        if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if(playlistFile != null) {
                playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
            }
            if(expander != null) {
                expander.cancel();
            }
            // Stopping the service leads to onDestroy, which repeats the cancellation checks on
            // the file and expander.
            stopSelf();
        }
        // The cancel intent is still queued by the superclass; onHandleIntent later receives it
        // and does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
