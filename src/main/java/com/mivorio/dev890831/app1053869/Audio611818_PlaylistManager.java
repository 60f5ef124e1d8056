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

/**
 * Loads, expands and saves playlists in the background.
 */
public class Audio611818_PlaylistManager extends IntentService {
	/**
	 * Receivers filter on these action strings, so renaming one silently detaches every listener
	 * registered for it.
	 */
	public static final String ACTION_BROADCAST_PLAYLIST_READY = "com.mivorio.dev890831.app1053869.Audio611818.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_BROADCAST_PLAYLIST_NOT_READY = "com.mivorio.dev890831.app1053869.Audio611818.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev890831.app1053869.Audio611818.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_BROADCAST_PLAYLIST_ERROR = "com.mivorio.dev890831.app1053869.Audio611818.PlaylistManager.broadcast.ERROR";
	public static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev890831.app1053869.Audio611818.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String ACTION_LOAD = "com.mivorio.dev890831.app1053869.Audio611818.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev890831.app1053869.Audio611818.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev890831.app1053869.Audio611818.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev890831.app1053869.Audio611818.PlaylistManager.action.CANCEL";
	private static final String EXTRA_FILENAME = "com.mivorio.dev890831.app1053869.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev890831.app1053869.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev890831.app1053869.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev890831.app1053869.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev890831.app1053869.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev890831.app1053869.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev890831.app1053869.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev890831.app1053869.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev890831.app1053869.PlaylistManager.extra.STATUS";
	/**
	 * Static, so the playlist outlives each service instance and is shared with any caller of
	 * getLoadedPlaylist in the same process.
	 */
	private static Playlist sLoadedPlaylist;
	private static final String PREFS_NAME = "com.mivorio.dev890831.app1053869.Audio611818.PlaylistManager";
	private static final String PREF_KEY_STATUS = "STATUS";
	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read or cancel them on the main thread.
	 */
	private volatile Playlist.PlaylistFile _loader; // to manage saved & loaded version of playlist
	private volatile Playlist.PlaylistBuilder _expander; // to manage expanding of recently loaded playlist
	private volatile PlaylistState _status = PlaylistState.UNKNOWN;
	/**
	 * Set only in onStartCommand and never cleared, so it affects every later intent this instance
	 * handles.
	 */
	private volatile boolean _cancelled;
	private LocalBroadcastManager _broadcaster;

	/**
	 * Creates an intent that loads playlist from file.
	 *
	 * @param context - context.
	 * @param filename - filename of file to load playlist from.
	 * @return           Intent
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio611818_PlaylistManager.class);
		intent.putExtra(Audio611818_PlaylistManager.EXTRA_FILENAME, filename);
		// A max age of 0 turns the staleness check off, so a saved file of any age is accepted.
		intent.putExtra(Audio611818_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}

	/**
	 * Gets the status stored in preferences.
	 *
	 * @param context - context
	 */
	static PlaylistState readStatus(final ContextWrapper context) {
		// When no status has been stored yet, UNKNOWN is returned.
		final PlaylistState rvStatus = PlaylistState.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs == null) {
			return rvStatus;
		}
		return prefs.contains(PREF_KEY_STATUS) ? PlaylistState.valueOf(prefs.getString(PREF_KEY_STATUS, rvStatus.name()))
				: rvStatus;
	}

	/**
	 * Gets prefix of the service's action names.
	 */
	public static String getActionPrefix() {
		// Matches the leading part of every action and broadcast name above, up to and including
		// the final dot.
		return "com.mivorio.dev890831.app1053869.Audio611818.PlaylistManager.";
	}

	/**
	 * Sets reference that you can use to access loaded playlist.
	 *
	 * @param playlist
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		sLoadedPlaylist = playlist;
	}

	/**
	 * Determines whether stored status is expanding.
	 *
	 * @param context - context
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistState.EXPANDING;
	}

	/**
	 * Determines whether stored status is loading or expanding.
	 *
	 * @param context - context
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistState status = readStatus(context);
		return status == PlaylistState.LOADING || status == PlaylistState.EXPANDING;
	}

	/**
	 * Determines whether stored status is saving or expanding.
	 *
	 * @param context - context
	 */
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistState status = readStatus(context);
		return status == PlaylistState.SAVING || status == PlaylistState.EXPANDING;
	}

	/**
	 * Gets reference to loaded playlist.
	 */
	static Playlist getLoadedPlaylist() {
		return sLoadedPlaylist;
	}

	public Audio611818_PlaylistManager() {
		super("Audio611818_PlaylistManager");
	}

	/**
	 * loads playlist from file.
	 *
	 * @param filename  - file to load playlist from.
	 * @param fileMaxAgeMilliseconds - time we allow file to be stale. If actual file age exceeds this value we return null.
	 * @return           playlist, or null if playlist haven't been loaded or found.
	 */
	private Playlist loadPlaylist(final String filename, final long fileMaxAgeMilliseconds) {
		Playlist rvPlaylist = null;
		_loader = new Playlist.PlaylistFile();
		if (_loader == null) {
			return null;
		}
		try {
			final long now = System.currentTimeMillis();
			_loader.load(this, filename);
			// On failure or cancellation the status stays LOADING, as set by onHandleIntent; the
			// caller then reports CANCELLED_LOADING or NOT_READY.
			if (_loader.isCancelled() || _loader.hasFailed()) {
				// Cancelled or failed; status is left unchanged.
			} else {
				// file is loaded
				final long loadedTimeMillis = _loader.lastModified;
				// A negative age, meaning a timestamp in the future, is treated as stale too.
				// Example: with a max age of 86,400,000 ms, a file saved 90,000,000 ms ago returns
				// null with STALE.
				final long ageMillis = now - loadedTimeMillis;
				if (fileMaxAgeMilliseconds > 0) {
					// Set to 0 to disable this feature.
					if (ageMillis < 0 || ageMillis > fileMaxAgeMilliseconds) {
						setStatus(PlaylistState.STALE);
						return null;
					}
				}
				rvPlaylist = _loader.getPlaylist(this);
				setStatus(PlaylistState.FRESH);
				AudioService.playlistLoaded(rvPlaylist);
			}
		}
		catch (FileNotFoundException e) {
			setStatus(PlaylistState.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistState.ERROR_LOADING);
		}
		return rvPlaylist;
	}

	/**
	 * Saves playlist to file.
	 *
	 * @param playlistToSave - playlist to save in the file.
	 * @param filename       - filename for saving
	 */
	private void savePlaylist(final Playlist playlistToSave, final String filename) {
		// An empty filename is rejected like null; a null filename is left out of the error
		// broadcast.
		if (playlistToSave == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistState.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// SAVING must be stored before writing, because onDestroy checks it and then leaves the
		// half-written file alone.
		setStatus(PlaylistState.SAVING);
		_loader = new Playlist.PlaylistFile(playlistToSave);
		if (_loader == null) {
			return;
		}
		try {
			_loader.save(this, filename);
			setStatus(PlaylistState.SAVED);
			broadcastPlaylistSaved(filename);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistState.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Stores current type of service activity in preferences.
	 *
	 * @param newStatus [{@link PlaylistState}] - loading, expanding, etc or unknown.
	 */
	private void setStatus(final PlaylistState newStatus) {
		// The field feeds this instance's broadcasts; the preference lets readStatus report
		// progress to other components.
		_status = newStatus;
		persistStatus(PREF_KEY_STATUS, newStatus);
	}

	/**
	 * Broadcasts message that playlist is saved to storage
	 *
	 * @param filename - name of file where saved playlist was saved
	 */
	private void broadcastPlaylistSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		_broadcaster.sendBroadcast(intent);
	}

	/**
	 * Stores the name of a status in preferences under the given key.
	 *
	 * @param key    - holds value of persisted field.
	 * @param status {@link PlaylistState}
	 */
	private void persistStatus(final String key, final PlaylistState status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously, so readStatus sees the new value at once.
				// Blocking is acceptable because setStatus runs on the worker thread.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts message that operation failed, with the current status.
	 *
	 * @param filename - name of file to load or save playlist
	 * @param playlistId =id of playlist for which error was happened
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read when the broadcast is built, so setStatus must come before every
		// broadcastError call.
		intent.putExtra(EXTRA_STATUS, _status.name());
		if (null != filename) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (null != playlistId) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		_broadcaster.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		_broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cancels work still in progress; the file is left alone while it is being saved.
	 */
	@Override
	public void onDestroy() {
		// Cancelling during SAVING is skipped so a partly written file is not abandoned.
		if (_status != PlaylistState.SAVING && _loader != null && (_loader.isLoading() || _loader.isSaving())) {
			_loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
		}
		if (_expander != null && (_expander.isPending() || _expander.isRunning())) {
			_expander.cancel();
		}
		super.onDestroy();
	}

	/*
	 * Handles load, expand and save requests on the worker thread.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistState.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The default is 1 * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. It applies only
			// when the extra is absent; createLoadIntent always sets 0.
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1 * 24 * 60 * 60 * 1000);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistState.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			// Cancellation is checked after loading finishes, because a cancel can arrive on the
			// main thread at any time during the load.
			if (_cancelled || (_loader != null && _loader.isCancelled()) || (_expander != null && _expander.isCancelled())) {
				setStatus(PlaylistState.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist == null) {
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_READY);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_STATUS, _status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				_broadcaster.sendBroadcast(broadcastIntent);
				return;
			}
			if (playlist != null) {
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_READY);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The playlist is stored before broadcasting so that receivers calling
				// getLoadedPlaylist already see it.
				setLoadedPlaylist(playlist);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				_broadcaster.sendBroadcast(broadcastIntent);
			}
			return;
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistState.EXPANDING);
			Playlist playlist = getLoadedPlaylist();
			if (playlist == null) {
				setStatus(PlaylistState.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// The id is taken before playlist can be set to null, so error broadcasts still carry
			// it.
			final String playlistId = playlist.id;
			// Callers must supply all four array ids; 0 is used when an extra is missing.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Only an empty filename disables saving. A null filename still requests it, and
			// savePlaylist then ends with ERROR_SAVING.
			final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			if (_cancelled) {
				setStatus(PlaylistState.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else if (playlist != null) {
				final Resources res = getResources();
				if (res != null) {
					_expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
					if (_expander != null) {
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);
						_expander.author = playlist.author;
						_expander.createdDate = playlist.createdDate;
						_expander.expiryDate = playlist.expiryDate;
						_expander.language = playlist.language;
						playlist = _expander.addTracks(files, titles, descriptions, trackTypes).build();
					} else {
						playlist = null;
					}
				} else {
					playlist = null;
				}
			}
			// A cancel from onStartCommand or onDestroy during addTracks or build overrides a
			// result that was already produced.
			if (_expander != null && _expander.isCancelled()) {
				setStatus(PlaylistState.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (playlist != null) {
				// success
				setStatus(PlaylistState.EXPANDED);
				AudioService.playlistExpanded(playlist);
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					setLoadedPlaylist(playlist);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					_broadcaster.sendBroadcast(broadcastIntent);
				}
				// Saving comes after the expanded broadcast, so the status moves EXPANDED, then
				// SAVING, then SAVED or ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(playlist, filename);
				}
				return;
			} else {
				setStatus(PlaylistState.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistState.SAVING);
			final Playlist playlist = getLoadedPlaylist();
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A missing loaded playlist or filename ends in ERROR_SAVING inside savePlaylist.
			savePlaylist(playlist, filename);
			return;
		} else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent == null) {
			return super.onStartCommand(intent, flags, startId);
		}
		final String action = intent.getAction();
		// Cancel is handled here on the main thread, because onHandleIntent processes intents one
		// at a time. Handling it there would wait until the running load or expand had finished.
		if (ACTION_CANCEL.equals(action)) {
			_cancelled = true;
			if (_loader != null) {
				_loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
			if (_expander != null) {
				_expander.cancel();
			}
			// stopSelf() without a start id asks the service to stop even while other intents are
			// still queued.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
