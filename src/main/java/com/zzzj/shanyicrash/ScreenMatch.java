/*
 * Reports the activity's display size in pixels as a JSON string with width and height keys.
 */
package com.zzzj.shanyicrash;

import android.app.Activity;
import android.util.DisplayMetrics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen size of the activity for Unity's screen matching.
 */
public class ScreenMatch {

    /**
     * Returns {"width":px,"height":px} from the activity's display metrics.
     */
    public static String Match(Activity activity) {
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        JSONObject json = new JSONObject();
        try {
            json.put("width", dm.widthPixels);
            json.put("height", dm.heightPixels);
        } catch (JSONException e) {
            // If a put fails, the exception is only printed, and whatever keys were already added
            // are still returned.
            e.printStackTrace();
        }
        return json.toString();
    }
}
