/*
 * Checks the platform side of the game: the push token and a notification tap, the storage
 * permission answers, the APK install intent, the crash and restart relaunch, and a set of small
 * bridge calls. Robolectric shadows record what the app would start, show or kill, and the tests
 * read those records instead of running anything.
 */
package com.calravik.zzgp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;

import com.calravik.android.ValreLiaCenter;
import com.google.firebase.messaging.RemoteMessage;
import com.sdk.zzzj.bili.BSGameSdkCenter;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/** Push, permissions, install, restart and the small bridge calls. */
@RunWith(RobolectricTestRunner.class)
public class PlatformTest {

	/**
	 * The order matters: the request is compared as a list, and the grant arrays passed to
	 * onRequestPermissionsResult are read in this order.
	 */
	private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * A fresh service is built for each message. The method returns whatever notification is
	 * registered under id 9002, or null if there is none.
	 */
	private static Notification pushed(Bundle message) {
		AppFirebaseMessagingService push = Robolectric.buildService(AppFirebaseMessagingService.class).create().get();
		push.onMessageReceived(new RemoteMessage(message));
		return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(9002);
	}

	@Test
	public void pushTokenAndNotificationTap() throws Exception {
		Game.start();
		BSGameSdkCenter.getPushNotificationsToken();
		// Before any token has arrived, asking for it sends no firebaseToken message to Unity.
		assertFalse("no Firebase app, no token", Game.sent("firebaseToken"));
		// A new token reaches Unity as firebaseToken, with data shaped as {"Token": ...}.
		Robolectric.buildService(AppFirebaseMessagingService.class).create().get().onNewToken("pt-token");
		assertEquals("pt-token", new JSONObject(Game.await("firebaseToken").getString("data")).getString("Token"));

		Bundle message = new Bundle();
		// RemoteMessage reads the notification's title and body from these gcm.* keys of the
		// Bundle.
		message.putString("gcm.n.e", "1");
		message.putString("gcm.notification.title", "PT title");
		message.putString("gcm.notification.body", "PT body");
		Notification notification = pushed(message);
		assertEquals(app().getString(R.string.default_notification_channel_id), notification.getChannelId());

		// The tap is replayed by building the activity from the notification's saved content
		// intent. The activity forwards the title and body as firebasePush and then finishes
		// itself.
		AppNotificationActivity opened = Robolectric.buildActivity(AppNotificationActivity.class,
				shadowOf(notification.contentIntent).getSavedIntent()).setup().get();
		JSONObject data = new JSONObject(Game.await("firebasePush").getString("data"));
		assertEquals("PT title", data.getString("title"));
		assertEquals("PT body", data.getString("body"));
		assertTrue(opened.isFinishing());
	}

	@Test
	public void storagePermissionsDeniedThenGranted() throws Exception {
		MainActivity game = Game.start();
		BSGameSdkCenter.hasPermision(1);
		// Before the permissions are granted, hasPermision answers 200. After they are granted it
		// answers 10010.
		assertEquals(200, Game.await("hasPermison").getInt("code"));
		BSGameSdkCenter.reqPermision(1);
		ShadowActivity.PermissionsRequest asked = shadowOf(game).getLastRequestedPermission();
		assertEquals(1001, asked.requestCode);
		assertEquals(Arrays.asList(STORAGE), Arrays.asList(asked.requestedPermissions));
		for (String permission : STORAGE)
			shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
		// -1 is PackageManager.PERMISSION_DENIED and 0 is PERMISSION_GRANTED, one entry for each
		// entry of STORAGE.
		game.onRequestPermissionsResult(1001, STORAGE, new int[]{-1, -1});
		JSONObject denied = Game.await("reqPermision");
		assertEquals(200, denied.getInt("code"));
		assertTrue(new JSONObject(denied.getString("data")).getBoolean("reqAgain"));

		shadowOf(app()).grantPermissions(STORAGE);
		BSGameSdkCenter.hasPermision(1);
		assertEquals(10010, Game.await("hasPermison").getInt("code"));
		game.onRequestPermissionsResult(1001, STORAGE, new int[]{0, 0});
		assertEquals(10010, Game.await("reqPermision").getInt("code"));

		// The argument becomes the request code of the app-details settings screen, whose data is
		// "package:" followed by the app's package name.
		BSGameSdkCenter.turnToSetting(7);
		ShadowActivity.IntentForResult settings = shadowOf(game).getNextStartedActivityForResult();
		assertEquals(7, settings.requestCode);
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
		assertEquals("package:" + app().getPackageName(), settings.intent.getDataString());
	}

	@Test
	public void installApkOpensTheFileProviderUriOnlyForAnExistingFile() throws Exception {
		MainActivity game = Game.start();
		File apk = new File(app().getExternalFilesDir(null), "pt.apk");
		// While the file does not exist, nothing is started.
		MainActivity.installAPK(apk.getPath());
		assertNull(shadowOf(game).getNextStartedActivity());

		apk.createNewFile();
		MainActivity.installAPK(apk.getPath());
		// Once the file exists, it is offered through a content URI from the FileProvider, typed
		// as a package archive, so the installer can read it.
		Intent install = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("content", install.getData().getScheme());
		assertEquals("com.bilibili.zzzjgp.fileprovider", install.getData().getAuthority());
		assertEquals("application/vnd.android.package-archive", install.getType());
	}

	@Test
	public void crashHandlerAndRestartAppRelaunchTheGame() {
		Game.start();
		// Game.start leaves restartHandler installed as the default handler for uncaught
		// exceptions.
		assertEquals(AppContext.instance.restartHandler, Thread.getDefaultUncaughtExceptionHandler());
		// The handler is called directly, so the crash is simulated without throwing anything.
		AppContext.instance.restartHandler.uncaughtException(Thread.currentThread(), new RuntimeException("pt"));
		assertRelaunched();
		ValreLiaCenter.restartApp();
		assertRelaunched();
	}

	private static void assertRelaunched() {
		// getNextStartedActivity removes the intent it returns, and the killed list is cleared
		// afterwards, so the second call checks only the effects of restartApp.
		Intent next = shadowOf(app()).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		ShadowProcess.clearKilledProcesses();
	}

	@Test
	public void channelToastAndBackground() {
		MainActivity game = Game.start();
		// The channel id reaches Unity through a UnitySendMessage to Main Camera's getChannelid.
		MainActivity.makeChannel();
		assertTrue(UnityPlayer.messages.contains("UnitySendMessage Main Camera.getChannelid 31031004"));

		// After init with false, the toast is dropped. The main looper is idled first, so a posted
		// toast would already have shown before the assertion runs.
		BSGameSdkCenter.init(false, Game.MERCHANT, Game.APP, Game.SERVER, Game.KEY);
		Game.await("Init");
		BSGameSdkCenter.showToast("pt quiet");
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ShadowToast.showedToast("pt quiet"));
		BSGameSdkCenter.init(true, Game.MERCHANT, Game.APP, Game.SERVER, Game.KEY);
		Game.await("Init");
		BSGameSdkCenter.showToast("pt bs");
		ValreLiaCenter.init(true, Game.MERCHANT, Game.APP, Game.SERVER, Game.KEY);
		Game.await("Init");
		ValreLiaCenter.showToast("pt vl");
		// Polling is used because the toasts may be posted after the calls return.
		Game.until("toasts", () -> ShadowToast.showedToast("pt bs") && ShadowToast.showedToast("pt vl"));

		// The process list starts empty, so the game counts as foreground. Listing this pid with
		// IMPORTANCE_BACKGROUND flips the answer.
		assertFalse(BSGameSdkCenter.IsBackground(game));
		ActivityManager.RunningAppProcessInfo background = new ActivityManager.RunningAppProcessInfo(
				game.getPackageName(), Process.myPid(), null);
		background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
		shadowOf((ActivityManager) game.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(background));
		assertTrue(BSGameSdkCenter.IsBackground(game));
	}
}
