package net.zalvovan.popup.impl;

import android.app.Activity;
import android.view.View;

/**
 * Opens the exit popup for the game.
 */
public class ExitPopup {

  /**
   * Shows the exit popup full screen on the UI thread. closeGameListener is called when the user
   * chooses to exit; exitViewJson is {"game":{"imgUrl","link","seq"}} (null shows the default
   * image); gameUrl is opened when a "http://[run]package" link names a game that is not installed.
   */
  public static void show(final Activity activity, final View.OnClickListener closeGameListener, final String exitViewJson, final String gameUrl) {
    // Callable from any thread; the dialog is built and shown on the UI thread.
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // A new ExitDialog on every call, so two calls open two popups.
        ExitDialog exitDialog = new ExitDialog(activity, closeGameListener,
            android.R.style.Theme_Black_NoTitleBar_Fullscreen, exitViewJson, gameUrl, null);
        exitDialog.show();
      }
    });
  }
}
