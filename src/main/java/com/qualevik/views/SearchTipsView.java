/*
 * onMeasure sizes each child exactly to its LayoutParams width and height. onLayout places each
 * child at the Rect cached for its index in mPlaces, and asks findPlace for one when none exists
 * yet. findPlace tries up to MAX_TRIES random spots and stops at the first that clears every
 * cached place.
 */
package com.qualevik.views;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Lays the tip bubbles out at random in its bounds, each at its LayoutParams size, not overlapping
 * where there is room. The places stay until refresh() or a change of size.
 */
public class SearchTipsView extends ViewGroup {

	private static final int MAX_TRIES = 50;
	private List<Rect> mPlaces = new ArrayList<Rect>();
	private Random mRandom = new Random();

	public SearchTipsView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Starts a new arrangement for the next set of bubbles. */
	public void refresh() {
		mPlaces.clear();
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			LayoutParams lp = child.getLayoutParams();
			// lp.width and lp.height are used as EXACTLY specs, so the bubbles need pixel sizes
			// rather than MATCH_PARENT or WRAP_CONTENT.
			child.measure(MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY));
		}
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// A change of bounds would leave old places outside or crowded, so all are picked again.
		if (changed) {
			mPlaces.clear();
		}
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			// Only indices past the cached count get a new place, so adding bubbles leaves the
			// placed ones where they are.
			if (i >= mPlaces.size()) {
				mPlaces.add(findPlace(child.getMeasuredWidth(), child.getMeasuredHeight(), r - l, b - t));
			}
			Rect place = mPlaces.get(i);
			child.layout(place.left, place.top, place.right, place.bottom);
		}
	}

	private Rect findPlace(int w, int h, int width, int height) {
		Rect place = new Rect();
		for (int tries = 0; tries < MAX_TRIES; tries++) {
			// The bound counts the left offsets that keep the child inside, for example width 300
			// and w 100 give 0 to 200. When the child is wider, max(1, ...) yields bound 1 and
			// left 0, since nextInt needs a positive bound.
			int left = mRandom.nextInt(Math.max(1, width - w + 1));
			int top = mRandom.nextInt(Math.max(1, height - h + 1));
			place.set(left, top, left + w, top + h);
			if (!overlaps(place)) {
				// If every try overlaps, the place from the last try is kept anyway.
				break;
			}
		}
		return place;
	}

	private boolean overlaps(Rect place) {
		for (Rect other : mPlaces) {
			// Rect.intersects needs a shared area, so bubbles that only touch edges count as free.
			if (Rect.intersects(place, other)) {
				return true;
			}
		}
		return false;
	}
}
