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
     * Opens main.<mainVersion>.<package>.obb and, when patchVersion > 0, patch.<patchVersion>.<package>.obb
     * in the app's OBB folder (<external storage>/Android/obb/<package>/). Returns null when neither
     * file exists.
     */
    public static ZipResourceFile getAPKExpansionZipFile(Context ctx, int mainVersion, int patchVersion) throws IOException {
        String packageName = ctx.getPackageName();
        File obbDir = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + packageName);
        ZipResourceFile zipFile = null;
        File mainFile = new File(obbDir, "main." + mainVersion + "." + packageName + ".obb");
        if (mainFile.isFile()) {
            zipFile = new ZipResourceFile(mainFile.getPath());
        }
        if (patchVersion > 0) {
            File patchFile = new File(obbDir, "patch." + patchVersion + "." + packageName + ".obb");
            if (patchFile.isFile()) {
                if (zipFile == null) {
                    zipFile = new ZipResourceFile(patchFile.getPath());
                } else {
                    zipFile.addPatchFile(patchFile.getPath());
                }
            }
        }
        return zipFile;
    }
}
