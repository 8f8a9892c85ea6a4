package com.calravik.zzgp;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;
import com.valrelia.android.activity.Login_RegActivity;
import com.valrelia.android.activity.RegisterActivity;
import com.valrelia.android.dialog.BSRevokeRoleDialog;
import com.valrelia.android.utils.CalravikSDKR;
import com.valrelia.stub.SdkServer;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Unity's side for the tests and the start: the server stand-in, the game's activity, the messages
 * that reach Unity and the SDK screens played as a player would.
 */
public class Game {
	public static final String MERCHANT = "1", APP = "1001", SERVER = "1", KEY = "demo_app_key";
	public static final int PORT = 18080;

	/**
	 * Replaced on every start; tests read its request log and the last SMS code it sent to a
	 * number.
	 */
	public static SdkServer server;

	/** Starts the server stand-in and launches MainActivity, as the launcher does. */
	public static MainActivity start() {
		server = SdkServer.start(PORT);
		server.addApp(APP, KEY);
		// Clearing leftover messages keeps an await from taking a message posted by an earlier
		// test.
		UnityPlayer.messages.clear();
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Runs the main looper until the condition holds (10 s at most). */
	public static void until(String what, java.util.function.BooleanSupplier done) {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			// Work posted to the main looper, including from background threads, runs only when
			// the looper is idled, so each round idles before checking.
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean())
				return;
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		fail("timed out waiting for " + what);
	}

	/** Takes the first message of this callback type that reached Unity: {"callbackType","code","data"}. */
	public static JSONObject await(final String type) {
		// The closing quote in the key stops "Login" from matching a longer type such as "LoginX".
		final String key = "\"callbackType\":\"" + type + "\"";
		final String[] found = new String[1];
		until("\"" + type + "\" in Unity", () -> {
			synchronized (UnityPlayer.messages) {
				for (String line : UnityPlayer.messages) {
					if (line.contains(key)) {
						found[0] = line;
						// Removing the message means a second await of the same type needs a new
						// message; returning at once stops the loop from stepping past the
						// removal.
						UnityPlayer.messages.remove(line);
						return true;
					}
				}
			}
			return false;
		});
		try {
			// A line may carry text before its JSON, so parsing starts at the first '{'.
			return new JSONObject(found[0].substring(found[0].indexOf('{')));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Whether a message of this callback type has reached Unity and not been taken. */
	public static boolean sent(String type) {
		// Unlike await, this only looks once, after one idle, and leaves any match in place.
		shadowOf(Looper.getMainLooper()).idle();
		synchronized (UnityPlayer.messages) {
			for (String line : UnityPlayer.messages)
				if (line.contains("\"callbackType\":\"" + type + "\""))
					return true;
		}
		return false;
	}

	/** Opens the next screen started for this class, skipping other started intents. */
	public static <T extends Activity> T screen(final Class<T> cls) {
		final Intent[] next = new Intent[1];
		until(cls.getSimpleName() + " started", () -> {
			Intent intent;
			// Every started intent polled here is consumed, so screens for other classes started
			// before the wanted one are dropped for good.
			while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
				if (intent.getComponent() != null && intent.getComponent().getClassName().equals(cls.getName())) {
					next[0] = intent;
					return true;
				}
			}
			return false;
		});
		// Building from the started intent passes its extras to the activity, and setup takes it
		// through create, start and resume.
		return Robolectric.buildActivity(cls, next[0]).setup().get();
	}

	public static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	public static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	public static void tap(Activity activity, int id) {
		click(activity.findViewById(id));
	}

	public static void tap(Dialog dialog, int id) {
		click(dialog.findViewById(id));
	}

	private static void click(View view) {
		assertNotNull(view);
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The revoke dialog that a login to an account pending deletion shows, or null. */
	public static Dialog revokeDialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Only a showing BSRevokeRoleDialog counts; a dismissed one, or any other latest dialog,
		// yields null.
		return dialog instanceof BSRevokeRoleDialog && dialog.isShowing() ? dialog : null;
	}

	/** Fills the login form and taps login. */
	public static void login(Login_RegActivity form, String username, String password) {
		type(form, CalravikSDKR.id.valrelia_login_username, username);
		type(form, CalravikSDKR.id.valrelia_login_password, password);
		tap(form, CalravikSDKR.id.valrelia_login_submit);
	}

	/** Plays the register screens that register() opens: phone number, SMS code, nickname, password, submit. */
	public static RegisterActivity register(final String tel, String nickname, String password) {
		screen(Login_RegActivity.class);
		RegisterActivity register = screen(RegisterActivity.class);
		type(register, CalravikSDKR.id.valrelia_edit_username_reg, tel);
		tap(register, CalravikSDKR.id.valrelia_id_reg_btn_next);
		until("the SMS code", () -> server.lastSmsCode(tel) != null);
		until("the submit step", () -> register.findViewById(CalravikSDKR.id.valrelia_register_submitLayout).isShown());
		type(register, CalravikSDKR.id.valrelia_edit_nicename_reg, nickname);
		type(register, CalravikSDKR.id.valrelia_edit_captcha, server.lastSmsCode(tel));
		type(register, CalravikSDKR.id.valrelia_edit_password_reg, password);
		tap(register, CalravikSDKR.id.valrelia_Submit_reg);
		return register;
	}
}
