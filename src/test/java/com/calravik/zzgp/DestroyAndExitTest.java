package com.calravik.zzgp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.widget.Button;

import com.calravik.android.ValreLiaCenter;
import com.sdk.zzzj.bili.AlertCustomDialog;
import com.sdk.zzzj.bili.BSGameSdkCenter;
import com.valrelia.android.ValreLia;
import com.valrelia.android.activity.DestroyUserActivity;
import com.valrelia.android.activity.ExitActivity;
import com.valrelia.android.activity.Login_RegActivity;
import com.valrelia.android.activity.NoticeActivity;
import com.valrelia.android.utils.CalravikSDKR;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/** Destroy user (both bridges), revoking a pending deletion at login, and exit. */
@RunWith(RobolectricTestRunner.class)
public class DestroyAndExitTest {

	/**
	 * The expected text on the login form's message line when the account is pending deletion;
	 * refusedLogin checks it.
	 */
	private static final String PENDING = "This account is pending deletion";

	private static MainActivity startBs() {
		MainActivity game = Game.start();
		BSGameSdkCenter.init(true, Game.MERCHANT, Game.APP, Game.SERVER, Game.KEY);
		// Taking the Init message here removes it, so a later await of Init sees only a newer
		// message.
		Game.await("Init");
		return game;
	}

	/** Registers (which logs in) and destroys the account through the BS bridge. */
	private static JSONObject registerAndDestroy(String tel) {
		BSGameSdkCenter.register();
		Game.register(tel, "De", "pw1234");
		Game.await("Register");
		BSGameSdkCenter.destroyUser();
		DestroyUserActivity destroy = Game.screen(DestroyUserActivity.class);
		// Typing the exact keyword from resources is what lets submit go ahead; destroyErrorPaths
		// types another word and stays on the screen.
		Game.type(destroy, CalravikSDKR.id.gs_account_delete_key, destroy.getString(CalravikSDKR.string.bsgamesdk_delete_role_keyword));
		destroy.submit(null);
		return Game.await("DestroyUser");
	}

	/** Logs in with the form and waits for the refusal's revoke dialog. */
	private static Login_RegActivity refusedLogin(String tel) {
		BSGameSdkCenter.login();
		Game.tap(Game.screen(NoticeActivity.class), CalravikSDKR.id.valrelia_notice_ok);
		Login_RegActivity form = Game.screen(Login_RegActivity.class);
		Game.login(form, tel, "pw1234");
		// The refusal comes back from the server asynchronously, so the looper runs until a
		// showing BSRevokeRoleDialog appears.
		Game.until("revoke dialog", () -> Game.revokeDialog() != null);
		assertEquals(PENDING, Game.text(form, CalravikSDKR.id.valrelia_login_message));
		return form;
	}

	private static long destroyRequests() {
		// Counts log lines beginning with "destroy_user"; subtracting an earlier count gives only
		// the requests made in between.
		return Game.server.log().stream().filter(l -> l.startsWith("destroy_user")).count();
	}

	@Test
	public void destroyThenRevokeAtLoginLetsThePlayerIn() throws Exception {
		startBs();
		long before = destroyRequests();
		JSONObject destroyed = registerAndDestroy("13877000001");
		assertEquals(10010, destroyed.getInt("code"));
		assertEquals(before + 1, destroyRequests());

		Login_RegActivity form = refusedLogin("13877000001");
		Game.tap(Game.revokeDialog(), CalravikSDKR.id.gs_id_under_delete_revoke);
		// An empty message line is taken as the sign that the revert has finished; the submit tap
		// below then logs in again.
		Game.until("revert finished", () -> Game.text(form, CalravikSDKR.id.valrelia_login_message).isEmpty());
		Game.tap(form, CalravikSDKR.id.valrelia_login_submit);
		assertEquals(10010, Game.await("Login").getInt("code"));
	}

	@Test
	public void cancelledRevokeLeavesTheDeletionPending() throws Exception {
		startBs();
		registerAndDestroy("13877000002");
		Login_RegActivity form = refusedLogin("13877000002");
		// Back on the dialog closes it without revoking, so the next submit is refused again and
		// the dialog reappears.
		Game.revokeDialog().onBackPressed();
		Game.until("dialog closed", () -> Game.revokeDialog() == null);

		Game.tap(form, CalravikSDKR.id.valrelia_login_submit);
		Game.until("refused again", () -> Game.revokeDialog() != null);
		Game.revokeDialog().dismiss();
		form.onBackPressed();
		// Leaving the form after dismissing the dialog is expected to send a "nologin" message
		// with code 10032.
		assertEquals(10032, Game.await("nologin").getInt("code"));
	}

	@Test
	public void destroyErrorPaths() throws Exception {
		startBs();
		ValreLiaCenter.init(true, Game.MERCHANT, Game.APP, Game.SERVER, Game.KEY);
		Game.await("Init");
		ValreLiaCenter.destroyUser();
		// Without a login, the ValreLia bridge answers 7002 and starts no screen, which the next
		// assert checks.
		assertEquals(7002, Game.await("DestroyUser").getInt("code"));
		assertNull("no screen without a login", shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());

		BSGameSdkCenter.register();
		Game.register("13877000003", "De", "pw1234");
		Game.await("Register");
		long before = destroyRequests();
		ValreLiaCenter.destroyUser();
		DestroyUserActivity destroy = Game.screen(DestroyUserActivity.class);
		// "delete" is not the required keyword, so the screen stays open and shows a toast; the
		// last check shows no request was sent.
		Game.type(destroy, CalravikSDKR.id.gs_account_delete_key, "delete");
		destroy.submit(null);
		assertFalse(destroy.isFinishing());
		assertEquals(destroy.getString(CalravikSDKR.string.bsgamesdk_please_input_revoke_apply), ShadowToast.getTextOfLatestToast());
		destroy.onBackPressed();
		assertEquals(7000, Game.await("DestroyUser").getInt("code"));

		BSGameSdkCenter.destroyUser();
		Game.screen(DestroyUserActivity.class).onBackPressed();
		JSONObject bs = Game.await("DestroyUser");
		assertEquals(200, bs.getInt("code"));
		// Through the BS bridge, the same back-out arrives as code 200 with data beginning with
		// "7000".
		assertTrue(bs.getString("data").startsWith("7000"));
		assertEquals("no request for a wrong keyword", before, destroyRequests());
	}

	private static void press(Dialog dialog, int textRes) {
		String text = dialog.getContext().getString(textRes);
		ArrayList<View> found = new ArrayList<>();
		dialog.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		// findViewsWithText matches case-insensitive substrings, so removeIf keeps only Buttons
		// whose text equals the resource exactly, and the assert demands a single one.
		found.removeIf(v -> !(v instanceof Button) || !text.contentEquals(((Button) v).getText()));
		assertEquals(1, found.size());
		found.get(0).performClick();
		// Idling the main looper lets the click's posted work, such as dismissing or finishing,
		// run before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void bsExitAsksAndOnlyExitFinishes() {
		MainActivity game = startBs();
		BSGameSdkCenter.exit();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof AlertCustomDialog && dialog.isShowing());
		press(dialog, CalravikSDKR.string.bsgamesdk_cancel);
		assertFalse(dialog.isShowing());
		assertFalse(game.isFinishing());

		BSGameSdkCenter.exit();
		press(ShadowDialog.getLatestDialog(), CalravikSDKR.string.bsgamesdk_exit);
		assertTrue(game.isFinishing());
		// Exit both finishes the game activity and kills the process, which ShadowProcess records
		// instead of ending the test JVM.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void valreLiaExitCallsOnExitOnlyOnConfirm() {
		startBs();
		AtomicInteger exits = new AtomicInteger();
		ValreLia.getInstance().exit(exits::incrementAndGet);
		Game.tap(Game.screen(ExitActivity.class), CalravikSDKR.id.valrelia_exit_cancel);
		// The cancel is seen through a "ValreLia" log line starting with "exit: ". Only once that
		// line exists does a zero count show that onExit was not called.
		Game.until("cancel delivered", () -> ShadowLog.getLogsForTag("ValreLia").stream().anyMatch(l -> l.msg.startsWith("exit: ")));
		assertEquals(0, exits.get());

		ValreLia.getInstance().exit(exits::incrementAndGet);
		Game.tap(Game.screen(ExitActivity.class), CalravikSDKR.id.valrelia_exit_confirm);
		Game.until("onExit", () -> exits.get() == 1);
	}
}
