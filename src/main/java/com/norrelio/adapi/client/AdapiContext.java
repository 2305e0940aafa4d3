/*
 * Holds an API client's credentials and turns them into calls that carry an access token, made
 * through RESTApiUtil. Callers set credentials, then login() picks a grant and asks the server for
 * a token. The token goes into accessToken, or a failure goes into serverError. start() and
 * request() then send calls with that token. Each of these methods first runs ResolveGrantType,
 * which keeps mEffectiveGrantType in step with the credentials held at that moment.
 */
package com.norrelio.adapi.client;

import com.norrelio.adapi.util.RESTApiCallbackInterface;
import com.norrelio.adapi.util.RESTApiUtil;

import org.json.JSONObject;

public class AdapiContext {
	protected String mHost = "http://localhost";
	protected String mPort = "8080";
	
	/**
	 * AUTO asks ResolveGrantType to choose a grant from the credentials held; every other value is
	 * used as it stands.
	 */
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
	
	public class ServerErrorException extends Exception {
		/**
		 * HTTP status that the failed login request passed to onError.
		 */
		public final int code;
		
		public ServerErrorException(int code, String message) {
			super(message);
			this.code = code;
		}
	};
	
	public static class Options {
		public boolean enabled;
	};
	
	/**
	 * Field initializers run in textual order, so this uses mHost and mPort as set above; changing
	 * those fields later does not change the host and port this object was built with.
	 */
	protected RESTApiUtil mApiUtil = new RESTApiUtil(mHost,mPort);
	public String mResponseString;
	
	public GrantType grantType;
	
	/**
	 * The grant actually in use, rewritten by every ResolveGrantType call; it stays NONE until one
	 * succeeds.
	 */
	protected GrantType mEffectiveGrantType;
	protected String mClientId;
	protected String mClientSecret;
	protected String mRefreshToken;
	public String username;
	public String password;
	public String accessToken;
	
	public final Options options = new Options();
	/** The error of the last failed login, null after a successful one. */
	public ServerErrorException serverError;
	
	protected AdapiContext() {
		loadFromPreferences();
	}
	
	/**
	 * Resets the grant type to AUTO and every credential and the token to null; the constructor
	 * calls it.
	 */
	protected void loadFromPreferences() {
		grantType = GrantType.AUTO;
		mEffectiveGrantType = GrantType.NONE;
		mClientId = null;
		mClientSecret = null;
		mRefreshToken = null;
		username = null;
		password = null;
		accessToken = null;		
	}
	
	protected void saveToPreferences() {
		// Left empty; subclasses may override it to save additional preferences.
	}
	
	/**
	 * Under AUTO, takes the first credential set present, in the order access token, client id
	 * with secret, then username with password. With both a token and a username and password
	 * held, ACCESS_TOKEN wins. Any other grant type is copied unchanged, even when its credentials
	 * are null.
	 */
	protected void ResolveGrantType() throws GrantTypeNotResolvedException {
		if (grantType == GrantType.AUTO) {
			if (accessToken != null)
				mEffectiveGrantType = GrantType.ACCESS_TOKEN;
			else if (mClientId != null && mClientSecret != null)
				mEffectiveGrantType = GrantType.CLIENT_CREDENTIALS;
			else if (username != null && password != null)
				mEffectiveGrantType = GrantType.PASSWORD;
			else {
				// Set to NONE before throwing so that getEffectiveGrantType does not report an
				// earlier choice.
				mEffectiveGrantType = GrantType.NONE;
				throw new GrantTypeNotResolvedException();
			}
		} else {
			mEffectiveGrantType = grantType;
		}
	}
	
	public void login() throws GrantTypeNotResolvedException {
		// Cleared first so that serverError describes only this attempt.
		serverError = null;
		ResolveGrantType();
		// Only PASSWORD and CLIENT_CREDENTIALS send a request; ACCESS_TOKEN, REFRESH_TOKEN and
		// NONE match no case and leave the token as it was.
		switch (mEffectiveGrantType) {
		case PASSWORD:
			mApiUtil.loginByPassword(username, password, new RESTApiCallbackInterface() {
				@Override
				public void onSuccess(int httpcode, String retVal) {
					// A body that is not JSON leaves accessToken unchanged.
					if (RESTApiUtil.isJSONString(retVal)) {
						JSONObject param = RESTApiUtil.parseJSONString(retVal);
						accessToken = RESTApiUtil.getJSONValue(param, "access_token");
					}
				}

				@Override
				public void onError(int httpcode, String retVal) {
					System.out.println("http:" + httpcode + ",value:" + retVal);
					accessToken = null;
					serverError = new ServerErrorException(httpcode, retVal);
				}
			});
			break;
		case CLIENT_CREDENTIALS:
			mApiUtil.loginByClientCredential(mClientId, mClientSecret, new RESTApiCallbackInterface() {
				@Override
				public void onSuccess(int httpcode, String retVal) {
					if (RESTApiUtil.isJSONString(retVal)) {
						JSONObject param = RESTApiUtil.parseJSONString(retVal);
						accessToken = RESTApiUtil.getJSONValue(param, "access_token");
					}
				}

				@Override
				public void onError(int httpcode, String retVal) {
					System.out.println("http:" + httpcode + ",value:" + retVal);
					accessToken = null;
					serverError = new ServerErrorException(httpcode, retVal);
				}
			});
			break;
		}
	}
	
	/**
	 * Calls go out only when the effective grant is ACCESS_TOKEN. Under AUTO that holds once a
	 * token has been set or a login has stored one. An explicit PASSWORD or CLIENT_CREDENTIALS
	 * grant type always reaches the throw below.
	 */
	public void start(String apiUri, String param, String method, RESTApiCallbackInterface callbackobj) throws GrantTypeNotResolvedException {
		ResolveGrantType();
		
		switch (mEffectiveGrantType) {
		case ACCESS_TOKEN:
			mApiUtil.call(apiUri, param, method, accessToken, callbackobj);
			break;
		default:
			throw new GrantTypeNotResolvedException("No access token held; login first.");
		}
	}
	
	/**
	 * As start, on a thread of its own when async is set; the grant type is resolved before the
	 * call returns either way.
	 */
	public void request(final String apiUri, final String param, final String method, final RESTApiCallbackInterface callbackobj, boolean async) throws GrantTypeNotResolvedException {
		if (!async) {
			start(apiUri, param, method, callbackobj);
			return;
		}
		// Resolved here so that an AUTO context with no credentials throws on the caller's thread.
		// The token check inside start runs on the new thread and reaches the callback as
		// onError(-1, ...) instead, for example when grantType is PASSWORD.
		ResolveGrantType();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					start(apiUri, param, method, callbackobj);
				} catch (GrantTypeNotResolvedException e) {
					callbackobj.onError(-1, e.toString());
				}
			}
		}).start();
	}
	
	public void setGrantType(GrantType granType) {
		grantType = granType;
	}
	
	/**
	 * The refresh token is only stored here and returned by getRefreshToken; no login path in this
	 * class sends it.
	 */
	public void setClientCredentials(String clientId, String clientSecret, String refreshToken) {
		mClientId = clientId;
		mClientSecret = clientSecret;
		mRefreshToken = refreshToken;
	}
	
	public void setUserCredentials(String username, String password) {
		this.username = username;
		this.password = password;
	}
	
	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public GrantType getGrantType() {
		return grantType;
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
		return username;
	}

	public String getPassword() {
		return password;
	}

	public String getAccessToken() {
		return accessToken;
	}
	
	public static final String KEY_GRANT_TYPE = "grant_type";
	public static final String KEY_CLIENT_ID = "client_id";
	public static final String KEY_CLIENT_SECRET = "client_secret";
	public static final String KEY_REFRESH_TOKEN = "refresh_token";
	public static final String KEY_ACCESS_TOKEN = "access_token";

}
