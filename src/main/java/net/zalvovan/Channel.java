package net.zalvovan;

/**
 * Sign-in channels. The package name is a class of the channel's SDK (used to see whether that SDK
 * is packaged); the channel code and ID key are those of the game server.
 */
public enum Channel {
    /**
     * Stored session values are keyed by the constant's name(), for example "channelID.Kakao", so
     * renaming a constant loses that channel's stored ID and token.
     */
    Kakao("com.kakao.api.Kakao", "KAKAO", "kakaoId"),
    Naver("com.nhn.android.naverlogin.OAuthLogin", "NAVER", "naverId"),
    GooglePlus("com.google.android.gms.plus.Plus", "GOOGLEPLUS", "googlePlusId"),
    Facebook("com.facebook.Settings", "FACEBOOK", "facebookId"),
    Twitter("com.twitter.sdk.android.Twitter", "TWITTER", "twitterId");

    private final String packageName;
    private final String channelCode;
    private final String idKey;

    Channel(String packageName, String channelCode, String idKey) {
        this.packageName = packageName;
        this.channelCode = channelCode;
        this.idKey = idKey;
    }

    /**
     * checkSDK looks this class up to see whether the channel's SDK is packaged.
     */
    public String getPackageName() {
        return packageName;
    }

    public String getChannelCode() {
        return channelCode;
    }

    public String getIdKey() {
        return idKey;
    }
}
