/*
 * Runs one end-to-end Kakao messaging flow from the Unity side inside Robolectric. The test
 * registers the friend's player ID with the local game server, gives the Kakao API an account with
 * that friend, starts the activity, signs in, and then calls the static send methods. Each send
 * answers asynchronously, so after every call the test pumps the main looper until
 * UnityPlayer.sentMessages reaches the expected count. The assertions then read those messages by
 * index, in call order. The static sentMessages and kakaoBuddy are cleared first so that earlier
 * tests cannot shift those indexes.
 */
package net.zalvovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.kakao.friends.response.model.FriendInfo;
import com.kakao.game.GameAPI;
import com.kakao.usermgmt.response.model.UserProfile;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;

import localserver.GameServer;

import net.zalvovan.impl.KakaoImpl;
import net.zalvovan.impl.SessionImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start example: plays the Unity host. It launches NMUnityPlayerActivity, gives the Kakao
 * stand-in an account with one game friend, gives the game server that friend's player ID, signs
 * in, then calls the nm_kakao_* methods as Unity would and prints what Unity received.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExampleTest {

    @Test
    public void unityHostSendsKakaoMessages() throws Exception {
        GameServer.start();
        // Ties Kakao user "2002" to player "P-2002"; the 2002 matches the second argument of the
        // friend added on the next line.
        GameServer.register("KAKAO", "2002", "P-2002");
        GameAPI.setAccount(new UserProfile(1, 1001, "Me", "http://127.0.0.1/me.png", "uuid-me"), true,
                Arrays.asList(new FriendInfo(2, 2002, "Friend", "http://127.0.0.1/f.png", "uuid-f", true, true)),
                Collections.<FriendInfo>emptyList());
        // Both collections are static and outlive a test, so they are emptied before anything can
        // add to them.
        UnityPlayer.sentMessages.clear();
        NMUnityPlayerActivity.kakaoBuddy.clear();

        NMUnityPlayerActivity activity = Robolectric.buildActivity(NMUnityPlayerActivity.class).setup().get();
        // Names the game object that every answer below is addressed to; the first assertion
        // checks it.
        NMUnityPlayerActivity._cbGameObject = "GameManager";
        // A one-element array lets the anonymous callback hand its text out; it stays null until
        // the callback runs.
        final String[] token = new String[1];
        SessionImpl.getInstance().getKakaoImpl().signIn(activity, new KakaoImpl.SignInCallback() {
            @Override
            public void onSignIn(Result result, String accessToken) {
                token[0] = result + " token=" + accessToken;
            }
        });
        // At most 200 rounds of 20 ms, about 4 s; if sign-in never answers, the loop simply ends
        // and null is printed rather than failing here.
        for (int i = 0; i < 200 && token[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        System.out.println("Kakao sign in: " + token[0]);

        // The last argument, 7, comes back as the prefix of Unity's answer ("7|..."), which is how
        // the assertions match answers to calls.
        NMUnityPlayerActivity.nm_kakao_sendMessage("2002", "{\"name\":\"Friend\"}", "template-1", "exec=1", 7);
        idleUntil(1);
        // Writes a real 4x4 PNG into the cache directory so the image send has an existing file to
        // read.
        File image = new File(activity.getCacheDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        NMUnityPlayerActivity.nm_kakao_sendImageMessage("2002", image.getPath(), "{}", "template-2", "exec=2", 8);
        idleUntil(2);
        // 9999 is neither registered nor a friend; its answer is expected to begin "9|196610|",
        // whereas the first two sends report 0.
        NMUnityPlayerActivity.nm_kakao_sendMessage("9999", "{}", "template-1", "exec=1", 9);
        idleUntil(3);

        for (UnityPlayer.Message message : UnityPlayer.sentMessages) {
            System.out.println("Unity received: " + message);
        }
        assertEquals("GameManager", UnityPlayer.sentMessages.get(0).gameObject);
        assertTrue(UnityPlayer.sentMessages.get(0).message.startsWith("7|0|"));
        assertTrue(UnityPlayer.sentMessages.get(1).message.startsWith("8|0|"));
        assertTrue(UnityPlayer.sentMessages.get(2).message.startsWith("9|196610|"));
    }

    /** Runs the main looper until Unity has received the given number of messages (bounded). */
    private static void idleUntil(int messages) throws InterruptedException {
        // The count is cumulative over the whole test, so callers pass 1, 2, 3 rather than 1 each
        // time; the same 4 s bound applies.
        for (int i = 0; i < 200 && UnityPlayer.sentMessages.size() < messages; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One more idle after the count is reached runs anything posted together with the last
        // message.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
