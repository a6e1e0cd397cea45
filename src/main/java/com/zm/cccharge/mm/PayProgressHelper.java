/*
 * Static helper owning one process-wide, dimmed "please wait" dialog shown while payments are
 * queued. All dialog work is posted to the context's main looper and done under mMutex. dismiss
 * clears the dialog so that the next show builds a new one.
 */
package com.zm.cccharge.mm;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;

public class PayProgressHelper {
	private static ProgressDialog mProgressDialog = null;
	private static Object mMutex = new Object();
	private static Context mCtx = null;
	/**
	 * Skips posting while a dialog is showing; the runnable checks again because an earlier
	 * pending post may already have created it.
	 */
	public static void show(Context context) {
		if (mProgressDialog == null || !mProgressDialog.isShowing()) {

			mCtx = context;
			Handler wait_handle = new Handler(context.getMainLooper());
			Runnable wait_runnable = new Runnable() {
				public void run() {
					synchronized (mMutex) {
						if (mProgressDialog == null) {
							mProgressDialog = new ProgressDialog(mCtx);
							mProgressDialog.setIndeterminate(true);
							mProgressDialog.setCanceledOnTouchOutside(false);
							mProgressDialog.setMessage("请稍后");
							mProgressDialog.setCancelable(false);
							
							Window window = mProgressDialog.getWindow();
							WindowManager.LayoutParams lp =window.getAttributes();
							lp.alpha = 0.3f;
							lp.dimAmount = 0.8f;
							window.setAttributes(lp);
						}

						if (!mProgressDialog.isShowing())
							mProgressDialog.show();
					}
				}
			};
			wait_handle.post(wait_runnable);
		}
	}
	
	public static void dismiss(Context context) {
		mCtx = context;
		Handler dismissHandler = new Handler(mCtx.getMainLooper());
		Runnable dismissRunnable = new Runnable() {
			public void run() {
				synchronized (mMutex) {
					if (mProgressDialog != null)
						mProgressDialog.dismiss();
					mProgressDialog = null;
				}
			}
		};
		dismissHandler.post(dismissRunnable);
	}
	
	
	
	/**
	 * Dismisses after 30000 ms, using the mCtx stored by the last show or dismiss, so one of those
	 * must have run first.
	 */
	public static void timeout() {
 		Handler timeoutHandler = new Handler(mCtx.getMainLooper());
 		Runnable runnable = new Runnable() {
				public void run() {
					dismiss(mCtx);
				}
		};
 		timeoutHandler.postDelayed(runnable, 30000);
 
 	}
}
