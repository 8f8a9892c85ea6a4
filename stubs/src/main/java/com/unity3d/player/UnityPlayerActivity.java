/*
 * Stand-in for the Unity engine's com.unity3d.player.UnityPlayerActivity (Unity Android player),
 * which is not available here. It only makes itself UnityPlayer.currentActivity; there is no engine
 * view to drive.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }
}
