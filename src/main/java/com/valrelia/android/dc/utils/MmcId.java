/*
 * Looks up, once per process, an identifier for the storage device that exposes block mmcblk0
 * under the sysfs mmc bus, builds it as serial plus "@" plus name, and caches it in a static
 * field; each failure path caches an empty string so the scan is not repeated.
 */
package com.valrelia.android.dc.utils;

import java.io.File;

public class MmcId {

    private static String sId;

    public static String getMyMmmcId() {
        // Locking on the class makes concurrent first callers do the scan only once.
        synchronized (MmcId.class) {
            if (MmcId.sId == null) {
                File mmcBus = new File("/sys/bus/mmc/devices");
                if (!mmcBus.exists()) {
                    sId = "";
                    return "";
                }

                File[] mmcDevList = mmcBus.listFiles();
                if (null == mmcDevList || mmcDevList.length == 0) {
                    sId = "";
                    return "";
                }

                for (File mmcDev : mmcDevList) {
                    File[] fileList = new File(mmcDev, "block").listFiles();
                    if (null == fileList || fileList.length == 0) {
                        continue;
                    }
                    for (File file : fileList) {
                        if (file.getName().equals("mmcblk0")) {
                            sId = MiscHelper.fileGetLine(new File(mmcDev, "serial")) + "@" + MiscHelper.fileGetLine(new File(mmcDev, "name"));
                            // Example: serial "0x1a2b" and name "ABC" give "0x1a2b@ABC", which
                            // becomes "1a2b@ABC".
                            if (sId.startsWith("0x")) {
                                sId = sId.substring(2);
                            }
                            return sId;
                        }
                    }
                }
                sId = "";
                return "";
            }

            return sId;
        }
    }
}
