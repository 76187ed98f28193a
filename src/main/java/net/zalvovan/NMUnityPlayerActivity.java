package net.zalvovan;

import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayerActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.zalvovan.impl.NaverImpl;
import net.zalvovan.impl.SessionImpl;
import net.zalvovan.impl.TwitterImpl;
import net.zalvovan.util.Utils;

/**
 * The activity the Unity host launches. It creates the session and forwards activity results to
 * the channels. Unity calls the static nm_* methods and gets the answers through
 * UnityPlayer.UnitySendMessage on the object named by _cbGameObject; the values of an answer are
 * joined with '|'.
 */
public class NMUnityPlayerActivity extends UnityPlayerActivity {
    static final String TAG = "Zalvovan UnityPlugin Android";
    /**
     * Values are joined without escaping, so a '|' inside a value cannot be told apart from the
     * delimiter.
     */
    private static final String DELIMITER = "|";

    /**
     * Kakao friends by Kakao ID, filled from Kakao.requestFriends when a message is sent.
     */
    public static Map<String, Kakao.KakaoProfile> kakaoBuddy = new HashMap<String, Kakao.KakaoProfile>();

    /**
     * Name of the Unity object that receives the callbacks; set by Unity.
     */
    public static String _cbGameObject;

    public interface SetKakaoBuddyListener {
        void onSet(Result result);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs right after super.onCreate, because every other SDK call needs the session.
        Session.createSession(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Kakao always gets the result, since getKakaoImpl falls back to KakaoImplNotIncluded.
        // Naver and Twitter only get it when checkSDK finds their SDK.
        SessionImpl.getInstance().getKakaoImpl().onActivityResult(this, requestCode, resultCode, data);
        if (Utils.checkSDK(Channel.Naver)) {
            NaverImpl.getInstance().onActivityResult(this, requestCode, resultCode, data);
        }
        if (Utils.checkSDK(Channel.Twitter)) {
            TwitterImpl.getInstance().onActivityResult(requestCode, resultCode, data);
        }
    }

    static void addIntValue(StringBuilder sb, int value) {
        addValue(sb, String.valueOf(value));
    }

    /**
     * Adds two fields, the code and then the message, for example "0|Success". A null message is
     * appended as "null".
     */
    static void addResultValue(StringBuilder sb, Result result) {
        addValue(sb, String.valueOf(result.getCode()));
        addValue(sb, result.getMessage());
    }

    /**
     * The first value gets no delimiter, so sb must be empty or hold only earlier values of the
     * same answer.
     */
    private static void addValue(StringBuilder sb, String value) {
        if (sb.length() != 0) {
            sb.append(DELIMITER);
        }
        sb.append(value);
    }

    public static void nm_kakao_sendMessage(String kakaoId, String jsonTagDic, String templateId, String executeUrl, int handlerNum) {
        Log.i(TAG, "nm_kakao_sendMessage : kakaoId=" + kakaoId + ", templateId=" + templateId + ", handlerNum=" + handlerNum);
        setKakaoBuddy(kakaoId, new SendKakaoMessageListener(kakaoId, jsonTagDic, templateId, executeUrl, handlerNum));
    }

    public static void nm_kakao_sendImageMessage(String kakaoId, String imageFilePath, String jsonTagDic, String templateId, String executeUrl, int handlerNum) {
        Log.i(TAG, "nm_kakao_sendImageMessage : kakaoId=" + kakaoId + ", imageFilePath=" + imageFilePath + ", templateId=" + templateId + ", handlerNum=" + handlerNum);
        setKakaoBuddy(kakaoId, new SendKakaoImageMessageListener(kakaoId, imageFilePath, jsonTagDic, templateId, executeUrl, handlerNum));
    }

    /**
     * Makes sure kakaoBuddy holds the friend with the given Kakao ID, asking Kakao for the friends
     * when it does not, then tells the listener whether it does.
     */
    private static void setKakaoBuddy(final String kakaoId, final SetKakaoBuddyListener listener) {
        // A cached friend skips the request. This class never removes entries.
        if (kakaoBuddy.containsKey(kakaoId)) {
            listener.onSet(new Result(0, "Success"));
            return;
        }

        Kakao.requestFriends(new Kakao.RequestFriendsListener() {
            @Override
            public void onReceived(Result result, List<Kakao.KakaoProfile> appBuddyList, List<Kakao.KakaoProfile> buddyList) {
                // On failure, Kakao's result is passed on unchanged and nothing is cached.
                if (!result.isSuccess()) {
                    listener.onSet(result);
                    return;
                }

                // App friends go in first, so a profile with the same ID in buddyList replaces
                // them.
                for (Kakao.KakaoProfile profile : appBuddyList) {
                    kakaoBuddy.put(profile.getKakaoID(), profile);
                }
                for (Kakao.KakaoProfile profile : buddyList) {
                    kakaoBuddy.put(profile.getKakaoID(), profile);
                }

                if (kakaoBuddy.containsKey(kakaoId)) {
                    listener.onSet(new Result(0, "Success"));
                } else {
                    // The listener gets a failure when the ID is in neither list.
                    listener.onSet(new Result(196610, "Not a Kakao friend : " + kakaoId));
                }
            }
        });
    }
}
