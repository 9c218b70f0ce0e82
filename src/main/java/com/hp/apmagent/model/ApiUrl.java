/*
 * Builds REST endpoint URLs from an integer API id. It joins the base URL from LighthouseUtils
 * with a fixed path and with the auth token or device and job ids passed as varargs. One
 * process-wide instance holds the application context needed to read the base URL.
 */
package com.hp.apmagent.model;

import android.content.Context;
import android.util.SparseArray;

import com.hp.util.Logger;
import com.hp.apmagent.utils.LighthouseUtils;

import java.net.URLEncoder;

/**
 * The ApiUrl class is used to get the the api url path
 * 
 * 
 */
public class ApiUrl {

	/**
	 * An instance field, unlike the static tags in the other classes, though there is only ever
	 * one instance.
	 */
	private final String TAG = ApiUrl.class.getSimpleName();

	/**
	 * These ids are the case labels in getApiUrl. Any other value reaches the default branch and
	 * returns null.
	 */
	public static final int   API_VERSION                       		= 0;

    public static final int 	API_PROVISIONING					  = 1;

    public static final int 	API_SIGN_IN							  = 2;

    public static final int 	API_REGISTER_DEVICE                  	= 3;

    public static final int 	API_AUTHETICATE_DEVICE              	= 4;

    public static final int 	API_GET_JOBS                          	= 5;
    
    public static final int 	API_PUT_JOBS                          	= 6;
    
    public static final int 	API_UPDATE_EVENT                    	= 7;
    
    public static final int 	API_UNEROLL_DEVICE                    	= 8;
    
    public static final int 	API_NEWPROVISION                    	= 9;
    
    public static final int 	API_GET_USER_REGION                    	= 10;
    
    public static final int 	API_DOWNLOAD_SSL_PINSET_CONFIG			= 11;
    		

	/**
	 * Stores the application context, which lives as long as the process, not the context the
	 * caller passed in.
	 */
	private Context mContext;
    
    // API/url host id and actual url
	private static SparseArray<String> mApiHostMap;
	private static ApiUrl sInstance;
	
	private ApiUrl(Context context) {
		this.mContext = context.getApplicationContext();
	}

	/** Returns the instance of the ApiUrl */
	public synchronized static ApiUrl getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new ApiUrl(context);
		}
		if(mApiHostMap == null) {
            mApiHostMap = new SparseArray<String>();
        }
		return sInstance;
	}
	
	/**
	 * Returns the API URL based upon the request ID 
	 * 
	 * @param apiId
	 *            - A unique Id
	 *            
	 * @param data
	 *            - optional auth token or device/job ids
	 * @return URL
	 */
	public String getApiUrl(final int apiId, String... data) {
		Logger.debug(TAG, "getApiUrl() data::" + data);
		String apiUrl = null;
	
		// Missing varargs leave these values empty. For example, API_PROVISIONING with no token
		// yields base + "/api/v1.1/devices/provision?auth_token=" with nothing after the equals
		// sign.
		String authToken = "";
		String deviceId = "";
		String jobId = "";
		
		// Get the Lighthouse base_url 
		String baseUrl = LighthouseUtils.getBaseUrl(mContext);
		
		switch (apiId) {
		
		case API_VERSION:
			apiUrl = baseUrl + "/" + "api/versions";
			break;
			
		case API_PROVISIONING:

			if(data != null && data.length > 0) {
				authToken = data[0];
			}
			apiUrl = baseUrl + "/" + "api/v1.1/devices/provision" + "?auth_token=" + authToken;
			break;
		case API_SIGN_IN:
			apiUrl = baseUrl + "/" + "api/v1.1/users/sign_in.json";
			break;
		case API_REGISTER_DEVICE:

			if(data != null && data.length > 0) {
				authToken = data[0];
			}
			apiUrl = baseUrl + "/" + "api/v1.1/devices" + "?auth_token=" + authToken;
			break;
		case API_AUTHETICATE_DEVICE:
			apiUrl = baseUrl + "/" + "api/2.0/devices/authenticate";
			break;
			
		// The device id is inserted as given. For example, "d1" gives base +
		// "/api/v1.1/devices/d1/jobs".
		case API_GET_JOBS:
			if(data != null && data.length > 0) {
				Logger.debug(TAG, "data[0]::" + data[0]);
				deviceId = data[0];
			}
			apiUrl = baseUrl + "/" + "api/v1.1/devices/" +  deviceId  + "/jobs";
			break;
			
		// This case needs the device id first and the job id second. Only the device id is
		// URL-encoded, with the one-argument URLEncoder.encode, which uses the platform default
		// charset. For example, ("a b", "42") gives ".../devices/a+b/jobs/42".
		case API_PUT_JOBS:
			
			if(data != null && data.length > 1) {
				deviceId = data[0];
				jobId = data[1];
			} else {
				deviceId = null;
				jobId = null;
			}
			apiUrl = baseUrl + "/" + "api/v1.1/devices/" + URLEncoder.encode(deviceId)  + "/jobs" + "/" + jobId;
			break;
			
		case API_UPDATE_EVENT:
			if(data != null && data.length > 0) {
				deviceId = data[0];
			}
			apiUrl = baseUrl + "/" + "api/v1.1/devices/" +  deviceId  + "/events";
			break;
			
        // Uses the api/v1 provision path, whereas API_PROVISIONING uses api/v1.1.
        case API_NEWPROVISION:
	
        	if(data != null && data.length > 0) {
			   authToken = data[0];
		   }
		   apiUrl = baseUrl + "/" + "api/v1/devices/provision" + "?auth_token=" + authToken;
		   break;
        case API_UNEROLL_DEVICE :
    		if(data != null && data.length > 0) {
    			authToken = data[0];
    		}
    		apiUrl = baseUrl + "/" + "api/v1.1/devices/unenroll" + "?auth_token=" + authToken;
    		break;
        // The device id becomes the last path segment of the location-registry URL.
        case API_GET_USER_REGION :
            if(data != null && data.length > 0) {
            	deviceId = data[0];
            }
            apiUrl = baseUrl + "/" + "api/location-registry/v1/locations" + "/"+deviceId;
            Logger.debug(TAG, "GET USER REGION url ="+apiUrl);
            break;
        // Returns a fixed absolute URL and ignores both baseUrl and data.
        case API_DOWNLOAD_SSL_PINSET_CONFIG :
            apiUrl = "https://downloads.vendor.example/production/android";
            break;

		default:
			break;
		}
		
		return apiUrl;
	}
	
	/** Sets the API URL  */
	public void setApiUrl(final int apiId, String apiURL) {
		mApiHostMap.put(apiId, apiURL);
	}
}
