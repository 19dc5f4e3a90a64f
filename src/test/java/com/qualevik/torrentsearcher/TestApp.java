package com.qualevik.torrentsearcher;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;

import com.qualevik.stubs.TorrentServer;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Starts the server stand-in once and the app as the launcher does, with a device id and focus. */
public class TestApp {

	public static TorrentServer sServer;
	private static int sDevices = 0;

	public static TorrentServer server() throws Exception {
		if (sServer == null) {
			sServer = new TorrentServer();
			System.setProperty("http.proxyHost", "localhost");
			System.setProperty("http.proxyPort", String.valueOf(sServer.getPort()));
		}
		return sServer;
	}

	/** A new device each time, so that the server's points and favorites start empty. */
	public static String setDeviceId() {
		String id = "device-" + (++sDevices) + "-" + System.nanoTime();
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.Secure.ANDROID_ID, id);
		return id;
	}

	/** MainActivity with focus given, once discovery, the update check, tips and points are in. */
	public static MainActivity launch() throws Exception {
		server();
		setDeviceId();
		final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.onWindowFocusChanged(true);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return Utils.getTips(activity).length >= 8 && Utils.new_version_code > 0
						&& com.baidu.mobads.appoffers.OffersManager.getPoints(activity) > 0;
			}
		});
		return activity;
	}

	/** Runs the main looper until the condition holds, for at most 10 s. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(20);
		}
	}
}
