/*
 * Hosts the Unity player. On creation it initializes Firebase and starts a thread that copies
 * selected entries from the APK expansion (OBB) zip into the app's external files directory; a
 * version.txt marker skips this once a run has completed. It also turns storage-permission results
 * into "reqPermision" callbacks to BSGameSdkCallBack and forwards resume, stop and destroy events
 * to DataCollect. It offers static helpers that act on UnityPlayer.currentActivity to install an
 * APK, set up data collection, send a channel id to Unity and run the OBB copy.
 */
package com.calravik.zzgp;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.vending.expansion.zipfile.APKExpansionSupport;
import com.google.android.vending.expansion.zipfile.ZipResourceFile;
import com.google.firebase.FirebaseApp;
import com.valrelia.android.dc.DataCollect;
import com.valrelia.android.dc.domain.model.DataParamsModel;
import com.sdk.zzzj.bili.BSGameSdkCallBack;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends UnityPlayerActivity implements ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * Set in the constructor, so it refers to the most recently constructed MainActivity.
     */
    private static MainActivity instance;
    private static final String DATA_PATH = "/Android/data/";

    /**
     * Permission requests are made with codes offset by this base; only codes above it are
     * handled, and the base is subtracted to get the caller's code.
     */
    public static final int RequestBaseCode = 1000;

    /**
     * Substrings that listContains looks for in OBB entry names; only matching entries are copied.
     */
    private static String[] fileList = {"CriWareAssets", "actioneffect"};

    public static FirebaseApp firebaseApp;

    public static String TAG = "Finalgear";
    private AlertDialog dialog;

    public MainActivity() {
        instance = this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        firebaseApp = FirebaseApp.initializeApp(this);
        // The copy runs on its own thread, so onCreate returns at once; it relies on
        // UnityPlayer.currentActivity, which super.onCreate has set.
        new Thread(new Runnable() {
            @Override
            public void run() {
                unzipObbFile();
            }
        }, "unzipObbFile").start();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // For example, 1001 becomes 1 and is handled. 1000 itself fails the strict test, and 1002
        // becomes 2, which has no branch, so neither is handled.
        if (requestCode > RequestBaseCode) {
            requestCode -= RequestBaseCode;
            //添加权限请求回调
            if (requestCode == 1) {
                // Below API 23 there are no runtime permissions, so no callback is sent at all.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    return;
                }
                // Success requires both storage permissions to be granted; if either is missing,
                // the failure branch runs.
                if (ContextCompat.checkSelfPermission(UnityPlayer.currentActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(UnityPlayer.currentActivity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    //成功
                    Log.d(TAG, "ReqPermision success");
                    JSONObject json = new JSONObject();
                    try {
                        json.put("reqCode", requestCode);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    BSGameSdkCallBack.callback("reqPermision", BSGameSdkCallBack.StatusCode_Success, json.toString());
                } else {
                    // shouldShowRequestPermissionRationale returns false once the user has chosen
                    // not to be asked again, so reqAgain is true only when a rationale may be
                    // shown for both permissions.
                    boolean readTip = shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE) && shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE);

                    Log.d(TAG, "ReqPermision Failed");
                    JSONObject json = new JSONObject();
                    try {
                        json.put("reqCode", requestCode);
                        json.put("reqAgain", readTip); //true 请求后引导用户 false直接跳转设置页面
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The failure reply carries status 200 and the same reqCode, plus reqAgain.
                    BSGameSdkCallBack.callback("reqPermision", 200, json.toString());
                }

            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Does nothing when no file exists at apkPath.
     */
    public static void installAPK(String apkPath) {
        File file = new File(apkPath);
        if (file.exists()) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Uri uri = FileProvider.getUriForFile(UnityPlayer.currentActivity.getApplicationContext(), "com.bilibili.zzzjgp.fileprovider", file);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(uri, "application/vnd.android.package-archive");
            } else {
                intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            UnityPlayer.currentActivity.startActivity(intent);
        }
    }

    //初始化数据收集
    public static void initDC(String merchantId, String appId, String serverId, String uuid) {
        // Packs the four ids passed in into the model and initializes DataCollect against the
        // current Unity activity.
        DataParamsModel model = new DataParamsModel();
        model.setMerchant_id(merchantId);
        model.setApp_id(appId);
        model.setServer_id(serverId);
        model.setUid(uuid);
        DataCollect.getInstance().dCInit(UnityPlayer.currentActivity, model);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resume reports the app online, stop reports it offline, and destroy reports teardown;
        // pause has no DataCollect call.
        DataCollect.getInstance().appOnline(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        DataCollect.getInstance().appOffline(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DataCollect.getInstance().appDestroy(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    public static void makeChannel() {
        // Sends a fixed string argument to the method getChannelid on the Unity GameObject named
        // "Main Camera".
        UnityPlayer.UnitySendMessage("Main Camera", "getChannelid", "31031004");
    }

    /**
     * 判断文件名数组是否包含指定文件名
     */
    public static boolean listContains(String filename) {
        // Matching is by substring anywhere in the name. For example, "assets/actioneffect/a.ab"
        // matches "actioneffect", while "assets/other.ab" returns false.
        for (int i = 0; i < fileList.length; i++) {
            if (filename.contains(fileList[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Synchronized on the class, so a second call waits. If the first call wrote the marker, the
     * second returns at the existence check.
     */
    public static synchronized void unzipObbFile() {
        String packageName = UnityPlayer.currentActivity.getPackageName();
        // The marker written at the end of a completed run; while it exists, nothing is copied.
        String filePathName = Environment.getExternalStorageDirectory().toString() + DATA_PATH + packageName + "/files/Android/version.txt";
        if (new File(filePathName).exists()) {
            //存在文件证明已经解压过了，则直接返回,无需解压
            return;
        }
        Log.i(TAG, "开始解压OBB文件:");

        try {
            PackageInfo packageInfo = UnityPlayer.currentActivity.getPackageManager().getPackageInfo(packageName, 0);
            int versionCode = packageInfo.versionCode;
            //获取obb文件
            ZipResourceFile apkExpansionFile = APKExpansionSupport.getAPKExpansionZipFile(UnityPlayer.currentActivity, versionCode, 0);
            // In this case no marker is written, so the next launch tries again.
            if (apkExpansionFile == null) {
                Log.i(TAG, "Obb文件不存在:");
            } else {
                //循环cpk目录
                ZipResourceFile.ZipEntryRO[] ents = apkExpansionFile.getAllEntries();
                for (int i = 0; i < ents.length; i++) {
                    String mFileName = ents[i].mFileName;
                    Log.i(TAG, "FileName:" + mFileName);
                    //判断是否存在于列表中
                    if (listContains(mFileName)) {
                        //解压
                        InputStream is = apkExpansionFile.getInputStream(mFileName);
                        if (is != null) {
                            //解压到本地
                            String targetPath = Environment.getExternalStorageDirectory().toString() + DATA_PATH + packageName + "/files/" + mFileName.substring(7);
                            //判断文件夹是否存在
                            String DirStr = targetPath.substring(0, targetPath.lastIndexOf("/"));
                            File DirFile = new File(DirStr);

                            if (!DirFile.exists()) {
                                // If the directory cannot be created, the method returns outright,
                                // skipping the remaining entries and the marker.
                                if (!DirFile.mkdirs()) {
                                    is.close();
                                    return;
                                }
                            }

                            File f = new File(targetPath);
                            // Whether or not the file already exists, the copy below still runs,
                            // and FileOutputStream truncates the file before writing.
                            if (f.exists()) {
                                Log.i(TAG, "文件已经存在。不拷贝:" + mFileName);
                            } else {
                                //如果不存在就去创建文件
                                System.out.println("不存在，则创建文件！");
                                try {
                                    //创建文件
                                    f.createNewFile();
                                    System.out.println("文件创建成功！");
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }


                            // Both streams are closed even when the copy fails.
                            try (is; FileOutputStream fos = new FileOutputStream(targetPath)) {
                                byte[] buff = new byte[1024];
                                int count = 0;
                                // Copies in 1024-byte chunks until read returns -1 at the end of
                                // the entry.
                                while ((count = is.read(buff)) > 0) {
                                    fos.write(buff, 0, count);
                                }
                            }
                        }
                    }
                }
                // 解压完成，写入标记文件
                new File(filePathName).getParentFile().mkdirs();
                // The marker is created only after every entry was processed; an IOException
                // during a copy jumps to the catch first, so the next launch retries the whole
                // copy.
                new File(filePathName).createNewFile();


            }
        } catch (PackageManager.NameNotFoundException | IOException e) {
            // Failures are only logged; the thread ends and nothing is reported to Unity.
            Log.e(TAG, "unzipObbFile: ");
        }
    }
}
