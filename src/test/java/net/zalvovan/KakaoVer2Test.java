/*
 * Runs the Kakao calls of KakaoImplVer2 through the session that a launched NMUnityPlayerActivity
 * provides. start seeds the game API with the signed-in profile and whether it has signed up, plus
 * two friends who use the app and one who does not. It also registers a game server player for
 * 2002 only. Helpers put each listener's Result in slot 0 and wait on it. kakaoLog reads what the
 * game API logged under the GameAPI tag, so tests can check which kind of message went to which
 * ID. Unlike the first-version tests, failed friend requests here give empty lists rather than
 * null.
 */
package net.zalvovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;

import com.kakao.friends.response.model.FriendInfo;
import com.kakao.game.GameAPI;
import com.kakao.usermgmt.response.model.UserProfile;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import localserver.GameServer;

import net.zalvovan.impl.KakaoImplVer2;
import net.zalvovan.impl.SessionDataManager;
import net.zalvovan.impl.SessionImpl;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Kakao flows on the newer SDK (KakaoImplVer2, picked for the shipped manifest's com.kakao.sdk.AppKey),
 * each run from the host activity's session through Kakao.* or the session's KakaoImpl.
 */
@RunWith(RobolectricTestRunner.class)
public class KakaoVer2Test {
    /**
     * The first number surfaces as the game user ID and the second as the Kakao ID: sign in gives
     * 1001, and the profile's game ID is 1. Logged messages likewise address a friend by its first
     * number.
     */
    private static final UserProfile ME = new UserProfile(1, 1001, "Me", "http://127.0.0.1/me.png", "uuid-me");
    /** Uses the app, and the game server knows its player. */
    private static final FriendInfo PLAYER = new FriendInfo(2, 2002, "Player", "", "uuid-2", true, true);
    /** Uses the app, but the game server knows no player for it. */
    private static final FriendInfo NO_PLAYER = new FriendInfo(3, 3003, "NoPlayer", "", "uuid-3", true, true);
    /** Does not use the app yet. */
    private static final FriendInfo INVITABLE = new FriendInfo(4, 4004, "Invitable", "", "uuid-4", true, false);

    /**
     * Replaced by a later launch in persistedSignInNeedsAnOpenSession.
     */
    private NMUnityPlayerActivity activity;
    /**
     * The application context, used for persisted sign in, sign out and the stored channel data.
     */
    private Context context;

    /** Gives the stand-ins the account (session closed) and launches the host activity. */
    private void start(UserProfile me, boolean signedUp) {
        GameServer.start();
        // Start, then reset, so the requests and failure settings of an earlier test are gone.
        GameServer.reset();
        GameServer.register("KAKAO", "2002", "P-2002");
        // With signedUp false, sign in goes through sign up first.
        GameAPI.setAccount(me, signedUp, Arrays.asList(PLAYER, NO_PLAYER), Collections.singletonList(INVITABLE));
        // setup() runs the activity's lifecycle, and the tests rely on it for the session they
        // read from SessionImpl.
        activity = Robolectric.buildActivity(NMUnityPlayerActivity.class).setup().get();
        context = activity.getApplicationContext();
    }

    /** Idles the main looper until box[0] (the Result) is set; bounded. */
    private static Object[] await(Object[] box) throws InterruptedException {
        // At most 250 rounds of 20 ms; unlike the first-version helper, there is no final idle
        // after the answer.
        for (int i = 0; i < 250 && box[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertNotNull("no answer", box[0]);
        return box;
    }

    private static int code(Object[] box) {
        return ((Result) box[0]).getCode();
    }

    private Object[] signIn() throws InterruptedException {
        Object[] box = new Object[2];
        // The second value is the Kakao ID, not the game user ID.
        SessionImpl.getInstance().getKakaoImpl().signIn(activity, (r, id) -> { box[0] = r; box[1] = id; });
        return await(box);
    }

    private Object[] persistedSignIn() throws InterruptedException {
        Object[] box = new Object[2];
        SessionImpl.getInstance().getKakaoImpl().persistedSignIn(context, (r, id) -> { box[0] = r; box[1] = id; });
        return await(box);
    }

    private static Object[] myProfile() throws InterruptedException {
        Object[] box = new Object[2];
        Kakao.requestMyProfile((r, p) -> { box[0] = r; box[1] = p; });
        return await(box);
    }

    @SuppressWarnings("unchecked")
    private static List<Kakao.KakaoProfile>[] friends(int expectedCode) throws InterruptedException {
        Object[] box = new Object[3];
        // The result is stored last, so once await sees slot 0, both lists are already in place.
        Kakao.requestFriends((r, app, all) -> { box[1] = app; box[2] = all; box[0] = r; });
        // The code is checked here, so callers only read the two lists: app users with a player
        // first, then all others.
        assertEquals(expectedCode, code(await(box)));
        return new List[] {(List<Kakao.KakaoProfile>) box[1], (List<Kakao.KakaoProfile>) box[2]};
    }

    private static int send(Kakao.KakaoProfile receiver, Bitmap image) throws InterruptedException {
        Object[] box = new Object[1];
        // Shows up in the log as {name=x}.
        Map<String, String> tags = Collections.singletonMap("name", "x");
        if (image == null) {
            Kakao.sendMessage(receiver, "tpl", "exec=1", tags, r -> box[0] = r);
        } else {
            Kakao.sendMessage(receiver, "tpl", image, "exec=1", tags, r -> box[0] = r);
        }
        return code(await(box));
    }

    private static String kakaoLog() {
        StringBuilder sb = new StringBuilder();
        // ShadowLog keeps every Log call, so this joins the game API's lines one per row.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GameAPI")) {
            sb.append(item.msg).append('\n');
        }
        return sb.toString();
    }

    @Test
    public void signInSignsUpNewUserAndGivesServiceUserId() throws Exception {
        start(ME, false);
        // The shipped manifest has the app key, so the session picks the newer implementation.
        assertTrue(SessionImpl.getInstance().getKakaoImpl() instanceof KakaoImplVer2);
        Object[] signIn = signIn();
        assertEquals(0, code(signIn));
        // The Kakao ID 1001 comes back even though the profile had not signed up before.
        assertEquals("1001", signIn[1]);
    }

    @Test
    public void cancelledSignInGives131073() throws Exception {
        start(ME, true);
        // Makes the next session open be cancelled, which shows up as 131073 with no ID.
        com.kakao.auth.Session.cancelNextOpen();
        Object[] signIn = signIn();
        assertEquals(131073, code(signIn));
        assertNull(signIn[1]);
    }

    @Test
    public void persistedSignInNeedsAnOpenSession() throws Exception {
        start(ME, true);
        Object[] before = persistedSignIn();
        // Before any sign in there is no session to reopen, so the call fails and gives no ID.
        assertFalse(((Result) before[0]).isSuccess());
        assertNull(before[1]);

        assertEquals(0, code(signIn()));
        // After this new launch, persisted sign in succeeds from the session the earlier sign in
        // left open.
        activity = Robolectric.buildActivity(NMUnityPlayerActivity.class).setup().get(); // a later launch
        Object[] after = persistedSignIn();
        assertEquals(0, code(after));
        assertEquals("1001", after[1]);
    }

    @Test
    public void signOutClearsStoredChannelIdAndToken() throws Exception {
        start(ME, true);
        signIn();
        // Writes the stored ID and token directly, so the test sees sign out clear them whatever
        // sign in itself saved.
        SessionDataManager.setChannelID(context, Channel.Kakao, "1001");
        SessionDataManager.setChannelToken(context, Channel.Kakao, "token");
        Object[] box = new Object[1];
        SessionImpl.getInstance().getKakaoImpl().signOut(context, r -> box[0] = r);
        assertEquals(0, code(await(box)));
        assertNull(SessionDataManager.getChannelID(context, Channel.Kakao));
        assertNull(SessionDataManager.getChannelToken(context, Channel.Kakao));
        assertNull(Kakao.getAccessToken());
    }

    @Test
    public void requestMyProfileGivesSignedInUser() throws Exception {
        start(ME, true);
        signIn();
        Object[] box = myProfile();
        assertEquals(0, code(box));
        Kakao.KakaoProfile profile = (Kakao.KakaoProfile) box[1];
        assertEquals("1001", profile.getKakaoID());
        // The game ID is ME's first number and the Kakao ID its second.
        assertEquals("1", profile.getKakaoGameID());
        assertEquals("Me", profile.getNickname());
    }

    @Test
    public void accessTokenIsTheOpenSessionsToken() throws Exception {
        start(ME, true);
        assertNull(Kakao.getAccessToken());
        signIn();
        // The token is read from the open session rather than kept separately.
        assertEquals(com.kakao.auth.Session.getCurrentSession().getAccessToken(), Kakao.getAccessToken());
        assertNotNull(Kakao.getAccessToken());
    }

    @Test
    public void channelInfosHoldTokenAndSignedInUserId() throws Exception {
        // Uses a profile other than ME, so the game user ID 7 can only come from the signed-in
        // user.
        start(new UserProfile(7, 7007, "Other", "", "uuid-7"), true);
        signIn();
        Map<String, String> infos = SessionImpl.getInstance().getKakaoImpl().getChannelInfos();
        assertEquals("7", infos.get("kakao_game_user_id"));
        assertEquals(Kakao.getAccessToken(), infos.get("kakao_access_token"));
    }

    @Test
    public void requestFriendsSplitsByGameServerPlayers() throws Exception {
        start(ME, true);
        signIn();
        List<Kakao.KakaoProfile>[] lists = friends(0);
        assertEquals(1, lists[0].size());
        assertEquals("2002", lists[0].get(0).getKakaoID());
        // 2002 is the only friend with a registered player.
        assertEquals("P-2002", lists[0].get(0).getPlayerID());
        assertEquals(2, lists[1].size());
        // 3003 uses the app but has no player, and 4004 does not use the app; both land in the
        // second list, in that order.
        assertEquals("3003", lists[1].get(0).getKakaoID());
        assertNull(lists[1].get(0).getPlayerID());
        assertEquals("4004", lists[1].get(1).getKakaoID());
        Map<String, String> asked = GameServer.requests().get(0);
        assertEquals("KAKAO", asked.get("channelCode"));
        // Only the two app users are asked about, joined by commas in list order; 4004 is not
        // sent.
        assertEquals("2002,3003", asked.get("channelIds"));
    }

    @Test
    public void gameServerReplyWithoutSuccessOrPlayersFailsWithEmptyLists() throws Exception {
        start(ME, true);
        signIn();
        GameServer.setResultCode(500);
        // A failed game server call gives 65538 and a reply without players gives 196613; in both
        // cases the lists stay empty, not null.
        List<Kakao.KakaoProfile>[] lists = friends(65538);
        assertTrue(lists[0].isEmpty() && lists[1].isEmpty());
        GameServer.omitPlayers();
        lists = friends(196613);
        assertTrue(lists[0].isEmpty() && lists[1].isEmpty());
    }

    @Test
    public void sendMessageGivesGameMessageToPlayerAndInviteToOthers() throws Exception {
        start(ME, true);
        signIn();
        List<Kakao.KakaoProfile>[] lists = friends(0);
        assertEquals(0, send(lists[0].get(0), null));
        assertEquals(0, send(lists[1].get(1), null));
        // A friend with a player gets a game message addressed to its first number, 2, and a
        // friend who does not use the app gets an invite addressed to 4.
        assertTrue(kakaoLog(), kakaoLog().contains("game message tpl {name=x} to 2\n"));
        assertTrue(kakaoLog(), kakaoLog().contains("invite message tpl {name=x} to 4\n"));
        GameAPI.setKakaoTalkUser(false);
        // After setKakaoTalkUser(false), the same game message fails with 65538.
        assertEquals(65538, send(lists[0].get(0), null));
    }

    @Test
    public void sendImageMessageGivesImageToPlayerAndInviteToOthers() throws Exception {
        start(ME, true);
        signIn();
        List<Kakao.KakaoProfile>[] lists = friends(0);
        Bitmap image = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        assertEquals(0, send(lists[0].get(0), image));
        assertEquals(0, send(lists[1].get(1), image));
        // The image's size appears in the log. The friend without the app still gets a plain
        // invite, not the image.
        assertTrue(kakaoLog(), kakaoLog().contains("image message tpl {name=x} image 4x3 to 2\n"));
        assertTrue(kakaoLog(), kakaoLog().contains("invite message tpl {name=x} to 4\n"));
    }

    @Test
    public void receiverWithoutFriendInfoGives196610() throws Exception {
        start(ME, true);
        signIn();
        assertEquals(196610, send(null, null));
        // A profile built only from user_id has no friend info, so it fails the same way as a null
        // receiver.
        assertEquals(196610, send(new Kakao.KakaoProfile(new JSONObject("{\"user_id\":2002}")), null));
        // Nothing was logged for either attempt, so both fail before any message call.
        assertFalse(kakaoLog(), kakaoLog().contains("message"));
    }

    @Test
    public void postStoryFromTemplate() throws Exception {
        start(ME, true);
        signIn();
        Object[] box = new Object[1];
        Kakao.postStory("story-tpl", "hello", r -> box[0] = r);
        assertEquals(0, code(await(box)));
        // Logged as the template followed by the text.
        assertTrue(kakaoLog(), kakaoLog().contains("story story-tpl hello\n"));
    }

    @Test
    public void unregisterClearsStoredChannelIdAndToken() throws Exception {
        start(ME, true);
        signIn();
        SessionDataManager.setChannelID(context, Channel.Kakao, "1001");
        SessionDataManager.setChannelToken(context, Channel.Kakao, "token");
        Object[] box = new Object[1];
        Kakao.unregister(r -> box[0] = r);
        assertEquals(0, code(await(box)));
        assertNull(SessionDataManager.getChannelID(context, Channel.Kakao));
        assertNull(SessionDataManager.getChannelToken(context, Channel.Kakao));
        // After unregistering, even the profile request no longer succeeds.
        assertFalse(((Result) myProfile()[0]).isSuccess());
    }

    @Test
    public void withoutSessionActivityCallsFailWith196610() throws Exception {
        start(ME, true);
        Field field = SessionImpl.class.getDeclaredField("activity");
        field.setAccessible(true);
        // Clears SessionImpl's private activity field by reflection. The finally block puts the
        // launched activity back even when an assertion fails.
        field.set(SessionImpl.getInstance(), null);
        try {
            Object[] profile = new Object[2];
            Kakao.requestMyProfile((r, p) -> { profile[0] = r; profile[1] = p; });
            // There is no await here: the failure has already been reported when requestMyProfile
            // returns, with a profile whose Kakao ID is null.
            assertEquals(196610, code(profile));
            assertNull(((Kakao.KakaoProfile) profile[1]).getKakaoID());
            // The friend request fails the same way, with empty lists rather than null.
            List<Kakao.KakaoProfile>[] lists = friends(196610);
            assertTrue(lists[0].isEmpty() && lists[1].isEmpty());
            Object[] other = new Object[3];
            Kakao.postStory("story-tpl", "hello", r -> other[0] = r);
            Kakao.unregister(r -> other[1] = r);
            Kakao.sendMessage(null, "tpl", "exec=1", null, r -> other[2] = r);
            // Also checked without waiting, so each of the three calls must have answered by the
            // time it returns.
            for (Object result : other) {
                assertEquals(196610, ((Result) result).getCode());
            }
        } finally {
            field.set(SessionImpl.getInstance(), activity);
        }
    }
}
