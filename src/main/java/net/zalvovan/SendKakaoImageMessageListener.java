/*
 * Sends a template message with an image once the buddy setup step reports back, then relays the
 * outcome to Unity. On success, onSet looks up the stored profile for kakaoId, decodes the file at
 * imageFilePath into a Bitmap, turns the jsonTagDic JSON text into a String-to-String map, and
 * passes all of these to Kakao.sendMessage. The send callback and the failed-setup branch both
 * report through the same Unity method name, with handlerNum written first.
 */
package net.zalvovan;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;

import net.zalvovan.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * *****************************************************************************
 * FileName    : SendKakaoImageMessageListener.java
 *
 * Description : send kakao image message after set kakao buddy
 * ****************************************************************************
 */
class SendKakaoImageMessageListener implements NMUnityPlayerActivity.SetKakaoBuddyListener {
    private final String kakaoId;
    private final String imageFilePath;
    private final String jsonTagDic;
    private final String templateId;
    private final String executeUrl;
    private final int handlerNum;

    SendKakaoImageMessageListener(String kakaoId, String imageFilePath, String jsonTagDic, String templateId, String executeUrl, int handlerNum) {
        this.kakaoId = kakaoId;
        this.imageFilePath = imageFilePath;
        this.jsonTagDic = jsonTagDic;
        this.templateId = templateId;
        this.executeUrl = executeUrl;
        this.handlerNum = handlerNum;
    }

    @Override
    public void onSet(final Result result) {
        // On failure nothing is read or sent, and the setup result itself is forwarded to Unity in
        // the else branch.
        if (result.isSuccess()) {
            Kakao.KakaoProfile kakaoProfile = NMUnityPlayerActivity.kakaoBuddy.get(kakaoId);
            Bitmap bitmap = null;

            // If the file cannot be opened or read, the exception is printed and bitmap stays
            // null. BitmapFactory.decodeStream also returns null for data it cannot decode. Either
            // way, sendMessage is still called, with a null bitmap.
            try {
                FileInputStream in = new FileInputStream(imageFilePath);

                BufferedInputStream buf = new BufferedInputStream(in);
                bitmap = BitmapFactory.decodeStream(buf);
                buf.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            Map<String, String> jsonTagMap = new HashMap<String, String>();
            // A null or empty jsonTagDic leaves jsonTagMap empty. Only entries whose value is a
            // String after Utils.toMap are copied, and the rest are dropped. Malformed JSON is
            // only printed, which leaves the map empty, and the send still goes ahead.
            if (!TextUtils.isEmpty(jsonTagDic)) {
                try {
                    JSONObject jsonTagDicObj = new JSONObject(jsonTagDic);
                    Map<String, Object> objectMap = Utils.toMap(jsonTagDicObj);
                    for(Map.Entry<String, Object> entry : objectMap.entrySet()) {
                        if(entry.getValue() instanceof String) {
                            jsonTagMap.put(entry.getKey(), (String)entry.getValue());
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            Kakao.sendMessage(kakaoProfile, templateId, bitmap, executeUrl, jsonTagMap, new Kakao.SendMessageListener() {
                @Override
                public void onSend(Result result) {
                    StringBuilder res = new StringBuilder();
                    // The handler number goes in before the result, so the Unity receiver can tell
                    // which request this reply belongs to.
                    NMUnityPlayerActivity.addIntValue(res, handlerNum);
                    NMUnityPlayerActivity.addResultValue(res, result);

                    Log.i(NMUnityPlayerActivity.TAG, "nm_kakao_sendMessage_callback : " + res.toString());
                    UnityPlayer.UnitySendMessage(NMUnityPlayerActivity._cbGameObject, "nm_kakao_sendMessage_callback", res.toString());
                }
            });
        } else {
            StringBuilder res = new StringBuilder();
            NMUnityPlayerActivity.addIntValue(res, handlerNum);
            NMUnityPlayerActivity.addResultValue(res, result);

            Log.i(NMUnityPlayerActivity.TAG, "nm_kakao_sendMessage_callback : " + res.toString());
            UnityPlayer.UnitySendMessage(NMUnityPlayerActivity._cbGameObject, "nm_kakao_sendMessage_callback", res.toString());
        }
    }
}
