package net.zalvovan;

import android.app.Activity;
import android.graphics.Bitmap;

import com.kakao.friends.response.model.FriendInfo;
import com.kakao.usermgmt.response.model.UserProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.zalvovan.impl.KakaoImpl;
import net.zalvovan.impl.KakaoImplVer1;
import net.zalvovan.impl.SessionImpl;

import org.json.JSONObject;

/**
 * <p>
 * The Kakao class provides APIs using a Kakao.<br>
 * To use methods of this class, call Session.createSession previously.
 * </p>
 *  
 * @see Session
 */
public abstract class Kakao {
	private static final String TAG = "Kakao";
	
	/**
	 * Marker interface shared by the single-result listeners; it declares no methods.
	 */
	public interface ResponseListener {
	}
	
	/**
	 * <p>
	 * A class holding the information of a Kakao user.
	 * </p>
	 *
	 * @see Kakao#requestMyProfile
	 * @see Kakao#requestFriends
	 */
	public static class KakaoProfile {
		private FriendInfo friendInfo;
		private UserProfile userProfile;
		private String kakaoID;
		private String playerID;
		private String kakaoGameID;
		private String nickname;
		private String profileImageURL;
		private String hashedUserKey;
		private boolean messageBlocked = false;
		private boolean supportedDevice = true;

		/**
		 * <p>
		 * Constructor of KaKaoProfile.
		 * </p>
		 */
		public KakaoProfile() {
		}

		/**
		 * <p>
		 * Constructor of KakaoProfile.
		 * </p>
		 *
		 * @param friendInfo Information of kakao friend
		 */
		public KakaoProfile(FriendInfo friendInfo) {
			Log.v(TAG, "friendInfo = " + friendInfo);
			this.friendInfo = friendInfo;
			// Both ids are stored as decimal strings; for example, a service user id of 12345
			// becomes "12345".
			this.kakaoID = String.valueOf(friendInfo.getServiceUserId());
			this.kakaoGameID = String.valueOf(friendInfo.getId());
			this.nickname = friendInfo.getProfileNickname();
			this.profileImageURL = friendInfo.getProfileThumbnailImage();
			this.hashedUserKey = friendInfo.getUUID();
			// The SDK reports whether messages are allowed, while this class stores the inverse,
			// so true here means the friend blocks messages.
			this.messageBlocked = !friendInfo.isAllowedMsg();
		}

		/**
		 * <p>
		 * Constructor of KakaoProfile.
		 * </p>
		 *
		 * @param userProfile Information of kakao user
		 */
		public KakaoProfile(UserProfile userProfile) {
			Log.v(TAG, "userProfile = " + userProfile);
			this.userProfile = userProfile;
			this.kakaoID = String.valueOf(userProfile.getServiceUserId());
			this.kakaoGameID= String.valueOf(userProfile.getId());
			this.nickname = userProfile.getNickname();
			this.profileImageURL = userProfile.getProfileImagePath();
			// messageBlocked and supportedDevice keep their defaults here, because UserProfile is
			// not read for them.
			this.hashedUserKey = userProfile.getUUID();
		}

		/**
		 * <p>
		 * Constructor of KaKaoProfile.
		 * </p>
		 *
		 * @param json Information of kakao user (JSON)
		 */
		public KakaoProfile(JSONObject json) {
			// kakaoGameID, friendInfo and userProfile stay null for profiles built from JSON; only
			// the SDK-object constructors set them.
			Log.v(TAG, "json = " + json);
			// optLong returns 0 when "user_id" is absent or not numeric, so a missing id becomes
			// the string "0", not null.
			this.kakaoID = Long.toString(json.optLong("user_id"));
			// optString returns an empty string, never null, for a missing key, so these fields
			// are empty rather than null when the JSON omits them.
			this.nickname = json.optString("nickname");
			this.profileImageURL = json.optString("profile_image_url");
			this.hashedUserKey = json.optString("hashed_talk_user_id");
			// Defaults match the field initialisers, so a JSON profile without these keys reads
			// the same as a profile built by the no-argument constructor.
			this.messageBlocked = json.optBoolean("message_blocked", false);
			this.supportedDevice = json.optBoolean("supported_device", true);
		}

		/**
		 * <p>
		 * Get the UserProfile of KakaoProfile.
		 * </p>
		 *
		 * @return UserProfile of KakaoProfile.
		 */
		public UserProfile getUserProfile() {
			return userProfile;
		}

		/**
		 * <p>
		 * Get the FriendInfo of KakaoProfile.
		 * </p>
		 *
		 * @return FriendInfo of KakaoProfile.
		 */
		public FriendInfo getFriendInfo() {
			return friendInfo;
		}

		/**
		 * <p>
		 * Set player ID.
		 * </p>
		 *
		 * @param playerID player ID
		 */
		public void setPlayerID(String playerID) {
			this.playerID = playerID;
		}

		/**
		 * <p>
		 * Get the player ID.
		 * </p>
		 *
		 * @return player ID of KakaoProfile.
		 */
		public String getPlayerID() {
			return playerID;
		}

		/**
		 * <p>
		 * Get the kakao game ID.
		 * </p>
		 *
		 * @return kakao game ID of KakaoProfile.
		 */
		public String getKakaoGameID() {
			return kakaoGameID;
		}

		/**
		 * <p>
		 * Set kakao user Id.
		 * </p>
		 *
		 * @param kakaoID kakao user Id
		 */
		public void setKakaoID(String kakaoID) {
			this.kakaoID = kakaoID;
		}

		/**
		 * <p>
		 * Get the kakao user Id.
		 * </p>
		 *
		 * @return kakao user Id of KakaoProfile.
		 */
		public String getKakaoID() {
			return kakaoID;
		}

		/**
		 * <p>
		 * Get the kakao user nickname.
		 * </p>
		 *
		 * @return kakao user nickname of KakaoProfile.
		 */
		public String getNickname() {
			return nickname;
		}

		/**
		 * <p>
		 * Get the kakao user profile image url.
		 * </p>
		 *
		 * @return kakao user profile image url of KakaoProfile.
		 */
		public String getProfileImageURL() {
			return profileImageURL;
		}
		
		/**
		 * <p>
		 * Get the hashed user key.
		 * </p>
		 * 
		 * @return hashed user key of KakaoProfile.
		 */
		public String getHashedUserKey() {
			return hashedUserKey;
		}

		/**
		 * <p>
		 * Get the block state of user message.
		 * </p>
		 * 
		 * @return true if blocks user message. false if allows user message.
		 */
		public boolean getMessageBlocked() {
			return messageBlocked;
		}

		/**
		 * <p>
		 * Get the supported device state of the user.
		 * </p>
		 * 
		 * @return true if the user's device is supported.
		 */
		public boolean getSupportedDevice() {
			return supportedDevice;
		}

		/**
		 * friendInfo, userProfile and kakaoGameID are left out of this text.
		 */
		@Override
		public String toString() {
			StringBuffer stringBuffer = new StringBuffer();
			stringBuffer.append("KakaoProfile{");
			stringBuffer.append("playerID=");
			stringBuffer.append(playerID);
			stringBuffer.append(",kakaoUserID=");
			stringBuffer.append(kakaoID);
			stringBuffer.append(",nickname=");
			stringBuffer.append(nickname);
			stringBuffer.append(",profileImageUrl=");
			stringBuffer.append(profileImageURL);
			stringBuffer.append(",hashedUserKey=");
			stringBuffer.append(hashedUserKey);
			stringBuffer.append(",messageBlocked=");
			stringBuffer.append(messageBlocked);
			stringBuffer.append(",supportedDevice=");
			stringBuffer.append(supportedDevice);
			stringBuffer.append("}");
			return stringBuffer.toString();
		}
	}

	/**
	 * <p>
	 * A class retrieving the profile.
	 * </p>
	 *
	 * @see KakaoProfile
	 */
	public static interface RequestMyProfileListener {
		/**
		 * <p>
		 * Call this method from the requestMyProfile method of the Kakao class.<br>
		 * Returned result object and information of Kakao user when called.
		 * </p>
		 *
		 * @param result result object
		 * @param profile information of Kakao user
		 */
		public void onReceived(Result result, KakaoProfile profile);
	}

	/**
	 * <p>
	 * {@link #requestMyProfile} can request information of user.<br>
	 * To use this method, call {@link Session#createSession} previously.
	 * </p>
	 * 
	 * @param listener listener for receive callback
	 */
	public static void requestMyProfile(final RequestMyProfileListener listener) {
		// METHOD_NAME is final so the anonymous proxy can capture it for its own log line.
		final String METHOD_NAME = "void Kakao.requestMyProfile()";
		
		String params = "Parameters"
				+ "\nlistener : " + listener;
		Log.APICalled(METHOD_NAME, params);
		
		Log.d(TAG, params);
		
		SessionImpl sessionImpl = SessionImpl.getInstance();	
		final Activity activity = sessionImpl.getActivity();
		// Without an Activity there is nowhere to post the callback and no Context for the
		// request, so the listener is called straight away on the calling thread with a failure
		// Result, not on the UI thread.
		if(activity == null) {
			Log.e(TAG, "Session.createSession(Activity activity) not called");
			
			Result result = new Result(196610, "Activity is null");
			
			KakaoProfile profile = new KakaoProfile();
			
			String returnValue = result.toString();
			returnValue += "\nprofile : " + profile;
			
			Log.d(TAG, "requestMyProfile_callback " + returnValue);
			Log.APICallback(METHOD_NAME, returnValue);
			
			if (listener != null) {
				// A fresh empty profile is handed to the listener rather than null, so callers can
				// read its getters without a null check; every field is null except messageBlocked
				// (false) and supportedDevice (true).
				listener.onReceived(result, new KakaoProfile());
			}
		} else {
			// The proxy logs the outcome before forwarding it, so the callback is logged even when
			// the caller passed a null listener.
			RequestMyProfileListener proxyListener = new RequestMyProfileListener() {
				
				@Override
				public void onReceived(final Result result, final KakaoProfile profile) {
					String returnValue = "Result : " + result;
					returnValue += "\nprofile : " + profile;
					
					Log.d(TAG, "requestMyProfile_callback " + returnValue);
					Log.APICallback(METHOD_NAME, returnValue);
					
					if(listener != null) {
						// deliver the callback on the UI thread
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								listener.onReceived(result, profile);
							}
						});
					}
				}
			};
			
			KakaoImpl kakaoImpl = SessionImpl.getInstance().getKakaoImpl();
			// The application Context is passed rather than the Activity, so the request does not
			// depend on the Activity for its Context; the Activity is kept only to post the
			// callback.
			kakaoImpl.requestMyProfile(activity.getApplicationContext(), proxyListener);
		}
	}


	/**
	 * <p>
	 * A class retrieving profiles.
	 * </p>
	 *
	 * @see KakaoProfile
	 */
	public static interface RequestFriendsListener {
		/**
		 * <p>
		 * Call this method from the requestFriends method of the Kakao class.<br>
		 * Returned result object and information of Kakao friend when called.
		 * </p>
		 *
		 * @param result result object
		 * @param appBuddyList list of information of a friend who installs Kakao application.
		 * @param buddyList list of information of all friends
		 */
		public void onReceived(Result result, List<KakaoProfile> appBuddyList, List<KakaoProfile> buddyList);
	}

	/**
	 * <p>
	 * {@link #requestFriends} can request information of the user's friends.<br>
	 * To use this method, call {@link Session#createSession} previously.
	 * </p>
	 * 
	 * @param listener listener for receive callback
	 */
	public static void requestFriends(final RequestFriendsListener listener) {
		final String METHOD_NAME = "void Kakao.requestFriends()";
		
		String params = "Parameters"
				+ "\nlistener : " + listener;
			Log.APICalled(METHOD_NAME, params);
			
			Log.d(TAG, params);
		
		SessionImpl sessionImpl = SessionImpl.getInstance();	
		final Activity activity = sessionImpl.getActivity();
		if(activity == null) {
			Log.e(TAG, "Session.createSession(Activity activity) not called");
			
			Result result = new Result(196610, "Activity is null");
			
			List<KakaoProfile> appBuddyList = new ArrayList<KakaoProfile>();
			List<KakaoProfile> buddyList = new ArrayList<KakaoProfile>();
			
			String returnValue = result.toString();
			returnValue += "\nappBuddyList : " + appBuddyList;
			returnValue += "\nbuddyList : " + buddyList;
			
			Log.d(TAG, "requestFriends_callback " + returnValue);
			Log.APICallback(METHOD_NAME, returnValue);
			
			// Empty lists, not null, are delivered on failure, so callers can iterate both lists
			// without a null check.
			if (listener != null) {
				listener.onReceived(result, appBuddyList, buddyList);
			}
		} else {
			// The proxy forwards both lists as received, with no copying or filtering, on the UI
			// thread.
			RequestFriendsListener proxyListener = new RequestFriendsListener() {
				@Override
				public void onReceived(final Result result, final List<KakaoProfile> appBuddyList, final List<KakaoProfile> buddyList) {
					String returnValue = "Result : " + result;
					returnValue += "\nappBuddyList : " + appBuddyList;
					returnValue += "\nbuddyList : " + buddyList;
					
					Log.d(TAG, "requestFriends_callback " + returnValue);
					Log.APICallback(METHOD_NAME, returnValue);
					
					if(listener != null) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								listener.onReceived(result, appBuddyList, buddyList);
							}
						});
					}
				}
			};
			
			KakaoImpl kakaoImpl = SessionImpl.getInstance().getKakaoImpl();
			kakaoImpl.requestFriends(activity.getApplicationContext(), proxyListener);
		}
	}


	/**
	 * <p>
	 * A result class executing sendMessage method.
	 * </p>
	 *
	 * @see #sendMessage
	 */
	public static interface SendMessageListener extends ResponseListener {
		/**
		 * <p>
		 * Do processing with the result when sendMessage method executed.
		 * </p>
		 *
		 * @param result result object
		 */
		public void onSend(Result result);
	}

	/**
	 * <p>
	 * {@link #sendMessage} can send a message to friend of user.<br>
	 * To use this method, call {@link Session#createSession} previously.
	 * </p>
	 * 
	 * @param receiver KakaoProfile of the message receiver
	 * @param templateID template id
	 * @param executeUrl executeUrl
	 * @param tags tags
	 * @param listener listener for receive callback
	 */
	public static void sendMessage(KakaoProfile receiver, String templateID, String executeUrl, Map<String, String> tags, final SendMessageListener listener) {
		final String METHOD_NAME = "void Kakao.sendMessage()";
		
		String params = "Parameters"
			+ "\nreceiver : " + receiver
			+ "\ntemplateID : " + templateID
			+ "\nexecuteUrl : " + executeUrl
			+ "\ntags : " + tags
			+ "\nlistener: " + listener;
		Log.APICalled(METHOD_NAME, params);
		
		Log.d(TAG, params);
		
		SessionImpl sessionImpl = SessionImpl.getInstance();	
		final Activity activity = sessionImpl.getActivity();
		if(activity == null) {
			Log.e(TAG, "Session.createSession(Activity activity) not called");
			
			Result result = new Result(196610, "Activity is null");
			
			String returnValue = result.toString();			
			Log.d(TAG, "sendMessage_callback " + returnValue);
			Log.APICallback(METHOD_NAME, returnValue);
			
			if (listener != null) {
				listener.onSend(result);
			}
		} else {
			SendMessageListener proxyListener = new SendMessageListener() {
				@Override
				public void onSend(final Result result) {
					String returnValue = result.toString();
					Log.d(TAG, "sendMessage_callback " + returnValue);
					Log.APICallback(METHOD_NAME, returnValue);

					if (listener != null) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								listener.onSend(result);
							}
						});
					}
				}
			};
			
			KakaoImpl kakaoImpl = SessionImpl.getInstance().getKakaoImpl();
			// The image argument is passed as null so both sendMessage overloads share the same
			// KakaoImpl entry point; the Bitmap overload supplies the image in this position.
			kakaoImpl.sendMessage(activity.getApplicationContext(), receiver, templateID, null, executeUrl, tags, proxyListener);
		}
	}

	/**
	 * <p>
	 * {@link #sendMessage} can send a message to friend of user.<br>
	 * To use this method, call {@link Session#createSession} previously.
	 * </p>
	 * 
	 * @param receiver KakaoProfile of the message receiver
	 * @param templateID template id
	 * @param image image directly (screenshot image)
	 * @param executeUrl link url
	 * @param tags tags
	 * @param listener listener for receive callback
	 */
	public static void sendMessage(KakaoProfile receiver, String templateID, Bitmap image, String executeUrl, Map<String, String> tags, final SendMessageListener listener) {
		final String METHOD_NAME = "void Kakao.sendMessage()";
		
		String params = "Parameters"
				+ "\nreceiver : " + receiver
				+ "\ntemplateID : " + templateID
				+ "\nimage : " + image
				+ "\nexecuteUrl : " + executeUrl
				+ "\ntags : " + tags
				+ "\nlistener: " + listener;
		Log.APICalled(METHOD_NAME, params);
		
		Log.d(TAG, params);
		
		SessionImpl sessionImpl = SessionImpl.getInstance();	
		final Activity activity = sessionImpl.getActivity();
		if(activity == null) {
			Log.e(TAG, "Session.createSession(Activity activity) not called");
			
			Result result = new Result(196610, "Activity is null");
			
			String returnValue = result.toString();			
			Log.d(TAG, "sendMessage_callback " + returnValue);
			Log.APICallback(METHOD_NAME, returnValue);
			
			if (listener != null) {
				listener.onSend(result);
			}
		} else {
			// Same flow as the overload without an image, except that the Bitmap is forwarded to
			// KakaoImpl.
			SendMessageListener proxyListener = new SendMessageListener() {
				@Override
				public void onSend(final Result result) {
					String returnValue = result.toString();
					Log.d(TAG, "sendMessage_callback " + returnValue);
					Log.APICallback(METHOD_NAME, returnValue);

					if (listener != null) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								listener.onSend(result);
							}
						});
					}
				}
			};
						
			KakaoImpl kakaoImpl = SessionImpl.getInstance().getKakaoImpl();
			kakaoImpl.sendMessage(activity.getApplicationContext(), receiver, templateID, image, executeUrl, tags, proxyListener);
		}
	}

	/**
	 * Callback for both postStory overloads; onPost runs on the UI thread unless the session has
	 * no Activity.
	 */
	public static interface PostStoryListener extends ResponseListener {
		public void onPost(Result result);
	}

	/**
	 * Posts an image and message. Without a session Activity the listener gets a failure Result at
	 * once on the calling thread.
	 */
	public static void postStory(Bitmap image, String message, String executeUrl, final PostStoryListener listener) {
		final String METHOD_NAME = "void Kakao.postStory()";
		
		String params = "Parameters"
			+ "\nimage : " + image
			+ "\nmessage : " + message
			+ "\nexecuteUrl: " + executeUrl
			+ "\nlistener: " + listener;
		Log.APICalled(METHOD_NAME, params);
		
		Log.d(TAG, params);
		
		SessionImpl sessionImpl = SessionImpl.getInstance();	
		final Activity activity = sessionImpl.getActivity();
		if(activity == null) {
			Log.e(TAG, "Session.createSession(Activity activity) not called");

			Result result = new Result(196610, "Activity is null");

			String returnValue = result.toString();			
			Log.d(TAG, "postStory_callback " + returnValue);
			Log.APICallback(METHOD_NAME, returnValue);

			if (listener != null) {
				listener.onPost(result);
			}
		} else {
			PostStoryListener proxyListener = new PostStoryListener() {
				@Override
				public void onPost(final Result result) {

					String returnValue = result.toString();			
					Log.d(TAG, "postStory_callback " + returnValue);
					Log.APICallback(METHOD_NAME, returnValue);

					if (listener != null) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								listener.onPost(result);
							}
						});
					}
				}
			};

			KakaoImpl kakaoImpl = SessionImpl.getInstance().getKakaoImpl();
			// This variant passes the Activity itself, not the application Context, because the
			// image story post is handed an Activity.
			kakaoImpl.postStory(activity, image, message, executeUrl, proxyListener);
		}
	}

	/**
	 * Posts a story from a template id and content string; the failure path matches the image
	 * variant.
	 */
	public static void postStory(String templateID, String content, final PostStoryListener listener) {
		final String METHOD_NAME = "void Kakao.postStory()";
		
		String params = "Parameters"
			+ "\ntemplateID : " + templateID
			+ "\ncontent : " + content
			+ "\nlistener: " + listener;
		Log.APICalled(METHOD_NAME, params);
		
		Log.d(TAG, params);
		
		SessionImpl sessionImpl = SessionImpl.getInstance();	
		final Activity activity = sessionImpl.getActivity();
		if(activity == null) {
			Log.e(TAG, "Session.createSession(Activity activity) not called");
			
			Result result = new Result(196610, "Activity is null");
			
			String returnValue = result.toString();			
			Log.d(TAG, "postStory_callback " + returnValue);
			Log.APICallback(METHOD_NAME, returnValue);

			if (listener != null) {
				listener.onPost(result);
			}
		} else {			
			PostStoryListener proxyListener = new PostStoryListener() {
				@Override
				public void onPost(final Result result) {

					String returnValue = result.toString();			
					Log.d(TAG, "postStory_callback " + returnValue);
					Log.APICallback(METHOD_NAME, returnValue);

					if (listener != null) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								listener.onPost(result);
							}
						});
					}
				}
			};

			KakaoImpl kakaoImpl = SessionImpl.getInstance().getKakaoImpl();
			// This template variant passes no Context at all; the Activity is used only to post
			// the callback on the UI thread.
			kakaoImpl.postStory(templateID, content, proxyListener);
		}
	}

	/**
	 * <p>
	 * Returns the execution url for sendMessage.<br>
	 * This implementation always returns null.
	 * </p>
	 * 
	 * @return execution url for sendMessage
	 */
	public static String getExecuteUrl() {
		String methodName = "String Kakao.getExecuteUrl()";
		// null is passed because this method takes no parameters to log.
		Log.APICalled(methodName, null);
		
		String executeUrl = null;
		String returnValue = "executeUrl : " + executeUrl;
		Log.d(TAG, returnValue);

		Log.APIReturn(methodName, returnValue);
	    return executeUrl;
	}

	/**
	 * <p>
	 * A result class executing unregister method.
	 * </p>
	 *
	 * @see #unregister
	 */
	public static interface UnregisterListener extends ResponseListener {
		/**
		 * <p>
		 * Do processing with the result when unregister method executed.
		 * </p>
		 *
		 * @param result result object
		 */
		public void onUnregister(Result result);
	}

	/**
	 * <p>
	 * {@link #unregister} can process withdrawal.<br>
	 * To use this method, call {@link Session#createSession} previously.
	 * </p>
	 * 
	 * @param listener listener for receive callback
	 */
	public static void unregister(final UnregisterListener listener) {
		final String METHOD_NAME = "void Kakao.unregister()";
			
		String params = "Parameters"
				+ "\nlistener : " + listener;
		Log.APICalled(METHOD_NAME, params);
		
		Log.d(TAG, params);
		
		SessionImpl sessionImpl = SessionImpl.getInstance();	
		final Activity activity = sessionImpl.getActivity();
		if(activity == null) {
			Log.e(TAG, "Session.createSession(Activity activity) not called");
			
			Result result = new Result(196610, "Activity is null");
			
			String returnValue = result.toString();			
			Log.d(TAG, "unregister_callback " + returnValue);
			Log.APICallback(METHOD_NAME, returnValue);
			
			if (listener != null) {
				listener.onUnregister(result);
			}
		} else {
			UnregisterListener proxyListener = new UnregisterListener() {
				
				@Override
				public void onUnregister(final Result result) {
					String returnValue = result.toString();			
					Log.d(TAG, "unregister_callback " + returnValue);
					Log.APICallback(METHOD_NAME, returnValue);
					
					if (listener != null) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								listener.onUnregister(result);
							}
						});
					}
				}
			};
			
			KakaoImpl kakaoImpl = SessionImpl.getInstance().getKakaoImpl();
			// The result is forwarded through the proxy, so the caller's listener runs on the UI
			// thread.
			kakaoImpl.unregister(activity.getApplicationContext(), proxyListener);
		}
	}
	
	/**
	 * Returns null when no KakaoImplVer1 instance exists; otherwise it delegates to that instance.
	 */
	public static com.kakao.api.Kakao getKakao() {
		KakaoImplVer1 kakaoImplVer1 = KakaoImplVer1.getInstance();
		
		if(kakaoImplVer1 == null) {
			return null;
		} else {
			return kakaoImplVer1.getKakao();
		}
	}
	
	/**
	 * There is no Activity check here, unlike the request methods; the token comes straight from
	 * the session's KakaoImpl.
	 */
	public static String getAccessToken() {
		// Whatever KakaoImpl returns is passed through unchanged, including null.
		return SessionImpl.getInstance().getKakaoImpl().getAccessToken();
	}
	
	/**
	 * Callback for invitation event requests; it receives the sender data and the event list
	 * together.
	 */
	public static interface RequestInvitationEventListListener extends ResponseListener {
		public void onReceived(Result result, InvitationSender invitationSender, List<InvitationEvent> invitationEventList);
	}
	
	/**
	 * Invitation data for the sending user. Without JSON, invitationURL is null and the count is
	 * 0.
	 */
	public static class InvitationSender {
		private String invitationURL;
		private int totalReceiversCount;
		
		public InvitationSender() {}
		
		public InvitationSender(JSONObject json) {
			// json must not be null; json.toString() is called before any field is read.
			Log.v(TAG, "json = " + json.toString());
			
			this.invitationURL = json.optString("invitation_url");
			// A missing or non-numeric count becomes 0.
			this.totalReceiversCount = json.optInt("total_receivers_count", 0);
		}
		
		public void setInvitationURL(String invitationURL) {
			this.invitationURL = invitationURL;
		}
		
		public String getInvitationURL() {
			return this.invitationURL;
		}
		
		public void setTotalReceiversCount(int count) {
			this.totalReceiversCount = count;
		}
		
		public int getTotalReceiversCount() {
			return this.totalReceiversCount;
		}
		
		@Override
		public String toString() {
			StringBuffer stringBuffer = new StringBuffer();
			stringBuffer.append("KakaoProfile{");
			stringBuffer.append("invitationURL=");
			stringBuffer.append(this.invitationURL);
			stringBuffer.append(",totalReceiversCount=");
			stringBuffer.append(this.totalReceiversCount);
			stringBuffer.append("}");
			
			return stringBuffer.toString();
		}
	}
	
	/**
	 * One invitation event as read from JSON. Rewards and timestamps are kept as plain strings.
	 */
	public static class InvitationEvent {
		private String eventID;
		private int maxSenderRewardCount;
		private String startsAt;
		private String endsAt;
		private String senderReward;
		private String receiverReward;
		
		public InvitationEvent() {}
		
		public InvitationEvent(JSONObject json) {
			Log.v(TAG, "json = " + json.toString());
			
			this.eventID = json.optString("id");
			// A missing count becomes 0, and the date and reward fields are kept as the raw
			// strings from the JSON, with no parsing.
			this.maxSenderRewardCount = json.optInt("max_sender_rewards_count", 0);
			this.startsAt = json.optString("starts_at");
			this.endsAt = json.optString("ends_at");
			this.senderReward = json.optString("sender_reward");
			this.receiverReward = json.optString("receiver_reward");
		}
		
		public void setEventID(String eventID) {
			this.eventID = eventID;
		}
		
		public String getEventID() {
			return this.eventID;
		}
		
		public void setMaxSenderRewardCount(int maxSenderRewardCount) {
			this.maxSenderRewardCount = maxSenderRewardCount;
		}
		
		public int getMaxSenderRewardCount() {
			return this.maxSenderRewardCount;
		}
		
		public void setStartsAt(String startsAt) {
			this.startsAt = startsAt;
		}
		
		public String getStartsAt() {
			return this.startsAt;
		}
		
		public void setEndsAt(String endsAt) {
			this.endsAt = endsAt;
		}
		
		public String getEndsAt() {
			return this.endsAt;
		}
		
		public void setSenderReward(String senderReward) {
			this.senderReward = senderReward;
		}
		
		public String getSenderReward() {
			return this.senderReward;
		}
		
		public void setReceiverReward(String receiverReward) {
			this.receiverReward = receiverReward;
		}
		
		public String getReceiverReward() {
			return this.receiverReward;
		}
		
		@Override
		public String toString() {
			StringBuffer stringBuffer = new StringBuffer();
			stringBuffer.append("KakaoProfile{");
			stringBuffer.append("eventID=");
			stringBuffer.append(this.eventID);
			stringBuffer.append(",maxSenderRewardCount=");
			stringBuffer.append(this.maxSenderRewardCount);
			stringBuffer.append(",startsAt=");
			stringBuffer.append(this.startsAt);
			stringBuffer.append(",endsAt=");
			stringBuffer.append(this.endsAt);
			stringBuffer.append(",senderReward=");
			stringBuffer.append(this.senderReward);
			stringBuffer.append(",receiverReward=");
			stringBuffer.append(this.receiverReward);
			stringBuffer.append("}");
			
			return stringBuffer.toString();
		}
	}


	public static interface RequestInviterListener extends ResponseListener {
		public void onReceived(Result result, Inviter inviter);
	}

	/**
	 * Data about the user who sent the invitation, taken from one JSON object that may contain a
	 * nested event.
	 */
	public static class Inviter {
		private String eventID;
		private String receiverReward;
		private String invitationURL;
		private String kakaoID;
		private String nickname;
		private String profileImageURL;
		private int totalReceiversCount;

		public Inviter() {}

		public Inviter(JSONObject json) {
			Log.d(TAG, "json = " + json.toString());

			// Event fields are read only when the nested "invitation_event" object exists; without
			// it eventID and receiverReward stay null, while the other String fields fall back to
			// empty strings.
			JSONObject inviteEvent = json.optJSONObject("invitation_event");
			if (inviteEvent != null) {
				this.eventID = inviteEvent.optString("id");
				this.receiverReward = inviteEvent.optString("receiver_reward");
			}

			this.invitationURL = json.optString("invitation_url");
			// A missing "user_id" yields "0".
			this.kakaoID = Long.toString(json.optLong("user_id"));
			this.nickname = json.optString("nickname");
			this.profileImageURL = json.optString("profile_image_url");
			this.totalReceiversCount = json.optInt("total_receivers_count", 0);
		}
		
		public void setEventID(String eventID) {
			this.eventID = eventID;
		}
		
		public String getEventID() {
			return this.eventID;
		}
		
		public void setReceiverReward(String receiverReward) {
			this.receiverReward = receiverReward;
		}
		
		public String getReceiverReward() {
			return this.receiverReward;
		}
		
		public void setInvitationURL(String invitationURL) {
			this.invitationURL = invitationURL;
		}
		
		public String getInvitationURL() {
			return this.invitationURL;
		}
		
		public void setKakaoID(String kakaoID) {
			this.kakaoID = kakaoID;
		}
		
		public String getKakaoID() {
			return this.kakaoID;
		}
		
		public void setNickname(String nickname) {
			this.nickname = nickname;
		}
		
		public String getNickname() {
			return this.nickname;
		}
		
		public void setProfileImageURL(String imageURL) {
			this.profileImageURL = imageURL;
		}
		
		public String getProfileImageURL() {
			return this.profileImageURL;
		}

		public void setTotalReceiversCount(int count) {
			this.totalReceiversCount = count;
		}

		public int getTotalReceiversCount() {
			return this.totalReceiversCount;
		}

		@Override
		public String toString() {
			StringBuffer stringBuffer = new StringBuffer();
			stringBuffer.append("KakaoProfile{");
			stringBuffer.append("kakaoUserID=");
			stringBuffer.append(this.kakaoID);
			stringBuffer.append(",nickname=");
			stringBuffer.append(this.nickname);
			stringBuffer.append(",profileImageUrl=");
			stringBuffer.append(this.profileImageURL);
			stringBuffer.append(",eventID=");
			stringBuffer.append(this.eventID);
			stringBuffer.append(",receiverReward=");
			stringBuffer.append(this.receiverReward);
			stringBuffer.append(",invitationURL=");
			stringBuffer.append(this.invitationURL);
			stringBuffer.append(",totalReceiversCount=");
			stringBuffer.append(this.totalReceiversCount);
			stringBuffer.append("}");
			
			return stringBuffer.toString();
		}
	}
	
	public static interface RequestAcceptedInviteesListener extends ResponseListener {
		public void onReceived(Result result, List<Invitee> inviteeList);
	}
	
	/**
	 * One invitee who accepted an invitation. The reward states are plain strings taken from the
	 * JSON.
	 */
	public static class Invitee {
		private String kakaoID;
		private String nickname;
		private String profileImageURL;
		private String senderRewardState;
		private String receiverRewardState;
		private String senderReward;
		private String createAt;
		
		public Invitee() {}
		
		public Invitee(JSONObject json) {
			Log.d(TAG, "json = " + json.toString());
			
			// A missing "user_id" yields "0"; the other fields become empty strings when absent.
			this.kakaoID = Long.toString(json.optLong("user_id"));
			this.nickname = json.optString("nickname");
			this.profileImageURL = json.optString("profile_image_url");
			this.senderRewardState = json.optString("sender_reward_state");
			this.receiverRewardState = json.optString("receiver_reward_state");
			this.senderReward = json.optString("sender_reward");
			this.createAt = json.optString("created_at");
		}
		
		public void setKakaoID(String kakaoID) {
			this.kakaoID = kakaoID;
		}
		
		public String getKakaoID() {
			return this.kakaoID;
		}
		
		public void setNickname(String nickname) {
			this.nickname = nickname;
		}
		
		public String getNickname() {
			return this.nickname;
		}
		
		public void setProfileImageURL(String imageURL) {
			this.profileImageURL = imageURL;
		}
		
		public String getProfileImageURL() {
			return this.profileImageURL;
		}
		
		public void setSenderRewardState(String senderRewardState) {
			this.senderRewardState = senderRewardState;
		}
		
		public String getSenderRewardState() {
			return this.senderRewardState;
		}
		
		public void setReceiverRewardState(String receiverRewardState) {
			this.receiverRewardState = receiverRewardState;
		}
		
		public String getReceiverRewardState() {
			return this.receiverRewardState;
		}
		
		public void setSenderReward(String senderReward) {
			this.senderReward = senderReward;
		}
		
		public String getSenderReward() {
			return this.senderReward;
		}
		
		public void setCreateAt(String createAt) {
			this.createAt = createAt;
		}
		
		public String getCreateAt() {
			return this.createAt;
		}
		
		@Override
		public String toString() {
			StringBuffer stringBuffer = new StringBuffer();
			stringBuffer.append("KakaoProfile{");
			stringBuffer.append("kakaoUserID=");
			stringBuffer.append(this.kakaoID);
			stringBuffer.append(",nickname=");
			stringBuffer.append(this.nickname);
			stringBuffer.append(",profileImageURL=");
			stringBuffer.append(this.profileImageURL);
			stringBuffer.append(",senderRewardState=");
			stringBuffer.append(this.senderRewardState);
			stringBuffer.append(",receiverRewardState=");
			stringBuffer.append(this.receiverRewardState);
			stringBuffer.append(",senderReward=");
			stringBuffer.append(this.senderReward);
			stringBuffer.append(",createAt=");
			stringBuffer.append(this.createAt);
			stringBuffer.append("}");
			
			return stringBuffer.toString();
		}
	}
}
