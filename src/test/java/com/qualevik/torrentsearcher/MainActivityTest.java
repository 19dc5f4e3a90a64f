/*
 * Robolectric tests of MainActivity's start-up and main screen: the splash, the tab pager, the
 * sliding menu and key handling. They also cover server discovery and how the found address is
 * stored, the first-use point reward and point sync with the server, and the menu header and
 * items. launch is used where a ready screen is needed; server, setDeviceId, proxy and start are
 * used where the start-up conditions are under test.
 */
package com.qualevik.torrentsearcher;

import static com.qualevik.torrentsearcher.TestApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.baidu.mobads.appoffers.OffersManager;
import com.baidu.mobads.appoffers.OffersView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void launchShowsSplashThenPager() throws Exception {
		server();
		setDeviceId();
		MainActivity activity = start();
		View splash = activity.findViewById(R.id.splash);
		assertEquals(View.VISIBLE, splash.getVisibility());
		assertEquals("1.0", text(activity, R.id.version));
		// The splash is gone within 2.5 s of looper time, which passes without real waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
		assertEquals(View.GONE, splash.getVisibility());
		assertFalse(activity.getSlidingMenu().isMenuShowing());
		// Three pages: search, favorites and more.
		assertEquals(3, ((ViewPager) activity.findViewById(R.id.center_container)).getAdapter().getCount());
		assertFalse(ShadowToast.showedToast(activity.getString(R.string.no_devid)));
	}

	@Test
	public void launchWithoutDeviceIdToasts() throws Exception {
		server();
		MainActivity activity = start();
		assertTrue(ShadowToast.showedToast(activity.getString(R.string.no_devid)));
	}

	@Test
	public void tabsAndSwipeSelectPages() throws Exception {
		MainActivity activity = launch();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.center_container);
		click(activity, R.id.bottom_favorite);
		assertEquals(1, pager.getCurrentItem());
		assertEquals("收藏", text(activity, R.id.title));
		// Only the selected tab has a background.
		assertNotNull(activity.findViewById(R.id.bottom_favorite).getBackground());
		assertNull(activity.findViewById(R.id.bottom_search).getBackground());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.sync_fav).getVisibility());
		click(activity, R.id.bottom_more);
		assertEquals("更多", text(activity, R.id.title));
		// sync_fav is shown only on the favorites tab.
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.sync_fav).getVisibility());
		boolean offers = false;
		// Pager children are scanned rather than indexed, so the check does not depend on their
		// order. The offers view is the first child of one page's root.
		for (int i = 0; i < pager.getChildCount(); i++) {
			View page = ((ViewGroup) pager.getChildAt(i)).getChildAt(0);
			offers |= page instanceof ViewGroup && ((ViewGroup) page).getChildAt(0) instanceof OffersView;
		}
		assertTrue(offers);
		pager.setCurrentItem(0);
		assertEquals("种子搜索", text(activity, R.id.title));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.switch_view).getVisibility());
	}

	@Test
	public void menuToggleAndKeys() throws Exception {
		MainActivity activity = launch();
		// The splash is allowed to finish before the menu is used.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		click(activity, R.id.menu_switcher);
		assertTrue(activity.getSlidingMenu().isMenuShowing());
		// The menu key toggles the sliding menu shut.
		activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertFalse(activity.getSlidingMenu().isMenuShowing());
		activity.getSlidingMenu().toggle();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// With the menu open, back only closes it: no exit toast yet.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertFalse(activity.getSlidingMenu().isMenuShowing());
		assertFalse(ShadowToast.showedToast(activity.getString(R.string.press_again_exit)));
		// A second back, with the menu closed, shows the press-again toast but does not finish the
		// activity.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(ShadowToast.showedToast(activity.getString(R.string.press_again_exit)));
		assertFalse(activity.isFinishing());
	}

	@Test
	public void discoverySavesEncodedServer() throws Exception {
		MainActivity activity = launch();
		String saved = activity.getSharedPreferences("infos", 0).getString("server", "");
		// The saved server address is not plain text; AuthCode with the same key decodes it back
		// to the server base.
		assertNotEquals(sServer.getBase(), saved);
		assertEquals(sServer.getBase(), AuthCode.decode(saved, "AUTHCODE_KEY_PLACEHOLDER", 0));
		assertEquals(sServer.getBase(), activity.mServer);
	}

	@Test
	public void discoveryWithoutAnswer() throws Exception {
		// Discovery gets no answer on port 1, so the app asks the user to check the network and
		// stays open.
		proxy(1);
		MainActivity activity = start();
		waitFor(() -> ShadowToast.showedToast(activity.getString(R.string.confirm_network)));
		assertFalse(activity.isFinishing());
	}

	@Test
	public void discoveryWithEmptyAnswerFinishes() throws Exception {
		// An empty discovery answer is taken as maintenance: the app toasts and finishes.
		proxy(emptyServer());
		MainActivity activity = start();
		waitFor(() -> activity.isFinishing());
		assertTrue(ShadowToast.showedToast(activity.getString(R.string.server_maintenance)));
	}

	@Test
	public void newDeviceGetsRewardAndPointsAreSent() throws Exception {
		MainActivity activity = launch();
		// A new device starts with 1000 points and a first-use toast, and the balance is pushed to
		// the server.
		assertEquals(1000, OffersManager.getPoints(activity));
		assertTrue(ShadowToast.showedToast(String.format(activity.getString(R.string.first_use), 1000, "积分")));
		waitFor(() -> "1000".equals(get("getPoint&deviceid=" + sDeviceId)));
		// Spending 5 shows 995 in the menu and on the server.
		OffersManager.subPoints(activity, 5);
		assertEquals("995", text(activity, R.id.integral_count));
		waitFor(() -> "995".equals(get("getPoint&deviceid=" + sDeviceId)));
	}

	@Test
	public void knownDeviceFollowsServerPoints() throws Exception {
		server();
		setDeviceId();
		get("setPoint&deviceid=" + sDeviceId + "&point=60");
		MainActivity activity = start();
		waitFor(() -> OffersManager.getPoints(activity) == 60);
		assertEquals("60", text(activity, R.id.integral_count));
		assertFalse(ShadowToast.showedToast(String.format(activity.getString(R.string.first_use), 1000, "积分")));
	}

	@Test
	public void menuHeader() throws Exception {
		MainActivity activity = launch();
		assertEquals("积分 :", text(activity, R.id.integral_name));
		assertEquals(sDeviceId, text(activity, R.id.user_id));
		assertEquals("1000", text(activity, R.id.integral_count));
		// 1000 points is level 7, as in RulesTest's bounds.
		assertEquals("7 宗师", text(activity, R.id.user_lv));
		assertEquals(7, (int) ((RatingBar) activity.findViewById(R.id.ratingBarLv)).getRating());
	}

	@Test
	public void menuItems() throws Exception {
		MainActivity activity = launch();
		ListView menu = (ListView) activity.findViewById(R.id.slid_menu);
		// Menu positions are: 0 about dialog, 1 Help, 2 without an asserted effect, 3 market
		// rating and 4 share chooser.
		menu.performItemClick(null, 0, 0);
		assertEquals("种子搜索 版本 1.0", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.dlg_msg));
		menu.performItemClick(null, 1, 1);
		Intent help = shadowOf(activity).getNextStartedActivity();
		assertEquals(Help.class.getName(), help.getComponent().getClassName());
		Help helpScreen = Robolectric.buildActivity(Help.class, help).setup().get();
		View helpText = ((ViewGroup) ((ViewGroup) helpScreen.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		assertEquals(helpScreen.getString(R.string.help_content), ((TextView) helpText).getText().toString());
		menu.performItemClick(null, 2, 2);
		menu.performItemClick(null, 3, 3);
		assertEquals("market://details?id=com.qualevik.torrentsearcher",
				shadowOf(activity).getNextStartedActivity().getDataString());
		menu.performItemClick(null, 4, 4);
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());
		assertTrue(((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).contains("APP"));
		// With checkActivities(true), intents that no activity resolves fail, so the market item
		// falls back to a toast.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		menu.performItemClick(null, 3, 3);
		assertTrue(ShadowToast.showedToast("未发现市场类应用,无法评论"));
	}
}
