/*
 * Holds the Naver channel's callback type and a profile value built from the JSON text of the
 * profile reply. The player ID is not part of that reply: it starts null and is filled in
 * afterwards through setPlayerID. The listener receives a Result together with a profile.
 */
package net.zalvovan;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Types of the Naver channel: the profile of a Naver user and the listener that receives it.
 */
public class Naver {
    private static final String TAG = "Naver";

    public interface RequestMyProfileListener {
        void onReceived(Result result, NaverProfile profile);
    }

    /**
     * A Naver user's profile, read from the profile API reply
     * ({"resultcode", "message", "response": {"id", "nickname", "profile_image"}}).
     * The result code is kept as given, e.g. "00" for success.
     */
    public static class NaverProfile {
        private String resultCode;
        private String message;
        private String naverID;
        private String nickname;
        private String profileImageURL;
        /**
         * Not read from the JSON; set later through setPlayerID.
         */
        private String playerID;

        /**
         * Leaves every field null.
         */
        public NaverProfile() {
        }

        /**
         * optString returns an empty string for a missing key, so absent fields become "" rather
         * than null. A missing "response" object leaves the ID, nickname and image URL null.
         */
        public NaverProfile(String profileJson) {
            try {
                JSONObject json = new JSONObject(profileJson);
                this.resultCode = json.optString("resultcode");
                this.message = json.optString("message");

                JSONObject response = json.optJSONObject("response");
                if (response != null) {
                    this.naverID = response.optString("id");
                    this.nickname = response.optString("nickname");
                    this.profileImageURL = response.optString("profile_image");
                }
            } catch (JSONException e) {
                // Text that is not JSON leaves every field null. The error reaches logcat only
                // when useLog is on.
                Log.e(TAG, "Naver profile is not JSON : " + profileJson);
            }
        }

        public String getResultCode() {
            return resultCode;
        }

        public String getNaverID() {
            return naverID;
        }

        public String getNickname() {
            return nickname;
        }

        public String getProfileImageURL() {
            return profileImageURL;
        }

        public String getPlayerID() {
            return playerID;
        }

        public void setPlayerID(String playerID) {
            this.playerID = playerID;
        }

        @Override
        public String toString() {
            // Includes the message, which has no getter, so it is visible only here.
            return "NaverProfile{"
                    + "playerID=" + playerID
                    + ",naverID=" + naverID
                    + ",nickname=" + nickname
                    + ",profileImageURL=" + profileImageURL
                    + ",resultCode=" + resultCode
                    + ",message=" + message
                    + "}";
        }
    }
}
