/*
 * checkUpdate fetches the version JSON on a worker thread, stores its fields in static Utils
 * fields and reports whether version_code is newer than the current one. downloadPackage then
 * streams apk_addr into a file named apk_name, and update hands that file to the installer. Worker
 * threads post to mHandler, which calls the callback; mCanceled is the one field shared between
 * the caller and the download thread. Calls must come in the order checkUpdate, downloadPackage,
 * update, because the later steps read the Utils fields the first one fills.
 */
package com.qualevik.update;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.qualevik.torrentsearcher.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Reads the server's version.txt, downloads the new package into external storage and opens the
 * installer. Every callback comes on the main thread.
 */
public class UpdateManager {

	public interface UpdateCallback {
		public void checkUpdateCompleted(Boolean hasUpdate);

		public void downloadProgressChanged(int progress);

		public void downloadCanceled();

		public void downloadCompleted(Boolean sucess, CharSequence errorMsg);

		public void noSDCard();
	}

	private static final int CHECK_COMPLETED = 1;
	private static final int DOWNLOAD_PROGRESS = 2;
	private static final int DOWNLOAD_COMPLETED = 3;
	private Context mContext;
	private UpdateCallback mCallback;
	/**
	 * Set by cancelDownload and polled by the download loop before each read.
	 */
	private boolean mCanceled = false;
	/**
	 * Created without a Looper argument, the handler binds to the thread that builds this object,
	 * so that thread must have a looper.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CHECK_COMPLETED:
				mCallback.checkUpdateCompleted((Boolean) msg.obj);
				break;
			case DOWNLOAD_PROGRESS:
				mCallback.downloadProgressChanged(msg.arg1);
				break;
			case DOWNLOAD_COMPLETED:
				mCallback.downloadCompleted(msg.arg1 == 1, (CharSequence) msg.obj);
				break;
			}
		}
	};

	public UpdateManager(Context context, UpdateCallback callback) {
		mContext = context;
		mCallback = callback;
	}

	public void checkUpdate() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Stays false on any parse or network failure, so a missing or bad answer reads as
				// no update.
				boolean hasUpdate = false;
				String json = Utils.receiveString(Utils.getServerAddr(mContext) + Utils.mVersionParma);
				try {
					JSONObject version = new JSONObject(json);
					Utils.new_version_code = version.getInt("version_code");
					Utils.new_version_name = version.getString("version_name");
					Utils.apk_addr = version.getString("apk_addr");
					Utils.apk_name = version.getString("apk_name");
					Utils.whats_new = version.getString("whats_new");
					hasUpdate = Utils.new_version_code > Utils.current_version_code;
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Boolean is boxed into msg.obj and unboxed in handleMessage.
				mHandler.obtainMessage(CHECK_COMPLETED, hasUpdate).sendToTarget();
			}
		}).start();
	}

	public void downloadPackage() {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			mCallback.noSDCard();
			return;
		}
		// Reset so that a download started after a cancel is not stopped at once.
		mCanceled = false;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(Utils.apk_addr).openConnection();
					int length = conn.getContentLength();
					InputStream is = conn.getInputStream();
					FileOutputStream fos = new FileOutputStream(getApkFile());
					byte[] buffer = new byte[4096];
					int count = 0, read, progress = 0;
					while (!mCanceled && (read = is.read(buffer)) > 0) {
						fos.write(buffer, 0, read);
						count += read;
						// Progress is posted only when the whole percentage rises, for example
						// 5000 of 20000 bytes gives 25. The 100L keeps count * 100 from
						// overflowing past about 21 MB. With no known length (-1), no progress is
						// sent.
						if (length > 0 && count * 100L / length > progress) {
							progress = (int) (count * 100L / length);
							mHandler.obtainMessage(DOWNLOAD_PROGRESS, progress, 0).sendToTarget();
						}
					}
					fos.close();
					is.close();
					// A canceled download posts no completion, since cancelDownload has already
					// reported downloadCanceled.
					if (!mCanceled) {
						mHandler.obtainMessage(DOWNLOAD_COMPLETED, 1, 0).sendToTarget();
					}
				} catch (Exception e) {
					// arg1 0 marks failure, and the exception text becomes the error message.
					mHandler.obtainMessage(DOWNLOAD_COMPLETED, 0, 0, e.toString()).sendToTarget();
				}
			}
		}).start();
	}

	public void cancelDownload() {
		mCanceled = true;
		mCallback.downloadCanceled();
	}

	/** Opens the downloaded package with the installer. */
	public void update() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(getApkFile()), "application/vnd.android.package-archive");
		// Needed so startActivity works when mContext is not an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}

	private File getApkFile() {
		return new File(Environment.getExternalStorageDirectory(), Utils.apk_name);
	}
}
