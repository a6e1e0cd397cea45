// Stand-in for the billing SDK mm.purchasesdk, which no registry serves. It answers init and every order
// through the listener it is handed, and answers every order unpaid: it takes no payment.
package mm.purchasesdk;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

public class Purchase {
	private static Purchase sInstance = null;
	private String mAppid = "";
	private String mAppKey = "";
	private boolean mInited = false;

	public static Purchase getInstance() {
		if (sInstance == null)
			sInstance = new Purchase();
		return sInstance;
	}

	public void setAppInfo(String appid, String appkey) {
		mAppid = appid;
		mAppKey = appkey;
	}

	public void setAppInfo(String appid, String appkey, int skin) {
		setAppInfo(appid, appkey);
	}

	public void init(Context ctx, PurchaseListener listener) {
		mInited = !TextUtils.isEmpty(mAppid) && !TextUtils.isEmpty(mAppKey);
		listener.onInitFinish(mInited, mInited ? "init ok" : "app id or app key is empty");
	}

	public void order(Context ctx, String paycode, int count, String extra, boolean option, PurchaseListener listener) {
		Bundle order = new Bundle();
		order.putString("paycode", paycode);
		if (!mInited)
			listener.onOrderFinish(false, "order failed: not initialised", order);
		else if (TextUtils.isEmpty(paycode))
			listener.onOrderFinish(false, "order failed: empty paycode", order);
		else
			listener.onOrderFinish(false, "order not paid: " + paycode + " x" + count, order);
	}
}
