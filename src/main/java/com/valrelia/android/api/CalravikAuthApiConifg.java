/*
 * Holds one shared instance. CalravikAuthApi.callGetConfig writes its notice and report-revenue
 * flag, and the getters read them. The fields are volatile so that values written by a background
 * fetch are seen on other threads.
 */
package com.valrelia.android.api;

/**
 * Settings fetched from the SDK server (config and pay config).
 */
public class CalravikAuthApiConifg {

    private static final CalravikAuthApiConifg sConfig = new CalravikAuthApiConifg();

    volatile boolean reportRevenue;
    volatile String notice = "";

    public static CalravikAuthApiConifg sharedConfig() {
        return sConfig;
    }

    /** Time used for login records, in milliseconds. */
    public static long getSystemTime() {
        return System.currentTimeMillis();
    }

    public boolean enableReportRevenue() {
        return reportRevenue;
    }

    public String getNotice() {
        return notice;
    }
}
