package com.norrelio.adapi.servlet;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.norrelio.json.JSONUtil;
import com.norrelio.util.Hash;

import java.io.IOException;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SecurityUserServlet extends AdapiServlet
{
	private final String TAG="SecurityUserServlet";

	/**
	 * List all users and return information.
	 * 
	 * @param param
	 *            Parameters for this list request.
	 * @return An array of user objects contain all users.
	 * @throws SQLiteException
	 * @throws JSONException
	 */
	private JSONArray norrelioListUser(JSONObject param) throws SQLiteException, JSONException
	{
		SQLiteDatabase db = null;
		Cursor userinfo = null;
		JSONArray userlist = null;
		try{
			userlist = new JSONArray();
			JSONObject nameobj;
			String username;
			String consoledbpath = context.getDatabasePath("NorreLioConsoleDB").getAbsolutePath();

			db = DatabaseWrapper.open(consoledbpath);
			userinfo = DatabaseWrapper.query(db, "SELECT name FROM users");
			while(userinfo.moveToNext())
			{
				// only return user names and don't expose passwords here
				username = userinfo.getString(0);
				nameobj = new JSONObject();
				nameobj.put("name", username);
				userlist.put(nameobj);
			}
		}catch(Exception e)
		{
			throw e;
		}finally
		{
			if(userinfo != null)
				userinfo.close();
			if(db != null)
				db.close();
		}
		return userlist;
	}

	/**
	 * Change user's settings(for example, the password) and return the information about the user
	 * 
	 * @param httpmethod
	 * @param username
	 * @param params
	 * @return user information
	 * @throws SQLiteException
	 * @throws JSONException
	 */
	public JSONObject norrelioUserSetting(String httpmethod, String username, JSONObject params)
			throws SQLiteException, JSONException
	{
		if(httpmethod.toUpperCase().equals("GET"))
		{
			SQLiteDatabase db = null;
			JSONObject userinfoobj=new JSONObject();
			Cursor userinfo = null;
			try{
				String consoledbpath = context.getDatabasePath("NorreLioConsoleDB").getAbsolutePath();
				db = DatabaseWrapper.open(consoledbpath);
				// escape quotes for the SQL string literal
				String quotedname = username.replace("'", "''");
				userinfo = DatabaseWrapper.query(db, "SELECT name FROM users where users.name = '" + quotedname + "'");

				if(userinfo.moveToNext())
				{
					// if found user, return its name only, no password included
					userinfoobj.put("name", userinfo.getString(0));
				}
			}catch(SQLiteException se)
			{
				throw se;
			}finally
			{
				if(userinfo != null)
					userinfo.close();
				if(db != null)
					db.close();
			}
			return userinfoobj;
		}
		else if(httpmethod.toUpperCase().equals("POST"))
		{
			SQLiteDatabase db = null;
			JSONObject userinfoobj = new JSONObject("{'error':'no such user'}");
			Cursor userinfo = null;
			try{
				String newpassword = JSONUtil.getString(params, "password");

				String consoledbpath = context.getDatabasePath("NorreLioConsoleDB").getAbsolutePath();
				db = DatabaseWrapper.open(consoledbpath);

				Random rn = new Random();
				// escape quotes for the SQL string literal
				String quotedname = username.replace("'", "''");
				// search user in the database
				userinfo = DatabaseWrapper.query(db, "SELECT name FROM users where users.name = '"
						+ quotedname + "'");
								
				if(userinfo.moveToNext())
				{
					// change password with a new password
					char newsalt = (char)(rn.nextInt() % 128);
					String newpasswordhashed = Hash.md5(newpassword + newsalt);
					DatabaseWrapper.update(db, "UPDATE users SET password='" + newpasswordhashed + "', salt='"
							+ String.valueOf(newsalt).replace("'", "''") + "' WHERE name='" + quotedname + "'");
							
					userinfoobj = new JSONObject().put("name", username);

					// Only the maker's apps, which hold this signature permission, receive it.
					Intent intent = new Intent("norrelio.login.action.NEW_PASSWORD");
					intent.putExtra("password", newpassword);
					context.sendBroadcast(intent, "norrelio.permission.SIGNAGE_SERVICE");
				}
				
			}catch(SQLiteException se)
			{
				throw se;
			}finally
			{
				if(userinfo != null)
					userinfo.close();
				if(db != null)
					db.close();
			}
			return userinfoobj;
		}
		else
			return new JSONObject("{'error':'no such user'}");
	}

	/**
	 * Main handler for any HTTP request handled by this servlet.
	 * 
	 * @param R The NorreLioRequest for this call.
	 * @throws SQLiteException
	 * @throws JSONException
	 * @throws IOException
	 * @throws Exception
	 */
	@Override
	public synchronized void handleRequest(NorreLioRequest R) throws SQLiteException, JSONException,
			IOException, Exception
	{
		String funcName = R.getFunctionName();

		if ( !hasAccessToken(R.accessToken))
		{
			R.response.setStatus(403);
			R.sendError("ACCESSVIOLATION");
			return;
		}

		if(funcName.equals("list"))
		{
			R.sendArray(norrelioListUser(R.body));
		}
		else
		{
			// all functions other than "list" will treat the first parameter as
			// username.
			String username = funcName;
			R.sendJson(norrelioUserSetting(R.request.getMethod(), username, R.body));
		}
	}
}
