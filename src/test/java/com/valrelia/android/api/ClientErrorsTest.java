package com.valrelia.android.api;

import com.calravik.android.ValreLiaCenter;
import com.calravik.zzgp.Game;

import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The client's config failure: a refused config is reported through CollectApi.config. */
@RunWith(RobolectricTestRunner.class)
public class ClientErrorsTest {

	@Test
	public void refusedConfigIsReported() throws Exception {
		Game.start();
		// A refused config (wrong key: -109) goes to CollectApi.config; refused too, but logged by the server.
		Predicate<String> report = l -> l.startsWith("collect ") && l.contains("type=config") && l.contains("\"kind\":0")
				&& l.contains("\"code\":-109");
		long before = Game.server.log().stream().filter(report).count();
		ValreLiaCenter.init(true, Game.MERCHANT, Game.APP, Game.SERVER, "ce_wrong_key");
		Game.await("Init");
		Game.until("config failure reported", () -> Game.server.log().stream().filter(report).count() > before);
	}
}
