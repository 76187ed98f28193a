package net.zalvovan.impl;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import net.zalvovan.Channel;
import net.zalvovan.Configuration;
import net.zalvovan.Log;
import net.zalvovan.util.Utils;

/**
 * The session behind the public Session: the game's activity, the Kakao implementation in use, one
 * executor for background work, and the session values that SessionDataManager keeps.
 */
public class SessionImpl {
    private static final String TAG = "SessionImpl";

    private static final String KAKAO_APP_KEY = "com.kakao.sdk.AppKey";
    private static final String KAKAO_NEW_SDK_CLASS = "com.kakao.auth.Session";

    private Activity activity;
    private Context applicationContext;
    private KakaoImpl kakaoImpl;

    /**
     * Threads are made on demand and reused. As daemons they do not keep the process alive.
     */
    private final ExecutorService threadPool = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "zalvovan-session");
            thread.setDaemon(true);
            return thread;
        }
    });

    private static class SessionImplHolder {
        static final SessionImpl instance = new SessionImpl();
    }

    public static SessionImpl getInstance() {
        return SessionImplHolder.instance;
    }

    /**
     * Keeps the activity, reads the configuration through its application context and initializes
     * the Kakao implementation and the packaged Naver and Twitter SDKs.
     */
    public void createSession(Activity activity) {
        // Set before Configuration.setContext and selectKakaoImpl, which both depend on the
        // application context.
        this.activity = activity;
        this.applicationContext = activity.getApplicationContext();

        // Also drops the cached properties, so they are read again from this context.
        Configuration.setContext(applicationContext);

        // Selected again on every createSession, which replaces any choice made by an earlier
        // getKakaoImpl.
        kakaoImpl = selectKakaoImpl();
        Log.d(TAG, "kakaoImpl : " + kakaoImpl.getClass().getSimpleName());
        kakaoImpl.initialize(activity);

        if (Utils.checkSDK(Channel.Naver)) {
            NaverImpl.getInstance().initialize(activity);
        }
        if (Utils.checkSDK(Channel.Twitter)) {
            TwitterImpl.getInstance().initialize(activity);
        }
    }

    public Activity getActivity() {
        return activity;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }

    public KakaoImpl getKakaoImpl() {
        // Called before createSession there is no application context, so this never picks
        // KakaoImplVer2.
        if (kakaoImpl == null) {
            kakaoImpl = selectKakaoImpl();
        }
        return kakaoImpl;
    }

    /**
     * KakaoImplVer2 when the app has a Kakao app key and the newer SDK is packaged, KakaoImplVer1
     * when the old SDK is, else KakaoImplNotIncluded. Without a session there is no app key to read.
     */
    private KakaoImpl selectKakaoImpl() {
        // KakaoImplVer2 needs both the app key and the newer SDK class. With only one of them, the
        // old SDK check decides.
        if (applicationContext != null
                && !TextUtils.isEmpty(Utils.getMetaDataString(applicationContext, KAKAO_APP_KEY))
                && isClassPackaged(KAKAO_NEW_SDK_CLASS)) {
            return KakaoImplVer2.getInstance();
        } else if (Utils.checkSDK(Channel.Kakao)) {
            return KakaoImplVer1.getInstance();
        } else {
            return KakaoImplNotIncluded.getInstance();
        }
    }

    private static boolean isClassPackaged(String className) {
        try {
            // When found, the class is also initialized.
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public ExecutorService getThreadPool() {
        return threadPool;
    }

    public String getUrl(String key) {
        return Configuration.getUrl(key);
    }

    public String getChannelID(Channel channel) {
        return SessionDataManager.getChannelID(applicationContext, channel);
    }

    /**
     * A key made once per install and kept from then on.
     */
    public synchronized String getDeviceKey() {
        // Synchronized so two first calls cannot each make and store a different key. An empty
        // stored value is replaced as if it were missing.
        String deviceKey = SessionDataManager.getDeviceKey(applicationContext);
        if (TextUtils.isEmpty(deviceKey)) {
            deviceKey = UUID.randomUUID().toString();
            SessionDataManager.setDeviceKey(applicationContext, deviceKey);
        }
        return deviceKey;
    }

    public String getPlayerID() {
        return SessionDataManager.getPlayerID(applicationContext);
    }

    public String getGameToken() {
        return SessionDataManager.getGameToken(applicationContext);
    }
}
