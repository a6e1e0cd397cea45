/*
 * Contract for a charging backend: set up and tear down with a context, take a notify URL, and run
 * orders that report to the handler.
 */
package com.zm.cccharge;

import android.content.Context;
import android.os.Bundle;

public interface ICharge3rd {
	void initSDK(Context ctx);

	void deInit(Context ctx);

	void setNotifyUrl(String url);

	void pay(Bundle data, CCChargeInter.CCChargeInterHandler handler);

	void pay(int price, String paycode, String gameuid, String extra, CCChargeInter.CCChargeInterHandler handler);
}
