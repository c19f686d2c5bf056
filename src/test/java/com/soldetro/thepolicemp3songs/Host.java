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
import java.util.Map;

/**
 * Plays the Android system's part for the tests: binds the app's real services, delivers the
 * intents the app starts to them and runs their background work.
 */
final class Host {
	private static final Map<Class<?>, Service> live = new HashMap<Class<?>, Service>();

	private Host() {
	}

	/** Opens the audio screen with its services bound and the playlist manager's work done. */
	static ActivityController<Audio246665> launch() {
		live.clear();
		Audio246665_PlaylistManager.setCurrentPlaylist(null);
		bind(AudioService.class);
		bind(AudioCacheService.class);
		ActivityController<Audio246665> controller = Robolectric.buildActivity(Audio246665.class).setup();
		runServices();
		return controller;
	}

	static <T extends Service> T bind(Class<T> serviceClass) {
		T service = Robolectric.buildService(serviceClass).create().get();
		live.put(serviceClass, service);
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, serviceClass), service.onBind(null));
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
