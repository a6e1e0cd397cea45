/*
 * Queues purchase requests and hands them one at a time to the Purchase SDK, then reports
 * successful orders by HTTP POST to mMMChargeReportUrl. pay() adds a task through AddPayTask,
 * which also asks mHandler to run SDK init and starts this object's own thread. run() polls every
 * 100 ms and, once init has succeeded and nothing is in flight, posts MMSDK_MSG_DO_PAY so that
 * doPay orders the head task on the main looper. The cycle ends when onPayFinishResp or the
 * 120-second timer frees the head task and marks the queue idle. run, OnPayResp and the timer task
 * hold mMutex while touching mPayList and mCurPayTask.
 */
package com.zm.cccharge.mm;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.zm.cccharge.CCChargeInter;
import com.zm.cccharge.CCChargeUtil;
import com.zm.cccharge.ICharge3rd;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import mm.purchasesdk.Purchase;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class MMCharge extends Thread implements ICharge3rd {
	/**
	 * Shared instance built lazily by getInstance with empty app id and key, so the constructor
	 * falls back to the resource strings.
	 */
	private static MMCharge mMMCharge = null;
	/**
	 * Values of mInitStatus: AddPayTask moves NO_INIT to INIT_ING, a successful init reply sets
	 * INIT_SUCC, and a failed reply returns to NO_INIT unless INIT_SUCC was already reached.
	 */
	private final int MMSDK_SDK_STATUS_INIT_SUCC = 100;
	private final int MMSDK_SDK_STATUS_INIT_ING = 0;
	private final int MMSDK_SDK_STATUS_NO_INIT = -1;
	private ArrayList<MMPayTask> mPayList = null;
	private ProgressDialog mProgressDialog = null;
	private String mMMChargeReportUrl = "http://pay.example:8989/order/sdkcb";
	private int mInitStatus = MMSDK_SDK_STATUS_NO_INIT;
	/**
	 * Loop flag for run(); AddPayTask sets it just before start(), and StopPayTask clears it to
	 * end the polling loop.
	 */
	private boolean mStarted = false;
	/**
	 * True while no order is in flight; cleared when a task is dispatched and restored by
	 * OnPayResp or the timeout.
	 */
	private boolean mPayIdle = true;

	private IAPListener mListener = null;
	private Context mCtx = null;
	private IAPHandler mIAPHandler = null;
	private Purchase mPurchase = null;
	private String mAppid = "";
	private String mAppKey = "";
	private Handler mHandler = null;
	private MMPayTask mCurPayTask = null;
	/**
	 * Keeps the task dropped by the last timeout so that a late success reply can still be
	 * reported with its uid and extra data.
	 */
	private MMPayTask mTimeoutTask = null;

	private Object mMutex = new Object();
	private Object mDialogMutex = new Object();
	
	/**
	 * Private message codes for mHandler, distinct from the 10000 init reply.
	 */
	private final int MMSDK_MSG_DO_INIT = 90000;
	private final int MMSDK_MSG_DO_PAY = 90001;
	private final int REPORT_SUCC_2SERVER = 90002;

	private CCChargeInter.CCChargeInterHandler mAEEHandler = null;
	private int mSkinType = 1;

	/**
	 * Non-empty arguments win, otherwise the resource strings "mm_appid" and "mm_appkey" are used;
	 * the handler is bound to the main looper, so init and ordering run on the UI thread.
	 */
	public MMCharge(Context ctx, String strAPPID, String strAPPKEY) {
		if (strAPPID != null && strAPPID.length() > 0) {
			mAppid = strAPPID;
		}
		if (strAPPKEY != null && strAPPKEY.length() > 0) {
			mAppKey = strAPPKEY;
		}
		if (TextUtils.isEmpty(mAppid))
			mAppid = CCChargeUtil.GetResourceString(ctx, "mm_appid");
		if (TextUtils.isEmpty(mAppKey))
			mAppKey = CCChargeUtil.GetResourceString(ctx, "mm_appkey");

		mCtx = ctx;
		mPayList = new ArrayList<MMPayTask>();
		mHandler = new Handler(ctx.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				Log.i("aee", "MMCharge msg handler:" + msg.what);
				// 10000: SDK init finished callback
				if (msg.what == 10000) {
					OnInitResp(msg);
				} else if (msg.what == MMSDK_MSG_DO_INIT) {
					// the init wait dialog is never shown
					Init(false);
				} else if (msg.what == MMSDK_MSG_DO_PAY) {
					// Reads mCurPayTask when the message is handled, which run() set before
					// posting.
					doPay(mCurPayTask);
				} else if (msg.what == REPORT_SUCC_2SERVER) {
					String strContent = (String) msg.obj;
					if (strContent != null && strContent.length() > 0) {
						ReportSucc2ZmServer(strContent);
					}
				}
			}
		};
	}

	/**
	 * The context is replaced on every call, so later dialogs and toasts use the most recent one.
	 */
	public static MMCharge getInstance(Context ctx) {
		if (mMMCharge == null)
			mMMCharge = new MMCharge(ctx, "", "");

		mMMCharge.setContext(ctx);
		return mMMCharge;
	}

	protected void setContext(Context ctx) {
		if (ctx != null)
			mCtx = ctx;
	}

	/**
	 * Only skins 1 to 3 are accepted, other values keep the previous skin; an already created
	 * Purchase gets the new skin at once, while Init itself always passes 1.
	 */
	public void setSkinType(int skin) {
		if (skin >= 1 && skin <= 3)
			mSkinType = skin;

		try {
			if (mPurchase != null)
				mPurchase.setAppInfo(mAppid, mAppKey, mSkinType);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	@Override
	public void initSDK(Context ctx) {
		Message msg = Message.obtain();
		msg.what = MMSDK_MSG_DO_INIT;
		msg.obj = "nowait";
		if (mHandler != null) {
			mHandler.sendMessage(msg);
		}
	}

	@Override
	public void deInit(Context ctx) {
		// Only ends the polling loop; tasks already queued stay in mPayList.
		StopPayTask();
	}

	@Override
	public void setNotifyUrl(String url) {
		mMMChargeReportUrl = url;
	}

	@Override
	public void pay(Bundle data, CCChargeInter.CCChargeInterHandler handler) {
		pay(data.getInt("price"), data.getString("paycode"), data.getString("gameuid"), data.getString("extra"), handler);
	}

	@Override
	public void pay(int price, String paycode, String gameuid, String extra, CCChargeInter.CCChargeInterHandler handler) {
		// The handler is replaced on every call, so only the latest caller receives results,
		// including init failures.
		SetAEEChargeHandler(handler);
		// Count is always 1; AddPayTask returns null for a duplicate, in which case no uid is set.
		MMPayTask payTask = AddPayTask(price, 1, paycode, extra);
		try {
			if (payTask != null)
				payTask.SetUID(Integer.parseInt(gameuid));
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * A succcode of 1 means success: the report is built and sent, and the result code becomes 0,
	 * otherwise it stays -1. MakeReportContent must run before OnPayResp, because OnPayResp clears
	 * mCurPayTask, whose uid and extra data the report needs.
	 */
	public void onPayFinishResp(Message msg) {
		if (msg != null) {
			int ret = -1;
			Bundle data = msg.getData();
			if (data != null && data.getInt("succcode") == 1) {
				Log.i("aee", "charge resp: " + data + "succcode:" + data.getInt("succcode"));
				String strContent = MakeReportContent(data);
				if (strContent != null && strContent.length() > 0) {
					ReportSucc2ZmServer(strContent);
				}
				ret = 0;
			}

			OnPayResp(msg.obj);
			CCChargeUtil.showToast(mCtx, (String) msg.obj);
			String strMsg = (String) msg.obj;
			Log.i("aee", "charge msg: " + strMsg);
			if (mAEEHandler != null) {
				mAEEHandler.result(ret, strMsg);
			}
		}
	}

	/**
	 * One queued order; a count below 1 is kept at 1.
	 */
	public class MMPayTask {
		private String mExtraData = "";
		private String mPaycode = "";
		private int mPayCount = 1;
		private int mMoney = 0;
		private int mUid = 0;

		public MMPayTask(int money, int count, String paycode, String extraData) {
			mPaycode = paycode;
			mExtraData = extraData;
			mMoney = money;
			if (count >= 1)
				mPayCount = count;
		}

		public String GetExtraData() {
			return mExtraData;
		}

		public String GetPaycode() {
			return mPaycode;
		}

		public int GetMoney() {
			return mMoney;
		}

		public int GetCount() {
			return mPayCount;
		}

		public void SetCount(int count) {
			mPayCount = count;
		}

		public void SetUID(int uid) {
			mUid = uid;
		}
		
		public int GetUID() {
			return mUid;
		}
	}

	public String GetCurAppID() {
		return mAppid;
	}

	public Handler GetNotifyHandler() {
		return mHandler;
	}

	public void StopPayTask() {
		mStarted = false;
	}
	
	public void SetAEEChargeHandler(CCChargeInter.CCChargeInterHandler handler) {
		mAEEHandler = handler;
	}

	/**
	 * Replaces the credentials only when either one differs, and pushes them to the SDK through
	 * the two-argument setAppInfo.
	 */
	public void CheckAppInfo(String strAPPID, String strAPPKEY) {
		if (!TextUtils.equals(strAPPID, mAppid) || !TextUtils.equals(strAPPKEY, mAppKey)) {
			mAppid = strAPPID;
			mAppKey = strAPPKEY;
			if (mPurchase != null) {
				try {
					mPurchase.setAppInfo(mAppid, mAppKey);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		}

	}

	/**
	 * The IAPHandler and IAPListener are created once and reused. SDK exceptions are only logged,
	 * so mInitStatus stays INIT_ING until an init reply arrives as message 10000.
	 */
	private void Init(boolean bShowWait) {
		if (mIAPHandler == null)
			mIAPHandler = new IAPHandler(mCtx, this);

		if (mListener == null) {
			mListener = new IAPListener(mCtx, mIAPHandler);
			mListener.setMMCharge(this);
		}

		mPurchase = Purchase.getInstance();

		if (mPurchase != null) {
			try {
				mPurchase.setAppInfo(mAppid, mAppKey, 1);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}

		if (mPurchase != null) {
			try {
				Log.i("aee", " MM Online pay init:" + mAppid);
				mPurchase.init(mCtx, mListener);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (bShowWait) {
			showProgressDialog();
		}
	}

	private boolean IsPayIdle() {
		return mPayIdle;
	}

	private void SetPayIdle(boolean idle) {
		mPayIdle = idle;
	}

	public void SetInitStatus(int status) {
		mInitStatus = status;
	}

	/**
	 * The head is removed only if it is still the current task; if the timeout already removed it,
	 * the new head belongs to a later request and is kept.
	 */
	private void OnPayResp(Object obj) {
		synchronized (mMutex) {
			if (mPayList.size() > 0 && mPayList.get(0) == mCurPayTask) {
				mPayList.remove(0);
			}

			CancelTimerOut();
			dismissProgressDialog();

			mCurPayTask = null;

			SetPayIdle(true);
			PayProgressHelper.dismiss(mCtx);
			Log.i("aee", "OnPayResp obj:" + obj);
		}
	}

	/**
	 * On failure, an earlier INIT_SUCC is kept, otherwise the status returns to NO_INIT so that
	 * the next AddPayTask posts init again.
	 */
	private void OnInitResp(Message msg) {
		Log.i("aee", "OnInitResp arg1:" + msg.arg1 + "obj:" + msg.obj);
		if (msg != null) {
			if (msg.arg1 != MMSDK_SDK_STATUS_INIT_SUCC) {
				showToast((String) msg.obj);
				if (mInitStatus != MMSDK_SDK_STATUS_INIT_SUCC)
					mInitStatus = MMSDK_SDK_STATUS_NO_INIT;
				
				if (mAEEHandler != null) {
					mAEEHandler.result(-1, "init failed");
				}
			} else {
				SetInitStatus(msg.arg1);
			}
		}
		dismissProgressDialog();
	}

	private Timer mTimerOut = null;

	/**
	 * Any pending timer is replaced. After 1000 * 120 = 120000 ms the task drops the head, keeps
	 * it in mTimeoutTask and marks the queue idle, so the next task can be dispatched.
	 */
	private void SetTimeout() {
		if (mTimerOut != null) {
			mTimerOut.cancel();
			mTimerOut = null;
		}

		mTimerOut = new Timer();
		if (mTimerOut != null) {
			TimerTask task = new TimerTask() {
				public void run() {
					synchronized (mMutex) {
						if (mPayList.size() > 0 && mPayList.get(0) == mCurPayTask) {
							mPayList.remove(0);
						}

						Log.i("aee", "mm pay timeout");
						dismissProgressDialog();
						mTimeoutTask = mCurPayTask;
						mCurPayTask = null;

						dismissProgressDialog();
						SetPayIdle(true);
						PayProgressHelper.dismiss(mCtx);
					}
				}
			};

			mTimerOut.schedule(task, 1000 * 120L);
		}
	}

	private void CancelTimerOut() {
		if (mTimerOut != null) {
			mTimerOut.cancel();
			mTimerOut = null;
		}
	}

	public void run() {
		Log.d("aee", "MMCharge  mStarted :" + mStarted);
		while (mStarted) {
			synchronized (mMutex) {
				// Dispatch needs a queued task, a successful init and an idle queue; clearing idle
				// inside the lock stops the next 100 ms poll from posting the same head again
				// before doPay runs.
				if (mPayList.size() > 0 && mInitStatus == MMSDK_SDK_STATUS_INIT_SUCC && IsPayIdle()) {
					mCurPayTask = mPayList.get(0);
					if (mCurPayTask != null) {
						Message msg = Message.obtain();
						msg.what = MMSDK_MSG_DO_PAY;
						mHandler.sendMessage(msg);
						SetPayIdle(false);
					}
				}
			}
			try {
				sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		CancelTimerOut();
	}

	/**
	 * The listener is re-attached to this object if its link was cleared. The timeout starts only
	 * after order() returns without throwing.
	 */
	private void doPay(MMPayTask task) {
		if (mPurchase == null || task == null)
			return;

		SetPayIdle(false);
		try {
			if (mListener != null && mListener.getMMCharge() == null) {
				mListener.setMMCharge(this);
			}
			Log.i("aee", "dopaying money:" + task.GetMoney() + "  paycount:" + task.GetCount() + "  paycode:" + task.GetPaycode() + " extra:" + task.GetExtraData());
			mPurchase.order(mCtx, task.GetPaycode(), task.GetCount(), task.GetExtraData(), false, mListener);
			SetTimeout();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Compares money and extra data only, not paycode: with the same money, an existing extra
	 * "abc123" makes a new extra "abc" a duplicate because it is contained in it.
	 */
	private boolean PayTaskIsExist(int money, String paycode, String extradata) {
		boolean ret = false;
		for (int i = 0; i < mPayList.size(); i++) {
			MMPayTask request = mPayList.get(i);
			if (request != null && request.GetMoney() == money && request.GetExtraData().contains(extradata)) {
				ret = true;
				break;
			}
		}

		return ret;
	}

	/**
	 * Also shows PayProgressHelper for every new task. Init is requested only from NO_INIT, so a
	 * request made while init is running does not start a second one.
	 */
	public MMPayTask AddPayTask(int money, int count, String paycode, String extradata) {
		MMPayTask payTask = null;

		if (!PayTaskIsExist(money, paycode, extradata)) {
			payTask = new MMPayTask(money, count, paycode, extradata);
			mPayList.add(payTask);
			PayProgressHelper.show(mCtx);
		} else {
			Log.i("aee", "same paytask money:" + money + "  paycode:" + paycode + " extra:" + extradata);
		}

		Log.i("aee", "AddPayTask: mInitStatus" + mInitStatus);
		if (mInitStatus == MMSDK_SDK_STATUS_NO_INIT) {
			mInitStatus = MMSDK_SDK_STATUS_INIT_ING;
			Message msg = Message.obtain();
			msg.what = MMSDK_MSG_DO_INIT;
			if (mHandler != null)
				mHandler.sendMessage(msg);
		}

		if (mStarted == false) {
			mStarted = true;
			start();
		}
		return payTask;
	}

	/**
	 * Falls back to mTimeoutTask when no task is current; if both are null, only "type=MMarket&"
	 * is returned. Values are appended as they are, and missing bundle strings become "null", so
	 * uid 42 and ext "x" give "type=MMarket&uid=42&ext=x&orderid=...".
	 */
	private String MakeReportContent(Bundle data) {
		String strOrderid = "";
		String strLeftday = "";
		String strPaycode = "";
		String strTradeid = "";
		String strOrdertype = "";

		MMPayTask curTask = mCurPayTask;
		if (curTask == null)
			curTask = mTimeoutTask;

		if (data != null) {
			strOrderid = data.getString("orderid");
			strLeftday = data.getString("leftday");
			strPaycode = data.getString("paycode");
			strTradeid = data.getString("tradeid");
			strOrdertype = data.getString("ordertype");
		}
		String strContent = "type=MMarket&";
		if (curTask != null) {
			strContent += "uid=" + curTask.GetUID() + "&";
			strContent += "ext=" + curTask.GetExtraData() + "&";
			strContent += "orderid=" + strOrderid + "&";
			strContent += "leftday=" + strLeftday + "&";
			strContent += "paycode=" + strPaycode + "&";
			strContent += "tradeid=" + strTradeid + "&";
			strContent += "ordertype=" + strOrdertype;
		}
		return strContent;
	}

	/**
	 * Sends the form string as a UTF-8 body; the response body is read only on status 200, and any
	 * exception is logged without a retry.
	 */
	private void ReportSucc2ZmServer(String param) {
		try {
			String result = "";
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost post = new HttpPost(mMMChargeReportUrl);
			post.setEntity(new StringEntity(param, "UTF-8"));
			HttpResponse httpResponse = httpClient.execute(post);
			int retcode = httpResponse.getStatusLine().getStatusCode();
			if (retcode == 200) {
				result = EntityUtils.toString(httpResponse.getEntity());
			}
			Log.i("aee", "ReportSucc2ZmServer send" + param + "\ncode:" + retcode + "\nresult:" + result);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private String mDialogTip = null;

	/**
	 * Posted to the main looper; an existing dialog is reused and shown only if hidden.
	 */
	private void showProgressDialog() {
		Handler wait_handle = new Handler(mCtx.getMainLooper());
		Runnable wait_runnable = new Runnable() {
			public void run() {
				synchronized (mDialogMutex) {
					if (mProgressDialog == null) {
						mProgressDialog = new ProgressDialog(mCtx);
						mProgressDialog.setIndeterminate(true);
						mProgressDialog.setMessage("支付初始化");
						mProgressDialog.setCancelable(false);
					}

					if (!mProgressDialog.isShowing())
						mProgressDialog.show();
				}
			}
		};
		wait_handle.post(wait_runnable);
	}

	/**
	 * The tip becomes the message only when a new dialog is created; a dialog that already exists
	 * keeps its old message.
	 */
	private void updateProgressDialog(String tip) {
		mDialogTip = tip;
		Handler wait_handle = new Handler(mCtx.getMainLooper());
		Runnable wait_runnable = new Runnable() {
			public void run() {
				synchronized (mDialogMutex) {
					if (mProgressDialog == null) {
						mProgressDialog = new ProgressDialog(mCtx);
						mProgressDialog.setIndeterminate(true);
						mProgressDialog.setMessage(mDialogTip);
						mProgressDialog.setCancelable(false);
					}

					if (!mProgressDialog.isShowing())
						mProgressDialog.show();
				}
			}
		};
		wait_handle.post(wait_runnable);
	}

	/**
	 * The field is cleared after dismiss so that the next show builds a fresh dialog.
	 */
	public void dismissProgressDialog() {
		Handler dismissHandler = new Handler(mCtx.getMainLooper());
		Runnable dismissRunnable = new Runnable() {
			public void run() {
				synchronized (mDialogMutex) {
					if (mProgressDialog != null)
						mProgressDialog.dismiss();
					mProgressDialog = null;
				}
			}
		};
		dismissHandler.post(dismissRunnable);
	}

	private String mToastTip = "";

	/**
	 * The runnable reads mToastTip when it runs, so it shows whichever tip was set most recently
	 * by then.
	 */
	public void showToast(String tip) {
		mToastTip = tip;
		Handler toastHandler = new Handler(mCtx.getMainLooper());
		Runnable toastRunnable = new Runnable() {
			public void run() {
				Toast.makeText(mCtx, mToastTip, Toast.LENGTH_LONG).show();
			}
		};
		toastHandler.post(toastRunnable);
	}

}
