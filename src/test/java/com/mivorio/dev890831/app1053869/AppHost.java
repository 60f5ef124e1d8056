package com.mivorio.dev890831.app1053869;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.os.Looper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * Test host that stands in for the system: launches a screen through the manifest's launcher
 * intent, runs the services the app starts (an IntentService's onHandleIntent on the calling
 * thread, other services in one long-lived instance each) and answers bindService with that
 * instance's binder. A bind also shows up as a started intent; the app binds with START actions,
 * which its services ignore.
 */
final class AppHost {

	final Application app = RuntimeEnvironment.getApplication();
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	private int startId;

	/**
	 * Creates every plain (not IntentService) service of the manifest, and lets bindService reach
	 * it: Robolectric matches a bind intent by action and component, so each action the app binds
	 * with is named here; any other bind reaches AudioService.
	 */
	AppHost() throws Exception {
		ServiceInfo[] infos = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services;
		for (ServiceInfo info : infos) {
			Class<?> cls = Class.forName(info.name);
			if (!IntentService.class.isAssignableFrom(cls)) {
				services.put(info.name, Robolectric.buildService(cls.asSubclass(Service.class)).create());
			}
		}
		AudioService audioService = (AudioService) services.get(AudioService.class.getName()).get();
		bindable(AudioService.class, null);
		bindable(AudioService.class, "com.mivorio.dev890831.app1053869.audio.action.START");
		bindable(AudioService.class, audioService.getPlayAction());
		bindable(AudioCacheService.class, "com.mivorio.dev890831.app1053869.AudioCache.action.START");
	}

	/** A bind with this action reaches the service; a null action makes it the default. */
	private void bindable(Class<? extends Service> cls, String action) {
		ComponentName component = new ComponentName(app, cls);
		Intent intent = new Intent(action).setComponent(component);
		IBinder binder = services.get(cls.getName()).get().onBind(intent);
		if (action == null) {
			shadowOf(app).setComponentNameAndServiceForBindService(component, binder);
		}
		else {
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, binder);
		}
	}

	/** The launcher intent of the manifest whose activity class has this simple name. */
	Intent launcherIntent(String screen) {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(main, 0);
		for (ResolveInfo info : launchers) {
			String name = info.activityInfo.name;
			if (name.substring(name.lastIndexOf('.') + 1).equals(screen)) {
				return new Intent(main).setPackage(null).setClassName(app, name)
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
		}
		throw new IllegalArgumentException("no launcher screen " + screen + " in the manifest");
	}

	/** Launches the screen as the launcher would and lets the app settle. */
	@SuppressWarnings("unchecked")
	ActivityController<Activity> launch(String screen) throws Exception {
		Intent intent = launcherIntent(screen);
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		ActivityController<Activity> controller = (ActivityController<Activity>) Robolectric.buildActivity(cls, intent).setup();
		settle(10000);
		return controller;
	}

	/**
	 * Runs started services and the main looper until nothing new happens for a while (background
	 * tasks post their results to the main looper), or until maxMillis have passed.
	 */
	void settle(long maxMillis) throws Exception {
		long end = System.currentTimeMillis() + maxMillis;
		int quiet = 0;
		while (quiet < 5 && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			boolean ran = false;
			Intent intent;
			while ((intent = shadowOf(app).getNextStartedService()) != null) {
				runService(intent);
				shadowOf(Looper.getMainLooper()).idle();
				ran = true;
			}
			quiet = ran ? 0 : quiet + 1;
			Thread.sleep(40);
		}
	}

	@SuppressWarnings("unchecked")
	private void runService(Intent intent) throws Exception {
		String name = intent.getComponent().getClassName();
		Class<?> cls = Class.forName(name);
		if (IntentService.class.isAssignableFrom(cls)) {
			Robolectric.buildIntentService((Class<? extends IntentService>) cls, intent).create().handleIntent().destroy();
		}
		else {
			ServiceController<? extends Service> controller = services.get(name);
			if (controller == null) {
				controller = Robolectric.buildService(cls.asSubclass(Service.class)).create();
				services.put(name, controller);
			}
			controller.withIntent(intent).startCommand(0, ++startId);
		}
	}
}
