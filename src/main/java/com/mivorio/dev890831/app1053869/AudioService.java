package com.mivorio.dev890831.app1053869;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Plays the tracks of one playlist through MediaPlayer. Commands arrive as start intents, and
 * every change is told to the screens by local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener, AudioManager.OnAudioFocusChangeListener {

	public enum PlaybackState {
		Stopped, Preparing, Playing, Paused
	}

	private static final String ACTION_PLAY = "com.mivorio.dev890831.app1053869.audio.action.PLAY";
	private static final String ACTION_PAUSE = "com.mivorio.dev890831.app1053869.audio.action.PAUSE";
	private static final String ACTION_STOP = "com.mivorio.dev890831.app1053869.audio.action.STOP";
	private static final String ACTION_PREVIOUS = "com.mivorio.dev890831.app1053869.audio.action.PREVIOUS";
	private static final String ACTION_NEXT = "com.mivorio.dev890831.app1053869.audio.action.NEXT";

	private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev890831.app1053869.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev890831.app1053869.extra.PLAYER_TYPE";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev890831.app1053869.extra.PLAYLIST_ID";
	private static final String EXTRA_TITLE = "com.mivorio.dev890831.app1053869.extra.TITLE";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev890831.app1053869.extra.PLAYLIST_LOAD_INTENT";
	private static final String EXTRA_STATE = "com.mivorio.dev890831.app1053869.extra.STATE";
	private static final String EXTRA_SEEK_POSITION = "com.mivorio.dev890831.app1053869.extra.SEEK_POSITION";
	private static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev890831.app1053869.extra.NOW_PLAYING_TEXT";
	private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev890831.app1053869.extra.ERROR_MESSAGE";

	private static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev890831.app1053869.broadcast.STATE_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev890831.app1053869.broadcast.POSITION_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev890831.app1053869.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev890831.app1053869.broadcast.TRACK_CHANGED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev890831.app1053869.broadcast.ERROR";

	// The download cache every screen shares.
	static final String CACHE_FILE = "audio_cache.dat";

	/**
	 * A track that fails to prepare is tried again while retryCount is below this, then reported
	 * by an ERROR broadcast.
	 */
	static final int MAX_RETRIES = 3;

	// The running service, reached by the playlist managers through the static calls below.
	private static volatile WeakReference<AudioService> runningService = new WeakReference<AudioService>(null);

	public int retryCount;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private LocalBroadcastManager broadcastManager;
	private AudioManager audioManager;
	private MediaPlayer player;
	private PlaybackState state = PlaybackState.Stopped;
	private Playlist playlist;
	private AudioItem currentItem;
	private boolean streaming;
	private int playerType;
	// Set while a loss of audio focus holds playback paused, so that regaining it resumes.
	private boolean autoResume;
	private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

	// A PLAY for a playlist the service does not hold waits here until that playlist arrives.
	private String pendingPlaylistId;
	private int pendingIndex;
	private String pendingTitle;
	private PendingIntent pendingLoadIntent;

	/**
	 * Called by the playlist managers, from their worker threads, whenever they have loaded a
	 * playlist.
	 */
	public static void playlistLoaded(final Playlist arrived) {
		final AudioService service = runningService.get();
		if (service != null && arrived != null) {
			service.handler.post(new Runnable() {
				@Override
				public void run() {
					service.playlistArrived(arrived);
				}
			});
		}
	}

	/**
	 * Called by the playlist managers after an expand, with the playlist as it was before. A PLAY
	 * waiting for that playlist asks once more for the saved file, queued behind the manager's save
	 * of the expanded copy.
	 */
	public static void playlistExpanded(final Playlist playlist) {
		final AudioService service = runningService.get();
		if (service != null && playlist != null) {
			service.handler.post(new Runnable() {
				@Override
				public void run() {
					if (playlist.id != null && playlist.id.equals(service.pendingPlaylistId) && service.pendingLoadIntent != null) {
						PendingIntent loadIntent = service.pendingLoadIntent;
						service.pendingLoadIntent = null;
						service.sendLoadIntent(loadIntent);
					}
				}
			});
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		runningService = new WeakReference<AudioService>(this);
	}

	@Override
	public void onDestroy() {
		if (runningService.get() == this) {
			runningService = new WeakReference<AudioService>(null);
		}
		handler.removeCallbacksAndMessages(null);
		if (player != null) {
			player.release();
			player = null;
		}
		audioManager.abandonAudioFocus(this);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);

			if (ACTION_PLAY.equals(action)) {
				handlePlay(intent);
			}
			else if (ACTION_PAUSE.equals(action)) {
				togglePause();
			}
			else if (ACTION_STOP.equals(action)) {
				pendingPlaylistId = null;
				stopPlayback();
			}
			else if (ACTION_PREVIOUS.equals(action)) {
				if (playlist != null && playlist.previous()) {
					retryCount = 0;
					prepareTrack(playlist.getCurrentIndex());
				}
			}
			else if (ACTION_NEXT.equals(action)) {
				if (playlist != null && playlist.next(Playlist.PlaylistTrigger.MANUAL)) {
					retryCount = 0;
					prepareTrack(playlist.getCurrentIndex());
				}
			}
		}
		return START_NOT_STICKY;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public PlaybackState getState() {
		return state;
	}

	public boolean isPrepared() {
		return state == PlaybackState.Playing || state == PlaybackState.Paused;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/**
	 * True while the current track comes from its URL rather than from an asset or a downloaded
	 * file.
	 */
	public boolean isStreaming() {
		return streaming;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	/**
	 * The current track's title, its URI when it has no title, or "" without a track.
	 */
	public String getNowPlayingText() {
		if (currentItem == null) {
			return "";
		}
		if (currentItem.title != null && currentItem.title.length() > 0) {
			return currentItem.title;
		}
		return currentItem.uri != null ? currentItem.uri : "";
	}

	public int getDuration() {
		return isPrepared() ? player.getDuration() : -1;
	}

	public int getCurrentPosition() {
		return isPrepared() ? player.getCurrentPosition() : -1;
	}

	public void seekTo(int millis) {
		if (isPrepared()) {
			player.seekTo(millis);
		}
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	public void setAutoResume(boolean autoResume) {
		this.autoResume = autoResume;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : repeatMode;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		repeatMode = mode;
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	private void handlePlay(Intent intent) {
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
		String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);

		if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
			// The playlist is asked for through the load intent the sender packed. The track
			// starts in playlistArrived.
			pendingPlaylistId = playlistId;
			pendingIndex = index;
			pendingTitle = intent.getStringExtra(EXTRA_TITLE);
			pendingLoadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
			if (pendingLoadIntent != null) {
				sendLoadIntent(pendingLoadIntent);
			}
			return;
		}

		pendingPlaylistId = null;
		playTrack(index);
	}

	private void sendLoadIntent(PendingIntent loadIntent) {
		try {
			loadIntent.send();
		}
		catch (PendingIntent.CanceledException e) {
			pendingPlaylistId = null;
			broadcastError(getString(R.string.unable_to_play_track, pendingTitle != null ? pendingTitle : ""));
		}
	}

	private void playlistArrived(Playlist arrived) {
		if (pendingPlaylistId == null || !pendingPlaylistId.equals(arrived.id)) {
			return;
		}
		pendingPlaylistId = null;

		// The index was taken from the list the sender showed. A loaded copy in another order is
		// searched for the title instead.
		int index = pendingIndex;
		AudioItem item = arrived.getItem(index);
		if (pendingTitle != null && (item == null || !pendingTitle.equals(item.title))) {
			for (int i = 0; i < arrived.size(); i++) {
				if (pendingTitle.equals(arrived.getItem(i).title)) {
					index = i;
					break;
				}
			}
		}

		setPlaylist(arrived);
		retryCount = 0;
		playTrack(index);
	}

	/**
	 * A PLAY of the track already prepared resumes it. An index of -1, a playlist without a
	 * current track, starts the first.
	 */
	private void playTrack(int index) {
		if (playlist == null) {
			return;
		}
		if (index == -1) {
			index = 0;
		}
		AudioItem item = playlist.getItem(index);
		if (item == null) {
			return;
		}

		if (isPrepared() && AudioItem.areSame(item, currentItem)) {
			playlist.setCurrentIndex(index);
			if (state == PlaybackState.Paused) {
				resume();
			}
			else {
				playlist.playerState = state;
			}
			return;
		}

		prepareTrack(index);
	}

	private void prepareTrack(int index) {
		AudioItem item = playlist.getItem(index);
		if (item == null) {
			return;
		}
		playlist.setCurrentIndex(index);
		currentItem = item;

		if (player == null) {
			player = new MediaPlayer();
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			player.setOnPreparedListener(this);
			player.setOnCompletionListener(this);
			player.setOnErrorListener(this);
			player.setOnSeekCompleteListener(this);
		}
		else {
			player.reset();
		}

		setState(PlaybackState.Preparing);
		broadcastManager.sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
		Intent text = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		text.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
		broadcastManager.sendBroadcast(text);

		try {
			setDataSource(item);
			player.prepareAsync();
		}
		catch (IOException e) {
			prepareFailed();
		}
		catch (RuntimeException e) {
			prepareFailed();
		}
	}

	private void setDataSource(AudioItem item) throws IOException {
		if (item.isAsset()) {
			AssetFileDescriptor fd = getAssets().openFd(Playlist.assetPath(playlist.folder, item.uri));
			try {
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			}
			finally {
				fd.close();
			}
			streaming = false;
			return;
		}

		AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
		if (!item.type.isLive() && cache != null && cache.isDownloaded(item.uri)) {
			player.setDataSource(cache.getPath(item.uri));
			streaming = false;
		}
		else {
			player.setDataSource(item.uri);
			streaming = true;
		}
	}

	/**
	 * Tries the current track again, on the next pass of the main loop, until retryCount reaches
	 * MAX_RETRIES. Then playback stops and ERROR names the track.
	 */
	private void prepareFailed() {
		final AudioItem failed = currentItem;
		if (retryCount < MAX_RETRIES) {
			retryCount++;
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Skipped when another command has moved on in the meantime.
					if (state == PlaybackState.Preparing && currentItem == failed) {
						prepareTrack(playlist.getCurrentIndex());
					}
				}
			});
			return;
		}

		player.reset();
		setState(PlaybackState.Stopped);
		broadcastError(getString(R.string.unable_to_play_track, getNowPlayingText()));
	}

	private void togglePause() {
		if (state == PlaybackState.Playing) {
			player.pause();
			setState(PlaybackState.Paused);
		}
		else if (state == PlaybackState.Paused) {
			resume();
		}
	}

	private void resume() {
		requestFocus();
		player.start();
		setState(PlaybackState.Playing);
	}

	private void stopPlayback() {
		if (state == PlaybackState.Stopped) {
			return;
		}
		if (player != null) {
			player.reset();
		}
		audioManager.abandonAudioFocus(this);
		autoResume = false;
		setState(PlaybackState.Stopped);
	}

	private void requestFocus() {
		audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		requestFocus();
		mp.start();
		setState(PlaybackState.Playing);
	}

	/**
	 * The playlist picks the next track by its repeat and shuffle modes. Where it has none,
	 * playback stops.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (playlist != null && playlist.next(Playlist.PlaylistTrigger.AUTOMATIC)) {
			retryCount = 0;
			prepareTrack(playlist.getCurrentIndex());
		}
		else {
			stopPlayback();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		if (state == PlaybackState.Preparing) {
			prepareFailed();
		}
		else {
			player.reset();
			setState(PlaybackState.Stopped);
			broadcastError(getString(R.string.unable_to_play_track, getNowPlayingText()));
		}
		// Handled here, so MediaPlayer does not also call onCompletion.
		return true;
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
		intent.putExtra(EXTRA_SEEK_POSITION, getCurrentPosition());
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * A passing loss of focus pauses and marks autoResume, so focus regained resumes. A lasting
	 * loss pauses for good. The screens clear autoResume whenever the user gives a command.
	 */
	@Override
	public void onAudioFocusChange(int focusChange) {
		switch (focusChange) {
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				if (state == PlaybackState.Playing) {
					player.pause();
					setState(PlaybackState.Paused);
					autoResume = true;
				}
				break;

			case AudioManager.AUDIOFOCUS_LOSS:
				autoResume = false;
				if (state == PlaybackState.Playing) {
					player.pause();
					setState(PlaybackState.Paused);
				}
				break;

			case AudioManager.AUDIOFOCUS_GAIN:
				if (autoResume && state == PlaybackState.Paused) {
					autoResume = false;
					resume();
				}
				break;

			default:
				break;
		}
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			playlist.playerState = newState;
		}
		Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, newState.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String message) {
		Intent intent = newBroadcast(BROADCAST_ERROR);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		broadcastManager.sendBroadcast(intent);
	}

	private static Intent newBroadcast(String action) {
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}
}
