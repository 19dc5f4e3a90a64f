/*
 * Robolectric tests of favorites against the test server, using the static helpers from TestApp.
 * They cover favoriting from a torrent page, listing and opening it from the favorites tab, and
 * unfavoriting. They also cover syncing server favorites, with its point cost and error paths.
 * waitFor wraps the checks that depend on a server round trip.
 */
package com.qualevik.torrentsearcher;

import static com.qualevik.torrentsearcher.TestApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.baidu.mobads.appoffers.OffersManager;

import java.net.URLEncoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {

	static final String HASH = TorrentInfoTest.BUNNY.substring(20);

	@Test
	public void favoritesListOpensAndUnfavorites() throws Exception {
		TorrentInfo info = TorrentInfoTest.open("bunny");
		MainActivity activity = sController.get();
		click(activity, R.id.bottom_favorite);
		// With no favorites yet, the empty tip is shown on the favorites tab.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.fav_tip).getVisibility());
		click(info, R.id.add_favorite);
		Button add = (Button) info.findViewById(R.id.add_favorite);
		assertEquals("已收藏", add.getText().toString());
		assertFalse(add.isEnabled());
		assertTrue(Utils.isFaved(info, HASH));
		// Favoriting also stores it on the server under this device id.
		waitFor(() -> get("get_favs&device_id=" + sDeviceId).contains(HASH));
		// The list and tip are checked only after a pause and resume cycle.
		sController.pause().resume();
		ListView list = (ListView) activity.findViewById(R.id.favorites_list);
		assertEquals(View.GONE, activity.findViewById(R.id.fav_tip).getVisibility());
		assertEquals(1, list.getCount());
		// Opening a favorite starts TorrentInfo with the extra from=fav.
		list.performItemClick(null, 0, 0);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals("fav", intent.getStringExtra("from"));
		TorrentInfo fav = TorrentInfoTest.show(intent);
		waitFor(() -> ((ListView) fav.findViewById(R.id.file_list)).getCount() == 3);
		Button button = (Button) fav.findViewById(R.id.add_favorite);
		// Opened from favorites, the same button now offers to unfavorite.
		assertEquals("取消收藏", button.getText().toString());
		click(fav, R.id.add_favorite);
		assertEquals("已取消", button.getText().toString());
		assertFalse(Utils.isFaved(fav, HASH));
		// Unfavoriting removes it on the server too, leaving an empty JSON array.
		waitFor(() -> "[]".equals(get("get_favs&device_id=" + sDeviceId)));
	}

	/** Taps sync_fav and confirms its dialog before the looper can show another one. */
	static void sync(MainActivity activity) {
		activity.findViewById(R.id.sync_fav).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dlg_confirm).performClick();
	}

	@Test
	public void syncMergesServerFavorites() throws Exception {
		MainActivity activity = launch();
		get("add_fav&info_id=4&info_hash=" + HASH + "&device_id=" + sDeviceId + "&info_name="
				+ URLEncoder.encode(AuthCode.encode("兔子", "AUTHCODE_KEY_PLACEHOLDER", 0), "UTF-8"));
		click(activity, R.id.bottom_favorite);
		sync(activity);
		// A sync costs 5 points: 1000 from the new-device reward minus 5.
		assertEquals(995, OffersManager.getPoints(activity));
		waitFor(() -> ShadowToast.showedToast(activity.getString(R.string.sync_success)));
		assertTrue(Utils.isFaved(activity, HASH));
		// The synced title comes back decoded to the plain name.
		assertEquals("兔子", Utils.getFavs(activity).get(0).get("title"));
		assertEquals(1, ((ListView) activity.findViewById(R.id.favorites_list)).getCount());
	}

	@Test
	public void syncErrors() throws Exception {
		MainActivity activity = launch();
		// 1000 minus 996 leaves 4 points, one short of the 5 a sync needs, so the tap is refused
		// before any dialog opens.
		OffersManager.subPoints(activity, 996);
		click(activity, R.id.sync_fav);
		assertTrue(ShadowToast.showedToast(String.format(activity.getString(R.string.no_enough_point), "积分", 5, "积分")));
		// Adding 100 gives enough points for the next two sync attempts.
		OffersManager.addPoints(activity, 100);
		// Nothing answers on port 1, which gives the no-network toast; the empty server's answer
		// gives the server-error toast.
		Utils.saveServerAddr(activity, "http://localhost:1");
		sync(activity);
		waitFor(() -> ShadowToast.showedToast(activity.getString(R.string.sync_error_no_network)));
		Utils.saveServerAddr(activity, "http://localhost:" + emptyServer());
		sync(activity);
		waitFor(() -> ShadowToast.showedToast(activity.getString(R.string.sync_error_server_error)));
	}

	@Test
	public void syncWithoutDeviceId() throws Exception {
		// No setDeviceId here, so the device id is empty, while the 10 points rule out the point
		// check as the cause.
		server();
		MainActivity activity = start();
		OffersManager.addPoints(activity, 10);
		sync(activity);
		assertTrue(ShadowToast.showedToast("设备ID为空,无法使用网络收藏功能"));
	}
}
