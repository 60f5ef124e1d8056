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

public class Audio611817_PlaylistManager
        extends IntentService
{
    /**
     * These constants may safely call getActionPrefix() during static initialisation, whatever
     * their order, because it returns a literal and reads no static field.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    // The latest loaded or expanded playlist.
    private static Playlist currentPlaylist = null;
    /**
     * The volatile fields are written on the worker thread and read in onStartCommand and
     * onDestroy on the main thread, or the other way round, so every write must be seen across
     * threads.
     */
    private volatile PlaylistState status;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistBuilder expander;
    private LocalBroadcastManager broadcastManager;

    public Audio611817_PlaylistManager()
    {
        super("Audio611817_PlaylistManager");
        status = PlaylistState.UNKNOWN;
    }

    /**
     * Static convenience method for configuring an intent to load a playlist from the filesystem.
     * @param context Context to create the intent with.
     * @param filename Filename to load playlist from.
     * @return Intent that was configured with the required data for loading a playlist.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent i = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio611817_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age
        // loads.
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return i;
    }

    public static final String ACTION_LOAD_PLAYLIST = getActionPrefix() + "action.LOAD";
    public static final String ACTION_SAVE_PLAYLIST = getActionPrefix() + "action.SAVE";
    public static final String ACTION_EXPAND_PLAYLIST = getActionPrefix() + "action.EXPAND";
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    public static final String EXTRA_FILENAME = "com.mivorio.dev890831.app1053869.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev890831.app1053869.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Runs in a separate thread. Load the playlist from the given filename unless it is too old as set by maxAgeMillisecs qualifier.
     * @param filename Filename to load playlist from.
     * @param maxAgeMillisecs Maximum age that the playlist is allowed to be. If older, then don't load.
     * @return A playlist object loaded if one was found and loaded successfully.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist pl = null;
        loader = new Playlist.PlaylistFile();
        if (loader != null)
        {
            // Check if playlist file is too stale to continue.
            try
            {
                // The time is taken before loading, so the file's age is measured from when the
                // request started. A timestamp in the future (negative age) counts as stale. For
                // example, with a max of 86,400,000 ms and a file written 90,000,000 ms earlier,
                // the file is stale.
                long now = System.currentTimeMillis();
                // A cancelled or failed load returns without throwing. pl then stays null and no
                // status is set here.
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    long age = now - loader.lastModified;
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
                    {
                        // Stale.
                        setStatus(PlaylistState.STALE);
                    }
                    else
                    {
                        pl = loader.getPlaylist(this);
                        setStatus(PlaylistState.FRESH);
                        // The audio service is told about the playlist here. currentPlaylist is
                        // only replaced later, when the loaded broadcast is sent.
                        AudioService.playlistLoaded(pl);
                    }
                }
            }
            catch (FileNotFoundException ex)
            {
                // The file doesn't exist.
                setStatus(PlaylistState.NOT_FOUND);
            }
            catch (IOException ex)
            {
                // FileNotFoundException is caught above, so this handles the other read errors.
                ex.printStackTrace();
                setStatus(PlaylistState.ERROR_LOADING);
            }
        }
        return pl;
    }

    /**
     * Figure out the status set by a recent PlaylistManager operation.
     * @param cw ContextWrapper used to read the stored status.
     * @return The status last set by the PlaylistManager.
     */
    static PlaylistState getStatus(ContextWrapper cw)
    {
        PlaylistState status = PlaylistState.UNKNOWN;
        // The status is kept in preferences so it can be read after this service instance is gone.
        SharedPreferences statusPrefs = cw.getSharedPreferences(PREFS_PLAYLIST_MGR, MODE_PRIVATE);
        if (statusPrefs != null && statusPrefs.contains(PREF_STATUS))
        {
            // The stored text must match an enum constant name. Renaming a constant makes valueOf
            // throw for a value saved earlier.
            status = PlaylistState.valueOf(statusPrefs.getString(PREF_STATUS, PlaylistState.UNKNOWN.name()));
        }
        return status;
    }

    public static final String EXTRA_STATUS = "com.mivorio.dev890831.app1053869.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev890831.app1053869.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev890831.app1053869.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev890831.app1053869.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev890831.app1053869.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev890831.app1053869.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev890831.app1053869.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String PREFS_PLAYLIST_MGR = "com.mivorio.dev890831.app1053869.Audio611817.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    public static String getActionPrefix()
    {
        return "com.mivorio.dev890831.app1053869.Audio611817.PlaylistManager.";
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action))
            {
                setStatus(PlaylistState.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The 24-hour default (86,400,000 ms) applies only when the extra is absent.
                // createLoadIntent always sets 0.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistState.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    Playlist pl = loadPlaylist(filename, maxAgeMillisecs);
                    // A cancel can arrive on the main thread while loading, so any of the three
                    // flags counts as cancelled, even if a playlist was built.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                    {
                        // It got cancelled. Abandon the playlist.
                        setStatus(PlaylistState.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (pl != null)
                    {
                        // Found playlist.
                        broadcastPlaylistLoaded(pl, filename);
                    }
                    else
                    {
                        // Couldn't load playlist.
                        broadcastPlaylistNotLoaded(status, filename);
                    }
                }
            }
            else if (ACTION_EXPAND_PLAYLIST.equals(action))
            {
                setStatus(PlaylistState.EXPANDING);
                // Expand and possibly then save all the tracks for the playlist.
                Playlist currentPl = currentPlaylist;
                if (currentPl == null)
                {
                    setStatus(PlaylistState.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else
                {
                    String playlistId = currentPl.id;
                    // The caller must supply all four array ids. 0 is never a valid resource id.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a non-empty filename. A null filename passes this
                    // test, and savePlaylist then ends in ERROR_SAVING.
                    boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPl = null;

                    if (cancelled)
                    {
                        setStatus(PlaylistState.CANCELLED_EXPANDING);
                        broadcastError(null, currentPl.id);
                        return;
                    }
                    else if (currentPl != null)
                    {
                        // Expand the tracks!
                        Resources res = getResources();
                        if (res != null)
                        {
                            expander = new Playlist.PlaylistBuilder(currentPl.id, currentPl.title);
                            if (expander != null)
                            {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.author = currentPl.author;
                                expander.createdDate = currentPl.createdDate;
                                expander.expiryDate = currentPl.expiryDate;
                                expander.language = currentPl.language;
                                expandedPl = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancelled builder wins over any playlist it built.
                    if (expander != null && expander.isCancelled())
                    {
                        // Cancelled expanding.
                        setStatus(PlaylistState.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPl != null)
                    {
                        setStatus(PlaylistState.EXPANDED);
                        // The broadcast below then makes expandedPl the current playlist.
                        AudioService.playlistExpanded(expandedPl);
                        broadcastPlaylistExpanded(expandedPl);
                        // Playlist was expanded properly so save it if requested.
                        if (save)
                        {
                            // The save runs only after EXPANDED has been broadcast, so status then
                            // moves on to SAVING and SAVED.
                            savePlaylist(expandedPl, filename);
                        }
                    }
                    else
                    {
                        // Didn't expand. Error.
                        setStatus(PlaylistState.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            }
            else if (ACTION_SAVE_PLAYLIST.equals(action))
            {
                setStatus(PlaylistState.SAVING);
                // Whatever playlist is current gets saved. If it is null, savePlaylist reports
                // ERROR_SAVING.
                Playlist pl = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(pl, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Every broadcast carries this category, so a receiver's IntentFilter must list it or no
     * broadcast will match.
     */
    public static final String BROADCAST_CATEGORY = Intent.CATEGORY_DEFAULT;

    /**
     * Method for intent service to broadcast the playlist that it loaded to rest of app.
     * @param playlist Playlist that was loaded
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String filename)
    {
        if (playlist != null)
        {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(BROADCAST_CATEGORY);
            // The playlist is set before dispatch, so receivers calling getCurrentPlaylist see the
            // new one.
            currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }

    }

    /**
     * Method for intent service to broadcast that the playlist that was requested was not able to be loaded.
     * @param status Status with details about what failed.
     */
    private void broadcastPlaylistNotLoaded(PlaylistState status, String filename)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(BROADCAST_CATEGORY);
        // Receivers get the status as its enum name.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Method for intent service to broadcast the playlist that it expanded.
     * @param playlist Playlist that was expanded.
     */
    private void broadcastPlaylistExpanded(Playlist playlist)
    {
        if (playlist != null)
        {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(BROADCAST_CATEGORY);
            currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }

    }

    /**
     * Method for intent service to broadcast the playlist that it saved.
     * @param filename Filename that was saved.
     */
    private void broadcastPlaylistSaved(String filename)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(BROADCAST_CATEGORY);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Method for intent service to broadcast that an error occurred of some sort.
     * @param filename Filename that the error occurred on
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(BROADCAST_CATEGORY);
        // The status is read from the field, so callers must call setStatus before broadcastError.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Saves the playlist to the given file and broadcasts the result.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist or a null or empty filename skips saving and falls through to the error
        // tail.
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistState.SAVING);
            // The saver is kept in loader so a cancel can reach it. onDestroy leaves it alone
            // while the status is SAVING.
            loader = new Playlist.PlaylistFile(playlist);
            if (loader != null)
            {
                try
                {
                    loader.save(this, filename);
                    setStatus(PlaylistState.SAVED);
                    broadcastPlaylistSaved(filename);
                    // Returning here skips the error status and broadcast below.
                    return;
                }
                catch (IOException ex)
                {
                    ex.printStackTrace();
                }
            }
        }
        setStatus(PlaylistState.ERROR_SAVING);
        broadcastError(filename, null);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // broadcastManager is only set here. Every broadcast method relies on onCreate having run.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is allowed to finish when the service is destroyed. Only loading or
        // saving is cancelled.
        if (status != PlaylistState.SAVING)
        {
            // Cancel loading if not in middle of saving it.
            if (loader != null && (loader.isLoading() || loader.isSaving()))
            {
                loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Cancel requests are handled here right away instead of waiting in the intent queue.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This runs on the main thread as soon as the intent arrives, so the flags reach the
        // worker while it is still busy. stopSelf() without a start id stops the service even if
        // other intents are still queued.
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (loader != null)
                {
                    loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // Every intent is still passed on and queued, including cancel, which onHandleIntent
        // ignores.
        return super.onStartCommand(intent, flags, startId);
    }

    private void setStatus(PlaylistState status)
    {
        this.status = status;
        // Each change is persisted, so the static status queries see the worker's progress.
        saveStatus(PREF_STATUS, status);
    }

    private void saveStatus(String prefName, PlaylistState status)
    {
        SharedPreferences statusPrefs = getSharedPreferences(PREFS_PLAYLIST_MGR, Context.MODE_PRIVATE);
        if (statusPrefs != null)
        {
            SharedPreferences.Editor editor = statusPrefs.edit();
            if (editor != null)
            {
                editor.putString(prefName, status.name());
                // commit() writes synchronously on the worker thread, before the broadcast that
                // follows.
                editor.commit();
            }
        }
    }

    static boolean isLoading(ContextWrapper cw)
    {
        // Expanding also counts as loading.
        PlaylistState status = getStatus(cw);
        return status == PlaylistState.LOADING || status == PlaylistState.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper cw)
    {
        return getStatus(cw) == PlaylistState.EXPANDING;
    }

    static boolean isSaving(ContextWrapper cw)
    {
        // Expanding also counts as saving.
        PlaylistState status = getStatus(cw);
        return status == PlaylistState.SAVING || status == PlaylistState.EXPANDING;
    }
}
