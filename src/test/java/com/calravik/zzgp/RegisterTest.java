/*
 * Covers phone registration through the BS register call, driven through the real screens. It
 * checks a finished registration, the image-code detour when a code is asked for again within a
 * minute, a wrong SMS code and two ways to cancel. askCode opens the register screen and asks for
 * an SMS code, open also waits for the submit step, and submit fills in and sends the form. The
 * server's log supplies the real SMS and image codes, and images counts its image requests.
 */
package com.calravik.zzgp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calravik.android.ValreLiaCenter;
import com.sdk.zzzj.bili.BSGameSdkCenter;
import com.valrelia.android.ValreLiaLoader;
import com.valrelia.android.activity.Login_RegActivity;
import com.valrelia.android.activity.NoticeActivity;
import com.valrelia.android.activity.RegisterActivity;
import com.valrelia.android.utils.CalravikSDKR.id;
import com.valrelia.android.utils.CalravikSDKR.string;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Register by phone (BS register): with and without the image code, wrong SMS code, cancel. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

	@Before
	public void init() {
		// Only BS is initialised here. The first test initialises ValreLia itself before logging
		// in through it.
		Game.start();
		BSGameSdkCenter.init(true, Game.MERCHANT, Game.APP, Game.SERVER, Game.KEY);
		Game.await("Init");
	}

	@Test
	public void registeredAccountLogsInWithPhoneAndPassword() throws Exception {
		BSGameSdkCenter.register();
		Game.register("13871000001", "RtAnn", "rtpass1");
		assertEquals(10010, Game.await("Register").getInt("code"));

		ValreLiaCenter.init(true, Game.MERCHANT, Game.APP, Game.SERVER, Game.KEY);
		Game.await("Init");
		// Logging out first makes the ValreLia login ask for phone and password instead of reusing
		// the session that registration left behind.
		ValreLiaCenter.logout();
		Game.await("Logout");
		ValreLiaCenter.login();
		Game.tap(Game.screen(NoticeActivity.class), id.valrelia_notice_ok);
		Game.login(Game.screen(Login_RegActivity.class), "13871000001", "rtpass1");
		JSONObject login = Game.await("Login");
		assertEquals(10010, login.getInt("code"));
		// The nickname given at registration comes back in the login answer's data.
		assertEquals("RtAnn", new JSONObject(login.getString("data")).getString("nickname"));
	}

	@Test
	public void resendWithinAMinuteGoesThroughTheImageCodeBackToSubmit() throws Exception {
		String tel = "13871000002";
		RegisterActivity reg = open(tel);
		String first = Game.server.lastSmsCode(tel);
		// The image count is taken before the tap, so the wait below can tell that a new image was
		// requested.
		long images = images();
		Game.tap(reg, id.valrelia_id_register_obtain);
		Game.until("the image-code step and its image", () -> reg.findViewById(id.valrelia_captchaLayout).isShown() && images() > images);
		Game.type(reg, id.valrelia_captcha_edit, "wrong");
		Game.tap(reg, id.valrelia_captcha_login);
		// String.valueOf covers a null toast text while nothing has been shown yet. Both
		// conditions must hold: the refusal is shown and its progress dialog is closed.
		Game.until("the refusal, its progress dialog closed", () -> !ShadowDialog.getLatestDialog().isShowing()
				&& String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(reg.getString(string.valrelia_get_captcha_failed)));
		// The image code issued for "udid" is read from the server's log, so this attempt succeeds
		// and a new SMS code follows.
		Game.type(reg, id.valrelia_captcha_edit, Game.server.lastImageCode("udid"));
		Game.tap(reg, id.valrelia_captcha_login);
		Game.until("a new SMS code", () -> !first.equals(Game.server.lastSmsCode(tel)));
		Game.until("back at the submit step", () -> reg.findViewById(id.valrelia_register_submitLayout).isShown());
		assertFalse(reg.findViewById(id.valrelia_captchaLayout).isShown());
		submit(reg, Game.server.lastSmsCode(tel));
		assertEquals(10010, Game.await("Register").getInt("code"));
	}

	@Test
	public void wrongSmsCodeShowsTheServersMessage() throws Exception {
		String tel = "13871000003";
		RegisterActivity reg = open(tel);
		// The code is chosen to differ from the one actually sent, whichever that is.
		submit(reg, Game.server.lastSmsCode(tel).equals("000000") ? "111111" : "000000");
		Game.until("the server's message", () -> "Wrong SMS verification code".equals(ShadowToast.getTextOfLatestToast()));
		// A refused submit sends no Register message and keeps the screen open. Only closing it
		// reports 6001.
		assertFalse(Game.sent("Register"));
		assertFalse(reg.isFinishing());
		Game.tap(reg, id.valrelia_login_close);
		assertEquals(6001, Game.await("Register").getInt("code"));
	}

	/** Back cancels, after the back arrow left the image-code step asked for from the first step. */
	@Test
	public void backArrowThenBackCancels() throws Exception {
		String tel = "13871000004";
		// A code requested just before this makes the screen's own request fall within the minute,
		// so it lands on the image-code step.
		ValreLiaLoader.authApi.callPhoneCaptcha(RuntimeEnvironment.getApplication(), tel, "1", "", "");  // a code sent a moment ago
		RegisterActivity reg = askCode(tel);
		Game.until("the image-code step", () -> reg.findViewById(id.valrelia_captchaLayout).isShown());
		// The back arrow returns to the first step, where the number is entered, rather than to
		// the submit step.
		Game.tap(reg, id.valrelia_login_back);
		assertTrue(reg.findViewById(id.valrelia_register_get_captchaLayout).isShown());
		assertFalse(reg.findViewById(id.valrelia_captchaLayout).isShown());
		// Back from the first step cancels with 6001 and finishes the screen.
		reg.onBackPressed();
		assertEquals(6001, Game.await("Register").getInt("code"));
		assertTrue(reg.isFinishing());
	}

	/** register(), the phone number typed and the SMS code asked for. */
	private static RegisterActivity askCode(String tel) {
		// register passes through Login_RegActivity first, so that screen is awaited before
		// RegisterActivity.
		BSGameSdkCenter.register();
		Game.screen(Login_RegActivity.class);
		RegisterActivity reg = Game.screen(RegisterActivity.class);
		Game.type(reg, id.valrelia_edit_username_reg, tel);
		Game.tap(reg, id.valrelia_id_reg_btn_next);
		return reg;
	}

	/** The screen at its submit step, the SMS code sent. */
	private static RegisterActivity open(String tel) {
		RegisterActivity reg = askCode(tel);
		Game.until("the submit step", () -> reg.findViewById(id.valrelia_register_submitLayout).isShown());
		return reg;
	}

	private static void submit(RegisterActivity reg, String smsCode) {
		Game.type(reg, id.valrelia_edit_nicename_reg, "Rt");
		Game.type(reg, id.valrelia_edit_captcha, smsCode);
		Game.type(reg, id.valrelia_edit_password_reg, "rtpass2");
		Game.tap(reg, id.valrelia_Submit_reg);
	}

	/**
	 * Each line starting with "image_captcha " is one image request the server received.
	 */
	private static long images() {
		return Game.server.log().stream().filter(l -> l.startsWith("image_captcha ")).count();
	}
}
