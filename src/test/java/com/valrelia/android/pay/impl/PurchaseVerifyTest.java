package com.valrelia.android.pay.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.TextUtils;

import com.android.billingclient.api.Purchase;
import com.calravik.zzgp.Game;
import com.calravik.zzgp.MainActivity;
import com.sdk.zzzj.bili.BSGameSdkCenter;
import com.valrelia.android.ValreLiaLoader;
import com.valrelia.android.api.CalravikAuthApi;
import com.valrelia.android.api.GooglePayInfoUploadThread;
import com.valrelia.android.api.GoogleVerifyThread;
import com.valrelia.android.model.CoreModel;
import com.valrelia.android.pay.model.GooglePayInfo;
import com.valrelia.android.pay.model.GooglePayInfoPreference;
import com.valrelia.android.pay.model.GooglePurchasePreference;
import com.valrelia.android.pay.model.PurchasePendding;
import com.valrelia.stub.SdkServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The server's verification of a purchase (PurchaseVerifyTask) and the retry threads. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseVerifyTest {

	private MainActivity game;
	private GooglePay pay;
	private final List<Integer> statuses = new ArrayList<>();

	@Before
	public void init() {
		game = Game.start();
		BSGameSdkCenter.init(true, Game.MERCHANT, Game.APP, Game.SERVER, Game.KEY);
		Game.await("Init");
		Game.until("the config (revenue reports on)", () -> !TextUtils.isEmpty(CoreModel.appsflyer_dev_key));
		GoogleVerifyThread.sRetryInterval = GooglePayInfoUploadThread.sRetryInterval = 200;
		pay = new GooglePay(game);
	}

	@Test
	public void verifiedPurchaseIsPaidDroppedAndItsRevenueReported() throws Exception {
		String tradeNo = order("13873000001", 600);
		Purchase purchase = purchase("GPA.pv-1", tradeNo);
		pay.savePreStorePurchase(purchase);
		assertEquals(0, verify(purchase));
		assertTrue(paid(tradeNo));
		assertTrue(new GooglePurchasePreference(game).getPurchaseList().isEmpty());
		Game.until("the af_purchase event of the revenue record", () -> Game.server.events().stream().map(e -> e.get("data")).anyMatch(d ->
				d.contains("\"af_purchase\"") && d.contains("\"af_order_id\":\"" + tradeNo + "\"") && d.contains("\"af_revenue\":\"600\"")));
	}

	@Test
	public void unknownOrderIsQueuedForRetry() throws Exception {
		Purchase purchase = purchase("GPA.pv-2", "T-pv-unknown");
		assertEquals(2, verify(purchase));
		List<PurchasePendding> kept = new GooglePurchasePreference(game).getPurchaseList();
		assertEquals(1, kept.size());
		assertEquals("T-pv-unknown", kept.get(0).getDeveloperPayload());
	}

	@Test
	public void retryThreadsDropWhatTheServerAcceptsOnceItIsBack() throws Exception {
		String tradeNo = order("13873000003", 300);
		Purchase purchase = purchase("GPA.pv-3", tradeNo);
		GooglePurchasePreference purchases = new GooglePurchasePreference(game);
		purchases.putPurchaseInfo(purchase);
		GooglePayInfo info = new GooglePayInfo();
		info.setRechargeOrderNo(tradeNo);
		info.setPrice("3.00");
		GooglePayInfoPreference infos = new GooglePayInfoPreference(game);
		infos.putInfo(info);

		Thread verify = new GoogleVerifyThread(game, new PurchasePendding(purchase));
		Thread upload = new GooglePayInfoUploadThread(game, info);
		Game.server.stop();
		try {
			verify.start();
			upload.start();
			Thread.sleep(300);
			assertEquals(1, purchases.getPurchaseList().size());
			assertEquals(1, infos.getInfoList().size());
		} finally {
			SdkServer.start(Game.PORT);
		}
		verify.join();
		upload.join();
		assertTrue(purchases.getPurchaseList().isEmpty());
		assertTrue(infos.getInfoList().isEmpty());
		assertTrue(paid(tradeNo));
		assertTrue(Game.server.payInfos().stream().anyMatch(p -> p.get("recharge_order_no").equals(tradeNo)));
	}

	/** A new account's order taken by GooglePay (no billing here), which keeps its revenue record: its trade no. */
	private String order(String tel, int price) throws Exception {
		CalravikAuthApi api = ValreLiaLoader.authApi;
		api.callPhoneCaptcha(game, tel, "86", "", "");
		String token = api.callRegister(game, tel, "86", "Pv", Game.server.lastSmsCode(tel), "pvpass1").mAccessKey;
		String tradeNo = api.callCreateOrder(game, token, "PV-" + tel, "pv_gems", "n", "d", 1, price, "r", "R", "", "1", "u", "", "");
		pay.orderPay(Arrays.asList(tradeNo, "pv_gems", "u", String.valueOf(price), "u", tradeNo),
				(list, status, code, message, response, debug, channel) -> assertEquals(3, status));
		return tradeNo;
	}

	private static Purchase purchase(String orderId, String tradeNo) throws Exception {
		return new Purchase(new JSONObject().put("orderId", orderId).put("productId", "pv_gems").put("purchaseState", 1)
				.put("purchaseToken", "token-" + orderId).put("obfuscatedProfileId", tradeNo).toString(), "sig");
	}

	/** Runs the task as GooglePay.verify does; answers the callback's status. */
	private int verify(Purchase purchase) {
		pay.orderPayCallBack = (list, status, code, message, response, debug, channel) -> statuses.add(status);
		pay.resultList = new ArrayList<>();
		new PurchaseVerifyTask(pay, purchase).executeOnExecutor(ValreLiaLoader.httpExecutorService);
		Game.until("the verify answer", () -> !statuses.isEmpty());
		return statuses.get(0);
	}

	private static boolean paid(String tradeNo) {
		return Game.server.orders().stream().anyMatch(o -> o.get("trade_no").equals(tradeNo) && o.get("status").equals("paid"));
	}
}
