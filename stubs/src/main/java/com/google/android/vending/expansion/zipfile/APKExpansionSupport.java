/*
 * Stand-in for APKExpansionSupport of Google Play's APK-expansion "zip_file" library, which is not
 * available here: a small working replacement over java.util.zip.
 */
package com.google.android.vending.expansion.zipfile;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

public class APKExpansionSupport {

    /**
     * Opens main.<mainVersion>.<package>.obb in the app's OBB folder (<external storage>/Android/obb/<package>/).
     * Returns null when the file does not exist.
     */
    public static ZipResourceFile getAPKExpansionZipFile(Context ctx, int mainVersion, int patchVersion) throws IOException {
        String packageName = ctx.getPackageName();
        File obbDir = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + packageName);
        File mainFile = new File(obbDir, "main." + mainVersion + "." + packageName + ".obb");
        return mainFile.isFile() ? new ZipResourceFile(mainFile.getPath()) : null;
    }
}
