/*
 * Shows details for one search result passed in through the launching Intent: its name, icon, a
 * magnet link built from its hash, its favorite state and, for some entries, a file list fetched
 * from the server. onCreate reads the extras and wires every view and button in initViews. The
 * first onWindowFocusChanged starts a background thread that downloads and decodes the list, and
 * that thread hands either the parsed JSONArray or an error code to mHandler, which updates the
 * views on the main thread. mStrMagnet is shared by the copy, share, external-download and
 * cloud-play actions.
 */
package com.qualevik.torrentsearcher;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.qq.e.ads.AdListener;
import com.qq.e.ads.AdRequest;
import com.qq.e.ads.AdSize;
import com.qq.e.ads.AdView;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TorrentInfo extends Activity {

	/**
	 * Values of msg.what sent from the loader thread to mHandler; FILE_LIST_COMING also carries
	 * the JSONArray in msg.obj.
	 */
	private static final int FILE_LIST_COMING = 0;
	private static final int FILE_LIST_ERROR = 1;
	//SimpleAdapter实现绑定数据的listview
	private SimpleAdapter mAdapter = null;
	/**
	 * Rows bound by mAdapter, each map holding the keys title, img and size; it is filled and
	 * cleared only from fillListView, which runs inside handleMessage on the main thread.
	 */
	private List<Map<String, Object>> mDataSource = new ArrayList<Map<String, Object>>();
	
	private ListView mFileList;
	private TextView mListStatus;
	// title/hash/id/size/file icon layout
	private TextView mFileName;
	private EditText mMagnetLink;
	private TextView mShareLink;
	private Button mAddFavButton;
	private HttpURLConnection mConnection;
	private Handler mHandler;
	private Button mCopyButton;
	private Button mXunleiDownload; 
	private TextView mBack;
	private String mFrom;
	private String file_name;
	private String file_hash;
	private String file_type;
	private long file_id;
	/**
	 * Guards onWindowFocusChanged, which fires on every focus gain or loss, so the file list is
	 * requested at most once per activity instance.
	 */
	private boolean hasLoadData = false;
	private DialogController mDialogController;
	/**
	 * The magnet URI that the link box is pinned to and that every copy, share, download and play
	 * action uses.
	 */
	private String mStrMagnet = "";
	private Dialog mCloseWhenPlayDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.setContentView(R.layout.torrent_info);
		initViews();
		Intent i = getIntent();
		file_name = i.getStringExtra("name");
		file_hash = i.getStringExtra("hash");
		// Defaults to -1 when the caller passes no id, and getFileList then sends the text -1 to
		// the server.
		file_id = i.getLongExtra("id", -1);
		int icon = i.getIntExtra("icon", 0);
		file_type = i.getStringExtra("type");
		ImageView file_icon = (ImageView) findViewById(R.id.file_icon);
		file_icon.setBackgroundResource(icon);
		mFrom = i.getStringExtra("from");
		
		mFileName.setText(file_name);
		//创建磁力链接
		mStrMagnet = "magnet:?xt=urn:btih:" + file_hash;
		mMagnetLink.setText(mStrMagnet);
		// Only a favorite opened from the favorites screen can be removed here; elsewhere a saved
		// item shows a disabled button, and an unsaved item keeps the layout's default label.
		if (Utils.isFaved(getApplicationContext(), file_hash)) {
			if ("fav".equals(mFrom)) {
				mAddFavButton.setEnabled(true);
				mAddFavButton.setText("取消收藏");
			} else {
				mAddFavButton.setEnabled(false);
				mAddFavButton.setText("已经收藏");
			}
		}
		
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if ( !hasLoadData ){
			hasLoadData = true;
			if ("bt".equals(file_type) || "fav".equals(mFrom)) {
				// only bt files and favorites have file lists
				getFileList("" + file_id);
				mListStatus.setText(R.string.file_list_loading);
			} else {
				mListStatus.setText(R.string.no_file_list);
			}
		}
		
		super.onWindowFocusChanged(hasFocus);
	}

	private void initViews() {
		mDialogController = new DialogController(this);
		
		mListStatus = (TextView) findViewById(R.id.status);
		mFileName = (TextView) findViewById(R.id.file_name);
		mMagnetLink = (EditText) findViewById(R.id.file_magnet);
		mMagnetLink.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		mMagnetLink.setClickable(true);
		mMagnetLink.setCursorVisible(false);
		mFileList = (ListView)findViewById(R.id.file_list);
		mBack = (TextView) findViewById(R.id.back_text);
		
		//不允许更改文本框中内容
		mMagnetLink.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Any edit is undone by restoring mStrMagnet; the equality check stops the loop,
				// since setText fires this watcher again and the second call then finds the text
				// unchanged.
				if ( !mStrMagnet.equals(s.toString()) ) {
					mMagnetLink.setText(mStrMagnet);
				}
			}
		});
		//全选文本
		mMagnetLink.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mMagnetLink.selectAll();
			}
		});
		//同上
		mMagnetLink.setOnLongClickListener(new OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				mMagnetLink.selectAll();
				// Returning false leaves the long click unconsumed, so the platform's own
				// long-press handling still runs after the selection.
				return false;
			}
		});
		mBack.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// Maps each row's title, img and size values onto the cell's title, img and file_size
		// views in that order.
		mAdapter = new SimpleAdapter(this, 
				mDataSource, 
				R.layout.file_list_cell, 
				new String[] {"title", "img", "size"},
				new int[] {R.id.title, R.id.img, R.id.file_size});
		
		mFileList.setAdapter(mAdapter);
		//防止在次线程中更改UI导致错误,handleMessage在主线程中执行
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Message codes other than FILE_LIST_COMING and FILE_LIST_ERROR are ignored.
				switch (msg.what) {
				case FILE_LIST_COMING:
					mListStatus.setText("");
					mListStatus.setVisibility(View.GONE);
					fillListView((JSONArray) msg.obj);
					break;
				case FILE_LIST_ERROR:
					mListStatus.setVisibility(View.VISIBLE);
					mListStatus.setText(R.string.load_error);
					break;
				default:
					break;
				}
				super.handleMessage(msg);
			}
		};
		//复制按钮
		mCopyButton = (Button) findViewById(R.id.copy_link);
		mCopyButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				copyLink();
				Toast toast = Toast.makeText(TorrentInfo.this, "链接地址复制成功!" , Toast.LENGTH_LONG);
				toast.show();
			}
		});
		//用迅雷下载
		mXunleiDownload = (Button) findViewById(R.id.go_xunlei);
		mXunleiDownload.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
			        Intent intent = new Intent();
			        intent.setAction(Intent.ACTION_VIEW);
			        // If no installed app handles the magnet URI, startActivity throws and the
			        // alert with store links is shown instead.
			        Uri magent_link = Uri.parse(mStrMagnet);
			        intent.setData(magent_link);
			        startActivity(intent);
			      } catch (Exception e) {
			    	  mDialogController.showAlertDialog("未能下载", "您需要安装支持BT下载(或离线下载)类的应用程序<br/><br/>如<b><a href='market://details?id=com.xunlei.downloadprovider'>手机迅雷</a></b>或者<b><a href='market://details?id=com.ylmf.androidclient'>115网盘</a></b>或者类似应用程序");
			      }
			}
		});
		//收藏按钮
		mAddFavButton = (Button) findViewById(R.id.add_favorite);
		mAddFavButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The action is chosen from the button's current label rather than from a stored
				// flag; the button itself is also passed to Utils.delFav and Utils.saveFav.
				if ("取消收藏".equals(mAddFavButton.getText().toString())) {
					// 取消收藏
					Utils.delFav(getApplicationContext(), file_hash,
							mAddFavButton);
				} else {
					// 添加收藏
					Utils.saveFav(getApplicationContext(), String.valueOf(file_id), file_hash,
							file_name, mAddFavButton);
				}
			}
		});
		//分享按钮
		mShareLink = (TextView) findViewById(R.id.share_link);
		mShareLink.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String title = (String) mFileName.getText();
				String link = mStrMagnet;
				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(Intent.EXTRA_SUBJECT, title);
				sharingIntent.putExtra(Intent.EXTRA_TEXT, 
						title + "的磁力链接:(" + link + ")"
						+ "将括号中的内容复制到迅雷中就可以下载哦。");
				sharingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(Intent.createChooser(sharingIntent, "分享磁力链接"));
			}
		});
		
		//Banner广告
		FrameLayout adContainer = (FrameLayout) findViewById(R.id.adcontainer);
		AdView adv = new AdView(this, AdSize.BANNER, "YOUR_AD_APP_ID", "YOUR_AD_POSITION_ID");
		adContainer.addView(adv);
		AdRequest adr = new AdRequest();
		adr.setRefresh(30);
		adr.setShowCloseBtn(true);
		adv.setAdListener(new AdListener() {
					
					@Override
					public void onNoAd() {
					}
					
					@Override
					public void onAdReceiv() {
					}
					
					@Override
					public void onBannerClosed() {
					}
					
					@Override
					public void onAdExposure() {
					}
					
					@Override
					public void onAdClicked() {
					}
				});

		adv.fetchAd(adr);
		
		//云播按钮
		TextView play = (TextView) findViewById(R.id.go_yunbo);
		play.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The package check comes first; when it fails, the alert is shown and no intent
				// is sent.
				boolean is_install = Utils.isApKInsatlled(TorrentInfo.this, "com.xunlei.cloud");
				if(!is_install) {
					mDialogController.showAlertDialog(getString(R.string.yunbo_alert_title), getString(R.string.yunbo_alert_content));
				} else {
					// Stored choice: -1 means nothing saved yet, so the prompt is shown; 0 plays
					// and stays; 1 plays and finishes only if the launch succeeded. Any other
					// stored value does nothing.
					long flag = Utils.getLongValue(TorrentInfo.this, "share", "close_when_play", -1);
					if ( flag != -1 ) {
						if ( flag == 0 )
							yuboPlay();
						else if ( flag == 1 ) {
							if ( yuboPlay() ) {
								finish();
							}
						}
					} else {
						// Kept in a field so that handleCheck can dismiss this dialog from either
						// button's callback.
						mCloseWhenPlayDialog = mDialogController.showCheckDialog(getString(R.string.prompt), getString(R.string.play_close_detail_desc),
								getString(R.string.yes), getString(R.string.no), new DialogController.CheckDialogCallBack() {
									
									@Override
									public void onConfirm(View v, boolean isChecked) {
										handleCheck(true, isChecked);
										if ( yuboPlay() ) {
											finish();
										}
									}
									
									@Override
									public void onCancel(View v, boolean isChecked) {
										handleCheck(false, isChecked);
										yuboPlay();
									}
								});
					}
				}
			}
		});

	}
	
	/**
	 * Dismisses the prompt and, only when the remember box is ticked, stores 1 for yes or 0 for
	 * no, so later taps skip the dialog; an unticked answer applies to this tap alone.
	 */
	private void handleCheck(boolean confirm, boolean isChecked) {
		if ( mCloseWhenPlayDialog.isShowing() )
			mCloseWhenPlayDialog.dismiss();
		if ( isChecked ) {
			if ( confirm ) {
				Utils.saveLongValue(this, "share", "close_when_play", 1);
			} else { 
				Utils.saveLongValue(this, "share", "close_when_play", 0);
			}
		}
	}
	
	/**
	 * Sends the title and a one-element URL list under the keys that the receiving action reads.
	 * It returns false and shows the alert when startActivity throws, and the callers rely on that
	 * result to decide whether to finish.
	 */
	private boolean yuboPlay() {
		String title = (String) mFileName.getText();
		String link = mStrMagnet;
		Intent i = new Intent("com.xunlei.cloudplay.videoreceiver.action");
		//云播所需的参数
		Bundle b = new Bundle();
		b.putString("receive_title",title);
		ArrayList< String > as = new ArrayList< String >();
		as.add(link);
		b.putStringArrayList("receive_url_list", as);
		i.putExtras(b);
		boolean ret;
		try {
			startActivity(i);
			ret =  true;
		} catch(Exception e) {
			mDialogController.showAlertDialog(getString(R.string.yunbo_alert_title), getString(R.string.yunbo_alert_content));
			ret =  false;
		}
		return ret;
	}
	
	private void copyLink() {
		ClipboardManager cmb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		cmb.setText(mStrMagnet);
	}

	/**
	 * Runs the request off the main thread; its results reach the views only through mHandler
	 * messages, never by direct view calls.
	 */
	private void getFileList(final String file_id) {
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				String url = Utils.getServerAddr(getApplicationContext());
				// With a server address S and id 42, the request URL becomes
				// S/action.php?action=get_file_list&id=42.
				url += "/action.php?action=get_file_list&id=" + file_id;
				String result = Utils.receiveString(url);
				// 反解码
				result = AuthCode.decode(result, "YOUR_AUTH_KEY", 0);
				// If the request fails or the answer doesn't parse, the status shows the load error.
				if (result == null) {
					mHandler.sendEmptyMessage(FILE_LIST_ERROR);
					return;
				}
				JSONArray jsonArray = null;
				try {
					jsonArray = new JSONArray(result);
				} catch (Exception e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(FILE_LIST_ERROR);
					return;
				}
				Message msg = mHandler.obtainMessage();
				msg.what = FILE_LIST_COMING;
				msg.obj = jsonArray;
				mHandler.sendMessage(msg);
			}
		});
		thread.start();
	}

	/**
	 * Rows are appended to mDataSource. If any item lacks a required field, every row is cleared,
	 * including rows added before it, and the status shows the load error.
	 */
	private void fillListView(JSONArray array) {
		int len = array.length();
		try {
			for(int i = 0 ; i < len; ++i) {
				JSONObject json_item = array.getJSONObject(i);
				String file_type = json_item.getString("file_type");
				// A missing or non-numeric file_len is swallowed and leaves the size at 0, unlike
				// file_type and file_name, whose absence aborts the whole list.
				long file_size = 0;
				try {
					file_size = Long.parseLong(json_item.getString("file_len"));
				} catch (Exception e) {
				}
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("title", json_item.getString("file_name"));
				map.put("img", Utils.getIconIdentifier(this, file_type));
				map.put("size", Utils.getFileSizeFormatted(file_size));
				mDataSource.add(map);
			}
			// A single notify after the loop refreshes the view once for all appended rows.
			mAdapter.notifyDataSetChanged();
		} catch (JSONException e1) {
			e1.printStackTrace();
			mDataSource.clear();
			mAdapter.notifyDataSetChanged(); 
			// Goes through the handler so that the error path makes the status view visible again
			// and shows the load error text.
			mHandler.sendEmptyMessage(FILE_LIST_ERROR);
		}					
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Paired with the StatService.onResume call in onResume below for the analytics service.
		StatService.onPause(this);//百度统计SDK集成代码1
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);//百度统计SDK集成代码2
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	@Override
	protected void onDestroy() {
		if (mConnection != null)
			mConnection.disconnect();
		super.onDestroy();
	}

}
