/*
 * Lists the locally stored favourites and can pull this device's favourites from a server into
 * local storage. refreshFav copies the result of Utils.getFavs into the adapter's backing list,
 * and onResume calls it each time the fragment returns. syncFav fetches a JSON array on a
 * background thread and saves entries not yet stored. It reports progress through mHandler, which
 * shows or dismisses a wait dialog and calls refreshFav on success. Both methods need onCreateView
 * to have run, because the views, context and handler are set there.
 */
package com.qualevik.torrentsearcher.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.qualevik.torrentsearcher.MainActivity;
import com.qualevik.torrentsearcher.R;
import com.qualevik.torrentsearcher.TorrentInfo;
import com.qualevik.torrentsearcher.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoritesFragment extends Fragment {
	private MainActivity mActivity;
	private Context mContext;
	private Handler mHandler;
	private View mView;
	private SimpleAdapter mFavAdapter = null;
	/**
	 * Backing list shared with mFavAdapter. It is cleared and refilled in place, so the adapter
	 * keeps the same list object.
	 */
	private List<Map<String, Object>> mFavDataSource = new ArrayList<Map<String, Object>>();
	private ListView mFavListView;
	private TextView mFavTip;
	/**
	 * Message codes for mHandler. For SYNC_ERROR, arg1 is 0 when no response came back and 1 when
	 * the response could not be parsed.
	 */
	private static final int SYNC_START = 3;
	private static final int SYNC_ERROR = 4;
	private static final int SYNC_COMPLETE = 5;
	private Dialog mWaitDialog;

	public FavoritesFragment() {
	}

	public FavoritesFragment(MainActivity activity) {
		this.mActivity = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.layout_favorites, null);
		mContext = inflater.getContext();
		initView(mView);
		return mView;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (mActivity == null)
			mActivity = (MainActivity) getActivity();
	}

	private void initView(View v) {
		mFavTip = (TextView) v.findViewById(R.id.fav_tip);
		mFavListView = (ListView) v.findViewById(R.id.favorites_list);
		// Only "title" and "img" are bound to the cell views; the "hash" and "id" entries in each
		// map are read only when a row is clicked.
		mFavAdapter = new SimpleAdapter(mContext, mFavDataSource,
				R.layout.list_cell,
				new String[] { "title", "img" },
				new int[] { R.id.title, R.id.img });
		mFavListView.setAdapter(mFavAdapter);
		mWaitDialog = new Dialog(mContext,R.style.style_dialog);
		mWaitDialog.setContentView(R.layout.wait_dialog);
		// The user cannot dismiss the dialog, so only a SYNC_ERROR or SYNC_COMPLETE message closes
		// it.
		mWaitDialog.setCancelable(false);
		mWaitDialog.setCanceledOnTouchOutside(false);
		// The handler is created on the thread running onCreateView, so messages sent from the
		// sync thread are handled there and may touch views.
		mHandler = new Handler() {

			@Override
			public void dispatchMessage(Message msg) {
				switch (msg.what) {
				case SYNC_START:
					if (mWaitDialog != null)
						mWaitDialog.show();
					break;
				case SYNC_ERROR:
					if (mWaitDialog != null)
						mWaitDialog.dismiss();

					if (msg.arg1 == 0)
						Toast.makeText(mContext, getString(R.string.sync_error_no_network),Toast.LENGTH_SHORT).show();
					if (msg.arg1 == 1)
						Toast.makeText(mContext, getString(R.string.sync_error_server_error),Toast.LENGTH_SHORT).show();
					break;
				case SYNC_COMPLETE:
					if (mWaitDialog != null)
						mWaitDialog.dismiss();
					Toast.makeText(mContext,getString(R.string.sync_success),Toast.LENGTH_SHORT).show();
					refreshFav();
					break;
				}
				super.dispatchMessage(msg);
			}
		};
	}

	public void refreshFav() {
		if (mFavDataSource != null)
			mFavDataSource.clear();
		if (mFavListView != null) {
			List<Map<String, Object>> favs = Utils.getFavs(mContext);
			// A null result means there are no favourites, so the list is hidden and the tip is
			// shown instead.
			if (favs != null) {
				mFavListView.setVisibility(View.VISIBLE);
				mFavListView
						.setOnItemClickListener(new AdapterView.OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {
								String name, hash, hash_id;
								name = (String) mFavDataSource.get(position)
										.get("title");
								 hash = (String) mFavDataSource
								 .get(position).get("hash");
								 hash_id = (String)mFavDataSource.get(position).get("id");
								 // Each favourite map must hold "img" as an Integer and "id" as a
								 // numeric string, because both are converted here.
								 int img = (Integer)mFavDataSource.get(position).get("img");
								 long fid = Long.parseLong(hash_id);
								Intent intent = new Intent(mContext,
										TorrentInfo.class);
								 intent.putExtra("name", name);
								 intent.putExtra("hash", hash);
								 intent.putExtra("id", fid);
								 intent.putExtra("from", "fav");
								 intent.putExtra("icon", img);
								startActivity(intent);
							}
						});
				mFavTip.setVisibility(View.GONE);
				// Entries are copied one by one into the shared list before the adapter is
				// notified. Clearing the returned list afterwards leaves mFavDataSource untouched.
				int fav_count = favs.size();
				for (int i = 0; i < fav_count; i++)
					mFavDataSource.add(favs.get(i));
				mFavAdapter.notifyDataSetChanged();
				favs.clear();
			} else {
				mFavListView.setVisibility(View.GONE);
				mFavTip.setVisibility(View.VISIBLE);
			}
		}

	}

	public void syncFav() {
		// Does nothing until initView has created the handler.
		if (mHandler != null) {
			final String device_id = Utils.getDeviceId(mContext);
			// Without a device id the server cannot be queried, so a message is shown and nothing
			// is synced.
			if (device_id == null) {
				Toast.makeText(mContext, "设备ID为空,无法使用网络收藏功能",
						Toast.LENGTH_LONG).show();
			}

			else {
				new Thread(new Runnable() {

					@Override
					public void run() {
						// Sent from the worker thread so that the wait dialog is shown before the
						// network request starts.
						mHandler.sendEmptyMessage(SYNC_START);
						String server = Utils.getServerAddr(mContext);
						String url = server
								+ "/action.php?action=get_favs&device_id="
								+ device_id;
						String json = Utils.receiveString(url);
						// A null reply is treated as no network (arg1 0). A reply that is not the
						// expected array of objects with info_id, info_hash and info_name is
						// treated as a server error (arg1 1).
						if(json!=null){
							JSONArray jsonArray;
							try {
								jsonArray = new JSONArray(json);
								JSONObject json_item;
								int info_id;
								String info_hash;
								String info_name;
								int count = jsonArray.length();
								for(int i = 0;i<count;i++){
									json_item = jsonArray.getJSONObject(i);
									info_id = json_item.getInt("info_id");
									info_hash = json_item.getString("info_hash");
									info_name = json_item.getString("info_name");
									// Entries are matched by hash, so a favourite already stored
									// is not saved again. For example, a reply of three items
									// where one hash is already stored saves two.
									if(!Utils.isFaved(mContext, info_hash))
										Utils.saveFav(mContext, String.valueOf(info_id),info_hash,info_name,null);
								}
								// Sent only after every item was read. A malformed item stops the
								// loop, but the items saved before it stay saved.
								mHandler.sendEmptyMessage(SYNC_COMPLETE);
								
							} catch (JSONException e) {
								e.printStackTrace();
								Message msg = mHandler.obtainMessage();
								msg.what = SYNC_ERROR;
								msg.arg1 = 1;
								mHandler.sendMessage(msg);
							}
							
						}
						else {
							Message msg = mHandler.obtainMessage();
							msg.what = SYNC_ERROR;
							msg.arg1 = 0;
							mHandler.sendMessage(msg);
						}
					}
				}).start();
			}
		}
	}

	@Override
	public void onResume() {
		// Reloads from storage on every resume, so favourites saved elsewhere appear.
		refreshFav();
		super.onResume();
	}
}
