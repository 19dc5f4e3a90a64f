/*
 * Builds every dialog through createDialog, which fills the title, message and both button texts
 * from the one dialog layout. Each show method then wires the confirm and cancel buttons. The
 * progress dialog passes clicks to a DialogCallBack, the alert dismisses itself, and the check
 * dialog also passes the checkbox state to a CheckDialogCallBack.
 */
package com.qualevik.torrentsearcher;

import android.app.Dialog;
import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

/** The app's dialogs, all made from layout dialog. */
public class DialogController {

	/**
	 * Both methods get the clicked button view and none of them closes the dialog, so the
	 * implementer decides when to dismiss.
	 */
	public interface DialogCallBack {
		public void onConfirm(View v);

		public void onCancel(View v);
	}

	/**
	 * isChecked is the state of dlg_check at the moment the button is clicked.
	 */
	public interface CheckDialogCallBack {
		public void onConfirm(View v, boolean isChecked);

		public void onCancel(View v, boolean isChecked);
	}

	private Context mContext;

	public DialogController(Context context) {
		mContext = context;
	}

	/** Stays open until a callback dismisses it; its progress views are hidden. */
	public Dialog showProgressDialog(String title, String msg, String confirmText,
			String cancelText, final DialogCallBack callBack) {
		Dialog dialog = createDialog(title, msg, confirmText, cancelText);
		dialog.findViewById(R.id.dlg_confirm).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				callBack.onConfirm(v);
			}
		});
		dialog.findViewById(R.id.dlg_cancel).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				callBack.onCancel(v);
			}
		});
		dialog.show();
		return dialog;
	}

	/** msg is HTML; its links can be clicked. */
	public void showAlertDialog(String title, String msg) {
		// A null cancel text is passed because the cancel button is hidden below and only OK
		// remains.
		final Dialog dialog = createDialog(title, null, mContext.getString(R.string.ok), null);
		TextView msgView = (TextView) dialog.findViewById(R.id.dlg_msg);
		// The message is set twice: createDialog sets null, then this replaces it with the parsed
		// HTML.
		msgView.setText(Html.fromHtml(msg));
		msgView.setMovementMethod(LinkMovementMethod.getInstance());
		dialog.findViewById(R.id.dlg_cancel).setVisibility(View.GONE);
		dialog.findViewById(R.id.dlg_confirm).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		// Unlike the other dialogs this one is cancelable, so the back key can also close it.
		dialog.setCancelable(true);
		dialog.show();
	}

	public Dialog showCheckDialog(String title, String msg, String yesText, String noText,
			final CheckDialogCallBack callBack) {
		Dialog dialog = createDialog(title, msg, yesText, noText);
		final CheckBox check = (CheckBox) dialog.findViewById(R.id.dlg_check);
		// Only the check dialog makes dlg_check visible.
		check.setVisibility(View.VISIBLE);
		dialog.findViewById(R.id.dlg_confirm).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				callBack.onConfirm(v, check.isChecked());
			}
		});
		dialog.findViewById(R.id.dlg_cancel).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				callBack.onCancel(v, check.isChecked());
			}
		});
		dialog.show();
		return dialog;
	}

	private Dialog createDialog(String title, String msg, String confirmText, String cancelText) {
		Dialog dialog = new Dialog(mContext, R.style.style_dialog);
		dialog.setContentView(R.layout.dialog);
		// Non-cancelable, so the back key cannot close a dialog behind its callbacks' back.
		dialog.setCancelable(false);
		((TextView) dialog.findViewById(R.id.dlg_title)).setText(title);
		((TextView) dialog.findViewById(R.id.dlg_msg)).setText(msg);
		((Button) dialog.findViewById(R.id.dlg_confirm)).setText(confirmText);
		((Button) dialog.findViewById(R.id.dlg_cancel)).setText(cancelText);
		return dialog;
	}
}
