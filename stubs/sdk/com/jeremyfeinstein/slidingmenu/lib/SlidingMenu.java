/*
 * Stand-in for the SlidingMenu library (com.jeremyfeinstein.slidingmenu), which no registry
 * serves: a small working replacement with just the members that the app calls. The menu is
 * hidden at start; toggle() shows it and slides the content aside, leaving the behind offset of
 * it showing.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	public static final int LEFT = 0;
	public static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;

	public interface OnOpenListener {
		public void onOpen();
	}

	private View mBehind;
	private View mContent;
	private boolean mMenuShowing = false;
	private int mBehindOffset;
	private OnOpenListener mOpenListener;

	// Values that only style the slide: kept, not drawn.
	private int mMode;
	private int mTouchModeAbove;
	private int mShadowWidth;
	private int mShadowDrawable;
	private float mFadeDegree;

	public SlidingMenu(Context context) {
		super(context);
	}

	public void setContent(View v) {
		mContent = v;
		addView(v);
	}

	public void setBehindContent(View v) {
		mBehind = v;
		v.setVisibility(View.INVISIBLE);
		addView(v);
	}

	/**
	 * The library animates this slide; here the content jumps at once to its new offset.
	 */
	public void toggle() {
		mMenuShowing = !mMenuShowing;
		((LayoutParams) mBehind.getLayoutParams()).rightMargin = mBehindOffset;
		mBehind.requestLayout();
		mBehind.setVisibility(mMenuShowing ? View.VISIBLE : View.INVISIBLE);
		mContent.setTranslationX(mMenuShowing ? getWidth() - mBehindOffset : 0);
		if (mMenuShowing && mOpenListener != null) {
			mOpenListener.onOpen();
		}
	}

	public boolean isMenuShowing() {
		return mMenuShowing;
	}

	public void setOnOpenListener(OnOpenListener listener) {
		mOpenListener = listener;
	}

	public void setBehindOffsetRes(int resID) {
		mBehindOffset = getResources().getDimensionPixelSize(resID);
	}

	public void setMode(int mode) {
		mMode = mode;
	}

	/**
	 * Only stored: this stub has no touch handling, so a swipe never opens the menu, unlike the
	 * library.
	 */
	public void setTouchModeAbove(int touchMode) {
		mTouchModeAbove = touchMode;
	}

	public void setShadowWidthRes(int resID) {
		mShadowWidth = getResources().getDimensionPixelSize(resID);
	}

	public void setShadowDrawable(int resID) {
		mShadowDrawable = resID;
	}

	public void setFadeDegree(float f) {
		mFadeDegree = f;
	}
}
