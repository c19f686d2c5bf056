package com.soldetro.thepolicemp3songs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Plays the Android system's part for the tests: binds the app's real services, delivers the
 * intents the app starts to them and runs their background work.
 */
final class Host {
	private static final Map<Class<?>, Service> live = new HashMap<Class<?>, Service>();
	/** the host records bind intents among the started ones; they start nothing */
	private static final Set<Intent.FilterComparison> bindIntents = new HashSet<Intent.FilterComparison>();

	private Host() {
	}

	/** Opens the audio screen with its services bound and the playlist manager's work done. */
	static ActivityController<Audio246665> launch() {
		live.clear();
		bindIntents.clear();
		Audio246665_PlaylistManager.setCurrentPlaylist(null);
		bind(AudioService.class, "com.soldetro.thepolicemp3songs.audio.action.START");
		bind(AudioCacheService.class, null);
		ActivityController<Audio246665> controller = Robolectric.buildActivity(Audio246665.class).setup();
		runServices();
		return controller;
	}

	/** Answers the app's bind intent of the given action with a real service. */
	static <T extends Service> T bind(Class<T> serviceClass, String action) {
		T service = Robolectric.buildService(serviceClass).create().get();
		live.put(serviceClass, service);
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(action, null, app, serviceClass);
		bindIntents.add(new Intent.FilterComparison(intent));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
		return service;
	}

	@SuppressWarnings("unchecked")
	static <T extends Service> T service(Class<T> serviceClass) {
		return (T) live.get(serviceClass);
	}

	/** Delivers every started intent, including those the services start in turn. */
	static void runServices() {
		Application app = RuntimeEnvironment.getApplication();
		idle();
		for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
			if (bindIntents.contains(new Intent.FilterComparison(intent))) {
				continue;
			}
			Class<? extends Service> serviceClass;
			try {
				serviceClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
			Service service = live.get(serviceClass);
			if (service == null) {
				service = Robolectric.buildService(serviceClass, intent).create().get();
				if (!(service instanceof IntentService)) {
					live.put(serviceClass, service);
				}
			}
			service.onStartCommand(intent, 0, 1);
			idle();
		}
	}

	/** Runs what the background loopers and the main looper hold, until all are idle. */
	static void idle() {
		for (int i = 0; i < 3; i++) {
			for (Looper looper : ShadowLooper.getAllLoopers()) {
				if (looper != Looper.getMainLooper()) {
					shadowOf(looper).idle();
				}
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
