/*
 * Tests Audio611819's row context menu for setting a track as ringtone, notification or alarm
 * sound, and SetRingtoneService, which is run by hand on the intent the screen started.
 * FakeMediaStore is registered under the "media" authority and keeps every inserted row, and a
 * local receiver records each result broadcast with the prefix removed. A test first calls open,
 * which sets the write-settings op and the storage grant before launch, then select, then started
 * to fetch the service intent, then runService to handle it on the test thread. Permission prompts
 * are answered by handing results back to the screen, in the same way the system's screens would.
 */
package com.mivorio.dev890831.app1053869;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.mivorio.dev890831.app1053869.stubs.StandInServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Audio611819 runs Audio611797's code on a playlist built straight from its arrays:
 * 0 and 1 assets, 2 remote, 3 live.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
	/**
	 * The service's extra names and broadcast actions share this prefix; the receiver strips it,
	 * so tests compare short names such as "RINGTONE_SET".
	 */
	private static final String PREFIX = "com.mivorio.dev890831.app1053869.SetRingtoneService.";
	private static final String[] STORAGE = { Manifest.permission.WRITE_EXTERNAL_STORAGE };

	/** Stands in for the system's media provider: keeps the inserted rows, types them by their MIME_TYPE. */
	public static class FakeMediaStore extends ContentProvider {
		/**
		 * The list is static so tests can read it after the provider handles inserts; onCreate
		 * clears it, so each setUp that registers the provider starts it empty.
		 */
		static final List<ContentValues> rows = new ArrayList<>();
		@Override public boolean onCreate() { rows.clear(); return true; }
		/**
		 * Ids start at 1: the first insert returns the uri with /1 appended, which is why the
		 * default-URI check uses i + 1.
		 */
		@Override public Uri insert(Uri uri, ContentValues values) { rows.add(values); return ContentUris.withAppendedId(uri, rows.size()); }
		/**
		 * Maps an id back to list index id - 1, e.g. id 2 reads rows.get(1), and returns the MIME
		 * type that row was inserted with.
		 */
		@Override public String getType(Uri uri) { return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE); }
		@Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	private Context app;
	private final List<String> broadcasts = new ArrayList<>();
	private Audio611819 screen;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Registering under the "media" authority routes MediaStore content URIs to
		// FakeMediaStore.
		Robolectric.setupContentProvider(FakeMediaStore.class, "media");
		// Storage starts mounted; one test unmounts it to get the refusal toast.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		IntentFilter filter = new IntentFilter();
		filter.addAction(PREFIX + "RINGTONE_SET");
		filter.addAction(PREFIX + "ERROR");
		// A filter matches an intent only if it lists every category the intent carries, so the
		// default category is added to accept broadcasts that carry it.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override public void onReceive(Context context, Intent intent) { broadcasts.add(intent.getAction().substring(PREFIX.length())); }
		}, filter);
	}

	/**
	 * Both grants are in place before launch, so the screen sees them from its first menu action.
	 */
	private void open(boolean canWrite, boolean storageGranted) throws Exception {
		setCanWrite(canWrite);
		if (storageGranted) {
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
		}
		screen = (Audio611819) new AppHost().launch("Audio611819").get();
	}

	// Settings.System.canWrite reads the write-settings app op.
	private void setCanWrite(boolean canWrite) {
		shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
				Process.myUid(), app.getPackageName(), canWrite ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	/** Picks a row's context menu entry by group, as a long press and a tap would. */
	private MenuItem entry(int position, int group) {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		screen.onCreatePlaylistItemMenu(menu, position);
		// Returns the first item in the group, or null when the menu has none; the refusal test
		// relies on null to check that the ringtone entry is hidden.
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) {
				return menu.getItem(i);
			}
		}
		return null;
	}

	private void select(int position, int group) {
		screen.onContextItemSelected(entry(position, group));
		// Idling runs what the selection posted to the main looper, such as a dialog or a service
		// start.
		idle();
	}

	/** Answers the storage request through the screen's result, as the system's permission screen does. */
	private void answerStorageRequest(int result) {
		Intent answer = new Intent()
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", STORAGE)
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] { result });
		// The permission request appears as the next activity started for result; handing back
		// that same intent routes the answer to the screen's permission callback.
		shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK, answer);
		idle();
	}

	/** The SetRingtoneService intent the screen started, or null. */
	private Intent started() {
		Intent intent;
		// Started services are consumed in order and others are skipped, so each call returns a
		// given SetRingtoneService intent once.
		while ((intent = shadowOf(screen).getNextStartedService()) != null) {
			if (SetRingtoneService.class.getName().equals(intent.getComponent().getClassName())) {
				return intent;
			}
		}
		return null;
	}

	private void runService(Intent intent) {
		// onHandleIntent is called directly, so the copy, the insert and the broadcast have all
		// happened before the asserts.
		Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
		idle();
	}

	private Intent serviceIntent(AudioItem item, int type) {
		Intent intent = new Intent(app, SetRingtoneService.class);
		intent.putExtra(PREFIX + "AUDIO_ITEM", item);
		// Same folder the screen sends for its playlist, as assertStarted checks.
		intent.putExtra(PREFIX + "AUDIO_FOLDER", "Audio611819/playlist_0");
		intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
		return intent;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void assertStarted(Intent intent, String uri, int type) {
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		assertEquals(uri, item.uri);
		assertEquals("Audio611819/playlist_0", intent.getStringExtra(PREFIX + "AUDIO_FOLDER"));
		assertEquals(type, intent.getIntExtra(PREFIX + "RINGTONE_TYPE", -1));
	}

	@Test
	public void eachSoundTypeIsCopiedRegisteredAndMadeDefault() throws Exception {
		open(true, true);
		// Groups 1, 2 and 3 are the ringtone, notification and alarm entries, matched index by
		// index with types, dirs and flags.
		int[] groups = { 1, 2, 3 };
		int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
		String[] dirs = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS };
		String[] flags = { MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM };
		byte[] asset = screen.getAssets().open("Audio611819/playlist_0/beep_one.wav").readAllBytes();
		for (int i = 0; i < 3; i++) {
			select(0, groups[i]);
			Intent intent = started();
			assertStarted(intent, "beep_one.wav", types[i]);
			runService(intent);

			// Each runService adds one broadcast, so pass i's broadcast is at index i.
			assertEquals("RINGTONE_SET", broadcasts.get(i));
			File copy = new File(Environment.getExternalStoragePublicDirectory(dirs[i]), "beep_one.wav");
			assertArrayEquals(asset, Files.readAllBytes(copy.toPath()));
			// Rows accumulate across passes, so row i is this pass's insert and its id is i + 1.
			ContentValues row = FakeMediaStore.rows.get(i);
			assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
			assertEquals("Beep One", row.getAsString(MediaStore.MediaColumns.TITLE));
			for (int f = 0; f < 3; f++) {
				// Only this sound type's flag is true; the other two are false.
				assertEquals(f == i, row.getAsBoolean(flags[f]));
			}
			assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, i + 1),
					RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
		}
	}

	@Test
	public void writeSettingsPromptReturnsThroughOnActivityResult() throws Exception {
		// Without write-settings access, choosing notification on row 1 first shows a dialog whose
		// positive button opens the system settings page for this package; nothing is started yet.
		open(false, true);
		select(1, 2);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		assertEquals("package:com.mivorio.dev890831.app1053869", settings.intent.getDataString());
		assertNull(started());

		setCanWrite(true);
		// With access now granted, returning from the settings page resumes the pending request
		// for row 1.
		shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
		idle();
		assertStarted(started(), "beep_two.wav", RingtoneManager.TYPE_NOTIFICATION);
	}

	@Test
	public void storagePermissionRequestGrantedAndDenied() throws Exception {
		// Without storage, choosing alarm on row 1 requests the permission and holds the service
		// start until it is answered.
		open(true, false);
		select(1, 3);
		assertArrayEquals(STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions);
		assertNull(started());
		answerStorageRequest(PackageManager.PERMISSION_GRANTED);
		assertStarted(started(), "beep_two.wav", RingtoneManager.TYPE_ALARM);

		select(0, 1);
		// A denial drops the pending request.
		answerStorageRequest(PackageManager.PERMISSION_DENIED);
		assertNull(started());

		// Once denied, the screen explains before it asks again.
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE[0], true);
		select(0, 2);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		answerStorageRequest(PackageManager.PERMISSION_GRANTED);
		assertStarted(started(), "beep_one.wav", RingtoneManager.TYPE_NOTIFICATION);
	}

	@Test
	public void refusalsShowToastsAndStartNothing() throws Exception {
		open(true, true);
		// Row 3 is a live stream, which is refused with a toast naming the sound type.
		select(3, 2);
		assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.notification_sound)),
				ShadowToast.getTextOfLatestToast());
		assertNull(started());

		// The item is taken while telephony is present; once the phone type is NONE the entry is
		// hidden, and selecting the held item still gives the Wi-Fi toast.
		MenuItem ringtone = entry(0, 1);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		assertNull(entry(0, 1));
		screen.onContextItemSelected(ringtone);
		idle();
		assertEquals(app.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
		assertNull(started());

		// With storage unmounted, the alarm request is refused with a toast.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		select(0, 3);
		assertEquals(app.getString(R.string.unable_to_set_no_external_storage, app.getString(R.string.alarm_sound)),
				ShadowToast.getTextOfLatestToast());
		assertNull(started());
	}

	@Test
	public void deniedPermissionClearsPendingRequest() throws Exception {
		open(true, false);
		select(0, 2);
		// An interrupted request comes back with no results.
		shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		// A request still pending would resume here once both grants are in place.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
		// With both grants now in place, a result reaching the screen starts nothing, because the
		// cancelled request left no pending item.
		screen.onActivityResult(50, Activity.RESULT_OK, null);
		idle();
		assertNull(started());
	}

	@Test
	public void unreadableTrackBroadcastsError() {
		// missing.wav is not among the assets, so the read fails: an ERROR broadcast, no row, no
		// file and no default sound.
		runService(serviceIntent(new AudioItem("missing.wav", "Missing", null, AudioItem.Type.ASSET), RingtoneManager.TYPE_ALARM));
		assertEquals(List.of("ERROR"), broadcasts);
		assertTrue(FakeMediaStore.rows.isEmpty());
		assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "missing.wav").exists());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void remoteTrackComesFromItsDownloadedFileElseFromItsUrl() throws Exception {
		File www = new File("stubs/www");
		// Port 0 lets the server pick a free port, which getPort then reports.
		StandInServer server = new StandInServer(www, 0);
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getPort() + "/remote_2.wav";
			File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "remote_2.wav");
			// There is no cache yet, so the bytes come over HTTP and match the served file.
			runService(serviceIntent(new AudioItem(url, "Remote", null, AudioItem.Type.REMOTE), RingtoneManager.TYPE_NOTIFICATION));
			assertArrayEquals(Files.readAllBytes(new File(www, "remote_2.wav").toPath()), Files.readAllBytes(copy.toPath()));

			// A downloaded file wins over the URL: here it holds other bytes than the server's.
			NetworkUtils.init(app);
			// The cache maps the URL to downloaded.wav; once that entry is marked downloaded and
			// the cache is registered as audio_cache.dat, the service reads the file.
			AudioCacheMap cache = new AudioCacheMap(10, null);
			cache.setFileName(url, "downloaded.wav");
			new File(cache.getPath(url)).getParentFile().mkdirs();
			try (OutputStream out = new FileOutputStream(cache.getPath(url))) {
				out.write(new byte[] { 1, 2, 3 });
			}
			cache.setDownloaded(url, true);
			AudioCacheService.registerCache("audio_cache.dat", cache);
			runService(serviceIntent(new AudioItem(url, "Remote", null, AudioItem.Type.REMOTE), RingtoneManager.TYPE_NOTIFICATION));
			assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(copy.toPath()));
			assertEquals(List.of("RINGTONE_SET", "RINGTONE_SET"), broadcasts);
		} finally {
			// Unregistering keeps this cache from reaching later tests.
			AudioCacheService.registerCache("audio_cache.dat", null);
			server.stop();
		}
	}
}
