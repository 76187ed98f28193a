/*
 * Answers diagnostic commands through ContentProvider.insert, using the URI path as the command
 * and the returned Uri as the reply. insert matches six paths case-insensitively. They report SDK
 * and library versions, dump the XML and custom configuration, read or clear the trace log, or
 * store or clear a custom configuration. Text reports are Base64-encoded and wrapped with
 * Uri.parse, while the set and reset commands answer with plain status text. query and getType
 * return null, delete and update return -1, and the custom configuration is kept through
 * SessionDataManager.
 */
package net.zalvovan.contentProvider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.lang.reflect.Method;

import net.zalvovan.impl.LogImpl;
import net.zalvovan.impl.SessionDataManager;

import org.xmlpull.v1.XmlPullParser;

public class ZalvovanContentProvider extends ContentProvider {
	private String TAG = "ZalvovanContentProvider";
	
    /**
     * Matched against uri.getPath() with equalsIgnoreCase, so /SDKVERSION/GET also matches.
     */
    private final String CONFIGURATION_RESET = "/configuration/reset";
	private final String CONFIGURATION_SET = "/configuration/set";
    private final String CONFIGURATION_GET = "/configuration/get";
    private final String SDKVERSION_GET = "/sdkVersion/get";
    private final String TRACELOG_GET = "/traceLog/get";

    private final String TRACELOG_RESET = "/traceLog/reset";

	@Override
	public boolean onCreate() {
		return false;
	}
	
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }
	
    @Override
    public String getType(Uri uri) {
        return null;
    }
    
    /**
     * Builds newline-separated key:value lines: SDK version, gameCode, packageName, versionCode
     * and versionName, then one line per library found. Configuration is given this provider's
     * context first if it has none, so it has one before getSDKVersion and getGameCode are called.
     */
    private Uri makeSDKVersionUri() {
    	Context context = getContext();
    	if(net.zalvovan.Configuration.getContext() == null) {
    		Log.w(TAG, "Configuration.getContext is null");
			net.zalvovan.Configuration.setContext(context);
		}
    	StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("netmarbles:");
		stringBuilder.append(net.zalvovan.Configuration.getSDKVersion());
		stringBuilder.append("\ngameCode:");
		stringBuilder.append(net.zalvovan.Configuration.getGameCode());
		
    	try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			stringBuilder.append("\npackageName:");
			stringBuilder.append(pi.packageName);
			stringBuilder.append("\nversionCode:");
			stringBuilder.append(String.valueOf(pi.versionCode));
			stringBuilder.append("\nversionName:");
			stringBuilder.append(String.valueOf(pi.versionName));
		} catch (Exception e) {
			System.out.println("versionName Fail - " + e.getMessage());
		}

    	// IAP (빌링)
    	try {
            Class<?> iapClass = Class.forName("net.zalvovan.m.billing.raven.refer.IAP");
            Method getVersionMethod = iapClass.getDeclaredMethod("getVersion");
            String iapVersion = (String) getVersionMethod.invoke(null);
            stringBuilder.append("\nIAP:");
            stringBuilder.append(iapVersion);
        } catch (Exception e) {
        }

		// 네이버
		try {
			Class.forName(net.zalvovan.Channel.Naver.getPackageName());
			stringBuilder.append("\nnaver:");
			stringBuilder.append("4.1.4.1");
		} catch (ClassNotFoundException e) {
		}

		// 카카오
		try {
			Class.forName(net.zalvovan.Channel.Kakao.getPackageName());
			stringBuilder.append("\nkakao:");
			stringBuilder.append("1.3.2");
		} catch (ClassNotFoundException e) {
		}

		// GooglePlus
		try {
			Class.forName(net.zalvovan.Channel.GooglePlus.getPackageName());
			int playServicesVersionResId = net.zalvovan.util.Utils.getResourceId(context, "integer", "google_play_services_version");
			// A resource id of 0 means the google_play_services_version integer was not found, so
			// no googlePlus line is written.
			if (playServicesVersionResId != 0) {
				stringBuilder.append("\ngooglePlus:");
				stringBuilder.append(context.getResources().getInteger(playServicesVersionResId));
			}
		} catch (ClassNotFoundException e) {
		}

		// 페이스북
		try {
			Class.forName(net.zalvovan.Channel.Facebook.getPackageName());
			stringBuilder.append("\nfacebook:");
			stringBuilder.append(com.facebook.Settings.getSdkVersion());
		} catch (ClassNotFoundException e) {
		}

		// 트위터
		try {
			Class.forName(net.zalvovan.Channel.Twitter.getPackageName());
			stringBuilder.append("\ntwitter:");
			stringBuilder.append(com.twitter.sdk.android.Twitter.getInstance().getVersion());
		} catch (ClassNotFoundException e) {
		}

		net.zalvovan.Log.v(TAG, "sdk version : " + stringBuilder);
		// Base64.DEFAULT inserts line breaks into long output, so the encoded text can span
		// several lines. getBytes uses the platform default charset.
		return Uri.parse(Base64.encodeToString(stringBuilder.toString().getBytes(), Base64.DEFAULT));
    }
    
    /**
     * Flattens elements into name=text lines. Start tags named properties (any case) are skipped.
     * Every other start tag begins a new line with its name and =, and text events are appended to
     * the current line. End tags are ignored, so
     * <properties><zone>real</zone><useLog>true</useLog></properties> gives zone=real, then
     * useLog=true on the next line. On a parse error, the text gathered so far is still returned.
     */
    private String loadXml(XmlPullParser xmlParser) {
		StringBuilder stringBuilder = new StringBuilder();
		try {
            int eventType = xmlParser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                	String tagName = xmlParser.getName();
                	if (tagName.equalsIgnoreCase("properties")) {
                		eventType = xmlParser.next();
                		continue;
                	}
                	if(stringBuilder.length() != 0) {
                		stringBuilder.append("\n");
                	}
                	stringBuilder.append(tagName);
                	stringBuilder.append("=");
                } else if (eventType == XmlPullParser.TEXT) {
                	stringBuilder.append(xmlParser.getText());
                }

                eventType = xmlParser.next();
            }
        } catch (Exception e) {
        	net.zalvovan.Log.w(TAG, "nmconfiguration.xml file parsing fail.");
            e.printStackTrace();
        }
		return stringBuilder.toString();
	}
    
    private Uri makeConfigurationUri() {
    	Context context = getContext();
		StringBuilder stringBuilder = new StringBuilder();
		
		stringBuilder.append("at res/xml/nmconfiguration.xml\n\n");

		int resourceId = context.getResources().getIdentifier("nmconfiguration", "xml", context.getPackageName());
		// getIdentifier returns 0 when nmconfiguration.xml is absent. The reply then holds only
		// the header and any custom configuration.
		if(resourceId == 0) {
			net.zalvovan.Log.e(TAG, "res/xml/nmconfiguration.xml file is not found.");
		} else {
			XmlResourceParser xmlParser = context.getResources().getXml(resourceId);
			stringBuilder.append(loadXml(xmlParser));
			xmlParser.close();
		}
		
		String customConfigurationValue = SessionDataManager.getCustomConfiguration(context);
		if (!TextUtils.isEmpty(customConfigurationValue)) {
			stringBuilder.append("\n\nat custom configuration\n\n");
	        // The stored custom value keeps & between pairs, so a=1&b=2 is shown as a=1 and b=2 on
	        // separate lines.
	        stringBuilder.append(customConfigurationValue.replaceAll("&", "\n"));
		}

		return Uri.parse(Base64.encodeToString(stringBuilder.toString().getBytes(), Base64.DEFAULT));
	}

    private Uri getTraceLog() {
    	try {
			String traceLog = LogImpl.getInstance().readTraceLog(getContext());
			return Uri.parse(Base64.encodeToString(traceLog.getBytes(), Base64.DEFAULT));
		} catch (Exception e) {
			e.printStackTrace();
			return Uri.parse(Base64.encodeToString(e.getMessage().getBytes(), Base64.DEFAULT));
		}
    }

    private Uri resetTraceLog() {
    	// Passing null to writeTraceLog is the reset. The reply is the literal Success, not
    	// Base64.
    	LogImpl.getInstance().writeTraceLog(getContext(), null);
        return Uri.parse("Success");
    }

	private Uri setConfiguration(String data) {
		net.zalvovan.Log.v(TAG, "data : " + data);
		Uri uri;
		if (TextUtils.isEmpty(data)) {
			net.zalvovan.Log.w(TAG, "data is null or empty");
			uri = Uri.parse("Fail. cause of data is null or empty");
		} else if (!data.contains("zone") || !data.contains("useLog") || !data.contains("useTraceLog")) {
			net.zalvovan.Log.w(TAG, "data is wrong : " + data);
			uri = Uri.parse("Fail. cause of data is wrong : " + data);
		} else {
			SessionDataManager.setCustomConfiguration(getContext(), data);
			uri = Uri.parse("Success");
		}
		return uri;
	}

	private Uri resetConfiguration() {
		// Storing null is the reset; makeConfigurationUri omits the custom section whenever the
		// stored value reads back empty.
		SessionDataManager.setCustomConfiguration(getContext(), null);
		return Uri.parse("Success");
	}

	@Override
    public Uri insert(Uri uri, ContentValues values) {
		Uri resultUri = null;
		// Same context setup as makeSDKVersionUri, done for every command so Configuration has a
		// context whichever path is requested.
		if(net.zalvovan.Configuration.getContext() == null) {
			Log.w(TAG, "Configuration.getContext is null");
			net.zalvovan.Configuration.setContext(getContext());
		}
        
    	if(uri == null) {
    		net.zalvovan.Log.w(TAG, "uri is null");
    	} else {
    		String path = uri.getPath();
    		net.zalvovan.Log.d(TAG, "path " + path);
    		
    		if(TextUtils.isEmpty(path)) {
        		net.zalvovan.Log.w(TAG, "path is null or emphy");
        	} else if(path.equalsIgnoreCase(SDKVERSION_GET)) {
        		net.zalvovan.Log.v(TAG, "Request get sdkVersion");
        		resultUri = makeSDKVersionUri();
        	} else if(path.equalsIgnoreCase(CONFIGURATION_GET)) {
        		net.zalvovan.Log.v(TAG, "Request get congifuration");
        		resultUri = makeConfigurationUri();
            } else if(path.equalsIgnoreCase(TRACELOG_GET)) {
                net.zalvovan.Log.v(TAG, "Request get traceLog");
                resultUri = getTraceLog();
            } else if(path.equalsIgnoreCase(CONFIGURATION_RESET)) {
        		net.zalvovan.Log.v(TAG, "Request congifuration reset");
        		resultUri = resetConfiguration();
            } else if(path.equalsIgnoreCase(TRACELOG_RESET)) {
                net.zalvovan.Log.v(TAG, "Request traceLog reset");
                resultUri = resetTraceLog();
            } else if(path.equalsIgnoreCase(CONFIGURATION_SET)) {
				net.zalvovan.Log.v(TAG, "Request set congifuration");
				// getQuery returns the decoded query, e.g. zone=dev&useLog=true&useTraceLog=false
				// for /configuration/set?zone=dev&useLog=true&useTraceLog=false.
				String data = uri.getQuery();
				resultUri = setConfiguration(data);
			}
        }
        
        // Null when the uri or path is missing or the path matches no command.
        return resultUri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return -1;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return -1;
    }
}
