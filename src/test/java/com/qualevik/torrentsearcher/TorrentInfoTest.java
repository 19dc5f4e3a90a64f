/*
 * Robolectric tests of the TorrentInfo detail screen, run against the shared TorrentServer through
 * TestApp.launch(). open() takes the real path: it searches in MainActivity, waits for result
 * rows, clicks the first one, then builds TorrentInfo from the Intent that MainActivity started;
 * show() builds the screen from any Intent. Each test then taps one button and checks the screen,
 * the clipboard, a toast, a dialog or the started Intent.
 */
package com.qualevik.torrentsearcher;

import static com.qualevik.torrentsearcher.TestApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TorrentInfoTest {

	/**
	 * The expected magnet of the first "bunny" hit; the field, the clipboard and the outgoing
	 * intents are all compared with it.
	 */
	static final String BUNNY = "magnet:?xt=urn:btih:638AFABB8CFDF163971481B1F3810BC2D41998B1";

	/** Searches the keyword in the app, taps the first result and opens the details it starts. */
	static TorrentInfo open(String keyWord) throws Exception {
		MainActivity activity = launch();
		SearchTest.search(activity, keyWord);
		// Search results arrive asynchronously, and the click below needs at least one row.
		waitFor(() -> SearchTest.rows(activity) > 0);
		((ListView) activity.findViewById(R.id.result_list)).performItemClick(null, 0, 0);
		// Robolectric only records the started Intent and removes it from its queue without
		// launching anything, so show() has to build the detail activity itself.
		return show(shadowOf(activity).getNextStartedActivity());
	}

	static TorrentInfo show(Intent intent) {
		TorrentInfo info = Robolectric.buildActivity(TorrentInfo.class, intent).setup().get();
		info.onWindowFocusChanged(true);
		return info;
	}

	static String dialogText(int id) {
		// Reads only the most recent dialog, so where a test opens two dialogs, the second one is
		// read.
		return text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), id);
	}

	@Test
	public void detailsWithFileList() throws Exception {
		TorrentInfo info = open("bunny");
		assertEquals("Big Buck Bunny 1080p", text(info, R.id.file_name));
		assertEquals(R.drawable.torrent, shadowOf(info.findViewById(R.id.file_icon).getBackground()).getCreatedFromResId());
		EditText magnet = (EditText) info.findViewById(R.id.file_magnet);
		assertEquals(BUNNY, magnet.getText().toString());
		magnet.setText("edited");
		// The magnet field has to reject edits; the text stays the original link.
		assertEquals(BUNNY, magnet.getText().toString());
		ListView files = (ListView) info.findViewById(R.id.file_list);
		// The file list comes from a separate asynchronous request, and the bunny torrent has
		// three files.
		waitFor(() -> files.getChildCount() == 3);
		assertEquals(View.GONE, info.findViewById(R.id.status).getVisibility());
		// The app's size format: two decimals with K or M, and a whole count with B.
		String[] sizes = {"691.52 M", "310.55 K", "812 B"};
		for (int i = 0; i < 3; i++) {
			assertEquals(sizes[i], ((Map<?, ?>) files.getItemAtPosition(i)).get("size"));
		}
		click(info, R.id.back_text);
		// isFinishing is true once finish() has been called; Robolectric does not destroy the
		// activity here.
		assertTrue(info.isFinishing());
	}

	@Test
	public void noFileListUnlessBt() throws Exception {
		// Built directly from an Intent with type "iso" rather than a BitTorrent type, so no file
		// list is loaded and the status shows no_file_list.
		TorrentInfo info = show(new Intent(RuntimeEnvironment.getApplication(), TorrentInfo.class)
				.putExtra("name", "Debian 12 netinst").putExtra("hash", "595C").putExtra("id", 2L).putExtra("type", "iso"));
		assertEquals(info.getString(R.string.no_file_list), text(info, R.id.status));
	}

	@Test
	public void copyLink() throws Exception {
		TorrentInfo info = open("bunny");
		click(info, R.id.copy_link);
		ClipboardManager clipboard = (ClipboardManager) info.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(BUNNY, clipboard.getText().toString());
		assertTrue(ShadowToast.showedToast("链接地址复制成功!"));
	}

	@Test
	public void downloadOpensMagnetOrAlerts() throws Exception {
		TorrentInfo info = open("bunny");
		click(info, R.id.go_xunlei);
		Intent view = shadowOf(info).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(BUNNY, view.getDataString());
		// From here on, startActivity throws when no activity resolves the Intent, as on a phone
		// without a magnet handler, so the second tap has to fall back to the alert dialog.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		click(info, R.id.go_xunlei);
		assertTrue(dialogText(R.id.dlg_msg).contains("手机迅雷"));
	}

	@Test
	public void shareLink() throws Exception {
		TorrentInfo info = open("bunny");
		click(info, R.id.share_link);
		Intent chooser = shadowOf(info).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the actual send Intent in EXTRA_INTENT; its text only has to contain
		// the magnet.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(BUNNY));
	}

	@Test
	public void cloudPlay() throws Exception {
		TorrentInfo info = open("bunny");
		click(info, R.id.go_yunbo);
		assertEquals(info.getString(R.string.yunbo_alert_title), dialogText(R.id.dlg_title));
		PackageInfo cloud = new PackageInfo();
		cloud.packageName = "com.xunlei.cloud";
		shadowOf(info.getPackageManager()).installPackage(cloud);
		click(info, R.id.go_yunbo);
		assertEquals(info.getString(R.string.play_close_detail_desc), dialogText(R.id.dlg_msg));
		View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		((CheckBox) dialog.findViewById(R.id.dlg_check)).setChecked(true);
		dialog.findViewById(R.id.dlg_confirm).performClick();
		Intent play = shadowOf(info).getNextStartedActivity();
		assertEquals("com.xunlei.cloudplay.videoreceiver.action", play.getAction());
		assertEquals(BUNNY, play.getStringArrayListExtra("receive_url_list").get(0));
		// -1 is the default returned when nothing was saved, so a 1 shows that the checked box was
		// stored.
		assertEquals(1, Utils.getLongValue(info, "share", "close_when_play", -1));
		assertTrue(info.isFinishing());
	}
}
