/*
 * Builds the side menu: a five-row list of actions, plus a header showing the offer currency name,
 * the point balance, the device id and the user level. initMenu fills the list and registers the
 * item clicks and a points listener. updateViews refreshes the header; it runs after the view is
 * created and again whenever points change. A points change is also reported to the server from a
 * background thread.
 */
package com.qualevik.torrentsearcher.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobads.appoffers.OffersManager;
import com.baidu.mobads.appoffers.PointsChangeListener;
import com.qualevik.torrentsearcher.Help;
import com.qualevik.torrentsearcher.MainActivity;
import com.qualevik.torrentsearcher.R;
import com.qualevik.torrentsearcher.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MenuFragment extends Fragment {
	private ListView mMenuContent;
	private TextView mIntegralName, mUserId, mIntegralCount,mUserLv;
	private RatingBar mUserRating;
	private SimpleAdapter mMenuAdapter;
	private List<Map<String, Object>> mMenuItems = new ArrayList<Map<String, Object>>();
	private Context mContext;
	private MainActivity mActivity;

	public MenuFragment() {
	}

	public MenuFragment(MainActivity activity) {
		this.mActivity = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.menu_fragment, null);
		mMenuContent = (ListView) v.findViewById(R.id.slid_menu);
		mIntegralName = (TextView) v.findViewById(R.id.integral_name);
		mUserId = (TextView) v.findViewById(R.id.user_id);
		mIntegralCount = (TextView) v.findViewById(R.id.integral_count);
		mUserLv = (TextView) v.findViewById(R.id.user_lv);
		mUserRating = (RatingBar)v.findViewById(R.id.ratingBarLv);
		mContext = inflater.getContext();
		initMenu();
		// updateViews needs the header views found above and mContext set, so it runs last.
		updateViews();
		return v;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (mActivity == null)
			mActivity = (MainActivity) getActivity();
	}

	/**
	 * The order in which rows are added fixes the positions used by the click switch below.
	 */
	private void initMenu() {
		Map<String, Object> map_about = new HashMap<String, Object>();
		map_about.put("img", R.drawable.menu_icon_about);
		map_about.put("title", getString(R.string.about));
		mMenuItems.add(map_about);
		Map<String, Object> map_help = new HashMap<String, Object>();
		map_help.put("img", R.drawable.menu_icon_help);
		map_help.put("title", getString(R.string.menu_settings));
		mMenuItems.add(map_help);
		Map<String, Object> map_promotion = new HashMap<String, Object>();
		map_promotion.put("img", R.drawable.promotion);
		map_promotion.put("title", getString(R.string.promotion));
		mMenuItems.add(map_promotion);
		Map<String, Object> map_score = new HashMap<String, Object>();
		map_score.put("img", R.drawable.to_score);
		map_score.put("title", getString(R.string.to_score));
		mMenuItems.add(map_score);
		
		Map<String, Object> map_share = new HashMap<String, Object>();
		map_share.put("img", R.drawable.menu_icon_share);
		map_share.put("title", getString(R.string.share));
		mMenuItems.add(map_share);
		// Keys and view ids are paired by index, so "img" goes to R.id.img and "title" goes to
		// R.id.title.
		mMenuAdapter = new SimpleAdapter(mContext, mMenuItems,
				R.layout.menu_item, new String[] { "img", "title" }, new int[] {
						R.id.img, R.id.title });
		mMenuContent.setAdapter(mMenuAdapter);
		// A fully transparent cache colour hint stops the list background from being painted over
		// while scrolling.
		mMenuContent.setCacheColorHint(Color.parseColor("#00000000"));
		mMenuContent.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Positions follow the order of the rows above: about, the entry that opens Help,
				// offers, rating and share. Adding or reordering rows means changing these cases.
				switch (position) {
				case 0:
					// Guarded because mActivity is set only by the constructor or by onAttach.
					if(mActivity!=null)mActivity.showAbout();
					break;
				case 1:
					Intent i = new Intent();
					i.setClass(mContext, Help.class);
					startActivity(i);
					break;
				case 2:
					OffersManager.showOffers(mContext);
					break;
				case 3:
					toScore();
					break;
				case 4:
					share();
					break;
				}
				
			}
		});
		OffersManager.setPointsChangeListener(new PointsChangeListener() {
			@Override
			public void onPointsChanged(int points) {
				// The value is copied into a final local so the background Runnable can use it.
				final int point = points;
				MenuFragment.this.updateViews();
				new Thread(new Runnable() {
					@Override
					public void run() {
						String devid = Utils.getDeviceId(mContext);
						// Without a device id the point report is skipped. The server's reply is
						// never read.
						if(devid!=null){
							String server = Utils.getServerAddr(mContext);
							Utils.receiveString(server +
									Utils.sSetPointParma + "&deviceid="
									+ devid + "&point=" + point);
						}
						
					}
				}).start();
			}
		});
	}
	private void toScore(){
		try{
			Intent intent = new Intent("android.intent.action.VIEW");
			intent.setData(Uri.parse("market://details?id="
					+ mContext.getPackageName()));
			startActivity(intent);
		}catch(Exception e){
			Toast.makeText(mContext, "未发现市场类应用,无法评论", Toast.LENGTH_SHORT).show();
		}
		
	}
	private void share(){
		Intent intent=new Intent(Intent.ACTION_SEND);   
	    intent.setType("text/plain"); //纯文本
	    intent.putExtra(Intent.EXTRA_SUBJECT, "发现一款有意思的APP哦!");
	    intent.putExtra(Intent.EXTRA_TEXT, "发现一款有意思的APP哦!快去下载吧!http://shouji.baidu.com/software/item?docid=6751433&from=as");  
	    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
	    // The chooser lets the user pick which app sends the plain-text message.
	    startActivity(Intent.createChooser(intent, "分享"));  
	    
	}
	public void updateViews() {
		// The views are null until onCreateView has run, so a points change before then skips the
		// update.
		if (mIntegralName != null) {
			mIntegralName.setText(OffersManager.getCurrencyName(mContext)
					+ " :");
			String dev_id = Utils.getDeviceId(mContext);
			// A missing device id is shown as the literal text "null".
			if(dev_id==null)mUserId.setText("null");
			else mUserId.setText(dev_id);
			mIntegralCount.setText(String.valueOf(OffersManager
					.getPoints(mContext)));
			// The user level appears twice: as text followed by its name, and as the rating bar's
			// value.
			mUserLv.setText(Utils.getUserLv(mContext)+" "+Utils.getLvName(mContext));
			mUserRating.setRating(Utils.getUserLv(mContext));
		}
	}
}
