/*
 * Robolectric tests that drive MMCharge through init, queued orders, the wait dialog, notify-URL
 * posting and shutdown, while Purchase answers every order. Each test collects handler results as
 * code:msg strings in mResults and idles the main looper so messages posted there are delivered.
 * One test swaps the Purchase singleton by reflection so an order answers paid; tearDown deinits
 * the charge and clears that singleton.
 */
package com.zm.cccharge.mm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.zm.cccharge.CCChargeInter;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import mm.purchasesdk.Purchase;
import mm.purchasesdk.PurchaseListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MMChargeTest {
	private Activity mActivity;
	private MMCharge mCharge;
	private final List<String> mResults = new ArrayList<String>();
	private final CCChargeInter.CCChargeInterHandler mHandler = new CCChargeInter.CCChargeInterHandler() {
		public void result(int code, String msg) {
			mResults.add(code + ":" + msg);
		}
	};

	@Before
	public void setUp() {
		mActivity = Robolectric.buildActivity(Activity.class).setup().get();
		mCharge = new MMCharge(mActivity, "", "");
	}

	@After
	public void tearDown() throws Exception {
		mCharge.deInit(mActivity);
		// Clearing sInstance stops a paid-answering Purchase from reaching the next test, because
		// getInstance then builds a fresh default one.
		setPurchase(null);
	}

	// The billing stand-in answers every order unpaid; only this test code makes it answer paid.
	private static void setPurchase(Purchase purchase) throws Exception {
		// sInstance is private, so reflection is needed; the null target works because the field
		// is static.
		Field instance = Purchase.class.getDeclaredField("sInstance");
		instance.setAccessible(true);
		instance.set(null, purchase);
	}

	/**
	 * Polls at most 200 times, 20 ms apart (about 4 s), and idles the main looper on each pass so
	 * results posted from the pay thread arrive. The assert message lists whatever did arrive.
	 */
	private void waitForResults(int count) throws InterruptedException {
		for (int i = 0; i < 200 && mResults.size() < count; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(mResults.toString(), count, mResults.size());
	}

	@Test
	public void setUpFallsBackToStringResources() {
		MMCharge charge = MMCharge.getInstance(mActivity);
		// Given the empty app id, the charge must report the mm_appid string resource, and a
		// repeat call must return the same object.
		assertEquals(mActivity.getString(com.zm.cccharge.R.string.mm_appid), charge.GetCurAppID());
		assertSame(charge, MMCharge.getInstance(mActivity));
	}

	@Test
	public void initSDKThenQueuedOrderReachesSdkAndAnswersUnpaid() throws Exception {
		mCharge.SetAEEChargeHandler(mHandler);
		mCharge.initSDK(mActivity);
		// Idling delivers the init result through the notify handler before the order is queued.
		shadowOf(Looper.getMainLooper()).idle();
		mCharge.AddPayTask(6, 1, "30000001", "ext1");
		waitForResults(1);
		// Purchase answers "order not paid: <paycode> x<count>", so the count of 1 shows as x1
		// with code -1.
		assertEquals("-1:order not paid: 30000001 x1", mResults.get(0));
	}

	@Test
	public void initSDKWithEmptyAppIdAnswersInitFailed() {
		// An empty app id makes Purchase.init report false; its text is expected as a toast, while
		// the handler gets -1:init failed.
		mCharge.CheckAppInfo("", "key");
		mCharge.SetAEEChargeHandler(mHandler);
		mCharge.initSDK(mActivity);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[-1:init failed]", mResults.toString());
		assertEquals("app id or app key is empty", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void waitDialogShowsDismissesAndTimesOut() {
		PayProgressHelper.show(mActivity);
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		PayProgressHelper.dismiss(mActivity);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());

		PayProgressHelper.show(mActivity);
		PayProgressHelper.timeout();
		// After timeout the dialog is still up at 29 s and is gone once 30 s have passed, which
		// pins the timeout at 30 seconds.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
		dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(dialog.isShowing());
	}

	@Test
	public void payQueuesEachOrderOnceAndAnswersEachUnpaid() throws Exception {
		mCharge.pay(6, "30000001", "42", "order1", mHandler);
		mCharge.pay(6, "30000001", "42", "order1", mHandler);
		mCharge.pay(8, "30000002", "42", "order2", mHandler);
		// The identical second order1 must be dropped, so exactly two results arrive in queue
		// order and the dialog ends closed.
		waitForResults(2);
		assertEquals("[-1:order not paid: 30000001 x1, -1:order not paid: 30000002 x1]", mResults.toString());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void payFromBundleAnswersTheSame() throws Exception {
		// pay(Bundle) reads the keys price, paycode, gameuid and extra, and must answer as the
		// argument form does.
		Bundle data = new Bundle();
		data.putInt("price", 6);
		data.putString("paycode", "30000001");
		data.putString("gameuid", "42");
		data.putString("extra", "order1");
		mCharge.pay(data, mHandler);
		waitForResults(1);
		assertEquals("-1:order not paid: 30000001 x1", mResults.get(0));
	}

	@Test
	public void paidOrderIsReportedToNotifyUrl() throws Exception {
		// This Purchase answers paid with order id T100, which sends MMCharge down its success
		// path.
		setPurchase(new Purchase() {
			@Override
			public void order(android.content.Context ctx, String paycode, int count, String extra, boolean option, PurchaseListener listener) {
				Bundle order = new Bundle();
				order.putString("paycode", paycode);
				order.putString("orderid", "T100");
				listener.onOrderFinish(true, "paid", order);
			}
		});
		final List<String> bodies = new ArrayList<String>();
		// Port 0 lets the OS pick a free port, which is read back for the URL; the handler records
		// each body and answers 200 with no body (-1).
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			exchange.getRequestBody().transferTo(body);
			bodies.add(body.toString("UTF-8"));
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		try {
			mCharge.setNotifyUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/order/sdkcb");
			mCharge.pay(6, "30000001", "42", "order1", mHandler);
			waitForResults(1);
		} finally {
			server.stop(0);
		}
		// A paid order gives code 0 with the SDK text, and the form body must start with type,
		// uid, ext and orderid in that order.
		assertEquals("0:paid", mResults.get(0));
		String body = bodies.get(0);
		assertTrue(body, body.startsWith("type=MMarket&uid=42&ext=order1&orderid=T100&"));
		assertTrue(body, body.contains("&paycode=30000001&"));
	}

	@Test
	public void deInitEndsPayLoop() throws Exception {
		mCharge.pay(6, "30000001", "42", "order1", mHandler);
		waitForResults(1);
		// The first pay started the pay thread; deInit must let it end within the 2 s join.
		assertTrue(mCharge.isAlive());
		mCharge.deInit(mActivity);
		mCharge.join(2000);
		assertFalse(mCharge.isAlive());
	}
}
