/*
 * Shows the story-posting screen prefilled with a message, then posts the typed text, an image
 * path tagged with its pixel size, a permission flag and an execute URL for both android and ios
 * to the Kakao API. The kakao client and the settings come from KakaoImplVer1 in onCreate. Each
 * outcome goes back through KakaoImplVer1.onPostStory as a JSONObject whose "response" key holds 0
 * on completion, the HTTP status on error, or 131073 when the user backs out. A progress dialog
 * built in onCreate is shown while the request runs, and it decides whether a back press is acted
 * on.
 */
package net.zalvovan.impl;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.kakao.api.KakaoResponseHandler;
import com.kakao.api.story.BasePostStoryActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.zalvovan.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class ThirdPartyPostStoryActivity extends BasePostStoryActivity {
    public static final String TAG = "ThirdPartyPostStoryActivity";

    private AlertDialog dialog;
    private String executeURLString;
    private String message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // These three are assigned before super.onCreate, so they are already set while the base
        // class's onCreate runs.
        kakao = KakaoImplVer1.getInstance().getKakao();
        executeURLString = KakaoImplVer1.getPostStoryExecuteString();
        message = KakaoImplVer1.getPostStoryMessage();

        super.onCreate(savedInstanceState);

        // The dialog holds only a spinner and is not cancelable, so the user cannot dismiss it;
        // only the handlers in postStory close it.
        ProgressBar progress = new ProgressBar(getApplicationContext());
        progress.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        progress.setPadding(10,10,10,10);
        dialog = new AlertDialog.Builder(this).create();
        dialog.setView(progress);
        dialog.setCancelable(false);

        // A null or empty message leaves the content box as the base class set it up.
        if (message != null && message.length() != 0) {
            etContent.setText(message);
        }
    }

    public void postStory() {
        // The bitmap size is appended as a query string; for example, mediaPath "a.jpg" with a
        // 640x480 bitmap gives "a.jpg?width=640&height=480".
        String mediaPathWithSize = mediaPath + "?width=" + bitmap.getWidth() + "&height=" + bitmap.getHeight();

        // Two meta-info entries carry the same execute URL, one tagged android and one tagged ios.
        ArrayList<Map<String, String>> metaInfo = new ArrayList<Map<String, String>>();
        Map<String, String> metaInfoAndroid = new HashMap<String, String>();
        metaInfoAndroid.put("os", "android");
        metaInfoAndroid.put("executeurl", executeURLString);
        metaInfo.add(metaInfoAndroid);
        Map<String, String> metaInfoIos = new HashMap<String, String>();
        metaInfoIos.put("os", "ios");
        metaInfoIos.put("executeurl", executeURLString);
        metaInfo.add(metaInfoIos);

        String content = etContent.getText().toString();
        boolean permission = cbPermission.isChecked();

        kakao.postStory(new KakaoResponseHandler(getApplicationContext()) {
                            @Override
                            public void onStart() {
                                super.onStart();
                                if (!dialog.isShowing() || dialog.getWindow().isActive()) {
                                    dialog.show();
                                }
                            }

                            @Override
                            public void onComplete(int httpStatus, int kakaoStatus, JSONObject result) {
                                Log.v(TAG, "onComplete. httpStatus : " + httpStatus + ", kakaoStatus : " + kakaoStatus + ", result : " + result);
                                if (dialog.isShowing() || dialog.getWindow().isActive()) {
                                    dialog.dismiss();
                                }
                                // The SDK's result object gets both statuses added, and "response"
                                // 0 marks completion before the activity closes.
                                try {
                                    result.put("httpStatus", httpStatus);
                                    result.put("kakaoStatus", kakaoStatus);
                                    result.put("response", 0);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                KakaoImplVer1.onPostStory(result);
                                finish();
                            }

                            @Override
                            public void onError(int httpStatus, int kakaoStatus, JSONObject result) {
                                Log.v(TAG, "onError. httpStatus : " + httpStatus + ", kakaoStatus : " + kakaoStatus + ", result : " + result);
                                if (dialog.isShowing() || dialog.getWindow().isActive()) {
                                    dialog.dismiss();
                                }
                                // Here "response" copies httpStatus, for example 500. Unlike
                                // onComplete, this handler does not finish the activity.
                                try {
                                    result.put("httpStatus", httpStatus);
                                    result.put("kakaoStatus", kakaoStatus);
                                    result.put("response", httpStatus);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                KakaoImplVer1.onPostStory(result);
                            }
                        }
                , content, mediaPathWithSize, permission, metaInfo);
    }

    @Override
    public void onBackPressed() {
        Log.v(TAG, "onBackPressed");
        // The press is acted on only when the dialog is neither showing nor active. Otherwise it
        // is ignored, because super.onBackPressed is never called. When acted on, a fresh object
        // holding only "response" 131073 is reported before closing.
        if (!dialog.isShowing() && !dialog.getWindow().isActive()) {

            JSONObject resultJson = new JSONObject();
            try {
                resultJson.put("response", 131073);
            }
            catch (JSONException e ) {
                e.printStackTrace();
            }
            KakaoImplVer1.onPostStory(resultJson);
            finish();
        }
    }
}
