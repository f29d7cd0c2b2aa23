// Stand-in for the Facebook Android SDK 3.x widget.WebDialog: the feed dialog shows the post;
// its "Share" button reports a post id, "Cancel" or back reports a cancel error.
package com.facebook.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.Session;

/**
 * Shows the feed dialog as an AlertDialog with Share and Cancel buttons instead of the SDK's web
 * page, and ignores the session.
 */
public class WebDialog extends AlertDialog {

	private OnCompleteListener mListener;

	private WebDialog(Context context, Bundle params) {
		super(context);
		setTitle(params.getString("name"));
		setMessage(params.getString("description"));
		DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == BUTTON_POSITIVE) {
					Bundle values = new Bundle();
					// The post id is only the current time in milliseconds.
					values.putString("post_id", String.valueOf(System.currentTimeMillis()));
					complete(values, null);
				} else {
					complete(null, new FacebookException("canceled"));
				}
			}
		};
		setButton(BUTTON_POSITIVE, "Share", click);
		setButton(BUTTON_NEGATIVE, "Cancel", click);
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				complete(null, new FacebookException("canceled"));
			}
		});
	}

	private void complete(Bundle values, FacebookException error) {
		if (mListener != null)
			mListener.onComplete(values, error);
	}

	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	public static class FeedDialogBuilder {
		private WebDialog mDialog;

		public FeedDialogBuilder(Context context, Session session, Bundle params) {
			mDialog = new WebDialog(context, params);
		}

		public FeedDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
			mDialog.mListener = listener;
			return this;
		}

		public WebDialog build() {
			return mDialog;
		}
	}
}
