package com.calravik.zzgp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Binder;
import android.view.View;
import android.webkit.WebView;

import com.calravik.android.ValreLiaCenter;
import com.sdk.zzzj.bili.BSGameSdkCenter;
import com.valrelia.android.ValreLiaLoader;
import com.valrelia.android.activity.H5ResetPasswordActivity;
import com.valrelia.android.activity.Login_RegActivity;
import com.valrelia.android.activity.NoticeActivity;
import com.valrelia.android.activity.PointActivity;
import com.valrelia.android.activity.TouristActivity;
import com.valrelia.android.activity.WelcomeActivity;
import com.valrelia.android.api.LoginCheckedThread;
import com.valrelia.android.api.ValreLiaExceptionCode;
import com.valrelia.android.helper.UserDAO;
import com.valrelia.android.helper.ValreLiaHelper;
import com.valrelia.android.model.ResetPwSwitchPreference;
import com.valrelia.android.model.UserParcelable;
import com.valrelia.android.task.ThreadManager;
import com.valrelia.android.utils.CalravikSDKR;
import com.valrelia.android.utils.Utils;
import com.valrelia.stub.SdkServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Login (form, agreement and reset pages, guest and bind, welcome token login, offline), check login, user info, logout and their failures. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	private static void init() {
		Game.start();
		ValreLiaCenter.init(true, Game.MERCHANT, Game.APP, Game.SERVER, Game.KEY);
		Game.await("Init");
	}

	/** Makes an account on the server (nickname "N" + username); answers its uid. */
	private static String account(String username, String pwd) throws Exception {
		ValreLiaLoader.authApi.callPhoneCaptcha(app(), username, "1", "", "");
		// The nickname is "N" plus the username, e.g. "Nlt_form", which the login assertions
		// check.
		return ValreLiaLoader.authApi.callRegister(app(), username, "1", "N" + username, Game.server.lastSmsCode(username), pwd).mMid;
	}

	/** Past the notice to the login form (which opens the welcome screen for a stored user). */
	private static Login_RegActivity form() {
		Game.tap(Game.screen(NoticeActivity.class), CalravikSDKR.id.valrelia_notice_ok);
		return Game.screen(Login_RegActivity.class);
	}

	private static JSONObject data(JSONObject message) throws Exception {
		// Checks 10010 before parsing the data string as JSON, so a message with any other code
		// fails here.
		assertEquals(10010, message.getInt("code"));
		return new JSONObject(message.getString("data"));
	}

	@Test
	public void formLoginAfterAGuestThenCheckUserInfoAndLogout() throws Exception {
		init();
		String uid = account("lt_form", "pw-form");
		ValreLiaCenter.login();
		// The guest logs in first; the form login afterwards must still report the registered
		// account's uid, username and nickname.
		Game.tap(form(), CalravikSDKR.id.valrelia_login_tourist);
		Game.tap(Game.screen(TouristActivity.class), CalravikSDKR.id.valrelia_tourist_login);
		Game.await("Login");
		ValreLiaCenter.login();
		Game.login(form(), "lt_form", "pw-form");
		JSONObject login = data(Game.await("Login"));
		assertEquals(uid + " lt_form Nlt_form", login.getString("uid") + " " + login.getString("username") + " " + login.getString("nickname"));
		String token = login.getString("access_token");
		// The "demouser" preferences hold the logged-in user's uid, username and nickname, checked
		// against the login message.
		SharedPreferences demo = app().getSharedPreferences("demouser", Context.MODE_PRIVATE);
		assertEquals(uid + " lt_form Nlt_form", demo.getString("uid", "") + " " + demo.getString("username", "") + " " + demo.getString("nickname", ""));

		ValreLiaCenter.checkLogin();
		assertTrue(Game.await("IsLogin").getBoolean("data"));
		ValreLiaCenter.getUserInfo();
		JSONObject info = data(Game.await("GetUserInfo"));
		assertEquals(uid + " " + token, info.getString("uid") + " " + info.getString("access_token"));
		ValreLiaCenter.logout();
		assertEquals(10010, Game.await("Logout").getInt("code"));
		// Logout empties "demouser" entirely, and checkLogin then reports false.
		assertTrue(demo.getAll().isEmpty());
		ValreLiaCenter.checkLogin();
		assertFalse(Game.await("IsLogin").getBoolean("data"));
	}

	@Test
	public void guestLoginThenBind() throws Exception {
		init();
		ValreLiaCenter.login();
		Game.tap(form(), CalravikSDKR.id.valrelia_login_tourist);
		TouristActivity guest = Game.screen(TouristActivity.class);
		// For a new guest the bind fields are hidden.
		assertEquals(View.GONE, guest.findViewById(CalravikSDKR.id.valrelia_tourist_bindLayout).getVisibility());
		Game.tap(guest, CalravikSDKR.id.valrelia_tourist_login);
		JSONObject login = data(Game.await("Login"));
		String uid = login.getString("uid");
		// A guest's username is "Guest" followed by its uid, e.g. uid 42 gives "Guest42".
		assertEquals("Guest" + uid, login.getString("username"));
		ValreLiaCenter.checkLogin();
		assertTrue(Game.await("IsLogin").getBoolean("data"));

		ValreLiaCenter.login();
		Game.tap(form(), CalravikSDKR.id.valrelia_login_tourist);
		TouristActivity bind = Game.screen(TouristActivity.class);
		Game.type(bind, CalravikSDKR.id.valrelia_tourist_username, "lt_bound");
		Game.type(bind, CalravikSDKR.id.valrelia_tourist_password, "pw-bound");
		Game.tap(bind, CalravikSDKR.id.valrelia_tourist_bind);
		Game.screen(Login_RegActivity.class);
		JSONObject bound = data(Game.await("Login"));
		// Binding keeps the guest's uid and gives it the typed username; the Login message comes
		// after the form reopens.
		assertEquals(uid + " lt_bound", bound.getString("uid") + " " + bound.getString("username"));
	}

	@Test
	public void agreementAndResetPagesShowTheServersUrlsOverTheForm() throws Exception {
		init();
		Game.until("switches stored", () -> new ResetPwSwitchPreference(app()).get().url.startsWith("http://127.0.0.1")
				&& Utils.getAgreementUrl(app()).startsWith("http://127.0.0.1"));
		ValreLiaCenter.login();
		Login_RegActivity form = form();
		Game.tap(form, CalravikSDKR.id.valrelia_login_agreement);
		PointActivity point = Game.screen(PointActivity.class);
		assertEquals(Utils.getAgreementUrl(app()), loaded(point));
		Game.tap(point, CalravikSDKR.id.valrelia_point_back);
		// The back button closes only the agreement page and leaves the form open.
		assertTrue(point.isFinishing() && !form.isFinishing());

		Game.type(form, CalravikSDKR.id.valrelia_login_username, "lt_reset");
		Game.tap(form, CalravikSDKR.id.valrelia_login_forget);
		H5ResetPasswordActivity reset = Game.screen(H5ResetPasswordActivity.class);
		assertEquals(new ResetPwSwitchPreference(app()).get().url, loaded(reset));
		Game.tap(reset, CalravikSDKR.id.valrelia_h5_close);
		Login_RegActivity back = Game.screen(Login_RegActivity.class);
		// The username typed before tapping forget is carried into the new login form.
		assertEquals("lt_reset", Game.text(back, CalravikSDKR.id.valrelia_login_username));
		back.onBackPressed();
		// Leaving the form without logging in reports 3001.
		assertEquals(3001, Game.await("Login").getInt("code"));
	}

	private static String loaded(android.app.Activity page) {
		// Returns the last URL loaded into the page's WebView, as recorded by Robolectric.
		return shadowOf((WebView) page.findViewById(CalravikSDKR.id.valrelia_webview)).getLastLoadedUrl();
	}

	@Test
	public void welcomeTokenLoginThenSwitchAccount() throws Exception {
		Game.start();
		BSGameSdkCenter.init(true, Game.MERCHANT, Game.APP, Game.SERVER, Game.KEY);
		Game.await("Init");
		String uid = account("lt_welcome", "pw-w"), other = account("lt_switch", "pw-s");
		BSGameSdkCenter.login();
		Game.login(form(), "lt_welcome", "pw-w");
		String token = data(Game.await("Login")).getString("access_token");

		BSGameSdkCenter.login();
		form();
		Game.screen(WelcomeActivity.class);
		assertEquals(uid, data(Game.await("Login")).getString("uid"));
		assertTrue(Game.server.log().stream().anyMatch(l -> l.startsWith("myinfo ") && l.contains("access_key=" + token) && l.contains("uid=" + uid)));

		BSGameSdkCenter.login();
		// Holding the stand-in's lock keeps the token login unanswered until "switch account" is tapped.
		synchronized (Game.server) {
			form();
			Game.tap(Game.screen(WelcomeActivity.class), CalravikSDKR.id.valrelia_welcome_switch);
		}
		Game.login(Game.screen(Login_RegActivity.class), "lt_switch", "pw-s");
		// After the switch, the form login reports the other account's uid.
		assertEquals(other, data(Game.await("Login")).getString("uid"));
	}

	@Test
	public void offlineLoginFromCacheThenAccountInvalid() throws Exception {
		init();
		String uid = account("lt_offline", "pw-off");
		ValreLiaCenter.login();
		Game.login(form(), "lt_offline", "pw-off");
		String token = data(Game.await("Login")).getString("access_token");
		ValreLiaCenter.logout();
		Game.await("Logout");
		ValreLiaLoader.authApi.callDestroyUser(app(), token);  // the server now refuses the account (-107)

		long interval = LoginCheckedThread.sRetryInterval;
		// A short retry interval lets the login-check thread retry quickly once the server is
		// back; the outer finally restores the old value.
		LoginCheckedThread.sRetryInterval = 50;
		try {
			Game.server.stop();
			try {
				ValreLiaCenter.login();
				Game.login(form(), "lt_offline", "pw-off");
				// With the server stopped, the form login still reports the cached uid.
				assertEquals(uid, data(Game.await("Login")).getString("uid"));
			} finally {
				// Restarting in finally brings the server back on the same port whether or not the
				// offline login passed.
				SdkServer.start(Game.PORT);
			}
			// After the restart an AccountInvalid message with code 10010 is expected, and
			// checkLogin then reports false.
			assertEquals(10010, Game.await("AccountInvalid").getInt("code"));
			ValreLiaCenter.checkLogin();
			assertFalse(Game.await("IsLogin").getBoolean("data"));
		} finally {
			LoginCheckedThread.sRetryInterval = interval;
			// ThreadManager.threadDismiss runs even when an assert above fails.
			ThreadManager.threadDismiss();
		}
	}

	/** The notice is cancelled while the helper's thread is held before its wait: the answer still comes. */
	@Test
	public void answerBeforeTheHelperWaitsStillReachesUnity() throws Exception {
		init();
		Integer lock = Binder.getCallingPid();
		// The same Integer object is both key and value under the calling pid, and the test holds
		// that object's monitor while login starts and the notice is cancelled.
		ValreLiaHelper.lockMap.put(lock, lock);
		synchronized (lock) {
			ValreLiaCenter.login();
			Game.screen(NoticeActivity.class).onBackPressed();
		}
		// Once the monitor is released, the cancel arrives as code 3001.
		assertEquals(3001, Game.await("Login").getInt("code"));
	}

	/** A refreshed token replaces both stored tokens and keeps the rest of the logged-in user. */
	@Test
	public void refreshedTokenKeepsTheStoredUser() throws Exception {
		init();
		account("lt_refresh", "pw-refresh");
		ValreLiaCenter.login();
		Game.login(form(), "lt_refresh", "pw-refresh");
		Game.await("Login");
		UserDAO dao = UserDAO.getInstance().init(app());
		UserParcelable refreshed = new UserParcelable();
		refreshed.access_token = "access-2";
		refreshed.refresh_token = "refresh-2";
		// Only the two tokens are set and null is passed as the second argument; the assert shows
		// the stored username and nickname survive.
		dao.saveUserInfoWithUser(refreshed, null);
		UserParcelable user = dao.getUser();
		assertEquals("lt_refresh Nlt_refresh access-2 refresh-2", user.username + " " + user.nickname + " " + user.access_token + " " + user.refresh_token);
	}

	@Test
	public void failures() throws Exception {
		init();
		account("lt_fail", "pw-right");
		ValreLiaCenter.login();
		Login_RegActivity form = form();
		Game.login(form, "lt_fail", "pw-wrong");
		Game.until("the refusal on the form",
				() -> ValreLiaExceptionCode.getErrorMessage(-101).equals(Game.text(form, CalravikSDKR.id.valrelia_login_message)));
		assertFalse(Game.sent("Login"));
		form.onBackPressed();
		assertEquals(3001, Game.await("Login").getInt("code"));

		ValreLiaCenter.getUserInfo();
		// getUserInfo with nobody logged in reports 3002.
		assertEquals(3002, Game.await("GetUserInfo").getInt("code"));
		BSGameSdkCenter.init(true, Game.MERCHANT, Game.APP, Game.SERVER, Game.KEY);
		Game.await("Init");
		// Resetting islogin to null lets the wait tell a fresh answer from an old one.
		BSGameSdkCenter.islogin = null;
		BSGameSdkCenter.checkLogin();
		Game.until("BS checkLogin", () -> BSGameSdkCenter.islogin != null);
		assertFalse("BS checkLogin with nobody logged in", BSGameSdkCenter.islogin);
		BSGameSdkCenter.logout();
		assertFalse(Game.sent("Logout"));
		// BS logout with nobody logged in sends no Logout message and only shows a toast starting
		// with the text checked here.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("您尚未登录"));
	}
}
