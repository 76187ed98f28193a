/*
 * Sends a template message without an image once the buddy setup step reports back, then relays
 * the outcome to Unity. On success, onSet looks up the stored profile for kakaoId, converts
 * jsonTagDic into a String-to-String tag map and calls the image-less Kakao.sendMessage overload.
 * On failure it forwards the setup result directly. Every reply goes to the same Unity method,
 * with handlerNum written before the result.
 */
package net.zalvovan;

import com.unity3d.player.UnityPlayer;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import net.zalvovan.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * *****************************************************************************
 * FileName    : SendKakaoMessageListener.java
 *
 * Description : send kakao message after set kakao buddy
 * ****************************************************************************
 */
class SendKakaoMessageListener implements NMUnityPlayerActivity.SetKakaoBuddyListener {
    private final String kakaoId;
    private final String jsonTagDic;
    private final String templateId;
    private final String executeUrl;
    private final int handlerNum;

    SendKakaoMessageListener(String kakaoId, String jsonTagDic, String templateId, String executeUrl, int handlerNum) {
        this.kakaoId = kakaoId;
        this.jsonTagDic = jsonTagDic;
        this.templateId = templateId;
        this.executeUrl = executeUrl;
        this.handlerNum = handlerNum;
    }

    @Override
    public void onSet(final Result result) {
        if(result.isSuccess()) {
            Kakao.KakaoProfile kakaoProfile = NMUnityPlayerActivity.kakaoBuddy.get(kakaoId);
            Map<String, String> jsonTagMap = new HashMap<String, String>();
            // A null or empty jsonTagDic sends an empty map. Entries whose value is not a String
            // after Utils.toMap are skipped. Invalid JSON is only printed, and the message is
            // still sent with an empty map.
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
            Kakao.sendMessage(kakaoProfile, templateId, executeUrl, jsonTagMap, new Kakao.SendMessageListener() {
                @Override
                public void onSend(Result result) {
                    StringBuilder res = new StringBuilder();
                    // handlerNum is the value given to the constructor, carried unchanged into
                    // this asynchronous callback so the reply can be matched to its request.
                    NMUnityPlayerActivity.addIntValue(res, handlerNum);
                    NMUnityPlayerActivity.addResultValue(res, result);

                    Log.i(NMUnityPlayerActivity.TAG, "nm_kakao_sendMessage_callback : " + res.toString());
                    UnityPlayer.UnitySendMessage(NMUnityPlayerActivity._cbGameObject, "nm_kakao_sendMessage_callback", res.toString());
                }
            });
        } else {
            // This path runs when buddy setup failed. The caller gets the setup result under the
            // same callback name used for a finished send, so both outcomes arrive in one place.
            StringBuilder res = new StringBuilder();
            NMUnityPlayerActivity.addIntValue(res, handlerNum);
            NMUnityPlayerActivity.addResultValue(res, result);

            Log.i(NMUnityPlayerActivity.TAG, "nm_kakao_sendMessage_callback : " + res.toString());
            UnityPlayer.UnitySendMessage(NMUnityPlayerActivity._cbGameObject, "nm_kakao_sendMessage_callback", res.toString());
        }
    }
}
