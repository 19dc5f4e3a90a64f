/*
 * Robolectric tests of the update flow that starts with the app: the server answers version.txt
 * with version 2.0, so launch() leads MainActivity to show an update dialog, which updateDialog()
 * waits for. The tests then confirm or cancel it and check the progress bar, the installer Intent,
 * the toasts for missing storage, a failed download and a cancel, and that the dialog closes.
 */
package com.qualevik.torrentsearcher;

import static com.qualevik.torrentsearcher.TestApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ProgressBar;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

	static Dialog updateDialog() throws Exception {
		// The dialog appears only after version.txt has been answered, so this waits until one
		// exists and is showing.
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void updateDownloadsAndOpensInstaller() throws Exception {
		// Set before launch so that the download can write the package to external storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MainActivity activity = launch();
		Dialog dialog = updateDialog();
		assertEquals("发现新版本", text(dialog.getWindow().getDecorView(), R.id.dlg_title));
		assertEquals("当前版本:1.0\n最新版本:2.0\n更新内容:搜索更快", text(dialog.getWindow().getDecorView(), R.id.dlg_msg));
		dialog.findViewById(R.id.dlg_confirm).performClick();
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.dlg_pro_layout).getVisibility());
		waitFor(() -> !dialog.isShowing());
		assertEquals(100, ((ProgressBar) dialog.findViewById(R.id.dlg_pro)).getProgress());
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The server's package is 64 × 1024 'x' characters, one byte each in UTF-8, so the saved
		// file must be exactly 65536 bytes.
		assertEquals(64 * 1024, new File(install.getData().getPath()).length());
	}

	@Test
	public void updateErrors() throws Exception {
		MainActivity activity = launch();
		Dialog dialog = updateDialog();
		dialog.findViewById(R.id.dlg_confirm).performClick();
		// Storage is not mounted yet, so this first confirm stops at no_sdcard and leaves the
		// dialog available for the second try.
		assertTrue(ShadowToast.showedToast(activity.getString(R.string.no_sdcard)));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Nothing is expected to listen on port 1, so this download fails and ends with
		// download_error.
		Utils.apk_addr = "http://localhost:1/update.apk";
		dialog.findViewById(R.id.dlg_confirm).performClick();
		waitFor(() -> ShadowToast.showedToast(activity.getString(R.string.download_error)));
		assertFalse(dialog.isShowing());
	}

	@Test
	public void updateCanceled() throws Exception {
		MainActivity activity = launch();
		Dialog dialog = updateDialog();
		dialog.findViewById(R.id.dlg_cancel).performClick();
		assertTrue(ShadowToast.showedToast(activity.getString(R.string.download_cancel)));
		assertFalse(dialog.isShowing());
	}
}
