/*
 * Shows an exit prompt with a promotional game image, built from JSON passed in at construction.
 * The constructor reads the image URL, link and sequence number. onCreate and every configuration
 * change run adjustLayout, which inflates the portrait or landscape layout, fills the image from
 * the network or a bundled drawable, sizes it and wires the buttons. Close and cancel cancel the
 * dialog, exit hands the click to the caller's listener, and the game button opens the link; each
 * click is logged through ZalvovanLog.
 */
package net.zalvovan.popup.impl;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.zalvovan.Log;
import net.zalvovan.impl.ZalvovanLog;
import net.zalvovan.uiview.ZalvovanDialog;
import net.zalvovan.uiview.UiViewNetwork;
import net.zalvovan.util.DialogUtility;
import net.zalvovan.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
class ExitDialog extends ZalvovanDialog {
  private static final String TAG = ExitDialog.class.getName();

  private Activity activity;
  private View.OnClickListener closeGameListener;
  private ImageView gameButton;
  private Button closeButton;
  private Button exitButton;
  private Button cancelButton;
  private TextView defaultTextView;
  private String currentPackageName;
  /**
   * Null means no image URL was given, so the bundled default image is shown.
   */
  private String imageUrl = null;
  private String link = "";
  /**
   * Sequence value from the data, passed to ZalvovanLog when the dialog is created and when the
   * game button is clicked; 0 if absent.
   */
  private int seq = 0;

  private String gameUrl;

  public ExitDialog(Activity activity, View.OnClickListener closeGameListener, int theme, String exitViewData, String gameUrl, String moreLinkUrl) {
    super(activity, theme);
    this.activity = activity;
    this.closeGameListener = closeGameListener;
    this.gameUrl = gameUrl;
    setExitDialogInformation(exitViewData);
  }

  private void setExitDialogInformation(String exitViewData) {
    // Null or unparsable data keeps the defaults: no image URL, an empty link and seq 0. Absent
    // keys inside "game" give the same values, since imgUrl defaults to null, link to an empty
    // string and seq to 0.
    if (exitViewData != null) {
      JSONObject jsonObject = null;
      try {
        jsonObject = new JSONObject(exitViewData);
      } catch (JSONException e) {
        e.printStackTrace();
        return;
      }
      JSONObject gameJSONObject = jsonObject.optJSONObject("game");
      if (gameJSONObject != null) {
        imageUrl = gameJSONObject.optString("imgUrl", null);
        link = gameJSONObject.optString("link");
        seq = gameJSONObject.optInt("seq");
      }
    }
  }

  /**
   * ImageView 의 높이를 이미지에 맞게 조정한다.
   */
  private void adjustImageViewHeight(Context context, boolean isPortrait, float screenWidth, float screenHeight) {
    int leftBlankID;
    View leftBlankUiview;
    int rightBlankID;
    View rightBlankUiview;
    int mainViewID;
    LinearLayout mainLayout;


    // The two blanks and the main view must sit in a LinearLayout, and gameButton in a
    // RelativeLayout, or the layout-param casts below throw ClassCastException.
    leftBlankID = Utils.getResourceId(context, "id", "marblepop_exitview_left_blank");
    leftBlankUiview = findViewById(leftBlankID);
    rightBlankID = Utils.getResourceId(context, "id", "marblepop_exitview_right_blank");
    rightBlankUiview = findViewById(rightBlankID);

    float leftBlank_weight = ((LinearLayout.LayoutParams)leftBlankUiview.getLayoutParams()).weight;
    float rightBlank_weight = ((LinearLayout.LayoutParams)rightBlankUiview.getLayoutParams()).weight;

    mainViewID = Utils.getResourceId(context, "id", "marblepop_exitview_mainview");
    mainLayout = (LinearLayout) findViewById(mainViewID);
    LinearLayout.LayoutParams mainLayoutParams = (LinearLayout.LayoutParams) mainLayout.getLayoutParams();
    float mainView_weight = mainLayoutParams.weight;

    float image_width = gameButton.getDrawable().getIntrinsicWidth();
    float image_height = gameButton.getDrawable().getIntrinsicHeight();
    // The main view gets its weight's share of the screen width, and the height follows the
    // drawable's aspect ratio, capped at 70% of screen height. For a 1080x1920 screen, weights 1,
    // 1 and 8, and a 600x400 image: width 864, height 576, under the 1344 cap. The height is
    // truncated to int.
    float new_width = (screenWidth * mainView_weight)
        /
        (leftBlank_weight + rightBlank_weight + mainView_weight);
    float new_height = new_width * (image_height / image_width);
    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) gameButton.getLayoutParams();

    if (new_height > (screenHeight * 0.70f))
      new_height = screenHeight * 0.70f;

    layoutParams.height = (int) new_height;
    gameButton.setLayoutParams(layoutParams);
  }

  private void loadLayout(Context context, boolean isPortrait, float screenWidth, float screenHeight) {
    int layoutID;
    String layoutName;
    if (isPortrait) {
      layoutName = "marblepop_exitview_portrait";
    } else {
      layoutName = "marblepop_exitview_landscape";
    }
    layoutID = Utils.getResourceId(context, "layout", layoutName);
    // Replaces the whole content view, so each call, including one after a configuration change,
    // leaves the fields below pointing at freshly inflated views.
    setContentView(layoutID);

    gameButton = (ImageView) findViewById(Utils.getResourceId(context, "id", "marblepop_exitview_gamebutton"));
    closeButton = (Button) findViewById(Utils.getResourceId(context, "id", "marblepop_exitview_closebutton"));
    cancelButton = (Button) findViewById(Utils.getResourceId(context, "id", "marblepop_exitview_cancelbutton"));
    exitButton = (Button) findViewById(Utils.getResourceId(context, "id", "marblepop_exitview_exitbutton"));
    defaultTextView = (TextView) findViewById(Utils.getResourceId(context, "id", "marblepop_exitview_default_text"));
  }

  private void setDefaultExitImage(boolean isPortrait) {
    String exitDefaultImageName = "";

    if (isPortrait) {
      exitDefaultImageName = "marblepop_exit_default_game_portrait";
    } else {
      exitDefaultImageName = "marblepop_exit_default_game_landscape";
    }

    // Relies on currentPackageName, which onCreate sets. If the name doesn't resolve,
    // getIdentifier returns 0 and getDrawable throws Resources.NotFoundException.
    int gameButtonDrawableId = activity.getResources().getIdentifier(exitDefaultImageName, "drawable", currentPackageName);
    Drawable gameButtonDrawable = activity.getResources().getDrawable(gameButtonDrawableId);
    gameButton.setImageDrawable(gameButtonDrawable);
  }

  private void downloadExitImageBitmap(String imageUrl, boolean isPortrait) {
    if (TextUtils.isEmpty(imageUrl)) {
      setDefaultExitImage(isPortrait);
    } else {
      UiViewNetwork.GetBitmapListener getBitmapListener = new UiViewNetwork.GetBitmapListener() {
        @Override
        public void onGet(int what, Bitmap response) {
        }
      };

      // Only the bitmap returned directly by this call is used. A null return falls back to the
      // bundled image, and the default text is hidden only when a downloaded bitmap is shown.
      Bitmap bitmapFromUrl = UiViewNetwork.getBitmap(activity.getApplicationContext(), imageUrl, getBitmapListener);

      if (bitmapFromUrl != null) {
        defaultTextView.setVisibility(View.INVISIBLE);
        gameButton.setImageBitmap(bitmapFromUrl);
      } else
        setDefaultExitImage(isPortrait);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Set before adjustLayout because the default-image lookup needs the package name.
    currentPackageName = activity.getPackageName();
    adjustLayout();

    ZalvovanLog.showExitView(seq);
  }


  @SuppressWarnings("deprecation")
  private void adjustLayout() {
    // Display Information
    Display display = ((WindowManager) activity.getSystemService(Activity.WINDOW_SERVICE)).getDefaultDisplay();
    boolean isPortrait = activity.getResources().getConfiguration().orientation
        == Configuration.ORIENTATION_PORTRAIT;

    Context context = activity.getApplicationContext();
    // Order matters: the layout must be inflated before the image is set, and the image must be
    // set before its intrinsic size drives the height.
    loadLayout(context, isPortrait, display.getWidth(), display.getHeight());
    downloadExitImageBitmap(imageUrl, isPortrait);
    adjustImageViewHeight(context, isPortrait, display.getWidth(), display.getHeight());

    closeButton.setOnClickListener(new Button.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Close, exit and cancel each log a fixed negative code, while the game button logs seq
        // instead.
        ZalvovanLog.clickExitView(-3);
        cancel();
      }
    });

    exitButton.setOnClickListener(new Button.OnClickListener() {
      @Override
      public void onClick(View v) {
        Log.i(TAG, "User clicked : close game");
        ZalvovanLog.exitGame(-2);
        closeGameListener.onClick(v);
      }
    });

    gameButton.setOnClickListener(new Button.OnClickListener() {
      @Override
      public void onClick(View v) {
        Log.i(TAG, "User clicked : game button");
        if (TextUtils.isEmpty(link) == false) {
          ZalvovanLog.clickExitView(seq);
          // 실행 or 설치 링크
          if (link.contains("http://[run]")) {
            String targetPackageName = link.substring("http://[run]".length());
            DialogUtility.showRunorInstallGame(activity, gameUrl, targetPackageName, 0, null);
          }
          // 일반 링크
          else {
            // Any other link opens through ACTION_VIEW; a failure, such as no app handling the
            // link, is printed and otherwise ignored.
            try {
              Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
              activity.startActivity(intent);
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
        }
      }
    });

    cancelButton.setOnClickListener(new Button.OnClickListener() {
      @Override
      public void onClick(View v) {
        Log.i(TAG, "User clicked : cancel button");
        ZalvovanLog.clickExitView(-1);
        cancel();
      }
    });
  }

  @Override
  public void onConfigurationChanged() {
    super.onConfigurationChanged();
    // Rebuilds the whole layout for the new orientation, which reloads the image and reattaches
    // every listener.
    adjustLayout();
  }

  @Override
  public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
    super.setOnCancelListener(listener);
    // Registering a cancel listener also turns a null link back into an empty string.
    if (link == null)
      link = "";
  }

  @Override
  public void show() {
    Log.d(TAG, "exitView opend");
    super.show();
  }

  @Override
  public void dismiss() {
    Log.d(TAG, "exitView closed");
    super.dismiss();
  }
}
