/*
 * Checks the calls whose only effect is on the SDK server. These are init's stored config and
 * switches, notify_zone and create_role, tracked events, the customer service page, and the data
 * collection reports. event polls the server's recorded events until one matches and returns it.
 * values narrows that search to one collected event and returns its values object. Several tests
 * read events that earlier runs may have left on the server, so each match uses marks unique to
 * its own test.
 */
package com.calravik.zzgp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.calravik.android.ValreLiaCenter;
import com.sdk.zzzj.bili.BSGameSdkCenter;
import com.valrelia.android.api.CalravikAuthApiConifg;
import com.valrelia.android.helper.UserDAO;
import com.valrelia.android.helper.ValreLiaHelper;
import com.valrelia.android.model.CoreModel;
import com.valrelia.android.utils.CalravikSDKR;
import com.valrelia.android.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The calls that only talk to the SDK server: init's config, zone and role, events, customer service, data collection. */
@RunWith(RobolectricTestRunner.class)
public class ServerCallsTest {

	/**
	 * Inside the wait, map(hit::add) stores the first match and returns true to end the wait.
	 * orElse(false) keeps it polling while nothing matches.
	 */
	private static Map<String, String> event(String what, Predicate<Map<String, String>> match) {
		List<Map<String, String>> hit = new ArrayList<>();
		Game.until(what, () -> Game.server.events().stream().filter(match).findFirst().map(hit::add).orElse(false));
		return hit.get(0);
	}

	/** The values of the collected event of this name whose data holds mark. */
	private static JSONObject values(String name, String mark) throws Exception {
		// An empty mark matches any event of that name.
		return new JSONObject(event(name, e -> "event".equals(e.get("type")) && e.get("data").contains("\"name\":\"" + name + "\"")
				&& e.get("data").contains(mark)).get("data")).getJSONObject("values");
	}

	@Test
	public void initStoresConfigAndSwitches_servicePageOpensStoredUrl() {
		MainActivity game = Game.start();
		// The key is cleared first, so the wait below proves that init set it from the server's
		// config.
		CoreModel.appsflyer_dev_key = null;
		ValreLiaCenter.init(true, Game.MERCHANT, Game.APP, Game.SERVER, Game.KEY);
		Game.await("Init");
		CalravikAuthApiConifg config = CalravikAuthApiConifg.sharedConfig();
		Game.until("config and switch", () -> "local-dev-key".equals(CoreModel.appsflyer_dev_key)
				&& !Utils.getCustomServiceUrl(game).isEmpty());
		assertTrue(config.enableReportRevenue());
		String pages = game.getString(CalravikSDKR.string.valrelia_base_url) + "sdk/";
		// An empty switch value leaves the default privacy page, which is the base URL followed by
		// "sdk/privacypolicy/".
		new ValreLiaHelper(game).handleValOfSwitchAgreement("", pages + "privacypolicy/");
		assertEquals("refused, so the default page", "https://www.sdkhost.example/sdk/privacypolicy/", Utils.getAgreementUrl(game));

		// The page opens the customer service URL stored by init, which is the base URL followed
		// by "sdk/service/".
		ValreLiaCenter.loadCustomerServicePage();
		Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals(pages + "service/", page.getDataString());
	}

	@Test
	public void zoneAndRoleReachTheServer() {
		Game.start();
		BSGameSdkCenter.init(true, Game.MERCHANT, Game.APP, Game.SERVER, Game.KEY);
		Game.await("Init");
		BSGameSdkCenter.register();
		Game.register("1390000301", "Zed", "sc-pw1");
		Game.await("Register");
		// Registration makes the new account the current user, so its uid can be read here and
		// matched in both events.
		String uid = UserDAO.getInstance().getUser().uid;

		BSGameSdkCenter.notifyZone("7", "Zone 7");
		BSGameSdkCenter.createRole("sc-role", "Hero");
		Map<String, String> zone = event("notify_zone", e -> "notify_zone".equals(e.get("type")) && uid.equals(e.get("uid")));
		// The zone id and its name arrive as rid and rname, while gid carries 2832, not the "7"
		// that was passed.
		assertEquals("2832 7 Zone 7", zone.get("gid") + " " + zone.get("rid") + " " + zone.get("rname"));
		Map<String, String> role = event("create_role", e -> "sc-role".equals(e.get("role_id")));
		assertEquals(uid + " Hero", role.get("uid") + " " + role.get("role_name"));
	}

	@Test
	public void eventsReachCollectWithTheirMaps() throws Exception {
		Game.start();
		BSGameSdkCenter.init(true, Game.MERCHANT, Game.APP, Game.SERVER, Game.KEY);
		Game.await("Init");
		ValreLiaCenter.init(true, Game.MERCHANT, Game.APP, Game.SERVER, Game.KEY);
		Game.await("Init");
		BSGameSdkCenter.trackEvent("sc_tutorial");
		BSGameSdkCenter.trackEvent_LevelUp("2", "Hero", "sc-uid");
		BSGameSdkCenter.trackEvent_Pay(600, "sc-order");
		Map<String, Object> stage = new HashMap<>();
		stage.put("stage", 3);
		ValreLiaCenter.trackEvent("sc_stage_clear", stage);

		// A plain trackEvent sends an empty values object.
		assertEquals(0, values("sc_tutorial", "").length());
		JSONObject level = values("af_level_achieved", "sc-uid");
		// The level and role name travel as af_level and name. The uid argument serves only as the
		// mark that finds this event.
		assertEquals("2 Hero", level.getString("af_level") + " " + level.getString("name"));
		JSONObject pay = values("af_purchase", "sc-order");
		// trackEvent_Pay sends the amount as af_price, with CNY as af_currency.
		assertEquals("600 CNY", pay.getInt("af_price") + " " + pay.getString("af_currency"));
		assertEquals(3, values("sc_stage_clear", "").getInt("stage"));
	}

	@Test
	public void dataCollectionReportsInitAndLifecycle() {
		// A fresh process: the launch report goes out before the SDK knows its app.
		CoreModel.appId = null;
		Predicate<Map<String, String>> online = e -> "dc_online".equals(e.get("type"));
		// Events from earlier tests may already be stored, or the server may not exist yet, so
		// only a count above this one proves the launch report.
		long stored = Game.server == null ? 0 : Game.server.events().stream().filter(online).count();
		Game.start();
		Game.until("the launch dc_online stored", () -> Game.server.events().stream().filter(online).count() > stored);
		ValreLiaCenter.init(true, Game.MERCHANT, Game.APP, Game.SERVER, Game.KEY);
		Game.await("Init");
		MainActivity.initDC(Game.MERCHANT, Game.APP, Game.SERVER, "sc-player");
		// Running a second MainActivity through pause, stop and destroy produces the offline and
		// destroy reports.
		Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
		// Every report must carry the uid given to initDC, the app id and a device_id.
		for (String type : new String[]{"dc_init", "dc_online", "dc_offline", "dc_destroy"})
			event(type, e -> type.equals(e.get("type")) && e.get("data").contains("\"uid\":\"sc-player\"")
					&& e.get("data").contains("\"app_id\":\"" + Game.APP + "\"") && e.get("data").contains("device_id"));
	}
}
