/*
 * Plays one whole session end to end, printing each step's heading, the messages Unity receives,
 * and finally everything the server logged. It starts the game and both bridges, registers and
 * logs in through BS, and sends zone, role and events. It then pays and lists orders on both
 * bridges, logs in again through ValreLia's form, and destroys and revokes the account. Push,
 * permissions, channel, install and exit follow. Each step waits on its answer before the next
 * step runs, because later steps depend on the account and session that earlier steps leave
 * behind.
 */
package com.calravik.zzgp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.calravik.android.ValreLiaCenter;
import com.google.firebase.messaging.RemoteMessage;
import com.sdk.zzzj.bili.BSGameSdkCenter;
import com.valrelia.android.activity.DestroyUserActivity;
import com.valrelia.android.activity.Login_RegActivity;
import com.valrelia.android.activity.NoticeActivity;
import com.valrelia.android.activity.RegisterActivity;
import com.valrelia.android.activity.WelcomeActivity;
import com.valrelia.android.utils.CalravikSDKR;
import com.valrelia.android.utils.Utils;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start (not a test; `mvn -q test -Dtest=UnityGameExample`): plays Unity's part under
 * Robolectric, plays the SDK's screens as a player would and prints every message that reaches
 * Unity ("UnitySendMessage ...") and what the server stand-in received.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityGameExample {

	/**
	 * The blank line and "== " prefix set each step's heading apart from the lines printed around
	 * it.
	 */
	private static void say(String text) {
		System.out.println("\n== " + text);
	}

	@Test
	public void play() throws Exception {
		say("game start and SDK init");
		MainActivity game = Game.start();
		BSGameSdkCenter.init(true, Game.MERCHANT, Game.APP, Game.SERVER, Game.KEY);
		Game.await("Init");
		ValreLiaCenter.init(true, Game.MERCHANT, Game.APP, Game.SERVER, Game.KEY);
		Game.await("Init");
		MainActivity.initDC(Game.MERCHANT, Game.APP, Game.SERVER, "player-1");

		say("register by phone (BS register)");
		String tel = "13800000001";
		BSGameSdkCenter.register();
		// Game.register fills in and submits the form. The screen it returns is not used again.
		RegisterActivity register = Game.register(tel, "Ann", "secret1");
		Game.await("Register");

		say("login as the new account: notice, welcome back, token login (BS)");
		BSGameSdkCenter.login();
		Game.tap(Game.screen(NoticeActivity.class), CalravikSDKR.id.valrelia_notice_ok);
		Game.screen(Login_RegActivity.class);
		Game.screen(WelcomeActivity.class);
		Game.await("Login");
		// checkLogin reaches Unity with nothing: its own answer is the islogin it sets.
		BSGameSdkCenter.islogin = null;
		BSGameSdkCenter.checkLogin();
		Game.until("checkLogin", () -> BSGameSdkCenter.islogin != null);
		System.out.println("BSGameSdkCenter.islogin = " + BSGameSdkCenter.islogin);
		BSGameSdkCenter.getUserInfo();
		Game.await("GetUserInfo");

		say("zone, role and events");
		BSGameSdkCenter.notifyZone("7", "Zone 7");
		BSGameSdkCenter.createRole("r-1", "Hero");
		BSGameSdkCenter.trackEvent("tutorial_done");
		BSGameSdkCenter.trackEvent_LevelUp("2", "Hero", "player-1");
		Map<String, Object> values = new HashMap<>();
		values.put("stage", 3);
		ValreLiaCenter.trackEvent("stage_clear", values);
		// The customer service page uses the URL stored from init's switch info, so the example
		// waits until one is stored.
		Game.until("the switch info of the init", () -> !Utils.getCustomServiceUrl(game).isEmpty());
		ValreLiaCenter.loadCustomerServicePage();
		System.out.println("customer service page: "
				+ shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData());

		say("pay on both bridges, then the order history");
		BSGameSdkCenter.pay("player-1", "Ann", "Hero", Game.SERVER, 600, 60, "game-order-1", "60 gems",
				"gem pack", "ext", "http://127.0.0.1/notify", "sign", "gems_60");
		Game.await("Pay");
		ValreLiaCenter.pay("game-order-2", "gems_300", "300 gems", "gem pack", 1, 3000, "r-1", "Hero", "f",
				"7", "player-1", "", "");
		Game.await("Pay");
		// BS asks for up to 10 orders per page, and ValreLia for 1.
		BSGameSdkCenter.queryHistoryOrders(0, 0, 10, "");
		Game.await("QueryHistoryOrders");
		ValreLiaCenter.queryHistoryOrders(0, 0, 1, "");
		Game.await("QueryHistoryOrders");

		say("logout (BS), then login with the form (ValreLiaCenter)");
		// After logout, the ValreLia login shows the form, and the phone and password are typed
		// into it.
		BSGameSdkCenter.logout();
		Game.await("Logout");
		ValreLiaCenter.login();
		Game.tap(Game.screen(NoticeActivity.class), CalravikSDKR.id.valrelia_notice_ok);
		Game.login(Game.screen(Login_RegActivity.class), tel, "secret1");
		Game.await("Login");
		ValreLiaCenter.checkLogin();
		Game.await("IsLogin");
		ValreLiaCenter.getUserInfo();
		Game.await("GetUserInfo");

		say("destroy the account, a refused login, revoke and login again");
		ValreLiaCenter.destroyUser();
		DestroyUserActivity destroy = Game.screen(DestroyUserActivity.class);
		// Deletion goes through only after the keyword from the resources is typed. submit(null)
		// stands in for the button press.
		Game.type(destroy, CalravikSDKR.id.gs_account_delete_key, destroy.getString(CalravikSDKR.string.bsgamesdk_delete_role_keyword));
		destroy.submit(null);
		Game.await("DestroyUser");
		ValreLiaCenter.login();
		Game.tap(Game.screen(NoticeActivity.class), CalravikSDKR.id.valrelia_notice_ok);
		Login_RegActivity form = Game.screen(Login_RegActivity.class);
		Game.login(form, tel, "secret1");
		// A login to the destroyed account is refused and offers a revoke dialog. The refusal text
		// is printed before revoking.
		Game.until("refused login", () -> Game.revokeDialog() != null);
		System.out.println("login refused: " + Game.text(form, CalravikSDKR.id.valrelia_login_message));
		Game.tap(Game.revokeDialog(), CalravikSDKR.id.gs_id_under_delete_revoke);
		// Revoking clears the refusal message. The form still holds the phone and password, so
		// submitting again logs in.
		Game.until("revoked", () -> Game.text(form, CalravikSDKR.id.valrelia_login_message).isEmpty());
		Game.tap(form, CalravikSDKR.id.valrelia_login_submit);
		Game.await("Login");
		ValreLiaCenter.logout();
		Game.await("Logout");

		say("push, permissions, channel, install");
		Context app = RuntimeEnvironment.getApplication();
		AppFirebaseMessagingService push = Robolectric.buildService(AppFirebaseMessagingService.class).create().get();
		push.onNewToken("push-token-1");
		Game.await("firebaseToken");
		Bundle message = new Bundle();
		message.putString("gcm.n.e", "1");
		message.putString("gcm.notification.title", "Event");
		message.putString("gcm.notification.body", "Double drops today");
		push.onMessageReceived(new RemoteMessage(message));
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The tap is replayed by building the notification activity from its saved content intent,
		// which sends firebasePush to Unity.
		Robolectric.buildActivity(AppNotificationActivity.class, shadowOf(shadowOf(notifications).getNotification(9002)
				.contentIntent).getSavedIntent()).setup();
		Game.await("firebasePush");
		BSGameSdkCenter.hasPermision(1);
		Game.await("hasPermison");
		BSGameSdkCenter.reqPermision(1);
		shadowOf((Application) app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
		// The result arrives with empty arrays, after the permissions were granted just above.
		game.onRequestPermissionsResult(1001, new String[0], new int[0]);
		Game.await("reqPermision");
		MainActivity.makeChannel();
		java.io.File apk = new java.io.File(app.getExternalFilesDir(null), "update.apk");
		apk.createNewFile();
		MainActivity.installAPK(apk.getPath());
		System.out.println("installer opened on: " + shadowOf(game).getNextStartedActivity().getData());

		say("exit");
		BSGameSdkCenter.exit();
		// exit is expected to show a dialog, and this prints whether it is showing.
		System.out.println("exit dialog shown: " + org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());

		say("what the server stand-in received");
		for (String line : Game.server.log())
			System.out.println("server: " + line);
	}
}
