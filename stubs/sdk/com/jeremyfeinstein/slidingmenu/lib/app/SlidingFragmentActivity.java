/*
 * Stand-in for the SlidingMenu library's SlidingFragmentActivity, which no registry serves: a
 * support FragmentActivity whose content and behind views live in one SlidingMenu, put into the
 * window at setContentView.
 */
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class SlidingFragmentActivity extends FragmentActivity {

	private SlidingMenu mSlidingMenu;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSlidingMenu = new SlidingMenu(this);
	}

	@Override
	public void setContentView(int layoutResID) {
		mSlidingMenu.setContent(getLayoutInflater().inflate(layoutResID, mSlidingMenu, false));
		super.setContentView(mSlidingMenu);
	}

	/**
	 * Optional here; the library throws after onCreate when no behind view was set.
	 */
	public void setBehindContentView(int layoutResID) {
		mSlidingMenu.setBehindContent(getLayoutInflater().inflate(layoutResID, mSlidingMenu, false));
	}

	public SlidingMenu getSlidingMenu() {
		return mSlidingMenu;
	}
}
