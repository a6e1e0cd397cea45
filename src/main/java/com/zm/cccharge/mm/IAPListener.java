/*
 * Turns the billing SDK's callbacks into messages: init results go to MMCharge's notify handler,
 * and order results go to the IAPHandler.
 */
package com.zm.cccharge.mm;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import mm.purchasesdk.PurchaseListener;

public class IAPListener implements PurchaseListener {
	private IAPHandler mIAPHandler = null;
	private MMCharge mMMCharge = null;

	public IAPListener(Context ctx, IAPHandler handler) {
		mIAPHandler = handler;
	}

	public void setMMCharge(MMCharge charge) {
		mMMCharge = charge;
	}

	public MMCharge getMMCharge() {
		return mMMCharge;
	}

	@Override
	public void onInitFinish(boolean ok, String text) {
		Log.i("aee", "IAPListener onInitFinish:" + ok + " " + text);
		// setMMCharge must have run first, or mMMCharge is null here; the message uses what 10000,
		// arg1 100 on success or -1 on failure, and the text as obj.
		mMMCharge.GetNotifyHandler().obtainMessage(10000, ok ? 100 : -1, 0, text).sendToTarget();
	}

	@Override
	public void onOrderFinish(boolean paid, String text, Bundle order) {
		Log.i("aee", "IAPListener onOrderFinish:" + paid + " " + text);
		Message msg = mIAPHandler.obtainMessage(IAPHandler.ORDER_FINISH, text);
		// Copies the order bundle and adds succcode, 1 when paid and 0 otherwise, so the handler
		// reads the outcome from the message data.
		Bundle data = new Bundle(order);
		data.putInt("succcode", paid ? 1 : 0);
		msg.setData(data);
		msg.sendToTarget();
	}
}
