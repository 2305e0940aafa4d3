package com.norrelio.adapi.client;

import com.norrelio.adapi.util.RESTApiCallbackInterface;
import com.norrelio.adapi.util.RESTApiUtil;

import org.json.JSONObject;

public class AdapiContext {
	protected String mHost = "http://localhost";
	protected String mPort = "8080";
	
	public enum GrantType {
		NONE,
		AUTO,
		PASSWORD,
		CLIENT_CREDENTIALS,
		REFRESH_TOKEN,
		ACCESS_TOKEN
	};
	
	public class GrantTypeNotResolvedException extends Exception {
		public GrantTypeNotResolvedException() {
		}
		
		public GrantTypeNotResolvedException(String message) {
			super(message);
		}
	};
	
	protected RESTApiUtil mApiUtil = new RESTApiUtil(mHost,mPort);
	public String mResponseString;
	
	protected GrantType mGrantType;
	
	protected GrantType mEffectiveGrantType;
	protected String mClientId;
	protected String mClientSecret;
	protected String mRefreshToken;
	protected String mUsername;
	protected String mPassword;
	protected String mAccessToken;
	
	protected AdapiContext() {
		loadFromPreferences();
	}
	
	protected void loadFromPreferences() {
		mGrantType = GrantType.AUTO;
		mEffectiveGrantType = GrantType.NONE;
		mClientId = null;
		mClientSecret = null;
		mRefreshToken = null;
		mUsername = null;
		mPassword = null;
		mAccessToken = null;		
	}
	
	protected void saveToPreferences() {
		// Left empty; subclasses may override it to save additional preferences.
	}
	
	protected void ResolveGrantType() throws GrantTypeNotResolvedException {
		if (mGrantType == GrantType.AUTO) {
			if (mAccessToken != null)
				mEffectiveGrantType = GrantType.ACCESS_TOKEN;
			else if (mClientId != null && mClientSecret != null)
				mEffectiveGrantType = GrantType.CLIENT_CREDENTIALS;
			else if (mUsername != null && mPassword != null)
				mEffectiveGrantType = GrantType.PASSWORD;
			else {
				mEffectiveGrantType = GrantType.NONE;
				throw new GrantTypeNotResolvedException();
			}
		} else {
			mEffectiveGrantType = mGrantType;
		}
	}
	
	public void login() throws GrantTypeNotResolvedException {
		ResolveGrantType();
		switch (mEffectiveGrantType) {
		case PASSWORD:
			mApiUtil.loginByPassword(mUsername, mPassword, new RESTApiCallbackInterface() {
				@Override
				public void onSuccess(int httpcode, String retVal) {
					if (RESTApiUtil.isJSONString(retVal)) {
						JSONObject param = RESTApiUtil.parseJSONString(retVal);
						mAccessToken = RESTApiUtil.getJSONValue(param, "access_token");
					}
				}

				@Override
				public void onError(int httpcode, String retVal) {
					System.out.println("http:" + httpcode + ",value:" + retVal);
					mAccessToken = null;
				}
			});
			break;
		case CLIENT_CREDENTIALS:
			mApiUtil.loginByClientCredential(mClientId, mClientSecret, new RESTApiCallbackInterface() {
				@Override
				public void onSuccess(int httpcode, String retVal) {
					if (RESTApiUtil.isJSONString(retVal)) {
						JSONObject param = RESTApiUtil.parseJSONString(retVal);
						mAccessToken = RESTApiUtil.getJSONValue(param, "access_token");
					}
				}

				@Override
				public void onError(int httpcode, String retVal) {
					System.out.println("http:" + httpcode + ",value:" + retVal);
					mAccessToken = null;
				}
			});
			break;
		}
	}
	
	public void start(String apiUri, String param, String method, RESTApiCallbackInterface callbackobj) throws GrantTypeNotResolvedException {
		ResolveGrantType();
		
		switch (mEffectiveGrantType) {
		case ACCESS_TOKEN:
			mApiUtil.call(apiUri, param, method, mAccessToken, callbackobj);
			break;
		}
	}
	
	public void setGrantType(GrantType granType) {
		mGrantType = granType;
	}
	
	public void setClientCredentials(String clientId, String clientSecret, String refreshToken) {
		mClientId = clientId;
		mClientSecret = clientSecret;
	}
	
	public void setUserCredentials(String username, String password) {
		mUsername = username;
		mPassword = password;
	}
	
	public void setAccessToken(String accessToken) {
		mAccessToken = accessToken;
	}

	public GrantType getGrantType() {
		return mGrantType;
	}

	public GrantType getEffectiveGrantType() {
		return mEffectiveGrantType;
	}

	public String getClientId() {
		return mClientId;
	}

	public String getClientSecret() {
		return mClientSecret;
	}

	public String getRefreshToken() {
		return mRefreshToken;
	}

	public String getUsername() {
		return mUsername;
	}

	public String getPassword() {
		return mPassword;
	}

	public String getAccessToken() {
		return mAccessToken;
	}
	
	public static final String KEY_GRANT_TYPE = "grant_type";
	public static final String KEY_CLIENT_ID = "client_id";
	public static final String KEY_CLIENT_SECRET = "client_secret";
	public static final String KEY_REFRESH_TOKEN = "refresh_token";
	public static final String KEY_ACCESS_TOKEN = "access_token";

}
