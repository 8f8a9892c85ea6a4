/*
 * Checks that the first start copies selected entries of the expansion OBB into the app's external
 * files directory, and that a later start does not copy again. It also checks that init through
 * the BS and ValreLia bridges reports the expected codes for full and missing arguments and leads
 * to the config, switch and pay-config fetches.
 */
package com.calravik.zzgp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import com.calravik.android.ValreLiaCenter;
import com.sdk.zzzj.bili.BSGameSdkCenter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Game start (OBB copy) and SDK init through both bridges. */
@RunWith(RobolectricTestRunner.class)
public class GameStartTest {

	@Test
	public void startCopiesListedObbEntriesOnlyOnce() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		String pkg = app.getPackageName();
		int version = app.getPackageManager().getPackageInfo(pkg, 0).versionCode;
		File obbDir = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + pkg);
		obbDir.mkdirs();
		// The OBB is named main.<versionCode>.<package>.obb inside Android/obb/<package>, and each
		// entry's content is its own name.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(obbDir, "main." + version + "." + pkg + ".obb")))) {
			for (String name : new String[]{"assets/CriWareAssets/a.cpk", "assets/actioneffect/b.txt", "assets/other/c.txt"}) {
				zip.putNextEntry(new ZipEntry(name));
				zip.write(name.getBytes("UTF-8"));
				zip.closeEntry();
			}
		}
		File files = new File(Environment.getExternalStorageDirectory(), "Android/data/" + pkg + "/files");

		Game.start();
		File cpk = new File(files, "CriWareAssets/a.cpk");
		copied();
		assertTrue(cpk.isFile());
		assertTrue(new File(files, "actioneffect/b.txt").isFile());
		// Only the CriWareAssets and actioneffect entries are expected under files, without the
		// "assets/" prefix; the "other" entry is not copied.
		assertFalse(new File(files, "other/c.txt").exists());

		cpk.delete();
		Game.start();
		copied();
		// The deleted file staying gone shows that the second start skipped the copy.
		assertFalse("copied again on the second start", cpk.exists());
	}

	/** Waits for the start's copy thread to end. */
	private static void copied() {
		// The copy runs on a thread named "unzipObbFile", and the wait ends when no such thread is
		// alive.
		Game.until("the OBB copy", () -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("unzipObbFile")));
	}

	@Test
	public void initThroughBothBridges() throws Exception {
		Game.start();
		java.util.function.LongSupplier fetches = () -> Game.server.log().stream().filter(
				l -> l.startsWith("config ") || l.startsWith("switch ") || l.startsWith("pay_config ")).count();
		long before = fetches.getAsLong();
		BSGameSdkCenter.init(true, Game.MERCHANT, Game.APP, Game.SERVER, Game.KEY);
		// BS init also sends a "match" message whose data contains "width".
		assertTrue(Game.await("match").getString("data").contains("width"));
		assertEquals(10010, Game.await("Init").getInt("code"));

		// An empty app id makes init report 10012, and a login after that reports -1. An empty key
		// through BS also gives 10012.
		ValreLiaCenter.init(true, Game.MERCHANT, "", Game.SERVER, Game.KEY);
		assertEquals(10012, Game.await("Init").getInt("code"));
		ValreLiaCenter.login();
		assertEquals(-1, Game.await("Login").getInt("code"));
		BSGameSdkCenter.init(true, Game.MERCHANT, Game.APP, Game.SERVER, "");
		assertEquals(10012, Game.await("Init").getInt("code"));

		ValreLiaCenter.init(true, Game.MERCHANT, Game.APP, Game.SERVER, Game.KEY);
		assertEquals(10010, Game.await("Init").getInt("code"));
		// Fetches are counted from before the first init, and two inits with full arguments have
		// run since then, so at least six more lines are awaited.
		Game.until("config, switch and pay config fetched", () -> fetches.getAsLong() >= before + 6);
	}
}
