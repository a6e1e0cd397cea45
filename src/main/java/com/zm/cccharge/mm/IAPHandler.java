/*
 * Moves order-finished messages onto the main looper and passes them to the MMCharge given at
 * construction; other message codes are ignored.
 */
package com.zm.cccharge.mm;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

public class IAPHandler extends Handler {
	public static final int ORDER_FINISH = 10001;
	private MMCharge mMMCharge = null;

	public IAPHandler(Context ctx, MMCharge charge) {
		super(ctx.getMainLooper());
		mMMCharge = charge;
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.what == ORDER_FINISH)
			mMMCharge.onPayFinishResp(msg);
	}
}
