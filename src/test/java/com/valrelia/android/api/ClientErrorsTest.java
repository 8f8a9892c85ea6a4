package com.valrelia.android.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;

import com.calravik.android.ValreLiaCenter;
import com.calravik.zzgp.Game;
import com.valrelia.android.ValreLiaLoader;
import com.valrelia.stub.SdkServer;

import java.io.IOException;
import java.util.function.Predicate;

import org.apache.http.HttpException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The client's error paths (here for the package-private post): server code, HTTP error, no server, config failure. */
@RunWith(RobolectricTestRunner.class)
public class ClientErrorsTest {

	@Test
	public void serverCodeHttpErrorNoServerAndConfigFailure() throws Exception {
		Game.start();
		ValreLiaCenter.init(true, Game.MERCHANT, Game.APP, Game.SERVER, Game.KEY);
		Game.await("Init");
		Context app = RuntimeEnvironment.getApplication();
		CalravikAuthApi api = ValreLiaLoader.authApi;
		try {
			api.callLogin(app, "ce_nobody", "wrong", null, null);
			fail("login answered");
		} catch (ValreLiaExceptionCode e) {
			assertEquals(-101, e.mCode);
		}
		try {
			api.post(app, "ce_no_such_api");
			fail("unknown api answered");
		} catch (HttpException expected) {
		}
		Game.server.stop();
		try {
			api.callLogin(app, "ce_nobody", "wrong", null, null);
			fail("answered with no server");
		} catch (IOException expected) {
		} finally {
			SdkServer.start(Game.PORT);
		}

		// A refused config (wrong key: -109) goes to CollectApi.config; refused too, but logged by the server.
		Predicate<String> report = l -> l.startsWith("collect ") && l.contains("type=config") && l.contains("\"kind\":0")
				&& l.contains("\"code\":-109");
		long before = Game.server.log().stream().filter(report).count();
		ValreLiaCenter.init(true, Game.MERCHANT, Game.APP, Game.SERVER, "ce_wrong_key");
		Game.await("Init");
		Game.until("config failure reported", () -> Game.server.log().stream().filter(report).count() > before);
	}
}
