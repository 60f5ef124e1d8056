/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. A load reads a file, applies an optional age
 * limit and publishes the result in the static loadedPlaylist. Expand and save both work on that
 * static playlist, so a load or setLoadedPlaylist has to come first. Each step records a
 * PlaylistState both in a field and in private shared preferences, which the static helpers read
 * from other components. A cancel intent is caught in onStartCommand on the main thread and marks
 * the loader and builder held in volatile fields as cancelled; the worker checks those marks after
 * loading or expanding.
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

public class Audio611797_PlaylistManager extends IntentService {
	public Audio611797_PlaylistManager() {
		super("Audio611797_PlaylistManager");
	}

	/**
	* loadedPlaylist is a global reference to a playlist that is loaded.
	*
	* Let calling activities know when this is valid by registering a local broadcast receiver.
	* Broadcast.PLAYLIST_LOADED, Broadcast.PLAYLIST_NOT_LOADED.
	*
	* It is the responsibility of the broadcast receiver to transfer the playlist instance to the appropriate activity.
	* The receiving activity should register a local broadcast receiver for each of the expected intent filter actions
	* and then unregister the receiver when it is no longer needed. You must not re-send your intent from inside of your
	* broadcast receiver.
	*/
	private static Playlist loadedPlaylist;// Holds a playlist after it is loaded or expanded.

	/**
	 * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
	 * worker; setStatus keeps it in step with the copy in shared preferences.
	 */
	private volatile PlaylistState status = PlaylistState.UNKNOWN;// Holds the current status of this service.

	/**
	 * Assigned in onCreate, which the service lifecycle runs before any intent is handled, so
	 * every broadcast helper can use it.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set only by a cancel intent in onStartCommand; the worker checks it after loading and before
	 * expanding.
	 */
	private volatile boolean cancelled;
	/**
	 * Current file loader or saver, kept so onStartCommand and onDestroy on the main thread can
	 * set its state to CANCELLED while the worker is using it.
	 */
	private volatile Playlist.PlaylistFile loader;
	/**
	 * Current playlist builder, kept for the same reason so it can be cancelled during an
	 * expansion.
	 */
	private volatile Playlist.PlaylistBuilder expander;

	/**
	 * With its trailing dot removed, this prefix also names the shared-preferences file that holds
	 * the status.
	 */
	private static final String INTENT_FILTER_PREFIX = "com.mivorio.dev890831.app1053869.Audio611797.PlaylistManager.";
	private static final String BROADCAST_FILTER_PREFIX = INTENT_FILTER_PREFIX + "broadcast.";
	/**
	 * Actions of the local broadcasts sent to receivers; each uses CATEGORY_DEFAULT and carries
	 * whichever filename, playlist ID or status extras apply.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_FILTER_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_FILTER_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_FILTER_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_FILTER_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_FILTER_PREFIX + "ERROR";

	/**
	 * Actions dispatched by onHandleIntent; ACTION_CANCEL is also caught earlier in
	 * onStartCommand.
	 */
	private static final String ACTION_LOAD = INTENT_FILTER_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = INTENT_FILTER_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = INTENT_FILTER_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = INTENT_FILTER_PREFIX + "action.CANCEL";

	// Extras use a prefix without the "Audio611797." part.
	private static final String EXTRA_PREFIX = "com.mivorio.dev890831.app1053869.PlaylistManager.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

	/**
	 * Longest allowed age of the file's last-modified time for a load to count as fresh; zero or
	 * less turns the check off.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	/**
	 * Name of the PlaylistState at the time of a failure, so receivers of error and not-loaded
	 * broadcasts can tell why.
	 */
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

	/**
	 * Resource IDs of parallel string arrays that supply the tracks added when expanding.
	 */
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

	/**
	 * When true and the filename is not empty, the expanded playlist is saved straight after
	 * expansion.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	/**
	 * 86,400,000 ms; also the age limit for a load intent that omits the max-age extra.
	 */
	static final long MILLISECONDS_IN_A_DAY = 1000L * 60L * 60L * 24L;

	/**
	* Builds an intent that asks this service to load the given playlist file.
	*
	* @see IntentService
	*/

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio611797_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero disables the age test in loadPlaylist, so any file that reads without error is
		// loaded.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		Playlist result = null;

		this.loader = new Playlist.PlaylistFile();
		if (this.loader != null) {
			try {
				// The time is taken before reading, so the age is measured from when the load
				// started, not when it finished.
				long now = System.currentTimeMillis();
				this.loader.load(this, fileName);

				// A loader that was cancelled or failed without throwing leaves result null and
				// the status at LOADING.
				if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
					final long ageMillisecs = now - this.loader.lastModified;
					// With the one-day limit of 86,400,000 ms: a file modified 2 h ago (age
					// 7,200,000) is FRESH, one modified 25 h ago is STALE, and a last-modified
					// time in the future gives a negative age, which is also STALE.
					if (maxAgeMillisecs <= 0L || (ageMillisecs >= 0L && ageMillisecs <= maxAgeMillisecs)) {
						result = this.loader.getPlaylist(this);
						setStatus(PlaylistState.FRESH);
						// Only a fresh playlist is handed to AudioService; stale or missing files
						// just set the status.
						AudioService.playlistLoaded(result);
					} else {
						setStatus(PlaylistState.STALE);
					}
				}
			} catch (FileNotFoundException fnfe) {
				// A missing file is kept apart from other read errors so receivers see NOT_FOUND
				// rather than ERROR_LOADING.
				setStatus(PlaylistState.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistState.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	* Reads status from shared preferences so it can decide which action is required.
	* */

	static PlaylistState readStatus(ContextWrapper parentActivity) {
		PlaylistState status = PlaylistState.UNKNOWN;

		// Opens the same preferences file that saveStatus writes: the intent prefix without its
		// final dot.
		SharedPreferences sharedPrefs = parentActivity.getSharedPreferences(Audio611797_PlaylistManager.INTENT_FILTER_PREFIX.substring(0, Audio611797_PlaylistManager.INTENT_FILTER_PREFIX.length() - 1), Context.MODE_PRIVATE);

		if (sharedPrefs != null) {
			final String KEY_STATUS = "STATUS";
			if (sharedPrefs.contains(KEY_STATUS)) {
				String statusAsString = sharedPrefs.getString(KEY_STATUS, PlaylistState.UNKNOWN.name());
				// A stored string that is not a PlaylistState name makes valueOf throw
				// IllegalArgumentException.
				status = PlaylistState.valueOf(statusAsString);
			}
		}

		return status;

	}

	public static String getActionPrefix() {
		return Audio611797_PlaylistManager.INTENT_FILTER_PREFIX;
	}

	/**
	* Stores a playlist to the given file and broadcasts information
	* about the result when the store is complete.
	*/
	private void savePlaylist(Playlist playlist, String filename) {
		// Rejects a missing playlist or a null or empty filename before touching storage,
		// reporting ERROR_SAVING.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistState.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistState.SAVING);

		final Playlist.PlaylistFile saver = new Playlist.PlaylistFile(playlist);
		// Stored in loader so a cancel from onStartCommand can reach it; onDestroy leaves it alone
		// while the status is SAVING.
		this.loader = saver;
		if (saver == null) {
			return;
		}

		try {
			saver.save(this, filename);
			setStatus(PlaylistState.SAVED);

			// Sent only after a save that did not throw; a failure sends an error broadcast with
			// the filename instead.
			broadcastPlaylistSaved(filename);

		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistState.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
	}

	//Use this when a Playlist becomes available for use.
	static void setLoadedPlaylist(Playlist playlist) {
		// Replaces the playlist that later expand and save requests work on.
		loadedPlaylist = playlist;
	}

	private Playlist expandPlaylist(Resources appResources, Playlist playlist, int filesResourceID, int titlesResourceID, int descriptionsResourceID, int tracktypesResourceID) {
		Playlist newPlaylist = null;

		// With no playlist or no resources this returns null, which the caller reports as
		// ERROR_EXPANDING.
		if (playlist != null && appResources != null) {
			//Build an expanded copy of the playlist from the resource arrays. The builder is kept in a field so that it can be cancelled.
			this.expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);

			if (this.expander != null) {
				// A missing extra gives an ID of 0, which is not a valid resource, so
				// getStringArray throws Resources.NotFoundException.
				String[] files = appResources.getStringArray(filesResourceID);
				String[] titles = appResources.getStringArray(titlesResourceID);
				String[] descriptions = appResources.getStringArray(descriptionsResourceID);
				String[] types = appResources.getStringArray(tracktypesResourceID);

				final Playlist.PlaylistBuilder playlistBuilder = this.expander;
				// The copy keeps the original ID and title, given to the builder, plus author,
				// dates and language; only the tracks come from the resource arrays.
				playlistBuilder.author = playlist.author;
				playlistBuilder.createdDate = playlist.createdDate;
				playlistBuilder.expiryDate = playlist.expiryDate;
				playlistBuilder.language = playlist.language;

				newPlaylist = playlistBuilder.addTracks(files, titles, descriptions, types).build();
			}
		}

		return newPlaylist;
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(Audio611797_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * These checks read shared preferences rather than the status field, so an activity can call
	 * them without a reference to the service instance.
	 */
	static boolean isExpanding(ContextWrapper parentActivity) {
		return (readStatus(parentActivity) == PlaylistState.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper parentActivity) {
		PlaylistState state = readStatus(parentActivity);
		return (state == PlaylistState.LOADING || state == PlaylistState.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper parentActivity) {
		PlaylistState state = readStatus(parentActivity);
		return (state == PlaylistState.SAVING || state == PlaylistState.EXPANDING);
	}

	private void setStatus(PlaylistState status) {
		// Updates the field and the stored copy together, so checks inside the service and the
		// static readers agree.
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void saveStatus(String key, PlaylistState status) {
		SharedPreferences sharedPrefs = getSharedPreferences(INTENT_FILTER_PREFIX.substring(0, INTENT_FILTER_PREFIX.length() - 1), Context.MODE_PRIVATE);

		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();

			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the new status is stored before the worker moves
				// to its next step.
				editor.commit();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		//Stop any load or expansion that is still running, unless a save is in progress.

		if (status != PlaylistState.SAVING) {
			// Cancelling only marks the loader's state; the worker sees it through isCancelled
			// after load returns.
			if (this.loader != null) {
				if (this.loader.isLoading() || this.loader.isSaving()) {
					this.loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
			}
		}

		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	private void broadcastError(String filename, String playlistID) {
		Intent intent = new Intent();
		intent.setAction(Audio611797_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read at send time, so each caller sets the failure status first.
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if(playlistID != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {

	// IntentService calls this on one worker thread, a queued intent at a time, so a load, expand
	// and save sent in that order run in that order.
	if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistState.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Without the extra, files older than one day count as stale; createLoadIntent
				// always sends 0 instead.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECONDS_IN_A_DAY);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistState.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}


				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

				// Checked after loadPlaylist returns because a cancel can arrive from the main
				// thread while the file is being read.
				if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {//The load operation was cancelled rather than completed.
					setStatus(PlaylistState.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null) {
					//Broadcast that the playlist was loaded. The playlist itself is kept in loadedPlaylist.
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(Audio611797_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored statically before the broadcast goes out, so a receiver calling
						// getLoadedPlaylist sees it; only its ID travels in the intent.
						Audio611797_PlaylistManager.loadedPlaylist = playlist;

						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

						broadcastManager.sendBroadcast(broadcastIntent);
					}

				} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(Audio611797_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers whether the file was stale, missing, unreadable,
					// or still LOADING when the loader failed without throwing.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistState.EXPANDING);
				// Expansion always starts from the playlist of the latest load, expansion or
				// setLoadedPlaylist call.
				Playlist playlist = Audio611797_PlaylistManager.loadedPlaylist;
				if (playlist == null) {
					setStatus(PlaylistState.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = playlist.id;
				final String expandedFilename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes the empty-string test, so the save then depends on the
				// flag alone and savePlaylist reports ERROR_SAVING for the missing name.
				final boolean saveAfterExpanding = !"".equals(expandedFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist newPlaylist;
				if (cancelled) {//The expand operation was cancelled rather than completed.

					setStatus(PlaylistState.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else {
					newPlaylist = expandPlaylist(getResources(), playlist, intent.getIntExtra(EXTRA_FILES_RES_ID, 0), intent.getIntExtra(EXTRA_TITLES_RES_ID, 0), intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0), intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0));
				}

				// The builder may have been cancelled from the main thread while expandPlaylist
				// ran.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistState.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (newPlaylist == null) {
					setStatus(PlaylistState.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				setStatus(PlaylistState.EXPANDED);
				AudioService.playlistExpanded(newPlaylist);

				if (newPlaylist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(Audio611797_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Replacing loadedPlaylist means a later save request stores the expanded
					// version.
					Audio611797_PlaylistManager.loadedPlaylist = newPlaylist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}

				// Runs in the same worker pass, so the status moves from EXPANDED to SAVING and
				// then SAVED or ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(newPlaylist, expandedFilename);
				}

			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistState.SAVING);

				// Saves whatever playlist is currently loaded; with none, savePlaylist reports
				// ERROR_SAVING.
				final Playlist playlist = Audio611797_PlaylistManager.loadedPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// takes effect while an earlier request is still being handled rather than waiting
			// behind it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which again cancels any loader or
				// builder still busy.
				stopSelf();
			}
		}
		// The cancel intent is still passed on and queued, where onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}
}
