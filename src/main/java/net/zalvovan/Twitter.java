/*
 * Requests a Twitter profile through TwitterImpl and hands it to a caller-supplied listener.
 * requestMyProfile needs an Activity from SessionImpl. Without one, it answers at once with an
 * error result and an empty TwitterProfile. With one, it passes a wrapping listener to
 * TwitterImpl, which logs the reply and re-posts it to the UI thread. TwitterProfile is a plain
 * holder filled from an SDK User plus a player ID.
 */
package net.zalvovan;

import android.app.Activity;

import com.twitter.sdk.android.core.models.User;

import net.zalvovan.impl.SessionImpl;
import net.zalvovan.impl.TwitterImpl;

public class Twitter {
    static final String TAG = Twitter.class.getSimpleName();

    /**
     * 트위터 프로필을 요청한다.
     * <p>
     * {@link TwitterProfile}을 파라메터로 전달
     *
     * @param listener RequestMyProfileListener
     */
    public static void requestMyProfile(final RequestMyProfileListener listener) {

        String params = "Parameters"
                + "\nlistener : " + listener;
        Log.APICalled("void Twitter.requestMyProfile()", params);
        Log.d(TAG, params);

        SessionImpl sessionImpl = SessionImpl.getInstance();

        final Activity activity = sessionImpl.getActivity();
        // When no activity is set, the listener is called synchronously on the calling thread
        // rather than through runOnUiThread, with result code 196610.
        if (activity == null) {
            Log.e(TAG, "Session.createSession(Activity activity) not called");

            final Result result = new Result(196610, "Activity is null");
            TwitterProfile profile = new TwitterProfile();

            params = result + "\n" + "profile: " + profile;
            Log.d(TAG, "requestMyProfile_callback " + params);
            Log.APICallback("void Twitter.requestMyProfile()", params);
            // A null listener is allowed; the error is still logged and the method simply returns.
            if (listener != null) {
                listener.onReceived(result, new TwitterProfile());
            }
            return;
        }

        // The wrapper logs each reply before the caller's listener sees it. Delivery is posted
        // through the activity captured above, so the listener runs on the UI thread whichever
        // thread TwitterImpl calls back on.
        RequestMyProfileListener requestMyProfileListener = new RequestMyProfileListener() {
            @Override
            public void onReceived(final Result result, final TwitterProfile profile) {
                String params = result + "\n" + "profile: " + profile;
                Log.d(TAG, "requestMyProfile_callback " + params);
                Log.APICallback("void Twitter.requestMyProfile()", params);
                if (listener != null) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            listener.onReceived(result, profile);
                        }
                    });
                }
            }
        };

        TwitterImpl twitterImpl = TwitterImpl.getInstance();
        twitterImpl.requestMyProfile(requestMyProfileListener);
    }

    /**
     * 트위터에 대한 프로필 응답을 받는다.
     */
    public interface RequestMyProfileListener {
        /**
         * 트위터에 대한 프로필 응답을 받았을 때 호출, {@link TwitterProfile}을 파라메터로 전달
         *
         * @param profile 성공시 TwitterProfile, 실패시 빈 TwitterProfile
         */
        void onReceived(Result result, TwitterProfile profile);
    }


    /**
     * 트위터의 프로필
     */
    public static class TwitterProfile {
        private String playerID;
        private String twitterID;
        private String nickname;
        private String profileImageURL;
        private String formattedScreenName;

        /**
         * Empty profile used for error replies; every field stays null until a setter is called.
         */
        public TwitterProfile() {

        }

        /**
         * The numeric user id becomes its decimal string, name becomes the nickname, and
         * screenName becomes the formatted screen name. playerID comes from the caller, not from
         * Twitter.
         */
        public TwitterProfile(User user, String playerID) {
            this.playerID = playerID;
            this.twitterID = String.valueOf(user.id);
            this.nickname = user.name;
            this.profileImageURL = user.profileImageUrl;
            this.formattedScreenName = user.screenName;
        }

        public String getPlayerID() {
            return playerID;
        }

        public void setPlayerID(String playerID) {
            this.playerID = playerID;
        }

        public String getTwitterID() {
            return twitterID;
        }

        public void setTwitterID(String twitterID) {
            this.twitterID = twitterID;
        }

        public String getNickname() {
            return nickname;
        }

        public void setNickname(String nickname) {
            this.nickname = nickname;
        }

        public String getProfileImageURL() {
            return profileImageURL;
        }

        public void setProfileImageURL(String profileImageURL) {
            this.profileImageURL = profileImageURL;
        }

        public String getFormattedScreenName() {
            return formattedScreenName;
        }

        public void setFormattedScreenName(String formattedScreenName) {
            this.formattedScreenName = formattedScreenName;
        }

        @Override
        public String toString() {
            // Null fields print as null, so an empty profile renders as
            // TwitterProfile{playerID=null,twitterID=null,...} with every field null.
            StringBuffer buffer = new StringBuffer();

            buffer.append("TwitterProfile{");
            buffer.append("playerID=");
            buffer.append(playerID);
            buffer.append(",twitterID=");
            buffer.append(twitterID);
            buffer.append(",nickname=");
            buffer.append(nickname);
            buffer.append(",profileImageURL=");
            buffer.append(profileImageURL);
            buffer.append(",formattedScreenName=");
            buffer.append(formattedScreenName);
            buffer.append("}");

            return buffer.toString();
        }
    }
}
