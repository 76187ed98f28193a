/*
 * Tests the NaverImpl singleton against OAuthLogin, whose account the test sets directly. Every
 * call answers asynchronously. A helper clears got[0], makes the call, and then await pumps the
 * main looper until the callback stores a Result there. got[1] and got[2] carry the user ID, token
 * or profile that came with it. Channel tokens kept by SessionDataManager are checked after auto
 * sign-in and after a profile refresh. NaverImpl is a singleton and the OAuthLogin account is
 * static, so start() sets the account again and builds a fresh activity before each test.
 */
package net.zalvovan.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.nhn.android.naverlogin.OAuthLogin;

import net.zalvovan.Channel;
import net.zalvovan.NMUnityPlayerActivity;
import net.zalvovan.Naver;
import net.zalvovan.Result;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Naver flows from the host's start: NMUnityPlayerActivity creates the session. */
@RunWith(RobolectricTestRunner.class)
public class NaverTest {
    private NMUnityPlayerActivity activity;
    /**
     * A singleton: its state carries over from earlier tests, which is why start() resets the
     * account.
     */
    private final NaverImpl naver = NaverImpl.getInstance();
    /**
     * Slot 0 holds the Result, slot 1 the user ID or profile, slot 2 the token; a null slot 0
     * means no answer yet.
     */
    private final Object[] got = new Object[3];

    @Before
    public void start() {
        OAuthLogin.setAccount("naver-7", "NaverNick", "http://127.0.0.1/n.png");
        activity = Robolectric.buildActivity(NMUnityPlayerActivity.class).setup().get();
    }

    private void await() throws Exception {
        // At most 250 rounds of 20 ms, about 5 s, and then the test fails with "no answer".
        for (int i = 0; i < 250 && got[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertNotNull("no answer", got[0]);
    }

    private int code() {
        return ((Result) got[0]).getCode();
    }

    private void signIn(Activity from) throws Exception {
        got[0] = null;
        naver.signIn(from, new NaverImpl.SignInCallback() {
            @Override
            public void onSignIn(Result result, String userId, String token) {
                got[0] = result;
                got[1] = userId;
                got[2] = token;
            }
        });
        await();
    }

    private void requestMyProfile() throws Exception {
        got[0] = null;
        naver.requestMyProfile(new Naver.RequestMyProfileListener() {
            @Override
            public void onReceived(Result result, Naver.NaverProfile profile) {
                // The profile is stored before the result, because await stops as soon as got[0]
                // is set; the profile must already be there by then.
                got[1] = profile;
                got[0] = result;
            }
        });
        await();
    }

    private String channelToken() {
        return SessionDataManager.getChannelToken(activity, Channel.Naver);
    }

    @Test
    public void initializeWithShippedStrings() {
        assertTrue(naver.initialize(activity));
    }

    @Test
    public void signInWithoutActivityGives196610() throws Exception {
        // A null activity is refused with 196610 rather than throwing.
        signIn(null);
        assertEquals(196610, code());
    }

    @Test
    public void signInGivesNaverIdAndTokenAfterProfile() throws Exception {
        signIn(activity);
        assertEquals(0, code());
        assertEquals("naver-7", got[1]);
        // The token handed back is the one OAuthLogin now holds.
        assertEquals(OAuthLogin.getInstance().getAccessToken(activity), got[2]);

        // With no account, the next sign-in answers 131073 and gives no user ID.
        OAuthLogin.setAccount(null, null, null); // the user leaves the login screen
        signIn(activity);
        assertEquals(131073, code());
        assertNull(got[1]);
    }

    @Test
    public void autoSignInSavesTokenAsChannelToken() throws Exception {
        // The channel token is cleared first, so a non-null value afterwards proves that
        // autoSignIn wrote it.
        SessionDataManager.setChannelToken(activity, Channel.Naver, null);
        got[0] = null;
        naver.autoSignIn(activity, new NaverImpl.AutoSignInCallback() {
            @Override
            public void onSignIn(Result result) {
                got[0] = result;
            }
        });
        await();
        assertEquals(0, code());
        assertNotNull(channelToken());
        assertEquals(OAuthLogin.getInstance().getAccessToken(activity), channelToken());
    }

    @Test
    public void myProfileRefreshesStaleTokenOnce() throws Exception {
        // The player ID is saved beforehand; the profile carries it back unchanged.
        SessionDataManager.setPlayerID(activity, "P-77");
        signIn(activity);
        String stale = (String) got[2];
        // Expiring the token forces requestMyProfile to refresh it; success leaves a channel token
        // that differs from the sign-in token and equals the new one.
        OAuthLogin.expireAccessToken();
        requestMyProfile();
        assertEquals(0, code());
        Naver.NaverProfile profile = (Naver.NaverProfile) got[1];
        assertEquals("naver-7", profile.getNaverID());
        assertEquals("NaverNick", profile.getNickname());
        assertEquals("P-77", profile.getPlayerID());
        assertNotEquals(stale, channelToken());
        assertEquals(OAuthLogin.getInstance().getAccessToken(activity), channelToken());

        // the refresh itself fails: 65538 and no channel token kept
        OAuthLogin.setAccount(null, null, null);
        // With no account the refresh itself fails, so the profile answer is 65538 and the channel
        // token is cleared.
        OAuthLogin.expireAccessToken();
        requestMyProfile();
        assertEquals(65538, code());
        assertNull(channelToken());
    }

    @Test
    public void signOutThenProfileGives196609() throws Exception {
        signIn(activity);
        got[0] = null;
        // No await follows: the assertion reads got[0] right away, so the test relies on signOut
        // calling back before it returns.
        naver.signOut(activity, new NaverImpl.SignOutListener() {
            @Override
            public void onSignOut(Result result) {
                got[0] = result;
            }
        });
        assertEquals(0, code());
        assertNull(OAuthLogin.getInstance().getAccessToken(activity));

        // After sign-out, a profile request is refused with 196609.
        requestMyProfile();
        assertEquals(196609, code());
    }
}
