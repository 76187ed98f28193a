// Stand-in for the Unity engine type com.unity3d.player.UnityPlayerActivity, written for this
// project so its code can run; it is not the real Unity player.
package com.unity3d.player;

import android.app.Activity;

/**
 * The activity a Unity game runs in; here a plain activity.
 */
public class UnityPlayerActivity extends Activity {
}
