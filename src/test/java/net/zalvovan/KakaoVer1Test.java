/*
 * Drives the Kakao calls of KakaoImplVer1 end to end against the account set in
 * com.kakao.api.Kakao and the local GameServer. Setup removes the app key meta-data before
 * creating a session, so every test runs on the first-version implementation. Each helper starts
 * one asynchronous call and stores the listener's arguments in an Object array. It then hands that
 * array to await, which runs the main looper until slot 0, the Result, is set. Result codes are
 * compared as plain numbers: 0 for success, and the fixed non-zero values each failure case
 * yields.
 */
package net.zalvovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.ViewGroup;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import localserver.GameServer;

import net.zalvovan.impl.KakaoImpl;
import net.zalvovan.impl.KakaoImplVer1;
import net.zalvovan.impl.SessionImpl;
import net.zalvovan.impl.ThirdPartyPostStoryActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The Kakao flows on KakaoImplVer1: the app has no com.kakao.sdk.AppKey, so the session picks the
 * old SDK. Account: me 1001; app friends 2002 (player P-2002 on the game server) and 2003 (no
 * player); plain friend 3003.
 */
@RunWith(RobolectricTestRunner.class)
public class KakaoVer1Test {
    /**
     * Replaced by each call to newSession; postStory reads the story screen started from it.
     */
    private Activity activity;

    @Before
    public void createVer1Session() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Done before the session exists, because the session checks for this key when it picks
        // its implementation.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.remove("com.kakao.sdk.AppKey");
        // The arguments are the signed-in user, the friends who use the app and the friends who do
        // not.
        com.kakao.api.Kakao.setAccount(new JSONObject("{user_id:1001,nickname:Me,hashed_talk_user_id:h1001}"),
                new JSONArray("[{user_id:2002,nickname:Player},{user_id:2003,nickname:NoPlayer}]"),
                new JSONArray("[{user_id:3003,nickname:Plain}]"));
        GameServer.start();
        // Clears recorded requests and any failure settings left by an earlier test. register then
        // links Kakao ID 2002 to player P-2002, which leaves 2003 without a player.
        GameServer.reset();
        GameServer.register("KAKAO", "2002", "P-2002");
        activity = newSession();
    }

    private static Activity newSession() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Gives a fresh Activity and session; calling it again mimics a later launch that only has
        // what was stored.
        Session.createSession(activity);
        assertTrue(SessionImpl.getInstance().getKakaoImpl() instanceof KakaoImplVer1);
        return activity;
    }

    /** Idles the main looper until box[0] is set (bounded: the game server answers over HTTP). */
    private static Object[] await(Object[] box) throws InterruptedException {
        // At most 250 rounds of 20 ms, about five seconds, because the game server answers over a
        // real socket and the listener runs from the main looper.
        for (int i = 0; i < 250 && box[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One more pass, so work posted together with the answer also runs before the test checks
        // state.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("no answer", box[0] != null);
        return box;
    }

    private static Object[] signIn(Activity activity) throws InterruptedException {
        final Object[] got = new Object[2];
        // Both slots are written in the same callback, so once slot 0 is set the token in slot 1
        // is there too.
        SessionImpl.getInstance().getKakaoImpl().signIn(activity, (result, token) -> { got[0] = result; got[1] = token; });
        return await(got);
    }

    private static Object[] persistedSignIn() throws InterruptedException {
        final Object[] got = new Object[2];
        SessionImpl.getInstance().getKakaoImpl().persistedSignIn(RuntimeEnvironment.getApplication(), (result, token) -> { got[0] = result; got[1] = token; });
        return await(got);
    }

    private static int code(Object result) {
        return ((Result) result).getCode();
    }

    /**
     * A receiver known only by its Kakao ID; 9999 names no one in the account.
     */
    private static Kakao.KakaoProfile friend(String kakaoID) {
        Kakao.KakaoProfile profile = new Kakao.KakaoProfile();
        profile.setKakaoID(kakaoID);
        return profile;
    }

    private static Object[] requestFriends() throws InterruptedException {
        final Object[] got = new Object[3];
        // Slot 1 receives the app friends that have a player and slot 2 all the others.
        Kakao.requestFriends((result, appBuddyList, buddyList) -> { got[0] = result; got[1] = appBuddyList; got[2] = buddyList; });
        return await(got);
    }

    private static Object[] sendMessage(Kakao.KakaoProfile receiver, Bitmap image) throws InterruptedException {
        final Object[] got = new Object[1];
        Kakao.SendMessageListener listener = result -> got[0] = result;
        // Without an image the text overload is used, with a tag map; with an image the image
        // overload is used, here with null tags.
        if (image == null) {
            Kakao.sendMessage(receiver, "template-1", "exec=1", Collections.singletonMap("k", "v"), listener);
        } else {
            Kakao.sendMessage(receiver, "template-2", image, "exec=2", null, listener);
        }
        return await(got);
    }

    /** Posts a story; the story screen then posts (post) or is left with back. */
    private Object[] postStory(Bitmap image, boolean post) throws InterruptedException {
        final Object[] got = new Object[1];
        Kakao.postStory(image, "My story", "exec=story", result -> got[0] = result);
        // Without an image no story screen opens and the listener answers directly.
        if (image == null) {
            return await(got);
        }
        // Lets postStory start its screen before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ThirdPartyPostStoryActivity.class.getName(), intent.getComponent().getClassName());
        // The screen is built from the very intent that was started, so it sees the same extras.
        ThirdPartyPostStoryActivity story = Robolectric.buildActivity(ThirdPartyPostStoryActivity.class, intent).setup().get();
        if (post) {
            // The form is the first child of the content view, and its last child is clicked as
            // the post button.
            ViewGroup form = (ViewGroup) ((ViewGroup) story.findViewById(android.R.id.content)).getChildAt(0);
            form.getChildAt(form.getChildCount() - 1).performClick();
        } else {
            story.onBackPressed();
        }
        await(got);
        // Posting and going back must both close the story screen.
        assertTrue(story.isFinishing());
        return got;
    }

    @Test
    public void signInLogsInThenGivesProfileKakaoId() throws Exception {
        Object[] got = signIn(activity);
        assertEquals(0, code(got[0]));
        // The second listener value is the account's user_id, 1001.
        assertEquals("1001", got[1]);
    }

    @Test
    public void persistedSignInUsesStoredTokensOfAnEarlierRun() throws Exception {
        // Before any sign in, persisted sign in fails with 131074. After a sign in and a new
        // session it succeeds from what the first run stored.
        assertEquals(131074, code(persistedSignIn()[0]));
        signIn(activity);
        newSession();
        Object[] got = persistedSignIn();
        assertEquals(0, code(got[0]));
        assertEquals("1001", got[1]);
    }

    @Test
    public void signOutLogsOutAndClearsChannelIdAndToken() throws Exception {
        signIn(activity);
        final Object[] got = new Object[1];
        SessionImpl.getInstance().getKakaoImpl().signOut(RuntimeEnvironment.getApplication(), result -> got[0] = result);
        assertEquals(0, code(await(got)[0]));
        // Sign out leaves nothing a persisted sign in could use, so that call fails just as it did
        // before the first sign in.
        assertNull(SessionImpl.getInstance().getChannelID(Channel.Kakao));
        assertNull(Kakao.getAccessToken());
        assertEquals(131074, code(persistedSignIn()[0]));
    }

    @Test
    public void requestMyProfileGivesSignedInUser() throws Exception {
        signIn(activity);
        final Object[] got = new Object[2];
        Kakao.requestMyProfile((result, profile) -> { got[0] = result; got[1] = profile; });
        await(got);
        assertEquals(0, code(got[0]));
        Kakao.KakaoProfile me = (Kakao.KakaoProfile) got[1];
        // The account JSON's user_id, nickname and hashed_talk_user_id map to these three fields.
        assertEquals("1001", me.getKakaoID());
        assertEquals("Me", me.getNickname());
        assertEquals("h1001", me.getHashedUserKey());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void requestFriendsSplitsByPlayerIdsOfGameServer() throws Exception {
        signIn(activity);
        Object[] got = requestFriends();
        assertEquals(0, code(got[0]));
        List<Kakao.KakaoProfile> players = (List<Kakao.KakaoProfile>) got[1];
        List<Kakao.KakaoProfile> others = (List<Kakao.KakaoProfile>) got[2];
        // 2002 has a player on the game server. 3003, a plain friend, is listed before 2003, the
        // app friend without a player.
        assertEquals(1, players.size());
        assertEquals("2002", players.get(0).getKakaoID());
        assertEquals("P-2002", players.get(0).getPlayerID());
        assertEquals(2, others.size());
        assertEquals("3003", others.get(0).getKakaoID());
        assertEquals("2003", others.get(1).getKakaoID());
        assertNull(others.get(1).getPlayerID());
        // only app friends are looked up
        Map<String, String> request = GameServer.requests().get(0);
        assertEquals("KAKAO", request.get("channelCode"));
        // Only the count of IDs is checked, not their order.
        assertEquals(2, request.get("channelIds").split(",").length);
    }

    @Test
    public void requestFriendsFailsOnGameServerReplyWithoutPlayers() throws Exception {
        signIn(activity);
        // A game server failure gives 65538 and null lists; a success reply without players gives
        // 196613.
        GameServer.setResultCode(500);
        Object[] got = requestFriends();
        assertEquals(65538, code(got[0]));
        assertNull(got[1]);
        assertNull(got[2]);
        GameServer.omitPlayers();
        got = requestFriends();
        assertEquals(196613, code(got[0]));
        assertNull(got[1]);
        // no app friends: success at once, without asking the game server
        com.kakao.api.Kakao.setAccount(new JSONObject("{user_id:1001}"), null, new JSONArray("[{user_id:3003}]"));
        int asked = GameServer.requests().size();
        got = requestFriends();
        assertEquals(0, code(got[0]));
        assertEquals(0, ((List<?>) got[1]).size());
        assertEquals(1, ((List<?>) got[2]).size());
        assertEquals(asked, GameServer.requests().size());
    }

    @Test
    public void sendMessageAndImageMessageReachFriends() throws Exception {
        signIn(activity);
        assertEquals(0, code(sendMessage(friend("2002"), null)[0]));
        Bitmap image = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        // A text message to an app friend and an image message to a plain friend both succeed.
        assertEquals(0, code(sendMessage(friend("3003"), image)[0]));
    }

    @Test
    public void postStoryOpensStoryActivityWhosePostButtonPostsAndBackCancels() throws Exception {
        signIn(activity);
        // Posting the 8x6 image gives 0; leaving the second screen with back gives 131073.
        assertEquals(0, code(postStory(Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888), true)[0]));
        Result cancelled = (Result) postStory(Bitmap.createBitmap(5, 5, Bitmap.Config.ARGB_8888), false)[0];
        assertEquals(131073, cancelled.getCode());
    }

    @Test
    public void unregisterUnlinksAndClearsToken() throws Exception {
        signIn(activity);
        final Object[] got = new Object[1];
        Kakao.unregister(result -> got[0] = result);
        assertEquals(0, code(await(got)[0]));
        // Unregistering also drops the access token.
        assertNull(Kakao.getAccessToken());
    }

    @Test
    public void accessTokenAndChannelInfosComeFromLogin() throws Exception {
        assertNull(Kakao.getAccessToken());
        signIn(activity);
        String token = Kakao.getAccessToken();
        // The token begins with the client ID, which getChannelInfos reports next to it together
        // with the SDK version.
        assertTrue(token, token.startsWith("sample-kakao-client-id-access-"));
        Map<String, String> infos = SessionImpl.getInstance().getKakaoImpl().getChannelInfos();
        assertEquals(token, infos.get("kakao_access_token"));
        assertEquals("sample-kakao-client-id", infos.get("kakao_client_id"));
        assertEquals("1.3.2", infos.get("kakao_sdkver"));
    }

    @Test
    public void failuresReachTheListeners() throws Exception {
        // An empty account makes sign in fail with 65538 and no token.
        com.kakao.api.Kakao.setAccount(null, null, null);
        Object[] got = signIn(activity);
        assertEquals(65538, code(got[0]));
        assertNull(got[1]);

        // Runs setup again to restore the account, the server and the session before the next
        // failures.
        createVer1Session();
        signIn(activity);
        // A null receiver, and a postStory without an image, each give 196610; a receiver ID that
        // is not in the account gives 65538.
        assertEquals(196610, code(sendMessage(null, null)[0]));
        assertEquals(65538, code(sendMessage(friend("9999"), null)[0]));
        assertEquals(196610, code(postStory(null, false)[0]));
        // unregister clears the channel ID stored by sign in even when Kakao answers an error
        assertEquals("1001", SessionImpl.getInstance().getChannelID(Channel.Kakao));
        com.kakao.api.Kakao.setAccount(null, null, null);
        final Object[] unregistered = new Object[1];
        Kakao.unregister(result -> unregistered[0] = result);
        assertEquals(65538, code(await(unregistered)[0]));
        assertNull(SessionImpl.getInstance().getChannelID(Channel.Kakao));
    }
}
