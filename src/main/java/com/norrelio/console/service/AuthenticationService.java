/*
 * Issues and checks access tokens in memory for two kinds of caller: registered clients with an id
 * and secret, and users whose salted MD5 password hash is read from an SQLite table. Both kinds of
 * token live in one map, keyed by client id or username, plus a magic token under the null key.
 * Every public operation is synchronized on the instance, so that map and the client map are
 * changed by one caller at a time. The thread itself only idles until interrupted, and init
 * publishes the instance through ManagerFactory.
 */
package com.norrelio.console.service;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.norrelio.adapi.client.AdapiContext;
import com.norrelio.adapi.manager.IAuthenticationManager;
import com.norrelio.adapi.manager.ManagerFactory;

import java.security.MessageDigest;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

public class AuthenticationService extends Thread implements IAuthenticationManager {
	
	private static final String TAG = "AuthenticationService";
	private static final boolean DEBUG = false;
	
	/**
	 * Maps each issued client id to its random UUID secret; filled by registerClientCredential and
	 * read when a client asks for a token.
	 */
	private HashMap<String, String> 			mClients;
	/**
	 * Holds at most one token per key, since each key is a client id, a username or null, so a
	 * client id equal to a username shares one slot.
	 */
	private HashMap<String, AccesstokenInfo> 	mAccesstokens;
	
	public AuthenticationService() {
		mClients = new HashMap<String, String>();
		mAccesstokens = new HashMap<String, AccesstokenInfo>();
	}
	
	private static void logd(String msg) {
	}
	
	@Override
	public void run() {
		try {
			logd("Service Started");
			// Idle until the thread is interrupted
			while ( ! Thread.interrupted() ) {
				Thread.sleep(10000);
			}
			logd("Service Stoppted");
		} catch (Exception e) {
			e.printStackTrace();
			logd("Service Interrupted");
		}
	}
	
	/**
	 * Scans every stored token by value, because callers hold only the token string and not the
	 * key it was stored under.
	 */
	private boolean isAccessTokenGranted(String accesstoken) {
		boolean granted = false;
		Iterator tokenspair = mAccesstokens.entrySet().iterator();
		while (tokenspair.hasNext()) {
			Map.Entry pairs = (Map.Entry)tokenspair.next();
			AccesstokenInfo info = (AccesstokenInfo) pairs.getValue();
			if (info.m_accesstoken.equals(accesstoken)) {
				granted = true;
				break;
			}
		}
		return granted;
	}
	
	private static String generateHexString(byte[] array) {
		StringBuffer hexString = new StringBuffer();
		for (byte b : array) {
			// Each byte is masked to 0 to 255 before formatting, so a byte holding 0xAB gives "ab"
			// and then "AB".
			hexString.append(Integer.toHexString(0xFF & b));
		}
		return hexString.toString().toUpperCase();
	}
	
	private static String md5(String tohash) {
		String ret = null;
		try {
			MessageDigest md5_digester = MessageDigest.getInstance("MD5");
			byte[] array;
			array = md5_digester.digest(tohash.getBytes("UTF-8"));
			ret = generateHexString(array);
		} catch (Exception e) {
		}
		return ret;
	}
	
	public static String hash(String plainTextPassword, String salt) { 
		String ret = null;
		try {
			// Password then salt, the same order grantAccessTokenByPassword hashes in, so stored
			// passwords must come from this method to match.
			ret = md5(plainTextPassword+salt);
			
		} catch (Exception e) {
		}
		return ret;
	}
	
	private static String generateAccessToken(String tobehashed) {
		Date create_time = new Date();
		// The current time and a random UUID are mixed in, so two calls with the same input give
		// different tokens.
		return md5(create_time+tobehashed+UUID.randomUUID().toString());
	}
	
	public synchronized String getMagicToken() {
		
		// Always explicitly remove an old magic tokens
		mAccesstokens.remove(null);
		
		String accesstoken = generateAccessToken("magic");
		
		AccesstokenInfoUser info = new AccesstokenInfoUser();
		info.m_userid = "magic";
		info.m_accesstoken = accesstoken;
		info.m_createtime  = new Date();
		info.m_expiretime  = null;
		
		// HashMap accepts a null key; because the entry is a user token, getGrantType reports
		// PASSWORD for the magic token.
		mAccesstokens.put(null, info);
		return accesstoken;
	}
	
	public synchronized void expireMagicToken() {
		mAccesstokens.remove(null);
	}
	
	public synchronized AdapiContext.GrantType getGrantType(String tokenString) {
		for (Map.Entry<String, AccesstokenInfo> e : mAccesstokens.entrySet()) {
			AccesstokenInfo tokenInfo = e.getValue();
			if (tokenInfo.m_accesstoken.equals(tokenString)) {
				if (tokenInfo instanceof AccesstokenInfoClient) {
					return AdapiContext.GrantType.CLIENT_CREDENTIALS;
				} else if (tokenInfo instanceof AccesstokenInfoUser) {
					return AdapiContext.GrantType.PASSWORD;
				} else {
					break;
				}
			}
		}
		return AdapiContext.GrantType.NONE;
	}
	
	@Override
	public synchronized boolean init() {
		ManagerFactory.registerManager("AuthenticationManager", this);
		return true;
	}

	@Override
	public synchronized ClientCredential registerClientCredential(String packagename) {
		ClientCredential ret = null;
		if (packagename != null) {
			// Allocate the ClientCredential
			ret = new ClientCredential();
			
			// Generate an user id
			int n = mClients.size();
			// Starts counting at the current map size, so with two clients and "com.app" it tries
			// "com.app000002", then "com.app000003" if that is taken.
			while (mClients.containsKey(packagename + String.format("%06d", n))) {
				n++;
			}
			ret.m_client_id = packagename + String.format("%06d", n);
			
			// Generate a password
			ret.m_client_secret = UUID.randomUUID().toString();
			
			// Record the id/password pair
			mClients.put(ret.m_client_id, ret.m_client_secret);
		}
		return ret;
	}

	@Override
	public synchronized boolean expireClientCredential(String clientid) {
		boolean success = false;
		mClients.remove(clientid);
		// The instanceof check leaves a user token stored under the same string untouched.
		if (mAccesstokens.get(clientid) instanceof AccesstokenInfoClient) {
			mAccesstokens.remove(clientid);
		}
		// Reports success even when the client id was never registered.
		success = true;
		
		return success;
	}

	@Override
	public synchronized AccesstokenInfo grantAccessTokenByClientCredential(ClientCredential credential) {
		AccesstokenInfoClient ret = null;
		
		// Does credential->m_client_id exist in mClients?
		if (mClients.containsKey(credential.m_client_id)) {
			// Same key, so _should_ match the credential
			String client_secret = mClients.get(credential.m_client_id);
			
			// On a wrong secret or unknown id the result stays null, and no token is created.
			if (credential.m_client_secret.equals(client_secret)) {
				
				// An existing client token is returned again rather than replaced; a user token
				// under the same key is overwritten by the new one.
				if ( mAccesstokens.containsKey(credential.m_client_id) && mAccesstokens.get(credential.m_client_id) instanceof AccesstokenInfoClient) {
					// Token already exists! Match and return
					ret = (AccesstokenInfoClient) mAccesstokens.get(credential.m_client_id);
				} else {
					// Key does not exist. Generate tokens
					ret = new AccesstokenInfoClient();
					
					ret.m_clientid = credential.m_client_id;
					ret.m_accesstoken = generateAccessToken(ret.m_clientid);
					ret.m_createtime = new Date();
					ret.m_expiretime = null;
					
					mAccesstokens.put(credential.m_client_id, ret);
				}
			}
		}
		
		return ret;
	}

	@Override
	public synchronized AccesstokenInfo grantAccessTokenByPassword(Context context, String username, String password) {
		AccesstokenInfoUser ret = null;		
		SQLiteDatabase db = null;
		Cursor userinfo = null;
		
		try {
			db = context.openOrCreateDatabase("NorreLioConsoleDB", Context.MODE_PRIVATE, null);
			String sql = "SELECT salt, password FROM users WHERE users.name = ?;";
			userinfo = db.rawQuery(sql, new String[] { username });
			if (userinfo.moveToNext()) {
				// Column 0 is the salt and column 1 the stored hash, matching the SELECT order.
				String testpass = password + userinfo.getString(0) ;
				String storedpass = userinfo.getString(1);
				String hashedtestpass = md5(testpass);
				if (hashedtestpass.equals(storedpass)) {
					
					// As with clients, a second login by the same user returns the existing token.
					if ( mAccesstokens.containsKey(username) && mAccesstokens.get(username) instanceof AccesstokenInfoUser) {
						ret = (AccesstokenInfoUser) mAccesstokens.get(username);
					} else {
						String accesstoken = generateAccessToken(username);
						
						ret = new AccesstokenInfoUser();
						ret.m_userid = username;
						ret.m_accesstoken = accesstoken;
						ret.m_createtime  = new Date();
						ret.m_expiretime  = null;
						
						mAccesstokens.put(username, ret);
					}
				}
			}
			
			userinfo.close();
			db.close();
		} catch (Exception e) {
			// Any failure, including a missing table, closes what was opened and returns null
			// instead of a partial token.
			if (userinfo != null)
				userinfo.close();
			if (db != null)
				db.close();
			ret = null;
		}
		
		return ret;
	}

	@Override
	public synchronized boolean verifyAccessToken(String accesstoken) {
		boolean valid = isAccessTokenGranted(accesstoken);
		return valid;
	}

	@Override
	public synchronized boolean expireAccessToken(String accesstoken) {
		return false;
	}

	
}
