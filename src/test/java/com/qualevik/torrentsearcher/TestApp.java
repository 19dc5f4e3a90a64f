/*
 * Shared fixture for the Robolectric tests: one TorrentServer per JVM, reached through the JVM's
 * HTTP proxy settings, and a new ANDROID_ID per launch so that the server's per-device state
 * starts empty. It also has helpers that start MainActivity, pump the main looper while waiting,
 * click views and read their text. launch() runs server(), setDeviceId() and start() in that
 * order, then blocks until the startup requests have been answered.
 */
package com.qualevik.torrentsearcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.baidu.mobads.appoffers.OffersManager;
import com.qualevik.stubs.TorrentServer;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts the server stand-in once and the app as the launcher does, with window focus. */
public class TestApp {

	/**
	 * Created lazily by server() and never stopped here, so all tests in one JVM share it, along
	 * with its per-device points and favorites.
	 */
	public static TorrentServer sServer;
	public static String sDeviceId;
	public static ActivityController<MainActivity> sController;
	/**
	 * Only ever grows, so no device id repeats within one JVM.
	 */
	private static int sDevices = 0;

	public static TorrentServer server() throws Exception {
		if (sServer == null) {
			sServer = new TorrentServer();
		}
		// Runs on every call, not only on creation, so the proxy points back at this server even
		// after a test aimed it at emptyServer().
		proxy(sServer.getPort());
		return sServer;
	}

	public static void proxy(int port) {
		// Java's URL connections read these properties, so requests for other hosts reach
		// localhost:port, which then answers by path alone.
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	/** A server that answers every request with an empty 200. */
	public static int emptyServer() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		return server.getAddress().getPort();
	}

	/** A new device each time, so that the server's points and favorites start empty. */
	public static void setDeviceId() {
		sDeviceId = "device-" + (++sDevices);
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.Secure.ANDROID_ID, sDeviceId);
	}

	public static MainActivity start() {
		sController = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = sController.get();
		activity.onWindowFocusChanged(true);
		return activity;
	}

	/** MainActivity with a device id, once discovery, the update check, tips and points are in. */
	public static MainActivity launch() throws Exception {
		server();
		setDeviceId();
		// Cleared so that the wait below sees the update check of this launch; the server reports
		// version_code 2.
		Utils.new_version_code = -1;
		MainActivity activity = start();
		waitFor(() -> Utils.getTips(activity).length >= 8 && Utils.new_version_code > 0
				&& OffersManager.getPoints(activity) > 0);
		return activity;
	}

	/** Runs the main looper until the condition holds, for at most about 10 s. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// The condition is checked before each pump, so one that already holds returns at once;
		// 501 failed checks of 20 ms each come to about 10 s.
		for (int i = 0; !condition.call(); i++) {
			if (i > 500) {
				throw new AssertionError("timed out");
			}
			// The real sleep gives the server and worker threads time to answer; idleFor then
			// advances the paused looper's clock so that posted callbacks run.
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	public static String get(String query) {
		return Utils.receiveString(sServer.getBase() + "/action.php?action=" + query);
	}

	public static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		// Runs whatever the click posted to the main thread before the test reads the result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	public static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}
}
