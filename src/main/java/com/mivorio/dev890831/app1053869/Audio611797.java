/*
 * Runs the playback screen for one fixed audio playlist: it shows the tracks in a RecyclerView
 * with transport controls and sends play, pause, stop and seek requests to a bound AudioService.
 * The playlist is either built directly from four resource arrays or, when Playlist.isExpandable
 * says so, loaded, expanded and saved by a playlist manager service whose replies come back as
 * local broadcasts. onStart binds the AudioService and an AudioCacheService, and once both
 * connections have arrived a CacheSyncTask reconciles each track's cache record with the files on
 * disk and with playback state. Broadcasts from the audio service drive the seek bar, times, title
 * and play/pause buttons, but only while the service is playing this screen's playlist. Setting a
 * track as ringtone, notification or alarm sound goes through write-settings access, then storage
 * permission, with the pending request code and row position kept in fields between the callbacks.
 */
package com.mivorio.dev890831.app1053869;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio611797 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemMenuListener {

	/**
	 * Name of the shared preferences file that stores the shuffle and repeat modes. It is separate
	 * from getPreferences(), the activity's own file, which saveListState and restoreListScroll
	 * use.
	 */
	private static final String PREF_NAME = "com.mivorio.dev890831.app1053869.AudioActivity";
	/**
	 * Keys in the PREF_NAME file. Each holds an enum constant's name(), which loadShuffleMode and
	 * loadRepeatMode turn back into the enum with valueOf.
	 */
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String REPEAT_MODE = "REPEAT_MODE";
	/**
	 * Keys in the activity's own preferences, written by saveListState. restoreListScroll reads
	 * only LIST_INDEX_KEY.
	 */
	private static final String LIST_INDEX_KEY = "listIndex";
	private static final String PLAYER_STATE = "playerState";
	private static final String CURRENT_TRACK = "currentTrack";

	/**
	 * Dialog ids for showDialog. DIALOG_GETTING_TRACK_INFO shows a spinner, and its
	 * onPrepareDialog starts the metadata lookup; the lookup's result replaces the spinner with
	 * DIALOG_TRACK_INFO.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * These values serve both as runtime permission request codes and as
	 * pendingPermissionRequestCode, so each maps back to one RingtoneManager type.
	 * REQUEST_WRITE_SETTINGS is used only for the system settings screen started with
	 * startActivityForResult.
	 */
	private static final int REQUEST_SET_RINGTONE = 1;
	private static final int REQUEST_SET_NOTIFICATION = 2;
	private static final int REQUEST_SET_ALARM = 3;
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Receivers are created and registered in onStart, then unregistered and set to null in
	 * onStop, so a null field means that receiver is not registered.
	 */
	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private LocalBroadcastManager broadcastManager;

	// services
	private AudioService audioService;
	/**
	 * Only the connection callbacks and onStop change serviceBound. bindRequested also covers the
	 * gap between bindService and the callback, so onStart does not bind twice.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * When the AudioService connects, the field is taken from the binder's weak reference, the
	 * seek bar and paused blinking are refreshed, and the service and the activity agree on one
	 * playlist instance. Then any pending autoplay runs, the mode icons are redrawn and the cache
	 * sync is attempted.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			updateSeekBar();
            // A service that is already paused on this playlist makes the elapsed time blink, the
            // same as a Paused broadcast does.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();

				// If the service has no playlist, it gets ours. If it already holds the same
				// playlist, the activity adopts the service's instance instead, so the list shows
				// the service's current index and state.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
                    // Resetting retryCount and disabling auto-resume on each hand-off keeps the
                    // service from retrying or resuming on its own.
                    audioService.retryCount = 0;
					audioService.setAutoResume(false);
				}
				else if (playlist.isSame(servicePlaylist)) {
					playlist = servicePlaylist;
                    audioService.retryCount = 0;
					audioService.setAutoResume(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// autoPlayTrack comes from the launch intent's "AutoPlayTrack" extra. It is reset
				// to -1 after one use, so a later reconnect does not start the track again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					refreshOnResume = false;
				} else if (refreshOnResume) {
					playTrack(0);
					refreshOnResume = false;
				}
			}

			// This call will make sure the proper button is showing.
			updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
			// The cache sync needs both services, so each connection callback tries it and the
			// second one to arrive actually starts it.
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private AudioCacheService audioCacheService;
	private AudioCacheListener pendingCacheRequest;
	private boolean cacheBound = false;
	/**
	 * On connection the cache service is pointed at the shared "audio_cache.dat", and this
	 * screen's own cache file is merged in, e.g. "Audio611797_cache.dat" built from
	 * getScreenName().
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;

			audioCacheService.setCacheFile("audio_cache.dat");
			audioCacheService.mergeCache(getScreenName() + "_cache.dat");
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			pendingCacheRequest = null;
		}
	};

	// Runs once both services are bound: each connection calls this.
	private void startCacheSync() {
		// The cacheTask == null test keeps a second task from starting while one exists. onStop
		// cancels the task and clears the field, so the next start can run it again.
		if (serviceBound && cacheBound && cacheTask == null) {
			cacheTask = new CacheSyncTask();
			cacheTask.activity = this;
			cacheTask.execute();
		}
	}

	/**
	 * Re-read from PodcastPreferences each time onStart runs.
	 */
	private PlayerMode playerMode = PlayerMode.STREAM;

	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView trackTitleView;
	// Use separate button controls for play and pause
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 means no color has been chosen yet; onCreate replaces it with ArtUtils.getDefaultColor.
	 */
	int themeColor = -1;
	/**
	 * Set by checkPermissionAndSetRingtone and requestWriteSettingsPermission, and used by
	 * onRequestPermissionsResult and onActivityResult to finish the operation.
	 */
	private int pendingPermissionRequestCode = -1;
	private int pendingPosition = -1;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The running cache reconciliation, or null. startCacheSync creates it and onStop cancels it.
	 */
	private CacheSyncTask cacheTask;

	/**
	 * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
	 */
	private boolean retainedInstance;

	/**
	 * Records that the refresh spinner was asked for before the refresh menu item existed.
	 * onCreateOptionsMenu starts the spinner once it finds the item. The flag is saved across
	 * recreation.
	 */
	private boolean progressWanted;
	/**
	 * Decides whether the refresh menu item stays in the options menu. It is true for expandable
	 * playlists.
	 */
	private boolean needRefresh;
	private MenuItem refreshMenuItem;

	/**
	 * Result of Playlist.isExpandable over the track types and files arrays. When true the
	 * playlist goes through the manager service (load, expand, save); when false it is built
	 * directly from resources.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, a service connection or refreshAdapter plays track 0 and then clears the flag.
	 * onCreate starts it as false.
	 */
	private boolean refreshOnResume;
	// What names this screen's own playlist: its manager and the manager's statics, the name its
	// files and asset folder are spelled from, its title and its track arrays. Each of the other
	// screens returns its own.
	protected Class<?> getPlaylistManagerClass() {
		return Audio611797_PlaylistManager.class;
	}

	/**
	 * The prefix spells both the manager's actions and its broadcasts, e.g. prefix + "action.LOAD"
	 * and prefix + "broadcast.PLAYLIST_LOADED". It must match the receiver filter built in
	 * onStart.
	 */
	protected String getPlaylistManagerPrefix() {
		return Audio611797_PlaylistManager.getActionPrefix();
	}

	/**
	 * Used by the offline-play entry to give the AudioService a PendingIntent with which it can
	 * reload this screen's playlist.
	 */
	protected Intent createPlaylistLoadIntent(String filename) {
		return Audio611797_PlaylistManager.createLoadIntent(this, filename);
	}

	/**
	 * onRestart uses this stored status to choose between expanding again and reloading.
	 */
	protected PlaylistState readPlaylistStatus() {
		return Audio611797_PlaylistManager.readStatus(this);
	}

	/**
	 * The manager's static loaded playlist is the hand-off point. expandPlaylist and savePlaylist
	 * put a playlist there before sending their request, and the LOADED and EXPANDED broadcasts
	 * are answered by reading it back.
	 */
	protected Playlist getManagerPlaylist() {
		return Audio611797_PlaylistManager.getLoadedPlaylist();
	}

	protected void setManagerPlaylist(Playlist playlist) {
		Audio611797_PlaylistManager.setLoadedPlaylist(playlist);
	}

	/**
	 * onCreate uses this to avoid starting a second load or expand while the manager is still
	 * busy.
	 */
	protected boolean isPlaylistLoadingOrExpanding() {
		return Audio611797_PlaylistManager.isLoadingOrExpanding(this);
	}

	protected boolean isPlaylistExpanding() {
		return Audio611797_PlaylistManager.isExpanding(this);
	}

	/**
	 * onStop saves only when this returns false, so a save does not overlap a save or expansion
	 * already running.
	 */
	protected boolean isPlaylistSavingOrExpanding() {
		return Audio611797_PlaylistManager.isSavingOrExpanding(this);
	}

	/**
	 * Gives the names of the playlist file (name_playlist.json), the cache file (name_cache.dat)
	 * and the asset folder (name/playlist_0).
	 */
	protected String getScreenName() {
		return "Audio611797";
	}

	/**
	 * The four array ids are passed together to PlaylistBuilder.fromResources and to the manager's
	 * EXPAND request.
	 */
	protected int getTitleId() {
		return R.string.Audio611797_activity_title;
	}

	protected int getTrackFilesId() {
		return R.array.Audio611797_track_files;
	}

	protected int getTrackTitlesId() {
		return R.array.Audio611797_track_titles;
	}

	protected int getTrackDescriptionsId() {
		return R.array.Audio611797_track_descriptions;
	}

	protected int getTrackTypesId() {
		return R.array.Audio611797_track_types;
	}

	/**
	 * Asks the manager to load "<screen name>_playlist.json", e.g. "Audio611797_playlist.json",
	 * passing maxAge in milliseconds. onCreate passes 0 while track info is shown or being
	 * fetched, and 24*60*60*1000 = 86,400,000 otherwise. The reply comes as PLAYLIST_LOADED, or as
	 * PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
	 */
	private void loadPlaylistWithMaxAge(long maxAge) {
		Intent i = new Intent(getPlaylistManagerPrefix() + "action.LOAD", null, this, getPlaylistManagerClass());
		i.putExtra("com.mivorio.dev890831.app1053869.PlaylistManager.extra.FILENAME", getScreenName() + "_playlist.json");
		i.putExtra("com.mivorio.dev890831.app1053869.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(i);
	}

	/**
	 * The track whose info is being fetched. It is saved as the "GettingTrackInfo" parcelable, so
	 * a recreated activity can fetch it again.
	 */
	AudioItem pendingItem;
	/**
	 * The running lookup. The progress dialog's cancel and onDestroy call cancel(true) on it;
	 * showTrackInfo clears it once a result arrives.
	 */
	MetadataTask metadataTask;
	private Playlist playlist;
    /**
     * hasNewHtml compares a stream uri against this value. A live item whose uri equals it is not
     * fetched, and its dialog shows only the title and description. It is saved and restored under
     * "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * Contents of the track info dialog, filled by showTrackInfo and read by onPrepareDialog. They
     * are saved in onSaveInstanceState so a recreated activity can show the same dialog again.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    private View trackInfoView;

	/**
	 * Each flag decides whether its entry is added in onCreatePlaylistItemMenu and is checked
	 * again when the entry is handled.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * One Toast is reused, so quick mode changes replace its text instead of queueing a new toast
	 * for each.
	 */
	private Toast toast = null;

	/**
	 * Replaced by applyThemeColors, which onCreate calls and onToolbarSwatchReady calls again.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	private int toolbarColor;

	/**
	 * Static, so all instances of this screen share one checker for isParentReachable.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	// context menu handler
	@Override
	public final void onCreatePlaylistItemMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(menuGroupTrackInfo, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs a device with a phone type; setAsRingtoneOrSound refuses
            // ringtones without one as well.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(menuSetRingtone, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(menuSetNotification, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(menuSetAlarm, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(menuShare, position, 0, R.string.audio_context_menu_share);
            }
            // The cache entries appear only where their handlers in onContextItemSelected act.
            if (item != null && item.isDownloadable() && !item.type.isLive() && (audioCacheService == null || !audioCacheService.isCached(item.uri))) {
                menu.add(menuPlay, position, 0, R.string.audio_context_menu_play_offline);
                menu.add(menuDownload, position, 0, R.string.audio_context_menu_download);
            }
            // CacheItem.empty() stands in when there is no item or cache service, so the status,
            // size and saved tests below need no null checks.
            CacheItem cacheItem = (item != null && audioCacheService != null) ? audioCacheService.getItem(item.uri) : CacheItem.empty();
            if (cacheItem.status == CacheItem.Status.QUEUED || cacheItem.status == CacheItem.Status.DOWNLOADING) {
                menu.add(menuCancelDownload, position, 0, R.string.audio_context_menu_cancel_download);
            }
            // Pause and stop are offered only on the row that is the current track of the playlist
            // the service is playing.
            if (audioService != null && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                menu.add(menuItemTogglePause, position, 0, R.string.audio_context_menu_pause);
                menu.add(menuItemStop, position, 0, R.string.audio_context_menu_stop);
            }
            // Clearing is offered only when the cache records a size above 0 for this item.
            if (audioService != null && cacheItem.size > 0) {
                menu.add(menuItemClearCache, position, 0, R.string.audio_context_menu_clear_cache);
            }
            if (cacheItem.saved) {
                menu.add(menuItemDeleteFile, position, 0, R.string.audio_context_menu_delete_file);
            }
        }
    }

	@Override
	public final void onPlaylistItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
	}

	/**
	 * Context menu group ids. The group carries the action, while the item id carries the row
	 * position.
	 */
	private static final int menuSetRingtone = 1;
	private static final int menuSetNotification = 2;
	private static final int menuSetAlarm = 3;
	private static final int menuShare = 4;
	private static final int menuGroupTrackInfo = 6;
	private static final int menuPlay = 11;
	private static final int menuDownload = 12;
	private static final int menuCancelDownload = 13;
	private static final int menuListDownloadedFiles = 14;
	private static final int menuItemRemoveCache = 15;
	private static final int menuItemTogglePause = 16;
	private static final int menuItemStop = 17;
	private static final int menuItemClearCache = 18;
	private static final int menuItemDeleteFile = 19;

	/**
	 * Decodes entries built by onCreatePlaylistItemMenu: the group is the action and the item id
	 * is the row. An item id of -1 and any unknown group go to super. Every handled group returns
	 * true, even when its guard prevented any action.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();

		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
			case menuGroupTrackInfo:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						// Storing the item before showDialog matters because onPrepareDialog for
						// the progress dialog reads pendingItem to start the lookup.
						pendingItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;

			case menuSetRingtone:
				if (ringtoneEnabled) {
					// Each sound action first needs write-settings access. Without it the system
					// settings screen is opened, and onActivityResult continues to the storage
					// permission check in checkPermissionAndSetRingtone.
					if (!canWriteSettings()) {
						requestWriteSettingsPermission(REQUEST_SET_RINGTONE, position);
					}
					else {
						checkPermissionAndSetRingtone(REQUEST_SET_RINGTONE, position);
					}
				}
				break;

			case menuSetNotification:
				if (notificationEnabled) {
					if (!canWriteSettings()) {
						requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION, position);
					}
					else {
						checkPermissionAndSetRingtone(REQUEST_SET_NOTIFICATION, position);
					}
				}
				break;

			case menuSetAlarm:
				if (alarmEnabled) {
					if (!canWriteSettings()) {
						requestWriteSettingsPermission(REQUEST_SET_ALARM, position);
					}
					else {
						checkPermissionAndSetRingtone(REQUEST_SET_ALARM, position);
					}
				}
				break;

			case menuShare:
				if (shareEnabled) {
					Intent shareIntent = null;

					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							// The share text is built from the row's item through
							// buildNowPlayingText, which already wraps it in the listening_to
							// string.
							String nowPlaying = buildNowPlayingText(audioItem);
							if (nowPlaying.length() == 0) {
								nowPlaying = getString(R.string.listening_to, ArtUtils.getAppName(this, themeColor));
							}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;

			case menuPlay:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                        // Offline play downloads the track and then plays it. A PLAY intent for
                        // the AudioService, carrying index, playlist id, manager prefix, title and
                        // a reload PendingIntent, is wrapped in a PendingIntent that the cache
                        // service fires after downloading. Each PendingIntent gets its own code
                        // from RequestCodes.next().
                        int requestCode = RequestCodes.next();
                        String itemTitle = audioItem.title;

                        Intent i = new Intent("com.mivorio.dev890831.app1053869.audio.action.PLAY", null, this, AudioService.class);
                        i.putExtra("com.mivorio.dev890831.app1053869.extra.TRACK_INDEX", position);
                        i.putExtra("com.mivorio.dev890831.app1053869.extra.PLAYER_TYPE", 0);

                        if (playlist != null) {
                            i.putExtra("com.mivorio.dev890831.app1053869.extra.PLAYLIST_ID", playlist.id);
                        }
                        i.putExtra("com.mivorio.dev890831.app1053869.extra.PLAYLIST_MANAGER_PREFIX", getPlaylistManagerPrefix());

                        if (itemTitle != null && !itemTitle.isEmpty()) {
                            i.putExtra("com.mivorio.dev890831.app1053869.extra.TITLE", itemTitle);
                        }

                        Intent loadIntent = createPlaylistLoadIntent(getScreenName() + "_playlist.json");
                        i.putExtra("com.mivorio.dev890831.app1053869.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, i, 0);

                        if (autoplayIntent != null) {
                            // A bound cache service is called directly. Otherwise the same request
                            // goes out as a DOWNLOAD intent with AUTOPLAY true and the autoplay
                            // PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(audioItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev890831.app1053869.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev890831.app1053869.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev890831.app1053869.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev890831.app1053869.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(cacheIntent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
				}
				break;

			case menuDownload:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
						// A plain download: the bound service if there is one, otherwise a
						// DOWNLOAD intent with AUTOPLAY false.
						if (audioCacheService != null) {
							audioCacheService.downloadItem(audioItem.uri);
						}
						else {
							Intent i = new Intent("com.mivorio.dev890831.app1053869.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							i.putExtra("com.mivorio.dev890831.app1053869.extra.FROM_URI", audioItem.uri);
                            i.putExtra("com.mivorio.dev890831.app1053869.extra.AUTOPLAY", false);
							startService(i);
						}
					}
				}
				break;

			case menuCancelDownload:
				// Cancelling needs the bound cache service; there is no intent fallback here.
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;

			case menuListDownloadedFiles:
			case menuItemRemoveCache:
				playTrack(position);
				break;

			// Pausing is sent only when this row is the current index of the playlist the service
			// holds. Retries and auto-resume are switched off first so the service does not
			// restart the track.
			case menuItemTogglePause:
				if (audioService != null && playlist != null) {
					boolean isPlayingThisTrack = false;

					if (playlist.isSame(audioService.getPlaylist())) {
						if (playlist.isCurrentIndex(position)) {
							isPlayingThisTrack = true;
						}
					}

					// If we are not playing this track, this will result in a noop.
					if (isPlayingThisTrack) {
						audioService.retryCount = 0;
						audioService.setAutoResume(false);

						Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(i);
					}
				}
				break;

			case menuItemStop:
				if (audioService != null && playlist != null) {
					boolean isPlayingThisTrack = false;

					if (playlist.isSame(audioService.getPlaylist())) {
						if (playlist.isCurrentIndex(position)) {
							isPlayingThisTrack = true;
						}
					}

					// If we are not playing this track, this will result in a noop.
					if (isPlayingThisTrack) {
						audioService.retryCount = 0;
						audioService.setAutoResume(false);

						Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(i);
					}
				}
				break;

			// Sets the cached size to 0, keyed by playlist.getItemKey. If the row is the current
			// track, it also seeks to 0 first. The adapter is redrawn only when something changed.
			case menuItemClearCache:
				if (audioService != null && playlist != null) {
					boolean isPlayingThisTrack = false;
					boolean changed = false;

					if (playlist.isSame(audioService.getPlaylist())) {
						if (playlist.isCurrentIndex(position)) {
							isPlayingThisTrack = true;
						}
					}

					if (isPlayingThisTrack) {
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);

						if (audioCacheService != null) {
							audioCacheService.setItemSize(playlist.getItemKey(position), 0);
						}
						changed = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setItemSize(playlist.getItemKey(position), 0);
						changed = true;
					}

					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			// Deleting goes to the bound cache service, or to a DELETE intent for the item's uri
			// when there is none.
			case menuItemDeleteFile:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteItem(audioItem.uri);
						}
						else {
							Intent i = new Intent("com.mivorio.dev890831.app1053869.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							i.putExtra("com.mivorio.dev890831.app1053869.extra.FROM_URI", audioItem.uri);
							startService(i);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Checks in turn that external storage is mounted, the playlist and index are valid, the item
	 * is not a live stream and, for ringtones, that the device has a phone. Each failure shows its
	 * own toast. Then SetRingtoneService receives the item, the playlist folder and the
	 * RingtoneManager type. Its outcome comes back to SetRingtoneReceiver.
	 */
	private void setAsRingtoneOrSound(int fileIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(fileIndex) ? playlist.getItem(fileIndex) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLive()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
					else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent i = new Intent(this, SetRingtoneService.class);
                    i.putExtra("com.mivorio.dev890831.app1053869.SetRingtoneService.AUDIO_ITEM", audioItem);
                    i.putExtra("com.mivorio.dev890831.app1053869.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    i.putExtra("com.mivorio.dev890831.app1053869.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(i);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

	/**
	 * Keeps statusText in step with the title view. statusText is saved across recreation and
	 * compared with the no_track string by the receivers and updateSeekBar. The view is looked up
	 * lazily, because onStop clears it.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Looked up on first use; stays null if the layout has no such view, so the text is then
	 * dropped.
	 */
	private void setCurrentTime(String time) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(time);
		}
	}

	private void setTotalTime(String time) {
		if (timeTotalView == null) {
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(time);
		}
	}

	/**
	 * Maps only the three RingtoneManager types to their labels and throws for any other value.
	 * The request codes are converted into those types before this is reached.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int id = 0;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				id = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				id = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(id);
	}

	/**
	 * Puts the current playlist into the manager's static slot before sending SAVE to "<screen
	 * name>_playlist.json", so the manager saves this instance.
	 */
	private void savePlaylist() {
		Intent i = new Intent(getPlaylistManagerPrefix() + "action.SAVE", null, this, getPlaylistManagerClass());
		i.putExtra("com.mivorio.dev890831.app1053869.PlaylistManager.extra.FILENAME", getScreenName() + "_playlist.json");
		setManagerPlaylist(playlist);
		startService(i);
	}

	// Hands a newly loaded playlist to the service, keeping the service's current track.
	private void resumePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureLoaded();
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSame(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							// The uri search is the fallback when the item itself is not found in
							// the new list.
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	/**
	 * Handles the manager's replies. On LOADED and EXPANDED the new playlist takes the stored
	 * shuffle and repeat modes, goes to the service through resumePlaylist, and the list and icons
	 * are redrawn. shouldUpdateService is computed before the playlist field is replaced, because
	 * afterwards isSame would compare against the new list.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ((getPlaylistManagerPrefix() + "broadcast.PLAYLIST_LOADED").equals(action)) {
                boolean shouldUpdateService = audioService != null
                        ? audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist)
                        : false;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = getManagerPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    resumePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // A freshly loaded playlist is saved straight back through the manager. After
                    // an expansion no save is sent here, because the EXPAND request carries
                    // SAVE_AFTER_EXPANDING.
                    savePlaylist();

                    if (shouldUpdateService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updateSeekBar();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            }
			else if ((getPlaylistManagerPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
				// When the manager cannot load a saved playlist, the screen builds it by expansion
				// instead.
				expandPlaylist();
			}
			else if ((getPlaylistManagerPrefix() + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
                boolean shouldUpdateService = audioService != null
                        ? audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist)
                        : false;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = getManagerPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    resumePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (shouldUpdateService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // The spinner stops after an expansion even when no playlist came back.
                stopRefreshAnimation();
            }
			else if ((getPlaylistManagerPrefix() + "broadcast.PLAYLIST_SAVED").equals(action)) {
			}
			else if ((getPlaylistManagerPrefix() + "broadcast.ERROR").equals(action)) {
				// The status extra must name a PlaylistState constant for valueOf. Only
				// ERROR_EXPANDING changes the screen, by stopping the spinner.
				String errorString = intent.getStringExtra("com.mivorio.dev890831.app1053869.PlaylistManager.extra.STATUS");
				if (errorString != null) {
					PlaylistState status = PlaylistState.valueOf(errorString);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR broadcasts from SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean success = "com.mivorio.dev890831.app1053869.SetRingtoneService.RINGTONE_SET".equals(action);
			boolean error = !success && "com.mivorio.dev890831.app1053869.SetRingtoneService.ERROR".equals(action);
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A cache status change redraws the rows, which show each track's status.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Updates the player controls from the service's broadcasts, ignoring all of them unless the
	 * service is playing this screen's playlist. After each state change the whole list is
	 * redrawn.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (isPlayingThisPlaylist()) {
				if ("com.mivorio.dev890831.app1053869.broadcast.STATE_CHANGED".equals(action)) {
					String stateString = intent.getStringExtra("com.mivorio.dev890831.app1053869.extra.STATE");
					// The STATE extra must name a PlaybackState constant for valueOf.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
					switch (state) {
						case Stopped:
							// On Stopped the seek bar and time are reset and blinking stops. The
							// title is cleared unless it already shows the no_track text.
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							updatePlayPauseButtons(false);
							stopBlinking();
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;

						// Preparing shows the service's now-playing text and the pause button
						// before any position is known.
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							stopBlinking();
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							break;

						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);
							stopBlinking();
							break;

						case Paused:
							updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
							break;

						default:
							break;
					}
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.mivorio.dev890831.app1053869.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int seekPosition = intent.getIntExtra("com.mivorio.dev890831.app1053869.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					}
				}
				else if ("com.mivorio.dev890831.app1053869.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String text = intent.getStringExtra("com.mivorio.dev890831.app1053869.extra.NOW_PLAYING_TEXT");

                    if (text != null && text.length() != 0) {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
						}
					}
                    else {
                        text = getString(R.string.no_track);
					}

					setTrackTitle(text);
				}
				else if (!"com.mivorio.dev890831.app1053869.broadcast.TRACK_CHANGED".equals(action)
						&& "com.mivorio.dev890831.app1053869.broadcast.ERROR".equals(action)) {
					String errorText = intent.getStringExtra("com.mivorio.dev890831.app1053869.extra.ERROR_MESSAGE");
					if (errorText != null) {
						setTrackTitle(errorText);
					}
				}
			}
		}
	}

	/**
	 * True only when both the service and the playlist exist and the service's playlist is the
	 * same as this screen's.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist());
	}


	/**
	 * True for a non-null uri that differs from lastBadHtml; a null lastBadHtml therefore accepts
	 * every non-null uri.
	 */
	boolean hasNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Called from the lookup callbacks. The dialog work is posted to the handler so it runs on the
	 * thread that created the activity. It swaps the progress dialog for the info dialog. A real
	 * result, anything other than DownloadResult.none(), adds the song title below the track title
	 * after two line separators and fills the stream status lines. Artist, album and year are
	 * cleared, so those sections stay hidden.
	 */
	void showTrackInfo(final AudioItem item, final DownloadResult result) {
        metadataTask = null;
        pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					String shoutcast = "";
					if (result != null && result != DownloadResult.none()) {
						String newline = System.getProperty("line.separator");

						if (result.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + newline + newline + result.getSongTitle();
						}
						else {
							trackInfoTitle = item.title;
						}

						shoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
								getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newline +
								getString(R.string.metadata_peak_listeners, result.peakListeners) + newline +
								getString(R.string.metadata_max_listeners, result.maxListeners) + newline +
								getString(R.string.metadata_bitrate, result.bitrate);
					}
					else {
						trackInfoTitle = item.title;
					}

					trackInfoShoutcast = shoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";

					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
				}
			});
		}
	}

	/**
	 * Applies a repeat mode to the service, to the playlist and to the icon, then stores it under
	 * REPEAT_MODE with commit, which writes before returning. A null or empty message shows no
	 * toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);

		SharedPreferences prefs = getModePreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE, mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OFF and the default case use the secondary color. ONE_TRACK and ALL_TRACKS end with the
	 * primary color, because the final setColorFilter replaces any filter set inside the switch.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView icon = (ImageView) findViewById(R.id.indicator_repeat);
		if (icon != null) {
			int newColor = primaryColor;

			switch (mode) {
				case OFF:
					icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					newColor = secondaryColor;
					break;

				case ONE_TRACK:
					icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					break;

				case ALL_TRACKS:
					icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					icon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					newColor = primaryColor;
					break;

				default:
					icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			icon.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets the mode on the activity's playlist and on the service's playlist, shuffling each when
	 * the mode is SHUFFLE. The service's list is shuffled again only when its order differs from
	 * ours. The mode is then stored under PLAYLIST_MODE.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
            	if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }

		updateShuffleIcon(mode);

		SharedPreferences prefs = getModePreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}

        if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and only recolors it to the primary color. SEQUENTIAL
	 * resets the drawable and uses the secondary color.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton icon = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (icon != null) {
			int newColor;

			switch (mode) {
				case SHUFFLE:
					newColor = primaryColor;
					break;

				case SEQUENTIAL:
					icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					newColor = secondaryColor;
					break;

				default:
					icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			icon.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private SharedPreferences getModePreferences() {
		return getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Missing keys give SEQUENTIAL here and OFF in loadRepeatMode, so the result is null only when
	 * getModePreferences returns null. A stored name that is not a constant makes valueOf throw.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode mode = null;

		SharedPreferences prefs = getModePreferences();
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		return mode;
	}

	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode mode = null;

		SharedPreferences prefs = getModePreferences();
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		}

		return mode;
	}

	/**
	 * The stored preference wins. The playlist, the service and finally SEQUENTIAL are consulted
	 * only when loadShuffleMode returned null.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = loadShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Same fallback order as getShuffleMode: preference, then playlist, then service, then OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = loadRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				// We default to OFF
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Scrolls to the row saved by saveListState, or to row 0 when nothing was saved.
	 */
	private void restoreListScroll() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt(LIST_INDEX_KEY, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Saves the first fully visible row, using 0 when none is fully visible (-1), plus the
	 * playlist's player state and current index. It is called from onPause and before a refresh.
	 */
	private void saveListState() {
        if (layoutManager != null) {
            int completelyVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (completelyVisiblePosition == -1) {
                completelyVisiblePosition = 0;
            }

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, completelyVisiblePosition);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
		}
	}

	private static final String EVENT_TYPE = "Audio";

	/**
	 * If the refresh menu item does not exist yet, progressWanted stays true, and
	 * onCreateOptionsMenu calls this again once the item is found.
	 */
	private void startRefreshAnimation() {
		progressWanted = true;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressWanted = false;
		}
	}

    private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWanted = false;
	}

	/**
	 * Ignores null or empty text and reuses the single toast instance.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument
	 * (BUTTON_POSITIVE or another). Dismissing the dialog goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Routes the transport controls. Play hands our playlist to the service and starts at its
	 * current index, or 0 with no playlist. Prev and next go to the service only while it plays
	 * this playlist; otherwise they just move our list's current index and redraw the list.
	 * Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK,
	 * ALL_TRACKS, then OFF again.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}

		int controlId = v.getId();

		if (controlId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
                audioService.retryCount = 0;

				Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				i.putExtra("com.mivorio.dev890831.app1053869.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				i.putExtra("com.mivorio.dev890831.app1053869.extra.PLAYER_TYPE", 0);
				startService(i);
			}
		}
		else if (controlId == R.id.pause) {
			if (audioService != null) {
				Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(i);
			}
		}
		else if (controlId == R.id.stop) {
			if (audioService != null) {
				Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(i);
			}
		}
        else if (controlId == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(i);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (controlId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(i);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.PlaylistTrigger.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
		else if (controlId == R.id.indicator_shuffle) {
			Playlist.ShuffleMode mode = getShuffleMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (controlId == R.id.indicator_repeat) {
			Playlist.RepeatMode mode = getRepeatMode();
			switch (mode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;

				default:
					break;
			}
		}
	}

	/**
	 * Display rotation recorded in onCreate.
	 */
	private int lastRotation = -1;

	@Override
	protected String getActivityTypeForAnalytics() {
		return EVENT_TYPE;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(getTitleId());
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Sets up the controls and the list, restores dialog and refresh state from the bundle, and
	 * reads the autoplay extra. Then it provides a playlist. If the manager is idle, an expandable
	 * playlist is loaded through it, while any other is built at once from the resource arrays
	 * with storage path "<screen name>/playlist_0". If the manager is busy, only the expandable
	 * flag and the spinner are restored.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		boolean gettingTrackInfo = false;

		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(getTitleId());

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// The inflated controls keep the id from their own layout rather than the stub's id.
			stub.setInflatedId(View.NO_ID);
			View view = stub.inflate();
			if (view == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1) {
			themeColor = ArtUtils.getDefaultColor(this);
		}

		// Restoring these lets onPrepareDialog rebuild an open info dialog, and lets a lookup that
		// was still running be started again for the saved item.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = pendingItem != null;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressWanted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		refreshOnResume = false;

		if (!isPlaylistLoadingOrExpanding()) {
			playlistExpandable = Playlist.isExpandable(this, getTrackTypesId(), getTrackFilesId());

			if (playlistExpandable) {
				// Track info being shown or fetched gives a max age of 0. Otherwise the limit is
				// one day, 24*60*60*1000 = 86,400,000 ms.
				long maxAge = showingTrackInfo || gettingTrackInfo ? 0 : 24 * 60 * 60 * 1000L;
				needRefresh = true;
				loadPlaylistWithMaxAge(maxAge);
			}
			else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.storagePath = getScreenName() + "/playlist_0";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
						getTrackFilesId(), getTrackTitlesId(),
						getTrackDescriptionsId(), getTrackTypesId());
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.className = getClass().getName();
				playlist = resourceBuilder.build();
				refreshAdapter();
			}
		}
		else {
			// With a saved bundle the restored flags are kept; only a fresh start recomputes them.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, getTrackTypesId(), getTrackFilesId());
				needRefresh = playlistExpandable;
			}

			if (isPlaylistExpanding()) {
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		applyThemeColors(-1);
	}

	/**
	 * The info dialog is created once with its view kept in trackInfoView, and onPrepareDialog
	 * fills it each time it is shown. Closing it either way clears showingTrackInfo, so it is not
	 * restored after recreation. Cancelling the progress dialog cancels the running lookup and
	 * removes the dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						showingTrackInfo = false;
					}
				}).create();
				break;

			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			}

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * For the info dialog, each section (artist, album, year, stream status, description) shows
	 * its heading, divider and text only when its string is non-empty; otherwise all three are
	 * GONE. For the progress dialog, preparing it starts the lookup for pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The saved scroll offset is applied in a posted runnable, after the new
						// text has been laid out.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Restore the scroll position once the dialog has been laid out.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO) {
			// fetchTrackInfo goes first; this screen's version returns false. A live stream with a
			// new uri uses StreamMetadataTask, while one whose uri matches lastBadHtml shows the
			// title only. An asset is read through its file descriptor with AssetMetadataTask, and
			// any other track goes to RemoteMetadataTask by uri. Every result reaches
			// showTrackInfo.
			final AudioItem item = pendingItem;
			if (fetchTrackInfo(item)) {
				return;
			}
			if (item != null) {
				if (item.type.isLive()) {
					if (hasNewHtml(item.uri)) {
						pendingItem = item;
						StreamMetadataTask task = new StreamMetadataTask(new MetadataTask.Listener() {
							@Override
							public void onMetadataReady(DownloadResult result) {
								showTrackInfo(item, result);
							}
						});
						metadataTask = task;
						task.execute(item.uri);
						return;
					}
					showTrackInfo(item, DownloadResult.none());
					return;
				}

				pendingItem = item;
				MetadataTask.Listener listener = new MetadataTask.Listener() {
					@Override
					public void onMetadataReady(DownloadResult result) {
						showTrackInfo(item, result);
					}
				};
				if (item.isAsset()) {
					AssetMetadataTask task = new AssetMetadataTask(listener);
					metadataTask = task;
					try {
						task.execute(openAsset(item));
						return;
					}
					catch (IOException e) {
						e.printStackTrace();
						metadataTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									showTrackInfo(item, null);
								}
							});
						}
						return;
					}
				}

				RemoteMetadataTask task = new RemoteMetadataTask(listener);
				metadataTask = task;
				task.execute(item.uri);
				return;
			}

			// With no item to look up, the progress dialog is removed in a posted runnable.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				});
			}
		}
	}

	/**
	 * The other screens start their own lookup behind the progress dialog here, with their own
	 * callbacks, and return true; this screen looks the item up in onPrepareDialog.
	 */
	protected boolean fetchTrackInfo(AudioItem item) {
		return false;
	}

	/**
	 * The other screens' lookup behind the progress dialog: a live stream's status page goes to
	 * streamListener unless its uri failed before (then the dialog shows the title only), any
	 * other track's tags go to infoCallback. assetFailed is posted when an asset can't be opened,
	 * noItem when there is nothing to look up.
	 */
	void lookUpTrackInfo(final AudioItem item, HtmlFetchTask.Listener streamListener, InfoCallback infoCallback,
			Runnable assetFailed, Runnable noItem) {
		if (item == null) {
			handler.post(noItem);
			return;
		}
		if (item.type.isLive()) {
			if (hasNewHtml(item.uri)) {
				HtmlFetchTask task = new HtmlFetchTask(streamListener);
				metadataTask = task;
				task.execute(item.uri);
			}
			else {
				showTrackInfo(item, DownloadResult.none());
			}
			return;
		}
		// The task receives either the uri string or, for assets, the opened AssetFileDescriptor.
		Object source = item.uri;
		if (item.isAsset()) {
			try {
				source = openAsset(item);
			}
			catch (IOException e) {
				e.printStackTrace();
				handler.post(assetFailed);
				return;
			}
		}
		TrackInfoTask task = new TrackInfoTask(infoCallback);
		metadataTask = task;
		task.execute(source);
	}

	/**
	 * The asset path is built from the playlist folder and the item uri. openFd throws IOException
	 * when the asset cannot be opened, and the callers turn that into a title-only dialog.
	 */
	private AssetFileDescriptor openAsset(AudioItem item) throws IOException {
		return getAssets().openFd(Playlist.assetPath(playlist.folder, item.uri));
	}

	/**
	 * Drops the references to the lookup without cancelling the task.
	 */
	void closeTrackInfoStream() {
		metadataTask = null;
		pendingItem = null;
	}

	void populateStreamHistory() {
		trackInfoScrollY = 0;
	}

	void restorePlaybackAfterPrompt() {
		updateSeekBar();
	}

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * For expandable playlists, coming back to the screen re-syncs with the manager's stored
     * status: EXPANDED triggers a new expansion, SAVED a load with a one-day max age, and any
     * other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resetSession();

            PlaylistState status = readPlaylistStatus();
            if (status == PlaylistState.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistState.SAVED) {
                loadPlaylistWithMaxAge(24 * 60 * 60 * 1000L);
            }
        }
    }

	/**
	 * The scroll offset is read from the live dialog view at save time, so onPrepareDialog can
	 * restore it after recreation.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWanted);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Runs the cache reconciliation off the main thread, reading the activity's fields directly.
	 * For each track with a cache record, the saved flag is dropped when caching is off or the
	 * file is gone. A DOWNLOADED record becomes saved if its file exists, or goes back to NONE if
	 * not. Queued downloads start when allowed. PLAYING or STREAMING records that are not the
	 * current track become STOPPED. It returns true when any record changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio611797 activity;

		@Override
		protected Object doInBackground(Object[] params) {
			boolean needsReload = false;

			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean cacheEnabled = NetworkUtils.isCacheEnabled();
				boolean queuedDownloadAllowed = NetworkUtils.isQueuedDownloadAllowed();

				if (activity.audioService != null) {
					boolean playingThisPlaylist = activity.playlist.isSame(activity.audioService.getPlaylist());
					// When the service plays another playlist, an empty item stands in as the
					// current item for the comparisons below.
					AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					for (int i = 0, count = activity.playlist.size(); i < count; ++i) {
						// Checked on each track, so onStop's cancel(true) ends the loop early.
						if (isCancelled()) {
							break;
						}

						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean activeOnThisPlaylist = audioItem.isSameAs(currentItem);

							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);

								if (cacheItem.saved) {
									// The saved file may have been deleted, in which case the flag is reset.
									if (!cacheEnabled || (activity.audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || !(new File(activity.audioCacheService.getItemPath(cacheItem.fileName))).exists())) {
										activity.audioCacheService.setItemFlag(uri, false);
										needsReload = true;
									}
								}
								else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
									// The cached file may have been deleted, in which case the status is reset.
									if (cacheEnabled && (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getItemPath(cacheItem.fileName))).exists())) {
										activity.audioCacheService.setItemFlag(uri, true);
									}
									else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
									}
									needsReload = true;
								}

								// The status comes from the snapshot fetched before the updates
								// above.
								CacheItem.Status status = cacheItem.status;

								if (queuedDownloadAllowed && status == CacheItem.Status.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
										activity.audioCacheService.downloadItem(audioItem.uri);
									}
								} else if (status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) {
									// We're not playing this item, so reset status to stopped.
									if (!playingThisPlaylist || !activeOnThisPlaylist) {
										activity.audioCacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
										needsReload = true;
									}
								}
							}

							// Finally, if this is the currently playing item, we set its status accordingly.
							if (playingThisPlaylist && activeOnThisPlaylist) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(uri, CacheItem.Status.STREAMING);
									}
									else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.Status.PLAYING);
									}
									needsReload = true;
								}
								else {
									if (activity.audioService.isPaused()) {
										activity.audioCacheService.setItemStatus(uri, CacheItem.Status.PAUSED);
										needsReload = true;
									}
								}
							}
						}
					}
				}
				else {
					// Without the audio service only the on-disk checks run; playback statuses are
					// left untouched.
					for (int i = 0, count = activity.playlist.size(); i < count; ++i) {
						if (isCancelled()) {
							break;
						}

						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;

							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);

								if (cacheItem.saved) {
									if (!cacheEnabled || (activity.audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || !(new File(activity.audioCacheService.getItemPath(cacheItem.fileName))).exists())) {
										activity.audioCacheService.setItemFlag(uri, false);
										needsReload = true;
									}
								}
								else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
									if (cacheEnabled && (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getItemPath(cacheItem.fileName))).exists())) {
										activity.audioCacheService.setItemFlag(uri, true);
									}
									else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
									}
									needsReload = true;
								}
							}
						}
					}
				}
			}

			return needsReload;
		}

		@Override
		protected void onPostExecute(Object result) {
			// The result is the Boolean from doInBackground. The list is redrawn only when
			// something changed and the task was not cancelled.
			Boolean needsReload = (Boolean) result;
			if (!isCancelled() && needsReload) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	/**
	 * Binds the AudioService once per start (bindRequested blocks a second bind while the
	 * connection is pending) and binds the cache service. It registers the four local receivers;
	 * the playlist receiver's actions are spelled with the manager prefix. The closing
	 * updateSeekBar shows the idle state until the service connects.
	 */
	@Override
	public void onStart() {
        super.onStart();

		playerMode = PodcastPreferences.getPlayerMode(this);

		if (!serviceBound && !bindRequested) {
			bindRequested = true;

			Intent intent = new Intent("com.mivorio.dev890831.app1053869.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev890831.app1053869.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent("com.mivorio.dev890831.app1053869.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Create a couple of broadcast receivers to listen to broadcast messages.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.mivorio.dev890831.app1053869.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev890831.app1053869.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev890831.app1053869.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev890831.app1053869.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev890831.app1053869.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.mivorio.dev890831.app1053869.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev890831.app1053869.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
		}

		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev890831.app1053869.AudioCache.broadcast.STATUS_CHANGE");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(cacheReceiver, filter);
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(getPlaylistManagerPrefix() + "broadcast.PLAYLIST_LOADED");
			filter.addAction(getPlaylistManagerPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(getPlaylistManagerPrefix() + "broadcast.PLAYLIST_SAVED");
			filter.addAction(getPlaylistManagerPrefix() + "broadcast.PLAYLIST_EXPANDED");
			filter.addAction(getPlaylistManagerPrefix() + "broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
		}

		updateSeekBar();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache sync, unbinds both services and unregisters the receivers. The cached title view and
	 * seek bar are dropped, which also stops progressUpdater from re-posting itself.
	 */
	@Override
	public void onStop() {
		super.onStop();

        if (playlistExpandable && !isPlaylistSavingOrExpanding()) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// bindRequested is reset only together with an actual unbind. It stays set from the bind
		// until then, also before the connection arrives and after the service disconnected.
		if (serviceBound || bindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * Each run flips the elapsed time between visible and invisible. The Paused state starts it,
	 * and stopBlinking stops it and leaves the time visible.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				if (timeBlinkOn) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				timeBlinkOn = !timeBlinkOn;
			}
		}
	});

	private boolean timeBlinkOn = false;

	/**
	 * Created on the thread that constructs the activity. The lookup callbacks post dialog changes
	 * through it.
	 */
	private final Handler handler = new Handler();

	/**
	 * Does nothing until the time view has been looked up, since the view must be made visible
	 * again after the blinker stops.
	 */
	private void stopBlinking() {
		if (blinker != null && timeCurrentView != null) {
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The parent screens' class names come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * A swatch of -1 leaves the controls' background alone; the icon colors are always reapplied.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int themeColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;

			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(themeColor);
	}

	/**
	 * With color -1 the primary color comes from the toolbar theme's icon color, otherwise from
	 * the argument. The secondary color is derived from the primary one through the same theme, or
	 * equals it when the theme has none. Transport buttons, title and times use the primary color;
	 * the shuffle and repeat indicators start with the secondary color until their update methods
	 * recolor them by mode.
	 */
	private void applyThemeColors(int color) {
		int toolbarTheme;

		if (color == -1) {
			toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				primaryColor = ThemeUtils.getIconColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		}
		else {
			primaryColor = color;
		}

		secondaryColor = primaryColor;

		toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			secondaryColor = ThemeUtils.getSecondaryIconColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
		}

		ImageView icon;

		icon = (ImageView) findViewById(R.id.play);
		if (icon != null) {
			icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView) findViewById(R.id.pause);
		if (icon != null) {
			icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(primaryColor);
		}
		titleView = (TextView) findViewById(R.id.time_current);
		if (titleView != null) {
			titleView.setTextColor(primaryColor);
		}
		icon = (ImageView) findViewById(R.id.prev);
		if (icon != null) {
			icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView) findViewById(R.id.next);
		if (icon != null) {
			icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView) findViewById(R.id.indicator_shuffle);
		if (icon != null) {
			icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView) findViewById(R.id.indicator_repeat);
		if (icon != null) {
			icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		titleView = (TextView) findViewById(R.id.time_total);
		if (titleView != null) {
			titleView.setTextColor(primaryColor);
		}
	}

	/**
	 * Checks the submenu items that match the stored shuffle and repeat modes, so the radio groups
	 * agree with the indicator icons.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem groupItem = menu.findItem(R.id.shuffle_mode);
		if (groupItem != null) {
			SubMenu groupMenu = groupItem.getSubMenu();
			if (groupMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int id;

				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					id = R.id.shuffle_mode_off;
				}
				else {
					id = R.id.shuffle_mode_on;
				}
				MenuItem item = groupMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		groupItem = menu.findItem(R.id.repeat_mode);
		if (groupItem != null) {
			SubMenu groupMenu = groupItem.getSubMenu();
			if (groupMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int id = R.id.repeat_mode_off;

				switch (repeatMode) {
					case OFF:
						id = R.id.repeat_mode_off;
						break;

					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;

					default:
						break;
				}
				MenuItem item = groupMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The share action is pinned to the toolbar when enabled and removed otherwise. The refresh
	 * item is kept and remembered only when needRefresh is set, and a spinner requested earlier
	 * starts as soon as the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (progressWanted) {
				startRefreshAnimation();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Repeat choices need a playlist; without one they fall through to super. Share builds the
	 * text from the service when it is prepared (now-playing title plus a shareable uri),
	 * otherwise from the playlist's current item, and as a last resort names the app. For example,
	 * title "Song" with a shareable uri gives the listening_to text for "Song", then a space and
	 * the uri.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();

		boolean processed = true;

		if (itemId == R.id.repeat_mode_off) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			}
			else {
				processed = false;
			}
		}
		else if (itemId == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			}
			else {
				processed = false;
			}
		}
		else if (itemId == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			}
			else {
				processed = false;
			}
		}
		else if (itemId == R.id.shuffle_mode_off) {
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			processed = false;
		}
		else if (itemId == R.id.shuffle_mode_on) {
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			processed = false;
		}
		else if (itemId == R.id.goto_current_track) {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		}
		else if (itemId == R.id.refresh) {
			// The scroll position is saved before the expansion replaces the list, so
			// refreshAdapter can restore it.
			saveListState();
			expandPlaylist();
		}
		else if (itemId == R.id.stop) {
			if (audioService != null) {
				Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(i);
			}
		}
		else if (itemId == R.id.share) {
			String nowPlaying = "";

			if (audioService != null && audioService.isPrepared()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					nowPlaying = getString(R.string.listening_to, title);
				}

				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null) {
					if (currentItem.hasShareableUri()) {
						if (nowPlaying.length() > 0) {
							nowPlaying += " ";
						}
						nowPlaying += currentItem.uri;
					}
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1) {
				nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
			}

			if (nowPlaying.length() == 0) {
				nowPlaying = getString(R.string.listening_to, ArtUtils.getAppName(this, themeColor));
			}

			Intent i = new Intent(Intent.ACTION_SEND);
			i.setType("text/plain");
			i.putExtra(Intent.EXTRA_TEXT, nowPlaying);

			startActivity(i);
		}
		else {
			processed = false;
		}

		if (processed) {
			return true;
		}
		else {
			return super.onOptionsItemSelected(item);
		}
	}

	// process the back button
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Saves the scroll position and player state every time the screen leaves the foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();
        saveListState();
		retainedInstance = false;
	}

	/**
	 * Mirrors the title text; see setTrackTitle.
	 */
	private String statusText;

	/**
	 * If storage permission is already granted, the sound is set at once and the pending values
	 * are cleared. Otherwise the permission is requested with the same request code, after a
	 * rationale dialog when the platform asks for one, and onRequestPermissionsResult finishes the
	 * job using pendingPosition.
	 */
	private void checkPermissionAndSetRingtone(int requestCode, int position) {
		// The request code and position are kept so the permission or settings callback can resume
		// later. -1 in either means nothing pending.
		pendingPermissionRequestCode = requestCode;
		pendingPosition = position;

		int hasWritePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (hasWritePermission != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								switch (i) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio611797.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequestCode);
										break;

									default:
										pendingPermissionRequestCode = -1;
										pendingPosition = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								pendingPermissionRequestCode = -1;
								pendingPosition = -1;
							}
						}
				);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			switch (requestCode) {
				case REQUEST_SET_RINGTONE:
					setAsRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_SET_NOTIFICATION:
					setAsRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_SET_ALARM:
					setAsRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingPermissionRequestCode = -1;
			pendingPosition = -1;
		}
	}

	/**
	 * Opens the system screen that grants write-settings access to this package. The answer comes
	 * back to onActivityResult under REQUEST_WRITE_SETTINGS. Any button other than OK, or a
	 * cancel, clears the pending values.
	 */
	private void requestWriteSettingsPermission(int requestCode, int position) {
		pendingPermissionRequestCode = requestCode;
		pendingPosition = position;

		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						switch (i) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev890831.app1053869"));
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
								break;

							default:
								pendingPermissionRequestCode = -1;
								pendingPosition = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingPermissionRequestCode = -1;
						pendingPosition = -1;
					}
				}
		);
	}

	/**
	 * An empty grantResults array, or a denial, leaves the sound unset. The pending values are
	 * cleared in every case, including codes passed on to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_SET_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneOrSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_SET_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneOrSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_SET_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneOrSound(pendingPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionRequestCode = -1;
		pendingPosition = -1;
	}

	/**
	 * Before Android M no write-settings access is needed, so this returns true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * After the settings screen, access is checked again. If granted, the pending request
	 * continues into the storage permission check; if not, it is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_WRITE_SETTINGS:
				if (canWriteSettings()) {
					if (pendingPermissionRequestCode != -1 && pendingPosition != -1) {
						checkPermissionAndSetRingtone(pendingPermissionRequestCode, pendingPosition);
					}
				}
				else {
					pendingPermissionRequestCode = -1;
					pendingPosition = -1;
				}
				break;
			default:
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
	/**
	 * A missing TelephonyManager counts as having phone service; PHONE_TYPE_NONE does not.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		else {
			return true;
		}
	}
	/**
	 * Cancels any running lookup and drops the service reference before the activity is destroyed.
	 */
	@Override
	public void onDestroy() {
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
        pendingItem = null;
        audioService = null;

		super.onDestroy();
	}

	@Override
	protected void onUserLeaveHint() {

	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Finds the seek bar again on each call. While the service plays this playlist, the bar is
	 * enabled and set to the track's duration, the title is refilled if it is empty or shows
	 * no_track, a position or duration of -1 shows as "0:00", progressUpdater is scheduled 1000 ms
	 * ahead while playing, and dragging seeks the service. Otherwise everything is reset to the
	 * no-track state and the list is redrawn.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());

					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int progress = audioService.getCurrentPosition();

					if (progress != -1) {
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.format(progress));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					}
					else {
						setTotalTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");

				setTrackTitle(getString(R.string.no_track));

				stopBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Exactly one of the two buttons is visible: pause while the service plays this playlist, play
	 * in every other case.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean playing = isPlaying && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Re-posts itself every 1000 ms while the service is playing, and stops once playback stops or
	 * onStop has cleared seekBar.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null && seekBar != null) {
				int progress = audioService.getCurrentPosition();
				if (progress != -1) {
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.format(progress));
				}
				else {
					seekBar.setProgress(progress);
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Builds "title (artist, album, year)", listing only the parts that are present; for example
	 * artist "A" and album "B" give "Song (A, B)". A shareable uri is appended after a space.
	 * Without a title the uri alone is used. The result is always wrapped in the listening_to
	 * string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text = "";

		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				String title = item.title;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					String rest = "";

					if (hasArtist) {
						rest += artist;
						if (hasAlbum) {
							rest += ", " + album;
						}
						if (hasYear) {
							rest += ", " + year;
						}
					}
					else if (hasAlbum) {
						rest += album;
						if (hasYear) {
							rest += ", " + year;
						}
					}
					else if (hasYear) {
						rest += year;
					}

					title += " (" + rest + ")";
				}

				text = title;
				if (item.hasShareableUri()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.uri;
				}
			}
			else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, text);
	}

	/**
	 * Creates the adapter with this screen's row layout the first time, and later just swaps its
	 * playlist. It then restores the scroll position. A pending autoplay runs only if the service
	 * is stopped, or paused on a different playlist. autoPlayTrack is cleared whether or not it
	 * played, and the method returns early when neither autoplay nor refreshOnResume is pending.
	 */
	protected void refreshAdapter() {
        if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio611797));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListScroll();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isPlaylistTheSame = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistTheSame)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (refreshOnResume) {
                boolean isPlaylistTheSame = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistTheSame)) {
					playTrack(0);
				}
			} else {
				return;
			}

			refreshOnResume = false;
		}
	}

	private int autoPlayTrack = -1;

	/**
	 * Sets the playlist's current index first, then looks the item up through the adapter. Without
	 * an item or a service nothing is sent. The PLAY intent carries the index. If the service is
	 * not bound, the same intent is used to bind it, and the connection callback refreshes the UI;
	 * otherwise updateSeekBar does it now.
	 */
	private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);

            Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            i.putExtra("com.mivorio.dev890831.app1053869.extra.TRACK_INDEX", index);
            startService(i);

            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
	}

	/**
	 * Puts an empty playlist, carrying the current modes and class name, into the manager's slot,
	 * then sends EXPAND with the four array ids, the file name and SAVE_AFTER_EXPANDING. The
	 * refresh spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast arrives.
	 */
	private void expandPlaylist() {
		Intent i = new Intent(getPlaylistManagerPrefix() + "action.EXPAND", null, getApplicationContext(), getPlaylistManagerClass());

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.storagePath = getScreenName() + "/playlist_0";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        setManagerPlaylist(builder.build());

		i.putExtra("com.mivorio.dev890831.app1053869.PlaylistManager.extra.FILES_RES_ID", getTrackFilesId());
		i.putExtra("com.mivorio.dev890831.app1053869.PlaylistManager.extra.TITLES_RES_ID", getTrackTitlesId());
		i.putExtra("com.mivorio.dev890831.app1053869.PlaylistManager.extra.DESCRIPTIONS_RES_ID", getTrackDescriptionsId());
		i.putExtra("com.mivorio.dev890831.app1053869.PlaylistManager.extra.TRACK_TYPES_RES_ID", getTrackTypesId());
		i.putExtra("com.mivorio.dev890831.app1053869.PlaylistManager.extra.FILENAME", getScreenName() + "_playlist.json");
		i.putExtra("com.mivorio.dev890831.app1053869.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(i);

		startRefreshAnimation();
	}
}
