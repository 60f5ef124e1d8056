/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one intent at a
 * time, and reports each outcome as a local broadcast. The static loadedPlaylist is shared between
 * jobs: LOAD sets it, EXPAND reads and replaces it, and SAVE writes it, so a LOAD must succeed
 * before EXPAND or SAVE can do anything useful. Each status change is kept in a field and also
 * written to SharedPreferences, so the static isLoading, isExpanding and isSaving checks can read
 * it from other components. CANCEL is handled on the main thread in onStartCommand, which flags
 * the running file or builder so the worker sees the cancellation when it returns.
 */
package com.mivorio.dev890831.app1053869;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio611807_PlaylistManager extends IntentService {
    public static final String ACTION_LOAD = "com.mivorio.dev890831.app1053869.Audio611807.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev890831.app1053869.Audio611807.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev890831.app1053869.Audio611807.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev890831.app1053869.Audio611807.PlaylistManager.action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev890831.app1053869.Audio611807.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev890831.app1053869.Audio611807.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev890831.app1053869.Audio611807.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev890831.app1053869.Audio611807.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev890831.app1053869.Audio611807.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_STATUS = "com.mivorio.dev890831.app1053869.PlaylistManager.extra.STATUS";
    public static final String EXTRA_MAX_AGE = "com.mivorio.dev890831.app1053869.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev890831.app1053869.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev890831.app1053869.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev890831.app1053869.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev890831.app1053869.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev890831.app1053869.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILENAME = "com.mivorio.dev890831.app1053869.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev890831.app1053869.PlaylistManager.extra.PLAYLIST_ID";

    private static final String PREFS_NAME = "com.mivorio.dev890831.app1053869.Audio611807.PlaylistManager";
    public static final String PREFS_STATUS = "STATUS";

    /**
     * Static so the result outlives this service instance, which stops once its queue is empty,
     * and stays readable through getLoadedPlaylist.
     */
    private static Playlist loadedPlaylist = null;
    private LocalBroadcastManager broadcaster;

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistState status = PlaylistState.UNKNOWN;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile Playlist.PlaylistFile playlistFile;
    /**
     * Set only by ACTION_CANCEL in onStartCommand; once true it stays true for this service
     * instance.
     */
    private volatile boolean cancelled;

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio611807_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
        // accepted.
        intent.putExtra(EXTRA_MAX_AGE, (long)0);
        return intent;
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev890831.app1053869.Audio611807.PlaylistManager.";
    }

    /**
     * EXPANDING counts as loading because expansion builds the playlist that callers wait for.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistState status = readStatus(context);
        return status == PlaylistState.LOADING || status == PlaylistState.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistState status = readStatus(context);
        return status == PlaylistState.EXPANDING;
    }

    /**
     * EXPANDING counts as saving because an expand job may save its result when EXPAND asks for
     * it.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistState status = readStatus(context);
        return status == PlaylistState.SAVING || status == PlaylistState.EXPANDING;
    }

    static PlaylistState readStatus(ContextWrapper context) {
        PlaylistState result = PlaylistState.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREFS_STATUS)) {
                // The stored string must be a PlaylistState constant name, or valueOf throws
                // IllegalArgumentException; storeStatus writes only name() values.
                result = PlaylistState.valueOf(prefs.getString(PREFS_STATUS, PlaylistState.UNKNOWN.name()));
            }
        }
        return result;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist value) {
        loadedPlaylist = value;
    }

    public Audio611807_PlaylistManager() {
        super("Audio611807_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress (status SAVING) is left running; otherwise a file that is still
        // loading or saving is marked cancelled when the service is torn down.
        if (status != PlaylistState.SAVING && playlistFile != null && (playlistFile.isLoading() || playlistFile.isSaving())) {
            playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Cancel is acted on here, before the intent is queued, because queued intents run one
            // after another and a cancel handled in onHandleIntent would only run after the
            // current job finished.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistState.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is missing, the default max age is 1000 × 60 × 60 × 24 = 86,400,000
                // ms, which is one day.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE, 1000L * 60 * 60 * 24);

                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation is checked after the load returns, because the file and builder
                    // are cancelled from the main thread while loading runs. The expander here can
                    // only be one left from an earlier EXPAND in this instance.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistState.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    } else {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is set before the broadcast is sent, so
                            // receivers that call getLoadedPlaylist see the new value.
                            loadedPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    // Reached for a null or empty filename.
                    setStatus(PlaylistState.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistState.EXPANDING);
                String playlistId = null;
                Playlist playlist = null;
                if (loadedPlaylist != null) {
                    playlistId = loadedPlaylist.id;

                    // All four resource ids must name string arrays; the default 0 is not a valid
                    // resource id, so getStringArray would throw Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename gives null, which is not equal to "", so saving can still
                    // be requested; savePlaylist then rejects the null and sets ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistState.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    } else if (loadedPlaylist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // The builder is kept in a field so that cancel and onDestroy can stop
                            // it from the main thread.
                            expander = new Playlist.PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.title);
                            if (expander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);

                                // The builder constructor takes only the id and title, so the
                                // other metadata is copied over from the loaded playlist.
                                expander.author = loadedPlaylist.author;
                                expander.createdDate = loadedPlaylist.createdDate;
                                expander.expiryDate = loadedPlaylist.expiryDate;
                                expander.language = loadedPlaylist.language;

                                playlist = expander.
                                        addTracks(files, titles, descriptions, trackTypes).
                                        build();
                            }
                        }
                    }

                    // Cancellation is checked before the result, so a playlist built after a
                    // cancel is thrown away.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistState.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistState.EXPANDED);
                        AudioService.playlistExpanded(playlist);

                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing the shared playlist means a later SAVE writes the expanded
                            // version.
                            loadedPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding) {
                            // savePlaylist sets its own statuses, so after this call the stored
                            // status is SAVED or ERROR_SAVING instead of EXPANDED.
                            savePlaylist(playlist, filename);
                        }
                    } else { // playlist == null
                        setStatus(PlaylistState.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistState.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistState.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // If no playlist is loaded, savePlaylist receives null and reports ERROR_SAVING.
                savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // do nothing. onStartCommand will set cancelled to true.
            }
        }
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistState.SAVING);
            // The file object is stored in the field so that onStartCommand can mark it cancelled
            // while the save runs.
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile != null) {
                try {
                    // Only an IOException is caught here; status SAVED and the saved broadcast
                    // follow only when save returns normally.
                    playlistFile.save(this, filename);
                    setStatus(PlaylistState.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistState.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistState.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        // The field is replaced on every load, so cancel and onDestroy act on the current file
        // only.
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // The time is read before loading, so the age is measured from when the load
                // started.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                // If the file was cancelled or failed, result stays null and status stays LOADING.
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    final long lastModified = playlistFile.lastModified;
                    // A file counts as stale if it is too old or dated in the future. Example: max
                    // age 86,400,000 with lastModified two days ago gives an age of 172,800,000,
                    // which is more than the max, so the status becomes STALE and null is
                    // returned. A max age of 0 or less skips this check.
                    if ((maxAgeMillis > 0 && (now - lastModified < 0 || now - lastModified > maxAgeMillis))) {
                        setStatus(PlaylistState.STALE);
                    } else {
                        result = playlistFile.getPlaylist(this);
                        setStatus(PlaylistState.FRESH);
                        // AudioService is told about the playlist before onHandleIntent sends the
                        // loaded broadcast.
                        AudioService.playlistLoaded(result);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistState.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistState.ERROR_LOADING);
            }
        }

        return result;
    }

    private void broadcastError(final String filename, final String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status carries the reason, for example CANCELLED_LOADING or ERROR_SAVING, because
        // every failure uses this one action.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        // Either identifier may be null: load and save errors pass a filename, and expand errors
        // pass a playlist id.
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // No status extra is sent here; the action itself means the save succeeded.
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void setStatus(PlaylistState status) {
        this.status = status;
        // The in-memory field serves this instance's broadcasts, and the stored copy serves the
        // static status checks.
        storeStatus(PREFS_STATUS, this.status);
    }

    private void storeStatus(String key, PlaylistState status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so readStatus on another thread sees the new value
                // as soon as setStatus returns.
                editor.commit();
            }
        }
    }
}
