/*
 * Runs playlist jobs one at a time on the IntentService worker thread. LOAD reads a playlist file
 * and checks its age, EXPAND builds a larger playlist from the current one plus four string-array
 * resources, and SAVE writes the current playlist to a file. Each result is kept in the static
 * loadedPlaylist, so a LOAD, an EXPAND or setLoadedPlaylist must come before an EXPAND or SAVE.
 * Every state change goes through setStatus into SharedPreferences, where the static is* helpers
 * read it, and each outcome is sent as a local broadcast. CANCEL is acted on in onStartCommand on
 * the main thread by setting volatile fields that the worker checks.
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

public class Audio611819_PlaylistManager extends IntentService {

    /**
     * File handle of the current load or save. loadPlaylist and savePlaylist replace it, and
     * onStartCommand and onDestroy read it from the main thread to cancel it, which is why it is
     * volatile.
     */
    private volatile Playlist.PlaylistFile playlistStore;
    /**
     * Builder of the current EXPAND job. It is read from the main thread so that cancel() can
     * reach it while addTracks is running.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by a CANCEL intent in onStartCommand and checked by the worker after a load and before
     * an expand.
     */
    private volatile boolean cancelled;

    /**
     * In-memory copy of the last value given to setStatus. Error and not-loaded broadcasts report
     * its name.
     */
    private volatile PlaylistState status;
    /**
     * Static, so it outlives the service instance. An IntentService stops once its queue is empty,
     * and a later EXPAND or SAVE in a new instance still finds the playlist here.
     */
    private static Playlist loadedPlaylist;
    private LocalBroadcastManager broadcastManager;

    /**
     * Only action and broadcast names use this prefix. Extras use EXTRA_PREFIX, which differs, so
     * senders must use the constants and not build the strings themselves.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev890831.app1053869.Audio611819.PlaylistManager.";
    }

    public Audio611819_PlaylistManager() {
        super("Audio611819_PlaylistManager");
        // Only the in-memory value starts as UNKNOWN. The stored preference keeps whatever an
        // earlier instance wrote.
        status = PlaylistState.UNKNOWN;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While SAVING, the file store is left alone, so a write in progress is not marked
        // cancelled when the service is torn down.
        if (status != PlaylistState.SAVING) {
            if (playlistStore != null && (playlistStore.isLoading() || playlistStore.isSaving())) {
                playlistStore.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistState.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent, the default is 24 * 60 * 60 * 1000 = 86,400,000 ms.
                // createLoadIntent passes 0, and loadPlaylist then skips the age check.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistState.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // A CANCEL that arrives during the load sets these flags from the main thread. Any
                // one of them turns the result into CANCELLED_LOADING, even if a playlist was
                // read.
                if (cancelled || playlistStore != null && playlistStore.isCancelled() || expander != null && expander.isCancelled()) {
                    setStatus(PlaylistState.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The playlist is stored before the broadcast, so a receiver calling
                    // getLoadedPlaylist sees the new one. The intent carries only the id.
                    loadedPlaylist = playlist;
                    loadedIntent.putExtra(EXTRA_FILENAME, filename);
                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(loadedIntent);
                } else {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status says why nothing was loaded: STALE, NOT_FOUND or ERROR_LOADING,
                    // or FRESH when getPlaylist returned null.
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistState.EXPANDING);
                // Uses whatever the last LOAD, EXPAND or setLoadedPlaylist left in the static
                // field.
                Playlist basePlaylist = loadedPlaylist;
                Playlist expandedPlaylist = null;
                if (basePlaylist == null) {
                    setStatus(PlaylistState.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = basePlaylist.id;
                // Each of the four ids should name a string-array resource. getStringArray throws
                // Resources.NotFoundException for an id it cannot find, such as the default 0.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                String saveToFileName = intent.getStringExtra(EXTRA_FILENAME);
                // A missing filename extra gives null, which passes the empty-string test.
                // savePlaylist then rejects null and broadcasts ERROR_SAVING.
                boolean saveAfter = !"".equals(saveToFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistState.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylist.id);
                    return;
                } else if (basePlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.title);
                        if (expander != null) {
                            String[] filesArray = resources.getStringArray(filesResId);
                            String[] titlesArray = resources.getStringArray(titlesResId);
                            String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                            String[] typesArray = resources.getStringArray(typesResId);
                            // The expanded playlist keeps the author, dates and language of the
                            // base playlist and gains the tracks from the resource
                            // arrays.
                            expander.author = basePlaylist.author;
                            expander.createdDate = basePlaylist.createdDate;
                            expander.expiryDate = basePlaylist.expiryDate;
                            expander.language = basePlaylist.language;

                            expandedPlaylist = expander.addTracks(filesArray, titlesArray, descriptionsArray, typesArray).build();
                        }
                    }
                }
                // onStartCommand may cancel the builder while addTracks runs. This check keeps a
                // cancelled build from being published.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistState.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (expandedPlaylist != null) {
                    setStatus(PlaylistState.EXPANDED);
                    // AudioService is told about the new playlist before any broadcast goes out.
                    AudioService.playlistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the base one, so a later SAVE writes the
                        // expanded version.
                        loadedPlaylist = expandedPlaylist;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                    }
                    if (saveAfter) {
                        // Runs on the same worker thread. The status moves from EXPANDED to SAVING
                        // and then to SAVED or ERROR_SAVING.
                        savePlaylist(expandedPlaylist, saveToFileName);
                    }
                } else {
                    setStatus(PlaylistState.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistState.SAVING);
                String saveToFileName = intent.getStringExtra(EXTRA_FILENAME);
                // If no playlist has been loaded, this is null and savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(loadedPlaylist, saveToFileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued. A CANCEL queued behind
     * a running LOAD would only reach onHandleIntent after that job ended, so the flags are set
     * here. super still queues the intent, and onHandleIntent then ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which also cancels any builder that is
                // pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxFileAgeMillisecs) {
        // Each load gets a new PlaylistFile, replacing the handle from any earlier job, so a
        // cancel reaches the current one.
        playlistStore = new Playlist.PlaylistFile();
        Playlist result = null;
        if (playlistStore != null) {
            try {
                long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    // The time is taken before load(), so the age does not include the time spent
                    // loading.
                    long age = now - playlistStore.lastModified;

                    // Example: now = 1,000,000 and lastModified = 900,000 give an age of 100,000,
                    // which is within the 86,400,000 default, so the file is fresh. A negative age
                    // (file modified after now) counts as STALE. A max age of 0 or less skips the
                    // check.
                    if (maxFileAgeMillisecs > 0 && (age < 0 || age > maxFileAgeMillisecs)) {
                        setStatus(PlaylistState.STALE);
                        return result;
                    }

                    result = playlistStore.getPlaylist(this);
                    setStatus(PlaylistState.FRESH);
                    // This is also reached with a null playlist if getPlaylist returns one. The
                    // caller then sends PLAYLIST_NOT_LOADED.
                    AudioService.playlistLoaded(result);
                }
            } catch (FileNotFoundException exc) {
                // The result stays null, so the caller sends PLAYLIST_NOT_LOADED with NOT_FOUND.
                setStatus(PlaylistState.NOT_FOUND);
            } catch (IOException exc) {
                exc.printStackTrace();
                setStatus(PlaylistState.ERROR_LOADING);
            }
        }
        return result;
    }

    private void savePlaylist(Playlist playlistData, String saveToFileName) {
        // Guards against a missing playlist, a null filename and an empty filename, and broadcasts
        // ERROR_SAVING for each.
        if (playlistData == null || saveToFileName == null || "".equals(saveToFileName)) {
            setStatus(PlaylistState.ERROR_SAVING);
            broadcastError(saveToFileName, null);
            return;
        }

        setStatus(PlaylistState.SAVING);
        // The save handle replaces playlistStore, so a CANCEL can mark it. onDestroy leaves it
        // alone because the status is SAVING.
        playlistStore = new Playlist.PlaylistFile(playlistData);

        if (playlistStore == null) {
            return;
        }
        try {
            playlistStore.save(this, saveToFileName);
            setStatus(PlaylistState.SAVED);
            broadcastPlaylistSaved(saveToFileName);
            return;
        } catch (IOException exc) {
            exc.printStackTrace();
        }
        // Reached only after an IOException, because the success path returns early.
        setStatus(PlaylistState.ERROR_SAVING);
        broadcastError(saveToFileName, null);
    }

    private static final String PLAYLIST_MANAGER_PREFIX = Audio611819_PlaylistManager.getActionPrefix();
    private static final String EXTRA_PREFIX = "com.mivorio.dev890831.app1053869.PlaylistManager.";
    private static final String ACTION_LOAD = PLAYLIST_MANAGER_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PLAYLIST_MANAGER_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PLAYLIST_MANAGER_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PLAYLIST_MANAGER_PREFIX + "action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = PLAYLIST_MANAGER_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PLAYLIST_MANAGER_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PLAYLIST_MANAGER_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = PLAYLIST_MANAGER_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = PLAYLIST_MANAGER_PREFIX + "broadcast.ERROR";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    private static final String PREFS_NAME = "com.mivorio.dev890831.app1053869.Audio611819.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Each change is stored both in memory and in preferences, so components outside this service
     * can read it through readStatus.
     */
    private void setStatus(PlaylistState state) {
        status = state;
        writeStatus(PREF_STATUS, state);
    }

    /**
     * Static, so any component with a ContextWrapper can check the last stored state. Returns
     * UNKNOWN when nothing has been written. The stored string is an enum name from writeStatus
     * and is turned back with valueOf.
     */
    static PlaylistState readStatus(ContextWrapper contextWrapper) {
        PlaylistState playlistStatus = PlaylistState.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                playlistStatus = PlaylistState.valueOf(prefs.getString(PREF_STATUS, PlaylistState.UNKNOWN.name()));
            }
        }
        return playlistStatus;
    }

    /**
     * commit() writes synchronously, so the new state is stored before the broadcast that follows
     * it in the caller.
     */
    private void writeStatus(final String key, final PlaylistState state) {
        final SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, state.name());
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The error broadcast always carries the status name. The filename and playlist id are added
     * only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Null until a successful LOAD or EXPAND, or a call to setLoadedPlaylist.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Lets other code supply a playlist for EXPAND or SAVE without running LOAD first.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Reads the stored status, so it shows the last setStatus call even after the service has
     * stopped.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistState.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistState state = readStatus(contextWrapper);
        return state == PlaylistState.LOADING || state == PlaylistState.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistState state = readStatus(contextWrapper);
        return state == PlaylistState.SAVING || state == PlaylistState.EXPANDING;
    }

    /**
     * A max age of 0 makes loadPlaylist accept the file whatever its age. The filename is not
     * checked here; a null or empty one leads to ERROR_LOADING.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio611819_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }
}
