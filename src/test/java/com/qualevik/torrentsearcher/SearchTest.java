/*
 * Robolectric tests of the search tab against the test server, through TestApp's helpers. They
 * cover keyword search with paging to the end of 25 results, blank and unreachable searches, the
 * random good-luck list, and the tip bubbles with the switch between tips and results.
 */
package com.qualevik.torrentsearcher;

import static com.qualevik.torrentsearcher.TestApp.*;
import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	/** The result rows, without the footer. */
	static int rows(MainActivity activity) {
		return ((ListView) activity.findViewById(R.id.result_list)).getCount() - 1;
	}

	static void search(MainActivity activity, String keyWord) {
		((EditText) activity.findViewById(R.id.key_word)).setText(keyWord);
		click(activity, R.id.search_button);
	}

	@Test
	public void keywordSearchPagesToTheEnd() throws Exception {
		MainActivity activity = launch();
		search(activity, "N");
		// The first page holds 20 of the 25 matches.
		waitFor(() -> rows(activity) == 20);
		ListView list = (ListView) activity.findViewById(R.id.result_list);
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals("共找到 25 条结果", text(activity, R.id.search_staus));
		for (int i = 0; i < 20; i++) {
			Map<?, ?> row = (Map<?, ?>) list.getItemAtPosition(i);
			// Every row title contains the keyword, ignoring case.
			assertTrue(row.get("title").toString().toLowerCase().contains("n"));
			if ("bt".equals(row.get("type"))) {
				assertEquals(R.drawable.torrent, row.get("img"));
			}
		}
		// Scrolling to the last row brings the footer, at position 20, into view.
		list.setSelectionFromTop(19, 0);
		waitFor(() -> list.getLastVisiblePosition() == 20);
		// The list's scroll listener is fetched by reflection and given the idle state directly,
		// which triggers loading the next page.
		AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(list, "mOnScrollListener");
		scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// The second page adds the remaining 5, and the footer reports the end.
		waitFor(() -> rows(activity) == 25);
		assertEquals("没有更多数据了", text(activity, R.id.footer_text));
	}

	@Test
	public void searchErrors() throws Exception {
		MainActivity activity = launch();
		// A blank keyword counts as empty, so nothing is searched.
		search(activity, " ");
		waitFor(() -> ShadowToast.showedToast(activity.getString(R.string.empty_keyword)));
		// Nothing answers on port 1, so the search fails with the network toast and a failure
		// status.
		Utils.saveServerAddr(activity, "http://localhost:1");
		search(activity, "linux");
		waitFor(() -> ShadowToast.showedToast(activity.getString(R.string.confirm_network)));
		assertEquals("搜索失败", text(activity, R.id.search_staus));
	}

	@Test
	public void goodLuckListsRandomResults() throws Exception {
		MainActivity activity = launch();
		((EditText) activity.findViewById(R.id.key_word)).setText("linux");
		click(activity, R.id.good_luck);
		waitFor(() -> rows(activity) == 10);
		// Good luck clears the keyword and lists 10 random results.
		assertEquals("", text(activity, R.id.key_word));
		assertEquals("共找到 10 条结果", text(activity, R.id.search_staus));
	}

	@Test
	public void tipsFillSwapAndClear() throws Exception {
		MainActivity activity = launch();
		ViewGroup tips = (ViewGroup) activity.findViewById(R.id.search_tips);
		// Eight bubbles are shown, taken from Utils.getTips.
		assertEquals(8, tips.getChildCount());
		assertTrue(Arrays.asList(Utils.getTips(activity)).contains(((TextView) tips.getChildAt(0)).getText().toString()));
		TextView bubble = (TextView) tips.getChildAt(3);
		// Tapping a bubble copies its text into the keyword box.
		bubble.performClick();
		assertEquals(bubble.getText().toString(), text(activity, R.id.key_word));
		click(activity, R.id.change_tips);
		assertEquals(8, tips.getChildCount());
		// change_tips replaces the bubble views rather than reusing them.
		assertNotSame(bubble, tips.getChildAt(3));
		View container = activity.findViewById(R.id.tips_container);
		assertEquals(View.VISIBLE, container.getVisibility());
		// switch_view toggles between the tips and the result list.
		click(activity, R.id.switch_view);
		assertEquals(View.GONE, container.getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.result_list).getVisibility());
		click(activity, R.id.switch_view);
		assertEquals(View.VISIBLE, container.getVisibility());
		click(activity, R.id.clear_btn);
		assertEquals("", text(activity, R.id.key_word));
	}
}
