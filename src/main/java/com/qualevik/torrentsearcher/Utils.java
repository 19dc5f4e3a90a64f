/*
 * Static helpers shared by the app: HTTP text fetching with a session cookie, a favourites table
 * kept in SQLite and echoed to the server, values kept in SharedPreferences, and small formatting
 * and lookup routines. All requests go through receiveString, which calls getAndSetCookie, so the
 * static fields mSessionId, current_version_code and mPublicKey form shared state across every
 * call and thread. The first response that returns Set-Cookie fills mSessionId; later requests
 * send it back along with the version code and public key. For those two values to be meaningful,
 * getCurVersionName and getSign should run before the first request.
 */
package com.qualevik.torrentsearcher;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Button;

import com.baidu.mobads.appoffers.OffersManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class Utils {

	// members
	public static final String mBaiduAddrAddr = "http://server-list.example/server.dat";
	/**
	 * Path and query suffixes; sSearchParma ends in "key_word=" so the search term is appended
	 * directly after it.
	 */
	public static final String mVersionParma = "/version.txt";
	public static final String sSearchParma = "/action.php?action=search_tr&key_word=";
	public static final String sSetPointParma = "/action.php?action=setPoint";
	public static final String sGetPointParma = "/action.php?action=getPoint";
	/**
	 * Process-wide mutable state with no synchronization; the favourite threads read these while
	 * UI code may write them.
	 */
	public static String apk_addr = "";
	public static String apk_name = "";
	public static String current_version_name = "";
	/**
	 * Stays -1 until getCurVersionName runs, and is sent as "version" in every cookie header after
	 * the session is set.
	 */
	public static int current_version_code = -1;
	public static String new_version_name = "";
	public static int new_version_code = -1;
	public static String whats_new = "";
	/**
	 * Empty means no session yet; while it stays empty, getAndSetCookie tries to capture one
	 * instead of sending a Cookie header.
	 */
	public static String mSessionId = "";
	public static String mPublicKey = "";
	
	/**
	 * Returns the whole response body as UTF-8 text, or null on a bad URL, a failure to open or
	 * connect, or a read error. Lines are joined with no separator, so "a\nb" comes back as "ab".
	 * Only the connect timeout (8000 ms) is set.
	 */
	public static String receiveString(String target_url){
		URL url = null;
		try {
			url = new URL(target_url);
		} catch (MalformedURLException e) {
			return null;
		}
		
		HttpURLConnection httpUrlConnection;
		try {
			httpUrlConnection = (HttpURLConnection) url
					.openConnection();
			httpUrlConnection.setConnectTimeout(8000);
			// Must run before connect(): once a session exists, the Cookie request header can only
			// be added before the connection is made.
			getAndSetCookie(httpUrlConnection);
		} catch (IOException e) {
			return null;
		}

		try {
			httpUrlConnection.connect();
		} catch (IOException e) {
			return null;

		}
		
		StringBuffer sb = new StringBuffer();
		InputStreamReader isr = null;
		BufferedReader rd = null;
		try {
			isr = new InputStreamReader(httpUrlConnection.getInputStream(),"UTF-8");
			// 下面对获取到的输入流进行读取
			rd = new BufferedReader(isr);
			String tmp = null;
			while ((tmp = rd.readLine()) != null) {
				sb.append(tmp);
			}
			
			return sb.toString();
		} catch (IOException e) {
			e.printStackTrace();
		} finally{
			// Each close is wrapped on its own, so a failure in one (including a null reader when
			// getInputStream threw) does not stop the other.
			try {
				isr.close();
			} catch (Exception e) {
				e.printStackTrace();	
			}
			
			try {
				rd.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return null;
	}
	
	/**
	 * A null value comes back as the four-letter text "null" rather than being encoded. If UTF-8
	 * is unavailable, the raw value is returned unencoded.
	 */
	private static String urlEncode(String value){
		if(value == null){
			return String.valueOf(value);
		}
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}
	
	/**
	 * Either captures or sends the session, never both in one call. With no session yet, it keeps
	 * the part of Set-Cookie before the first ';', so "sid=abc; path=/" becomes "sid=abc".
	 * Otherwise it sends that pair plus version and public_key.
	 */
	private static void getAndSetCookie(HttpURLConnection httpUrlConnection){
		if(httpUrlConnection == null){
			return;
		}
		
		if("".equals(mSessionId)){
			String str_cookie = httpUrlConnection.getHeaderField("Set-Cookie");
			if(str_cookie != null){
				mSessionId = str_cookie.split(";")[0];
			}
		}else{
			// Set request cookie
			httpUrlConnection.setRequestProperty("Cookie", mSessionId + ";version=" + current_version_code + ";public_key=" + mPublicKey);
		}
	}
	
	/**
	 * Does nothing if the hash is already stored. Otherwise it inserts a local row, then marks the
	 * button done. The server is only notified when a button is passed and a device id is found,
	 * so callers passing null get a local-only save.
	 */
	public static void saveFav(final Context context, final String id, final String hash, final String name, final Button favButton){
		if(!isFaved(context, hash)){
			DataBaseHelper dbHelper = new DataBaseHelper(context);
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			try {
				// The leading NULL fills the table's first column; the three values must match the
				// column order info_id, info_hash, info_name.
				db.execSQL("INSERT INTO favorites VALUES(NULL,?,?,?)", new String[]{id, hash, name});
				if(favButton != null){
					favButton.setText("已收藏");
					favButton.setEnabled(false);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally{
				if(db != null){
					db.close();
				}
				
				if(dbHelper != null){
					dbHelper.close();
				}
			}
			
			if(favButton != null){
				final String device_id = getDeviceId(context);
				if(device_id != null){
					// The network call runs on its own thread so the UI thread is not blocked; its
					// result is only logged.
					new Thread(new Runnable() {
						@Override
						public void run() {
							// Encode title
							String info_name = null;
							try {
								// The title goes through AuthCode first and is URL-encoded
								// afterwards. If AuthCode throws, the server call is skipped while
								// the local row stays.
								info_name = AuthCode.encode(name, "AUTHCODE_KEY_PLACEHOLDER", 0);
							} catch (Exception e) {
								e.printStackTrace();
								return;
							}
							String add_fav_url = getServerAddr(context) + "/action.php?action=add_fav&info_id=" + urlEncode(id) + "&info_hash=" + urlEncode(hash) + "&info_name=" + urlEncode(info_name) + "&device_id=" + urlEncode(device_id);
							String re = receiveString(add_fav_url);
							Log.v("update fav status", ""+re);
						}
					}).start();
				}
			}
		}
	}
	
	/**
	 * Matches on info_hash only, so two entries with the same hash but different ids count as one
	 * favourite.
	 */
	public static boolean isFaved(Context context, String hash){
		boolean re = true;
		DataBaseHelper dbHelper = new DataBaseHelper(context);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery("SELECT * from favorites where info_hash=?", new String[]{hash});
		if(cursor.moveToFirst()){
			cursor.close();
			db.close();
		} else {
			cursor.close();
			db.close();
			
			re = false;
		}
		
		return re;
	}
	
	/**
	 * Deletes every row with this hash; deleting a hash that is not stored changes nothing. Like
	 * saveFav, it only tells the server when a button is given and a device id exists.
	 */
	public static void delFav(final Context context, final String hash, final Button favButton){
		DataBaseHelper dbHelper = new DataBaseHelper(context);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		try {
			db.execSQL("DELETE from favorites where info_hash=?", new String[]{hash});
			if(favButton != null){
				favButton.setEnabled(false);
				favButton.setText("已取消");
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			if(db != null){
				db.close();
			}
			
			if(dbHelper != null){
				dbHelper.close();
			}
		}
		
		if(favButton != null){
			final String device_id = getDeviceId(context);
			if(device_id != null){
				new Thread(new Runnable() {
					@Override
					public void run() {
						String add_fav_url = getServerAddr(context) + "/action.php?action=del_fav&info_hash=" + urlEncode(hash) + "&device_id=" + urlEncode(device_id);
						receiveString(add_fav_url);
					}
				}).start();
			}
		}
	}
	
	/**
	 * Builds one map per row with keys title, hash, id and img for list adapters. It returns null
	 * rather than an empty list when the table has no rows, so callers must check for null.
	 */
	public static List<Map<String, Object>> getFavs(Context context){
		List<Map<String, Object>> mFavDataSource = new ArrayList<Map<String, Object>>();
		DataBaseHelper dbHelper = new DataBaseHelper(context);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery("SELECT * from favorites", null);
		if(cursor.moveToFirst()){
			do{
				String info_id = cursor.getString(cursor.getColumnIndex("info_id"));
				String info_hash = cursor.getString(cursor.getColumnIndex("info_hash"));
				String info_name = cursor.getString(cursor.getColumnIndex("info_name"));
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("title", info_name);
				map.put("hash", info_hash);
				map.put("id", info_id);
				map.put("img", R.drawable.fav_icon);
				mFavDataSource.add(map);
			}while (cursor.moveToNext());
			cursor.close();
			db.close();
		}else{
			cursor.close();
			db.close();
			mFavDataSource = null;
		}
		
		return mFavDataSource;
	}
	
	/**
	 * Prefers the telephony device id and falls back to the Android ID when that is null.
	 */
	public static String getDeviceId(Context context){
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String user_id = tm.getDeviceId();
		if(user_id == null){
			user_id = getAndroidId(context);
		}
		
		return user_id;
	}
	
	/**
	 * Hashes the string's default-charset bytes with the named MessageDigest algorithm and returns
	 * lowercase hex. A null input gives null; an unknown algorithm name is rethrown as a
	 * RuntimeException.
	 */
	public static String encode(String algorithm, String str) {
        if (str == null) {
            return null;
        }
        try {
            MessageDigest messageDigest = MessageDigest.getInstance(algorithm);
            messageDigest.update(str.getBytes());
            return getFormattedText(messageDigest.digest());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }	
	}
	
	private static final char[] HEX_DIGITS = {
        '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
    };
	
	/**
	 * Writes two hex characters per byte, high nibble first. Masking with 0x0f undoes sign
	 * extension: byte 0xAB (-85) >> 4 is -6, and -6 & 0x0f is 10, giving "a", then 0xB gives "b".
	 */
	private static String getFormattedText(byte[] bytes){
		int len = bytes.length;
	    StringBuilder buf = new StringBuilder(len * 2);

	    for (int j = 0; j < len; j++) {
	        buf.append(HEX_DIGITS[(bytes[j] >> 4) & 0x0f]);
	        buf.append(HEX_DIGITS[bytes[j] & 0x0f]);
	    }

	    return buf.toString();	
	}
	
	public static String[] getTips(Context context){
		SharedPreferences sharedPreferences = context.getSharedPreferences("infos", Context.MODE_PRIVATE); 
		String tips = sharedPreferences.getString("tips", "");  
		// The regex needs the escaped pipe, since a bare "|" would split between every character.
		// When nothing is stored, the result is a one-element array holding an empty string.
		return tips.split("\\|");
	}
	
	public static void saveTips(Context context, String tips){
		SharedPreferences sharedPreferences = context.getSharedPreferences("infos", Context.MODE_PRIVATE); 
		Editor editor = sharedPreferences.edit();
		editor.putString("tips", tips);
		editor.commit();	
	}
	
	public static void saveServerAddr(Context context, String server_addr){
		SharedPreferences sharedPreferences = context.getSharedPreferences("infos", Context.MODE_PRIVATE); 
		Editor editor = sharedPreferences.edit();
		// Stored encoded with AuthCode; getServerAddr must decode with the same key and mode.
		String server_addr_encoded = AuthCode.encode(server_addr, "AUTHCODE_KEY_PLACEHOLDER", 0);
		editor.putString("server", server_addr_encoded);
		editor.commit();
	}
	
	/**
	 * Returns null when the context is null or no address has been saved yet.
	 */
	public static String getServerAddr(Context context){
		String server_addr = null;
		
		if(context != null){
			SharedPreferences sharedPreferences = context.getSharedPreferences("infos", Context.MODE_PRIVATE); 
			String server_addr_encoded = sharedPreferences.getString("server", "");
			if(!"".equals(server_addr_encoded)){
				server_addr = AuthCode.decode(server_addr_encoded, "AUTHCODE_KEY_PLACEHOLDER", 0);
			}
		}
		
		return server_addr;
	}
	
	/**
	 * Points of 0 or below count as 1. The level is points/50, capped at 6, plus 1, so it is
	 * always in 1..7. For example, 120 points gives 2 + 1 = 3, and 400 points gives min(8, 6) + 1
	 * = 7.
	 */
	public static int getUserLv(Context context){
		int score = OffersManager.getPoints(context);
		
		score = score > 0 ? score : 1;
		int score_per_lv = 50;
		int max_lv = 6;
		int lv = (score / score_per_lv) > max_lv ? max_lv : (score / score_per_lv);
		return lv + 1;
	}
	
	public static String getLvName(Context context){
		int lv = getUserLv(context);
		
		String[] ranks = context.getResources().getStringArray(R.array.search_level);
		int rank_count = ranks.length;
		// Levels run from 1, so level n reads ranks[n - 1]. A level beyond the array's length
		// yields "Unknown".
		return (lv > rank_count) ? "Unknown" : ranks[lv - 1];
	}
	
	/**
	 * Also updates the shared current_version_code sent in cookies. If the package is not found,
	 * both fields fall back to 1.0 and 100.
	 */
	public static String getCurVersionName(Context ctx){
		try {
			PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
			current_version_name = pInfo.versionName;
			current_version_code = pInfo.versionCode;
		} catch (android.content.pm.PackageManager.NameNotFoundException e) {
			Log.e("update", e.getMessage());
			// Fall back to default name and code
			current_version_name = "1.0";
			current_version_code = 100;
		}
		
		return current_version_name;
	}
	
	public static void saveLongValue(Context context, String sp_name, String sp_key, long time){
		SharedPreferences sharedPreferences = context.getSharedPreferences(sp_name, Context.MODE_PRIVATE); 
		Editor editor = sharedPreferences.edit();
		editor.putLong(sp_key, time);
		editor.commit();
	}
	
	public static long getLongValue(Context context, String sp_name, String sp_key, long default_time){
		SharedPreferences sharedPreferences = context.getSharedPreferences(sp_name, Context.MODE_PRIVATE); 
		return sharedPreferences.getLong(sp_key, default_time);
	}
	
	public static void saveStringValue(Context context, String sp_name, String sp_key, String string){
		SharedPreferences sharedPreferences = context.getSharedPreferences(sp_name, Context.MODE_PRIVATE); 
		Editor editor = sharedPreferences.edit();
		editor.putString(sp_key, string);
		editor.commit();
	}
	
	public static String getStringValue(Context context, String sp_name, String sp_key, String default_string){
		SharedPreferences sharedPreferences = context.getSharedPreferences(sp_name, Context.MODE_PRIVATE); 
		return sharedPreferences.getString(sp_key, default_string);
	}
	
	public static void removeValue(Context context, String sp_name, String sp_key){
		SharedPreferences sharedPreferences = context.getSharedPreferences(sp_name, Context.MODE_PRIVATE); 
		Editor editor = sharedPreferences.edit();
		editor.remove(sp_key);
		editor.commit();
	}
	
	/**
	 * Returns a random award of 1..5, or 0 if the last rewarded click was at most 24 hours ago.
	 * The very first call stores the time and pays out. A call 25 hours after the stored time pays
	 * and resets the clock, while one 23 hours after returns 0 and leaves the clock unchanged.
	 */
	public static int firstClickAward(Context context) {
		int award_count = new Random().nextInt(5) + 1;
		
		long curr_mill = System.currentTimeMillis();
		long last_click_mill = Utils.getLongValue(context, "infos", "last_click", 0);
		
		if(last_click_mill == 0){
			Utils.saveLongValue(context, "infos", "last_click", curr_mill);
		} else {
			// One day = 24 * 60 * 60 * 1000 = 86400000
			if(curr_mill - last_click_mill > 86400000) {
				Utils.saveLongValue(context, "infos", "last_click", curr_mill);
			}else{
				award_count = 0;
			}
		}

		return award_count;
	}
	
	/**
	 * Caches the first signing certificate's char string in mPublicKey, which later goes into
	 * cookie headers. Any failure returns null and leaves the cache empty, so the next call tries
	 * again.
	 */
	public static String getSign(Context context){
		String sign = null;
		if(!"".equals(mPublicKey)){
			return mPublicKey;
		}
		PackageInfo packageinfo = null;
		PackageManager pm = context.getPackageManager();
		try {
			packageinfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			Signature sign2 = packageinfo.signatures[0];
			mPublicKey = sign2.toCharsString();
			sign = mPublicKey;
		} catch (Exception e) {
		}
		
		return sign;
	}
	
	/**
	 * Uses the first word of the lowercased type, so "MP4 Video" looks up "mp4". Each name in
	 * file_types must be both an array resource listing matching types and a drawable of the same
	 * name. A null type stays null, matches nothing, and gets the "unknown" drawable.
	 */
	public static int getIconIdentifier(Context context, String ptype){
		String type = ptype;
		int idtf = 0;
		try {
			type = ptype.toLowerCase().split(" ")[0];
		} catch (Exception e) {
		}
		String[] file_types = context.getResources().getStringArray(R.array.file_types);
		int type_count = file_types.length;
		for(int i = 0; i < type_count; i++){
			String cts = file_types[i];
			int cfti = context.getResources().getIdentifier(cts, "array", context.getPackageName());
			String[] cfts = context.getResources().getStringArray(cfti);
			List<String> child_types = Arrays.asList(cfts);
			if(child_types.contains(type)){
				idtf = context.getResources().getIdentifier(cts, "drawable", context.getPackageName());
				return idtf;
			}
		}
		
		idtf = context.getResources().getIdentifier("unknown", "drawable", context.getPackageName());
		return idtf;
	}
	
	/**
	 * Uses binary units with two decimals: 1536 gives "1.50 K" and 3221225472 gives "3.00 G".
	 * Negative sizes fall into the bytes branch.
	 */
	public static String getFileSizeFormatted(long file_size_b){
		NumberFormat formatter = new DecimalFormat("##0.00");
		
		if(file_size_b < 1024){
			return String.valueOf(file_size_b) + " B";
		}else if(1024 <= file_size_b && file_size_b < 1024 * 1024){
			double temp = (file_size_b / 1024.0);
			return String.valueOf(formatter.format(temp)) + " K";
		}else if(file_size_b >= 1024 * 1024 && file_size_b < 1024 * 1024 * 1024){
			double temp = (file_size_b / (1024.0 * 1024));
			return String.valueOf(formatter.format(temp)) + " M";
		}else{
			double temp = (file_size_b / (1024.0 * 1024 * 1024));
			return String.valueOf(formatter.format(temp)) + " G";			
		}
	}
	
	/**
	 * Returns true only when the package manager finds the package; a missing package is logged
	 * and reported as false.
	 */
	public static boolean isApKInsatlled(Context context, String pkg_name){
		PackageInfo packageInfo = null;
		boolean re = false;
		try {
			packageInfo = context.getPackageManager().getPackageInfo(pkg_name, 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		if(packageInfo != null){
			// Installed
			re = true;
		}
		
		return re;
	}
	
	public static String getAndroidId(Context context){
		return android.provider.Settings.Secure.getString(context.getContentResolver(), 
                android.provider.Settings.Secure.ANDROID_ID); 
	}
	
	/**
	 * Treats null, empty text, or text made only of space characters as empty; tabs and other
	 * whitespace do not count as blank.
	 */
	public static boolean isEmpty(String s){
		boolean re = false;
		
		if(s == null || s.length() == 0 || s.replace(" ", "").equals("")){
			re = true;
		}
		
		return re;
	}
	
}
