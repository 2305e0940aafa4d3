/*
 * Issues and checks access tokens held in memory, for registered clients by client id and secret
 * or for users by name and password. Client credentials live in one map and tokens of both kinds
 * in a second map, and every public method is synchronized on the service, so all of them share
 * that state. A granted token is stored under its client id or username, and later grants for the
 * same key return the stored token. A user's password is checked against a salted MD5 value read
 * from an SQLite users table. Calling init registers the service with ManagerFactory, and the
 * thread itself only idles until it is interrupted.
 */
package com.norrelio.adapi.manager;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class AuthenticationService extends Thread implements IAuthenticationManager {
	private final static String TAG = "AuthenticationService";
	private final static boolean DEBUG = false;
	
	private static void logd(String msg) {
		if (DEBUG) {
			Log.d(TAG,msg);
		}
	}
	
	// Clients and access tokens are kept in memory.
	private HashMap<String,String> mClients;
	/**
	 * Client tokens and user tokens share this map, so lookups test the stored type with
	 * instanceof to tell which kind an entry is.
	 */
	private HashMap<String,AccesstokenInfo> mAccesstokens;
	
	private final SecureRandom mRandom = new SecureRandom();
	
	public AuthenticationService() {
		super();
		
		mClients = new HashMap<String,String>();
		mAccesstokens = new HashMap<String,AccesstokenInfo>();
	}
	
	@Override
	public void run() {
		try {
			logd("Service Started");
			// The interrupt flag is checked once per ten-second sleep, and an interrupt during
			// sleep ends the loop through the exception handler instead.
			while (!interrupted()) {
				sleep(10000);
			}
			logd("Service Stoppted");
		} catch (Exception e) {
			e.printStackTrace();
			logd("Service Interrupted");
		}
	}
	
	/**
	 * Matches on token values, not map keys, so every stored entry is scanned.
	 */
	private boolean isAccessTokenGranted(String accesstoken) {
		logd("Tokens Checking");
		for (Map.Entry<String,AccesstokenInfo> pairs : mAccesstokens.entrySet()) {
			AccesstokenInfo info = pairs.getValue();
			logd("Tokens:" + info.m_accesstoken);
			if (info.m_accesstoken.equals(accesstoken))
				return true;
		}
		return false;
	}
	
	private String generateHexString(byte[] data) {
		StringBuffer sb = new StringBuffer();
		for (byte b : data) {
			// The mask turns a signed byte into 0 to 255 before conversion, e.g. byte -1 becomes
			// "ff" and then "FF".
			sb.append(Integer.toHexString(0xff & b));
		}
		return sb.toString().toUpperCase();
	}
	
	/**
	 * Returns uppercase hex of the MD5 digest of the UTF-8 bytes, or null if any step throws.
	 */
	private String md5(String tohash) {
		String hashed = null;
		try {
			MessageDigest md5_digester = MessageDigest.getInstance("MD5");
			hashed = generateHexString(md5_digester.digest(tohash.getBytes("UTF-8")));
		} catch (Exception e) {
			hashed = null;
		}
		return hashed;
	}
	
	private String generateAccessToken(String tobehashed) {
		byte[] tokenBytes = new byte[16];
		mRandom.nextBytes(tokenBytes);
		return generateHexString(tokenBytes);
	}
	
	@Override
	public synchronized boolean init() {
		ManagerFactory.RegisterManager(ManagerFactory.AuthenticationManager, this);
		return true;
	}

	public synchronized ClientCrentical registerClientCrential(String packagename) {
		ClientCrentical crential = null;
		if (packagename != null) {
			crential = new ClientCrentical();
			// The search starts at the current client count; with two clients and package "p" it
			// tries "p000002" and counts up until an unused id is found.
			int index = mClients.size();
			while (mClients.containsKey(packagename + String.format("%06d", index))) {
				index++;
			}
			crential.m_client_id = packagename + String.format("%06d", index);
			crential.m_client_secret = UUID.randomUUID().toString();
			mClients.put(crential.m_client_id, crential.m_client_secret);
		}
		return crential;
	}

	public synchronized boolean expireClientCrential(String clientid) {
		mClients.remove(clientid);
		// Only a client-type token is removed, so a user token stored under the same key is kept.
		if (mAccesstokens.get(clientid) instanceof AccesstokenInfoClient) {
			mAccesstokens.remove(clientid);
		}
		return true;
	}

	public synchronized AccesstokenInfo grantAccessTokenByClientCrentical(
			ClientCrentical crential) {
		AccesstokenInfoClient info = null;
		// An unknown id or a wrong secret leaves info null, and null is returned.
		if (mClients.containsKey(crential.m_client_id)) {
			if (crential.m_client_secret.equals(mClients.get(crential.m_client_id))) {
				if (mAccesstokens.containsKey(crential.m_client_id) && mAccesstokens.get(crential.m_client_id) instanceof AccesstokenInfoClient) {
					info = (AccesstokenInfoClient) mAccesstokens.get(crential.m_client_id);
					logd("Granted Client id:" + crential.m_client_id + " token:" + info.m_accesstoken);
				} else {
					info = new AccesstokenInfoClient();
					info.m_clientid = crential.m_client_id;
					info.m_accesstoken = generateAccessToken(crential.m_client_id);
					info.m_createtime = new Date();
					// A null expire time is stored, so the token carries no expiry.
					info.m_expiretime = null;
					logd("Create Client id:" + crential.m_client_id + " token:" + info.m_accesstoken);
					mAccesstokens.put(crential.m_client_id, info);
				}
			}
		}
		return info;
	}

	public synchronized AccesstokenInfo grantAccessTokenByPassword(Context context,
			String username, String password) {
		String accesstoken = null;
		AccesstokenInfoUser user = null;
		SQLiteDatabase db = null;
		Cursor userinfo = null;
		try {
			db = context.openOrCreateDatabase("NorreLioConsoleDB", 0, null);
			userinfo = db.rawQuery("SELECT salt, password FROM users WHERE users.name = ?;", new String[] { username });
			// Only the first row returned for the username is checked.
			if (userinfo.moveToNext()) {
				// The salt is appended after the password, e.g. "pw" with salt "s1" hashes "pws1",
				// and the exact string must equal the stored value.
				String testpass = password + userinfo.getString(0);
				String storedpass = userinfo.getString(1);
				String hashedtestpass = md5(testpass);
				if (hashedtestpass.equals(storedpass)) {
					if (mAccesstokens.containsKey(username) && mAccesstokens.get(username) instanceof AccesstokenInfoUser) {
						user = (AccesstokenInfoUser) mAccesstokens.get(username);
						accesstoken = user.m_accesstoken;
						logd("Granted:" + username + " token:" + accesstoken);
					} else {
						accesstoken = generateAccessToken(username);
						user = new AccesstokenInfoUser();
						user.m_userid = username;
						user.m_accesstoken = accesstoken;
						user.m_createtime = new Date();
						user.m_expiretime = null;
						mAccesstokens.put(username, user);
						logd("Created:" + username + " token:" + accesstoken);
					}
				}
			}
			userinfo.close();
			db.close();
		} catch (Exception e) {
			Log.e(TAG, "Password authentication failed", e);
			if (userinfo != null) userinfo.close();
			if (db != null) db.close();
			user = null;
		}
		
		return user;
	}

	public synchronized boolean verifyAccessToken(String accesstoken) {
		return isAccessTokenGranted(accesstoken);
	}

	public synchronized boolean expireAccessToken(String accesstoken) {
		return false;
	}
}
