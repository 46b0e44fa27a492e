package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for Unity's UnityPlayerNativeActivity (the Unity engine is not rebuilt here): a plain
 * Activity.
 */
public class UnityPlayerNativeActivity extends Activity {
}
