/*
 * Runs the search screen of a torrent-search client. It first fetches a server address from a
 * fixed config URL, then uses that address to fetch search tips, the user's point balance and
 * paged search results. Each network call runs on a short-lived background thread that reports
 * back only by posting a message code to one Handler, which updates views and shared fields on the
 * UI thread. A search encodes the keyword, requests one page, decodes the reply into JSON and
 * appends rows to the list's backing maps. Reaching the list bottom, or getting a short page,
 * requests the next page. While no results are shown, eight random tip bubbles built from saved
 * tips fill a tips area.
 */
package com.qualevik.torrentsearcher.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobads.appoffers.OffersManager;
import com.baidu.mobstat.StatService;
import com.qq.e.ads.AdListener;
import com.qq.e.ads.AdRequest;
import com.qq.e.ads.AdSize;
import com.qq.e.ads.AdView;
import com.qualevik.torrentsearcher.AuthCode;
import com.qualevik.torrentsearcher.MainActivity;
import com.qualevik.torrentsearcher.R;
import com.qualevik.torrentsearcher.TorrentInfo;
import com.qualevik.torrentsearcher.Utils;
import com.qualevik.views.SearchTipsView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchFragment extends Fragment
{
	private static final String TAG = "SearchFragment";
	private MainActivity mActivity;
	private View mView;
	private EditText mKeyWordEdit;
	/**
	 * Keyword of the last started search; startSearch compares the edit text against it to skip
	 * repeating an identical search.
	 */
	private String mCurrentKeyWord;
	private SearchThread mSearchThread;
	private Context mContext;
	/**
	 * Error code read by the handler and by startSearch: 0 none, 1 empty keyword, 2 no response, 3
	 * unreadable reply, 4 keyword encoding failed, 5 server address not yet known. Any non-zero
	 * value forces the next search to run.
	 */
	private int search_err = 0;
	private boolean isGoodLuck = false;
	/**
	 * Message codes handled by mHandler; worker threads communicate with the UI only through
	 * these.
	 */
	private static final int SEARCH_ABORT = 2;
	private static final int RESULT_COMMING = 1;
	private static final int TIPS_COME = 7;
	private static final int GET_SERVER_ADDR_SUCCESS = 8;
	private static final int GET_SERVER_ADDR_FAIL = 9;
	private static final int GET_POINT_SUCCESS = 10;
	private TextView mSearchStaus;
	private TextView mListFooterText;
	private Dialog mWaitDialog;
	private SearchTipsView mTipsView;
	private RelativeLayout mTipsContainer;
	private ListView mResultList;
	private ImageView mClearBtn;
	/**
	 * Once true, randomTipsChild stops forcing the tips area visible over the results list.
	 */
	private boolean mHaveSeachered = false;
	private Handler mHandler;
	private Random mRandom;
	private float mDensity;
	private Button mChangeTips;
	private static final int START_HIDE_ANIM = 6;
	private SimpleAdapter mAdapter = null;
	private List<Map<String, Object>> mDataSource = new ArrayList<Map<String, Object>>();
	private LinearLayout mAdLayout;
	private AdView mAdView;
	private boolean alreadyGetPoint = false;
	/**
	 * Paging state: mPage is the page last requested, mTotal the server's reported total, and
	 * mHaveLoadAll stops further loadMore calls.
	 */
	private int mPage = 1;
	private int mPageSize = 20;
	/**
	 * Index of the last visible row including the footer, set in onScroll and compared to the
	 * adapter's row count.
	 */
	private int mLastItem;
	private int mTotal = 0;
	private boolean mHaveLoadAll = false;
	private boolean isNewSearch = true;
	/**
	 * Minimum bubble side in dp before scaling by screen density.
	 */
	private static final int snMin = 70;
	
	public SearchFragment()
	{
		
	}
	/**
	 * Stores the activity directly; when the no-argument constructor is used, onAttach fills it
	 * instead.
	 */
	public SearchFragment(MainActivity activity)
	{
		mActivity = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		mView = inflater.inflate(R.layout.layout_search, container, false);
		
		mContext = inflater.getContext();
		initView(mView);
		initOther();
		
		// The server address is fetched again every time the view is created, before any search
		// can use it.
		getServerAddr();
		if(getActivity() instanceof MainActivity)
		{
			((MainActivity) getActivity()).onFragmentReady();
		}
		
		return mView;
	}
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Only fills mActivity when the constructor did not, and casts, so the host activity must
		// be a MainActivity.
		if(mActivity == null)
		{
			mActivity = (MainActivity) getActivity();
		}
		
	}
	private void initView(View v)
	{
		mSearchStaus = (TextView) v.findViewById(R.id.search_staus);
		mSearchStaus.setSelected(true);
		mClearBtn = (ImageView) v.findViewById(R.id.clear_btn);
		mTipsContainer = (RelativeLayout) v.findViewById(R.id.tips_container);
		mKeyWordEdit = (EditText) v.findViewById(R.id.key_word);
		TextView searchButton = (TextView) v.findViewById(R.id.search_button);
		mTipsView = (SearchTipsView) v.findViewById(R.id.search_tips);
		mChangeTips = (Button) v.findViewById(R.id.change_tips);
		// The adapter binds only the "title" and "img" keys; each row map also carries "hash",
		// "id" and "type" for the click handler.
		mAdapter = new SimpleAdapter(
				mContext, mDataSource, R.layout.list_cell, 
				new String[] { "title","img" }, 
				new int[] { R.id.title, R.id.img });
		View footer_view = LayoutInflater.from(v.getContext()).
				inflate(R.layout.list_footer, null, false);
		mListFooterText = (TextView) footer_view.findViewById(R.id.footer_text);
		mAdLayout = (LinearLayout) footer_view.findViewById(R.id.ad_layout);
		mAdView = new AdView(mActivity, AdSize.BANNER,
				"YOUR_APP_ID", "YOUR_POS_ID"); // 初始化广告条;
		mAdLayout.addView(mAdView); // 将广告条加入到直接在xml中定义的layout中。
		AdRequest adr = new AdRequest();
		adr.setRefresh(30);
		adr.setShowCloseBtn(true);
		mAdView.setAdListener(new AdListener() {
			@Override
			public void onNoAd() {}
			
			@Override
			public void onAdReceiv() {}
			
			@Override
			public void onBannerClosed() {}
			
			@Override
			public void onAdExposure() {}
			
			@Override
			public void onAdClicked() {}
		});
		mAdView.fetchAd(adr); // 获取广告
		
		mResultList = (ListView) v.findViewById(R.id.result_list);
		// The footer holds the paging status text and the ad layout, and is added as not
		// selectable.
		mResultList.addFooterView(footer_view, null, false);
		mResultList.setAdapter(mAdapter);
		mResultList.setCacheColorHint(Color.parseColor("#00000000"));
		mResultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Reads the row's map back by key; the casts match the types fillListView stores,
				// a Long id and an Integer icon.
				String name = (String) mDataSource.get(position).get("title");
				String hash = (String) mDataSource.get(position).get("hash");
				long fid = (Long) mDataSource.get(position).get("id");
				int icon = (Integer) mDataSource.get(position).get("img");
				String type = (String)mDataSource.get(position).get("type");
				Intent intent = new Intent(mContext,TorrentInfo.class);
				intent.putExtra("name", name);
				intent.putExtra("hash", hash);
				intent.putExtra("id", fid);
				intent.putExtra("icon", icon);
				intent.putExtra("type", type);
				startActivity(intent);
			}
		});
		mResultList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view,int scrollState) {
				// Because the footer counts in visibleItemCount, mLastItem equals the row count
				// only when the footer is visible: with 20 rows, first 12 and 9 visible, 12 + 9 -
				// 1 = 20, so an idle scroll there loads the next page.
				if ((mLastItem == mAdapter.getCount()) &&
						scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) // reach bottom
				{
					if (!mHaveLoadAll) 
					{
						loadMore();
					}
				}
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				mLastItem = firstVisibleItem + visibleItemCount - 1;
			}
		});
		searchButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Clearing the good-luck flag makes the next search use the keyword request.
				isGoodLuck = false;
				startSearch();
			}
		});
		Button btnGoodLuck = (Button) v.findViewById(R.id.good_luck);
		btnGoodLuck.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Good luck empties the keyword and sets the flag, which both forces a new search
				// and lets SearchThread accept the empty keyword.
				isGoodLuck = true;
				mKeyWordEdit.setText("");
				mCurrentKeyWord = "";
				startSearch();
				StatService.onEvent(mContext, "search", "good luck", 1);
			}
		});
		mChangeTips.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				hideSearchTips();
				mChangeTips.setEnabled(false);
			}
		});
		mKeyWordEdit.addTextChangedListener(new TextWatcher(){
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {
				// The clear button is only shown here on non-empty text; it is hidden again only
				// when clicked.
				if(s.toString().length()>0)
				{
					mClearBtn.setVisibility(View.VISIBLE);
				}
			}
			
		});
		mClearBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				mKeyWordEdit.setText("");
				mClearBtn.setVisibility(View.INVISIBLE);
			}
		});
	}
	private void initOther()
	{
		// The wait dialog cannot be cancelled by the user, so it stays until RESULT_COMMING or
		// SEARCH_ABORT dismisses it.
		mWaitDialog = new Dialog(mContext, R.style.style_dialog);
		mWaitDialog.setContentView(R.layout.wait_dialog);
		mWaitDialog.setCancelable(false);
		mWaitDialog.setCanceledOnTouchOutside(false);
		// Created on the UI thread, so every branch below may touch views; each message is handled
		// here and then passed to the default dispatch.
		mHandler = new Handler()
		{
			@Override
			public void dispatchMessage(Message msg)
			{
				switch (msg.what)
				{
					case RESULT_COMMING:
						// Clearing the reference lets the next search or loadMore build a new
						// thread, since a finished Thread cannot be started again.
						mSearchThread = null;
						mListFooterText.setText(R.string.pull_to_load);
						fillListView((JSONObject) msg.obj);
						if(mWaitDialog!=null)
						{
							mWaitDialog.dismiss();
						}
						mTipsContainer.setVisibility(View.GONE);
						mResultList.setVisibility(View.VISIBLE);
						
						String[] tips = Utils.getTips(mContext);
    					int len = tips.length;
    					// With at least eight saved tips, the activity's switch button lets the
    					// user flip between results and tips.
    					if(len>=8)
    					{
    						mActivity.showSwitchViewBtn();
    					}
						break;
					case TIPS_COME:
						String msg_tips = (String) msg.obj;
						Utils.saveTips(mContext, msg_tips);
						// New tips are always saved, but bubbles are rebuilt only when the tips
						// area is not currently visible.
						if (mTipsContainer.getVisibility() != View.VISIBLE)
							if(randomTipsChild())
							{
								if(mResultList.getVisibility()==View.VISIBLE)
									mActivity.showSwitchViewBtn();
							}
						break;
					case SEARCH_ABORT:
						mSearchThread = null;
						if(mWaitDialog!=null)
						{
							mWaitDialog.dismiss();
						}
						if (isNewSearch)
						{
							mSearchStaus.setText(Html.fromHtml(getString(R.string.search_error)));
							mListFooterText.setText("");
						}
						else
						{
							// A failed load-more undoes its page increment, so the next scroll
							// retries the same page: page 3 fails, mPage goes back to 2, and the
							// next loadMore asks for 3 again.
							if (mPage > 1)
								mPage--;
							mListFooterText.setText(R.string.load_error);
						}
						// Only empty-keyword and no-response errors produce a toast, and
						// no-response only for a new search.
						switch (search_err)
						{
							case 1: // empty keyword
								Toast.makeText(mContext,
										getString(R.string.empty_keyword),
										Toast.LENGTH_LONG).show();
								break;
							case 2: // no response
								if (isNewSearch)
									Toast.makeText(mContext,
											getString(R.string.confirm_network),
											Toast.LENGTH_LONG).show();
								break;
							default:
								break;
						}
						break;
					case START_HIDE_ANIM:
						randomTipsChild();
						break;
						
	                case GET_SERVER_ADDR_SUCCESS:
	                	// The address is saved before the update check and the tips and point
	                	// fetches start, because those threads read it back through
	                	// Utils.getServerAddr.
	                	mActivity.mServer = (String) msg.obj;
	                    Utils.saveServerAddr(mContext, mActivity.mServer);
	                    mActivity.checkUpdate();
	                    getTips();
	                    getPoint();
	                    // Code 5 means a search was tried before the address arrived; that search
	                    // was dropped, and the user must press search again.
	                    if (search_err == 5) // network was not initialized
	                    {
	                        Toast.makeText(mContext, "网络初始化完成", Toast.LENGTH_SHORT).show();
	                    }
	                    break;
	                case GET_SERVER_ADDR_FAIL:
	                    String err_msg = (String) msg.obj;
	                    // The fetch thread posts this code for a null or empty reply. A null reply
	                    // means a network toast; an empty one means a maintenance toast and closes
	                    // the activity.
	                    if (err_msg == null)
	                    {
	                        Toast.makeText(mContext,
	                                getResources().getString(R.string.confirm_network),
	                                Toast.LENGTH_LONG).show();
	                    }
	                    else
	                    {
	                        Toast.makeText(mContext,
	                                getResources().getString(R.string.server_maintenance),
	                                Toast.LENGTH_LONG).show();
	                        mActivity.finish();
	                    }
	                    break;
	                case GET_POINT_SUCCESS:
	                	// Set on any successful reply, so startSearch stops requesting points.
	                	alreadyGetPoint = true;
	                	int point = msg.arg1;
	                	// A server value of -1 grants MainActivity.sNewGuyReward locally.
	                	// Otherwise the local balance is moved to the server's: local 30 and
	                	// server 50 adds 20, local 50 and server 30 subtracts 20.
	                	if(point==-1)
	                	{
	                		OffersManager.addPoints(mContext, MainActivity.sNewGuyReward);
	                		String text = String.format(getString(R.string.first_use),
	                    			MainActivity.sNewGuyReward,
	                    			OffersManager.getCurrencyName(mContext));
	                		Toast.makeText(mContext, text, Toast.LENGTH_LONG).show();
	                	}else
	                	{
	                		int local_point = OffersManager.getPoints(mContext);
	                		if(local_point<point)
	                			OffersManager.addPoints(mContext, point - local_point);
	                		else 
	                			OffersManager.subPoints(mContext, local_point - point);
	                	}
	                	break;
					default:
						break;
				}
				super.dispatchMessage(msg);
			}
		};
		mRandom = new Random();
		// Screen density converts the dp bubble sizes and padding into pixels.
		DisplayMetrics metrics = new DisplayMetrics();
    	WindowManager WM = (WindowManager)
    			mContext.getSystemService(Context.WINDOW_SERVICE);
    	WM.getDefaultDisplay().getMetrics(metrics);
    	mDensity = metrics.density;
    	// Builds the first bubbles from whatever tips are already saved.
    	randomTipsChild();
	}
	
	private void startSearch()
	{
		
		// mActivity is null until the fragment has been attached.
		if(mActivity==null)
		{
			Toast.makeText(mContext, "还未初始化完成,请重试", Toast.LENGTH_SHORT).show();
			return;
		}
		String kw = mKeyWordEdit.getText().toString();
		
		if(kw==null)
		{
			Toast.makeText(mContext, "获的输入关键词有误,请重新输入", Toast.LENGTH_SHORT).show();
			return;
		}
		// A new search runs when the keyword is empty or changed, after an error, or for good
		// luck; otherwise the same keyword just brings the results list back into view.
		if ("".equals(kw) || !kw.equals(mCurrentKeyWord) || search_err != 0 || isGoodLuck) /** need new search*/
		{
			mCurrentKeyWord = kw;
		}
		else
		{
			if (mTipsContainer.getVisibility() == View.VISIBLE)
			{
				mTipsContainer.setVisibility(View.GONE);
				mResultList.setVisibility(View.VISIBLE);
			}
			return;
		}
		// A null or loopback server means no usable address yet. The search sets code 5, starts a
		// fetch unless one is running, and returns without searching.
		if (mActivity.mServer == null || "http://127.0.0.1".equals(mActivity.mServer))
		{
			search_err = 5;
			if (!gettingAddr)
				getServerAddr();
			Toast.makeText(mContext, "正在初始化网络...", Toast.LENGTH_SHORT).show();
			return;
		}
		// Points are requested on every search until one fetch has succeeded.
		if(!alreadyGetPoint)
		{
			getPoint();
		}
		
		
		mHaveSeachered = true;
		mSearchStaus.setText(getString(R.string.searching));
		if(mWaitDialog!=null)
		{
			mWaitDialog.show();
		}
		// Paging state and rows are reset before the request, and the footer ad is removed until
		// setAlreadyLoadAll puts it back.
		search_err = 0;
		mDataSource.clear();
		mAdapter.notifyDataSetChanged();
		
		mPage = 1;
		mTotal = 0;
		mHaveLoadAll = false;
		isNewSearch = true;
		mAdLayout.removeView(mAdView);
		mAdLayout.setVisibility(View.GONE);
		// If a search thread is still running, this search is dropped, although the state above
		// has already been reset.
		if (mSearchThread == null)
		{
			mSearchThread = new SearchThread();
		}
		else if (mSearchThread.isAlive())
		{
			Log.d(TAG, "搜索正在进行,放弃此次搜索");
			return;
		}
		mSearchThread.start();
	}
	/**
	 * Asks for the next page; isNewSearch false makes a failure keep existing rows and only change
	 * the footer text.
	 */
	private void loadMore() 
	{
		isNewSearch = false;
		if (mSearchThread == null) 
		{
			mSearchThread = new SearchThread();
		} 
		else if (mSearchThread.isAlive()) 
		{
			Log.d(TAG, "加载正在进行,放弃此次加载");
			return;
		}
		mListFooterText.setText(R.string.loading_more);
		// The page is increased before the request; SEARCH_ABORT decreases it again on failure.
		mPage++;
		search_err = 0;
		mSearchThread.start();
	}
	/**
	 * Set and cleared inside the fetch thread; startSearch starts no new fetch while it is true.
	 */
	private boolean gettingAddr = false;
	/**
	 * Posts GET_SERVER_ADDR_FAIL for a null or empty reply, else GET_SERVER_ADDR_SUCCESS, with the
	 * raw reply as the message object.
	 */
	private void getServerAddr()
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				gettingAddr = true;
				String server_addr = Utils.receiveString("http://config.example/server.dat");
				if(server_addr==null || "".equals(server_addr))
				{
					Message msg = mHandler.obtainMessage();
                    msg.what = GET_SERVER_ADDR_FAIL;
                    msg.obj = server_addr;
                    mHandler.sendMessage(msg);
				}else 
				{
					Message msg = mHandler.obtainMessage();
                    msg.what = GET_SERVER_ADDR_SUCCESS;
                    msg.obj = server_addr;
                    mHandler.sendMessage(msg);
				}
				gettingAddr = false;
			}
		}).start();
	}
	/** 
	 * @description: use this method to init SearchTips View
	 * @return: {@link Boolean}
	 **/
	private boolean randomTipsChild()
	{
		// Rebuilds all bubbles from scratch on each call, so every call shows a new random set.
		mTipsView.removeAllViews();
		mTipsView.refresh();
		String[] tips = Utils.getTips(mContext);
		int len = tips.length;
		// With fewer than eight saved tips, the tips area is hidden, the list is shown and false
		// is returned.
		if (len >= 8)
		{
			if (!mHaveSeachered)
			{
				mTipsContainer.setVisibility(View.VISIBLE);
				mResultList.setVisibility(View.GONE);
			}
			for (int i = 0; i < 8; i++)
			{
				TextView child = new TextView(mContext);
				int size;
				// The first bubble gets 70 to 109 dp and the others 70 to 101 dp; at density 2 the
				// first is 140 to 218 pixels square.
				if(i==0)
				{
					size = (int) (
							(mRandom.nextInt(40)+snMin) * mDensity
						);
				}else
				{
					size = (int) (
							(mRandom.nextInt(32)+snMin) * mDensity
						);
				}
				ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(size, size);
				child.setLayoutParams(lp);
				child.setGravity(Gravity.CENTER);
				child.setMaxLines(3);
				int padding = (int) (5 * mDensity);
				child.setPadding(padding, 0, padding, 0);
				child.setTextColor(Color.parseColor("#FFFFFF"));
				// Tips are drawn at random with replacement, so a bubble can repeat another.
				child.setText(tips[mRandom.nextInt(len)]);
				mTipsView.addView(child);
				child.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(final View v)
					{
						Animation shake = AnimationUtils.loadAnimation(mContext,
								R.anim.bubble_shake);
						v.startAnimation(shake);
						TextView tx = (TextView) v;
						String text = tx.getText().toString();
						// Tapping a bubble only fills the keyword box; it does not start a search.
						mKeyWordEdit.setText(text);
					}

				});
			}
			showSearchTips();
			return true;
		}else
		{
			mTipsContainer.setVisibility(View.GONE);
			mResultList.setVisibility(View.VISIBLE);
			return false;
		}
	}
	/**
	 * Reads the saved server address, expects a JSON array of objects with a "tip" field, and
	 * joins them with "|". TIPS_COME is posted only when at least one tip was read, and parse
	 * errors are only printed.
	 */
	public void getTips()
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				String server = Utils.getServerAddr(mContext);
				String url = server + "/action.php?action=get_tips";
				String json = Utils.receiveString(url);
				if (json != null)
				{
					try
					{
						JSONArray jsonArray = new JSONArray(json);
						int count = jsonArray.length();
						StringBuffer sb = new StringBuffer();
						for (int i = 0; i < count; i++)
						{
							String name = jsonArray.getJSONObject(i).getString("tip");
							sb.append(name + "|");
						}
						if(sb.length() >= 1)
						{
							// Drops the trailing separator after the last tip.
							sb.deleteCharAt(sb.length() - 1);
							Message msg = mHandler.obtainMessage();
							msg.what = TIPS_COME;
							msg.obj = sb.toString();
							mHandler.sendMessage(msg);
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
						
					}
				}
			}
		}).start();
	}
	private void showSearchTips()
	{
		mChangeTips.setEnabled(true);
	}
	private void hideSearchTips()
	{
		// START_HIDE_ANIM only rebuilds the bubbles; showSearchTips then re-enables the change
		// button that its click handler disabled.
		mHandler.sendEmptyMessage(START_HIDE_ANIM);
	}

	/**
	 * Reads mCurrentKeyWord, isGoodLuck and mPage, which the UI thread sets before start. Every
	 * path posts exactly one message, SEARCH_ABORT or RESULT_COMMING.
	 */
	private class SearchThread extends Thread
	{
		@Override
		public void run()
		{
			// An empty keyword is accepted only in good-luck mode.
			if (Utils.isEmpty(mCurrentKeyWord)&&!isGoodLuck)
			{
				Log.w(TAG, "搜索关键词为空!");
				search_err = 1;
				mHandler.sendEmptyMessage(SEARCH_ABORT);
			}
			else
			{
					String encoded_key_word = "";
					try
					{
						encoded_key_word = AuthCode.encode(mCurrentKeyWord,
								"YOUR_AUTHCODE_KEY", 0);
					}
					catch (Exception e1)
					{
						e1.printStackTrace();
						search_err = 4;
						mHandler.sendEmptyMessage(SEARCH_ABORT);
						return;
					}
					// The device id is sent both raw and hashed, first with MD5 and then with
					// SHA1.
					String deviceId = Utils.getDeviceId(mContext);
					if(deviceId==null)
					{
						deviceId = "default_device_id";
					}
					String device_id_encrypted = Utils.encode("SHA1",Utils.encode("MD5", deviceId));
					String json;
					String server = Utils.getServerAddr(mContext);
					// The good-luck request sends only the point balance, with no keyword or page.
					if(isGoodLuck)
					{
						json = Utils.receiveString(server + "/action.php?action=good_luck&point="+
					    		OffersManager.getPoints(mContext));
					}
					else 
					{
						json = Utils.receiveString(server + Utils.sSearchParma
							+ encoded_key_word
							+"&deviceid="+deviceId
							+"&device_id_encrypted="+device_id_encrypted
							+ "&point="+OffersManager.getPoints(mContext)
							+ "&page="+mPage+"&page_size="+mPageSize);
					}
					// No reply maps to code 2, which the handler treats as a network problem.
					if(json==null)
					{
						search_err = 2;
						mHandler.sendEmptyMessage(SEARCH_ABORT);
						return;
					}
					JSONObject jsonResult = null;
					try
					{
						// The reply is decoded with the same key as the keyword before parsing;
						// only a JSONException is caught here, giving code 3.
						String result = AuthCode.decode(json, "YOUR_AUTHCODE_KEY", 0);
						jsonResult = new JSONObject(result);
					}
					catch (JSONException e)
					{
						e.printStackTrace();
						search_err = 3;
						mHandler.sendEmptyMessage(SEARCH_ABORT);
						return;
					}
					Message msg = mHandler.obtainMessage();
					msg.what = RESULT_COMMING;
					msg.obj = jsonResult;
					// Cleared before posting, so the reference is already gone when the handler
					// runs.
					mSearchThread = null;
					mHandler.sendMessage(msg);
			}
		}
	}
	/**
	 * Swaps which of the results list and tips area is visible, and does nothing before the views
	 * exist.
	 */
	public void changeView()
	{
		if (mResultList != null && mTipsContainer != null)
		{
			if (mResultList.getVisibility() != View.VISIBLE)
			{
				mResultList.setVisibility(View.VISIBLE);
				mTipsContainer.setVisibility(View.GONE);
			}
			else
			{
				mResultList.setVisibility(View.GONE);
				mTipsContainer.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Appends one page of rows. A "total" of "null" or an empty item array ends paging. After
	 * appending, reaching the total also ends paging, and fewer rows than a page requests the next
	 * page at once. With total 45: pages of 20 and 20 wait for scrolling, and the final 5 make 45
	 * and end paging.
	 */
	private void fillListView(JSONObject jobj)
	{
		try {
			String total = jobj.getString("total");
			JSONArray items = jobj.getJSONArray("items");
			int count = items.length();
			if ("null".equals(total) || count == 0)
			{
				setAlreadyLoadAll();
				return;
			}
			else
			{
				mTotal = Integer.parseInt(jobj.getString("total"));
				mSearchStaus.setText(Html.fromHtml(String.format(
						getString(R.string.search_result), jobj.getString("total"))));
				for (int i = 0; i < count; i ++)
				{
					JSONObject json_item = items.getJSONObject(i);
					String file_type = json_item.getString("type");
					Map<String,Object> map = new HashMap<String, Object>();
					map.put("title", json_item.getString("info_name"));
					map.put("img",Utils.getIconIdentifier(mContext,file_type));
					map.put("hash", json_item.getString("info_hash"));
					map.put("id", json_item.getLong("id"));
					map.put("type", file_type);
					mDataSource.add(map);
				}
				mAdapter.notifyDataSetChanged();
				/** on new search, scroll to the top; or on scroll bottom, keep position*/
				if (isNewSearch)
				{
					mResultList.setSelection(0);
				}
			}
			if (mTotal == mDataSource.size())
			{
				setAlreadyLoadAll();
			}
			else if (mDataSource.size() < mPageSize)
			{
				loadMore();
			}
		} catch (Exception e) {
			e.printStackTrace();
			mDataSource.clear();
			mAdapter.notifyDataSetChanged();
			search_err = 3;
			mHandler.sendEmptyMessage(SEARCH_ABORT);
		}
	}
	
	/**
	 * Setting mHaveLoadAll stops the scroll listener from calling loadMore, and the status then
	 * shows the loaded row count.
	 */
	private void setAlreadyLoadAll()
	{
		mHaveLoadAll = true;
		if(mDataSource.size()>0)
		{
			mListFooterText.setText(R.string.no_more_data);
		}else
		{
			mListFooterText.setText("");
		}
		mSearchStaus.setText(Html.fromHtml(String.format(
				getString(R.string.search_result), mDataSource.size())));
		/** get the AdView if it has been removed*/
		if(mAdView.getParent()==null)
		{
			mAdLayout.addView(mAdView);
			mAdLayout.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * get the device current point
	 *  according to the deviceId 
	 *  */
	public void getPoint()
	{
		// Runs only when a device id is available. A null or non-numeric reply makes parseInt
		// throw, and it is only logged; success posts the point in arg1.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				String devid = Utils.getDeviceId(mContext);
				if (devid != null)
				{
					String server = Utils.getServerAddr(mContext);
					String str_point = Utils.receiveString(server + Utils.sGetPointParma
					        + "&deviceid=" + devid);
					try
					{
						int point = Integer.parseInt(str_point);
						Message msg = mHandler.obtainMessage();
						msg.what = GET_POINT_SUCCESS;
						msg.arg1 = point;
						mHandler.sendMessage(msg);
					}
					catch (Exception e)
					{
						Log.e("Error", "get point error!\n" + str_point);
					}
				}
			}
		}).start();
	}
}
