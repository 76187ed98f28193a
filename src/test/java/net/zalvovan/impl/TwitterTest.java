/*
 * Tests the TwitterImpl singleton and the static profile call in net.zalvovan.Twitter against the
 * Twitter SDK, whose account the test sets directly. Sign-in starts a login activity for result.
 * The signIn helper takes that intent from the Robolectric shadow, feeds a result code back as the
 * system would, and then waits for the callback. start() logs out and sets the account before each
 * test, so every test begins without an active session. Answers land in got: slot 0 holds the
 * Result, and slots 1 and 2 hold the ID, token or profile.
 */
package net.zalvovan.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.twitter.sdk.android.Twitter;

import net.zalvovan.NMUnityPlayerActivity;
import net.zalvovan.Result;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Twitter flows from the host's start: NMUnityPlayerActivity creates the session. */
@RunWith(RobolectricTestRunner.class)
public class TwitterTest {
    private NMUnityPlayerActivity activity;
    private final Object[] got = new Object[3];

    @Before
    public void start() {
        Twitter.logOut();
        Twitter.setAccount(4242L, "Tweeter", "tweeter_sn", "http://127.0.0.1/t.png");
        activity = Robolectric.buildActivity(NMUnityPlayerActivity.class).setup().get();
    }

    /** Signs in through the login screen; the host hands its result back as Android would. */
    private void signIn(int resultCode) throws Exception {
        TwitterImpl.getInstance().signIn(activity, new TwitterImpl.SignInCallback() {
            @Override
            public void onSignIn(Result result, String twitterID, String token) {
                got[0] = result;
                got[1] = twitterID;
                got[2] = token;
            }
        });
        // Sign-in must have started a login screen; otherwise Robolectric returns null here and
        // reading .intent throws.
        Intent login = shadowOf(activity).getNextStartedActivityForResult().intent;
        // No data Intent is passed. The result code alone picks the outcome: RESULT_OK gives 0,
        // RESULT_CANCELED 131073, and RESULT_FIRST_USER 65538.
        shadowOf(activity).receiveResult(login, resultCode, null);
        await();
    }

    private void await() throws Exception {
        for (int i = 0; i < 250 && got[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One extra idle after the answer runs any follow-up work posted with it.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull("no answer", got[0]);
    }

    private int code() {
        return ((Result) got[0]).getCode();
    }

    @Test
    public void signInGivesUserIdAndToken() throws Exception {
        signIn(Activity.RESULT_OK);
        assertEquals(0, code());
        // The numeric account ID 4242L comes back as its decimal string.
        assertEquals("4242", got[1]);
        assertEquals(Twitter.getSessionManager().getActiveSession().getAuthToken().token, got[2]);
    }

    @Test
    public void cancelledSignInGives131073ThenPlainFailureGives65538() throws Exception {
        signIn(Activity.RESULT_CANCELED);
        assertEquals(131073, code());
        assertNull(got[1]);
        // A cancelled sign-in leaves no active session behind.
        assertNull(Twitter.getSessionManager().getActiveSession());

        // the cancel mark is used up: a later failure that is no cancel is 65538
        got[0] = null;
        // signIn does not clear got[0] itself, so the slot is cleared just above; otherwise await
        // would return the stale 131073 at once.
        signIn(Activity.RESULT_FIRST_USER);
        assertEquals(65538, code());
    }

    private void autoSignIn() throws Exception {
        got[0] = null;
        TwitterImpl.getInstance().autoSignIn(activity, new TwitterImpl.AutoSignInCallback() {
            @Override
            public void onSignIn(Result result) {
                got[0] = result;
            }
        });
        await();
    }

    @Test
    public void autoSignInNeedsAnActiveSessionThatVerifies() throws Exception {
        // Straight after start() there is no active session, so auto sign-in answers 65538.
        autoSignIn();
        assertEquals(65538, code());

        signIn(Activity.RESULT_OK);
        autoSignIn();
        assertEquals(0, code());

        // the account behind the session is gone: verification fails
        Twitter.setAccount(7L, "Other", "other", null);
        autoSignIn();
        assertEquals(65538, code());
    }

    private void requestMyProfile() throws Exception {
        got[0] = null;
        net.zalvovan.Twitter.requestMyProfile(new net.zalvovan.Twitter.RequestMyProfileListener() {
            @Override
            public void onReceived(Result result, net.zalvovan.Twitter.TwitterProfile profile) {
                got[0] = result;
                got[1] = profile;
            }
        });
        await();
    }

    @Test
    public void myProfileGivesAccountWithPlayerId() throws Exception {
        // Before any sign-in, the profile request is refused with 196609.
        requestMyProfile();
        assertEquals(196609, code());

        // The player ID is saved before sign-in; the profile returns it next to the fields taken
        // from setAccount.
        SessionDataManager.setPlayerID(activity, "P-4242");
        signIn(Activity.RESULT_OK);
        requestMyProfile();
        assertEquals(0, code());
        net.zalvovan.Twitter.TwitterProfile profile = (net.zalvovan.Twitter.TwitterProfile) got[1];
        assertEquals("4242", profile.getTwitterID());
        assertEquals("Tweeter", profile.getNickname());
        assertEquals("http://127.0.0.1/t.png", profile.getProfileImageURL());
        assertEquals("tweeter_sn", profile.getFormattedScreenName());
        assertEquals("P-4242", profile.getPlayerID());
    }

    private void signOut() {
        got[0] = null;
        TwitterImpl.getInstance().signOut(activity, new TwitterImpl.SignOutListener() {
            @Override
            public void onSignOut(Result result) {
                got[0] = result;
            }
        });
    }

    @Test
    public void signOutEndsTheSessionOnce() throws Exception {
        signIn(Activity.RESULT_OK);
        // No await: signOut is expected to call back before returning, so code() reads its Result
        // directly.
        signOut();
        assertEquals(0, code());
        assertNull(Twitter.getSessionManager().getActiveSession());

        // With the session already ended, a second sign-out answers 196609.
        signOut();
        assertEquals(196609, code());
    }
}
