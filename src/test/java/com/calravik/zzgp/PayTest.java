/*
 * Drives both pay bridges and the order history against the test server, always after a real
 * login. Each test first starts the game and initialises both bridges. login registers a fresh
 * number and walks the login screens, so every later pay belongs to that account. order reads the
 * server's create_order log line for one order number and rebuilds it in a fixed field order, so a
 * BS pay and a ValreLia pay can be compared field by field. history flattens one page of the
 * history answer into a short text that keeps the next page token.
 */
package com.calravik.zzgp;

import static org.junit.Assert.assertEquals;

import com.calravik.android.ValreLiaCenter;
import com.sdk.zzzj.bili.BSGameSdkCenter;
import com.valrelia.android.activity.Login_RegActivity;
import com.valrelia.android.activity.NoticeActivity;
import com.valrelia.android.activity.WelcomeActivity;
import com.valrelia.android.utils.CalravikSDKR;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Pay and the order history through both bridges, after a login. */
@RunWith(RobolectricTestRunner.class)
public class PayTest {

	@Before
	public void init() {
		// Both bridges are initialised, and each is waited for on its own Init message, because
		// the tests below pay through both of them.
		Game.start();
		BSGameSdkCenter.init(true, Game.MERCHANT, Game.APP, Game.SERVER, Game.KEY);
		Game.await("Init");
		ValreLiaCenter.init(true, Game.MERCHANT, Game.APP, Game.SERVER, Game.KEY);
		Game.await("Init");
	}

	@Test
	public void payNeedsALoginThenCreatesTheOrderAndAnswersUnpaidOnBothBridges() throws Exception {
		// With no account logged in, the pay is refused with -106, but the answer's data still
		// echoes the out_trade_no, so the game can match the refusal to its order.
		BSGameSdkCenter.pay("p", "n", "r", "1", 600, 60, "PT-0", "s", "b", "", "", "", "pt_gems_60");
		JSONObject refused = Game.await("Pay");
		assertEquals(-106, refused.getInt("code"));
		assertEquals("PT-0", new JSONObject(refused.getString("data")).get("out_trade_no"));

		login("13872000001");
		BSGameSdkCenter.pay("pt-player", "PtName", "PtRole", "s9", 600, 60, "PT-1", "PtSubject",
				"PtBody", "PtExt", "http://127.0.0.1/notify", "PtSign", "pt_gems_60");
		JSONObject bs = Game.await("Pay");
		assertEquals(200, bs.getInt("code"));
		// The answer names Billing_not_support, yet the order was still created on the server, as
		// the next line checks.
		assertEquals("{\"message\":\"Billing_not_support\",\"out_trade_no\":\"PT-1\"}", bs.getString("data"));
		// BS pay's arguments land in these fields: product_id from the last argument, name and
		// desc from subject and body, a fixed count of 1, price 600, rid from the role argument,
		// and rname from the name argument. rgender is empty and gid comes from "s9". The 60 and
		// the notify URL never appear in create_order.
		assertEquals("pt_gems_60,PtSubject,PtBody,1,600,PtRole,PtName,,s9,pt-player,PtExt,PtSign", order("PT-1"));

		// ValreLia pay passes these fields in the same order the server stores them, with count 2
		// and price 3000. Its answer carries 1003 where BS answers 200.
		ValreLiaCenter.pay("PT-2", "pt_gems_300", "PtName2", "PtDesc2", 2, 3000, "r2", "PtRole2", "f", "7",
				"pt-player", "PtE1", "PtE2");
		JSONObject vl = Game.await("Pay");
		assertEquals(1003, vl.getInt("code"));
		assertEquals("{\"message\":\"Billing_not_support\",\"out_trade_no\":\"PT-2\"}", vl.getString("data"));
		assertEquals("pt_gems_300,PtName2,PtDesc2,2,3000,r2,PtRole2,f,7,pt-player,PtE1,PtE2", order("PT-2"));
	}

	@Test
	public void historyListsOnlyTheUsersOrdersAPageAtATime() throws Exception {
		// PH-A belongs to the first account. The second account then creates PH-B1 through
		// ValreLia and PH-B2 through BS, so its history must hold both of those orders but not
		// PH-A.
		login("13872000002");
		ValreLiaCenter.pay("PH-A", "ph_gems", "n", "d", 1, 100, "r", "R", "", "1", "u", "", "");
		Game.await("Pay");
		login("13872000003");
		ValreLiaCenter.pay("PH-B1", "ph_gems", "n", "d", 1, 100, "r", "R", "", "1", "u", "", "");
		Game.await("Pay");
		BSGameSdkCenter.pay("u", "n", "R", "1", 200, 20, "PH-B2", "s", "b", "", "", "", "ph_gems");
		Game.await("Pay");

		// With 1 as the third argument, one order comes back per page. The token after '|' in the
		// text is passed back unchanged to fetch the next page.
		BSGameSdkCenter.queryHistoryOrders(0, 0, 1, "");
		String first = history();
		assertEquals("PH-B1:unpaid |", first.substring(0, first.indexOf('|') + 1));
		BSGameSdkCenter.queryHistoryOrders(0, 0, 1, first.substring(first.indexOf('|') + 1));
		// The last page ends with an empty token, so nothing follows the '|'.
		assertEquals("PH-B2:unpaid |", history());
		ValreLiaCenter.queryHistoryOrders(0, 0, 10, "");
		// Either bridge lists orders made through both bridges, oldest first.
		assertEquals("PH-B1:unpaid PH-B2:unpaid |", history());
	}

	/** Registers the phone number, then logs the new account in (welcome back). */
	private static void login(String tel) {
		// Registering through BS leaves the new account remembered. Login then needs no typing: it
		// passes the notice, and the login and welcome screens only have to appear before the
		// Login message arrives.
		BSGameSdkCenter.register();
		Game.register(tel, "Pt", "ptpass1");
		Game.await("Register");
		BSGameSdkCenter.login();
		Game.tap(Game.screen(NoticeActivity.class), CalravikSDKR.id.valrelia_notice_ok);
		Game.screen(Login_RegActivity.class);
		Game.screen(WelcomeActivity.class);
		Game.await("Login");
	}

	/** The "QueryHistoryOrders" answer (10010) as "out_trade_no:status ... |nextPageToken". */
	private static String history() throws Exception {
		// data holds a JSON string, and its orders field is another JSON string, so each is parsed
		// separately. Each order adds "no:status " with a trailing space, for example
		// "PH-B1:unpaid |".
		JSONObject answer = Game.await("QueryHistoryOrders");
		assertEquals(10010, answer.getInt("code"));
		JSONObject data = new JSONObject(answer.getString("data"));
		JSONArray orders = new JSONArray(data.getString("orders"));
		String text = "";
		for (int i = 0; i < orders.length(); i++)
			text += orders.getJSONObject(i).getString("out_trade_no") + ":" + orders.getJSONObject(i).getString("status") + " ";
		return text + "|" + data.getString("nextPageToken");
	}

	/** What the server received for this order: product_id ... ext2 in ValreLia.pay's order. */
	private static String order(String outTradeNo) {
		// Only the first create_order line for this number counts. The spaces around "
		// out_trade_no=PT-1 " stop a match inside a longer number such as PT-10.
		for (String line : Game.server.log())
			if (line.startsWith("create_order ") && line.contains(" out_trade_no=" + outTradeNo + " ")) {
				Map<String, String> p = new HashMap<>();
				for (String pair : line.split(" "))
					p.put(pair.substring(0, pair.indexOf('=') + 1), pair.substring(pair.indexOf('=') + 1));
				StringBuilder s = new StringBuilder();
				for (String key : "product_id product_name product_desc count price rid rname rgender gid uid ext1 ext2".split(" "))
					s.append(s.length() > 0 ? "," : "").append(p.get(key + "="));
				return s.toString();
			}
		return null;
	}
}
