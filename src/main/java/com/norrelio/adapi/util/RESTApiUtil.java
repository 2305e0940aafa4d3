/*
 * Sends HTTP requests to one fixed host and port and reports each outcome through a
 * RESTApiCallbackInterface. The two login methods post form-encoded credentials to the token route
 * with no query string. `call` sends a JSON body with the access token as a query parameter. All
 * three funnel into requestService, which builds the URL, writes the body for non-GET methods,
 * reads the whole response and calls back once on the calling thread before returning. The static
 * JSON helpers swallow JSONException and return null or false, so callers must check results.
 */
package com.norrelio.adapi.util;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RESTApiUtil {
	private String m_host;
	private String m_port;
	/**
	 * Returns null instead of throwing when the text is not a JSON object; the three getters below
	 * follow the same rule for a missing or mistyped key.
	 */
	public static JSONObject parseJSONString(String jsonstring) {
		JSONObject object = null;
		try {
			object = new JSONObject(jsonstring);
		} catch (JSONException e) {
			
		}
		return object;
	}
	public static String getJSONValue(JSONObject object, String key) {
		String s = null;
		try {
			s = object.getString(key);
		} catch (JSONException e) {
		}
		return s;
	}
	public static JSONObject getJSONObject(JSONObject object, String key) {
		JSONObject object1 = null;
		try {
			object1 = object.getJSONObject(key);
		} catch (JSONException e) {
		}
		return object1;
	}
	public static JSONArray getJSONArray(JSONObject object, String key) {
		JSONArray array = null;
		try {
			array = object.getJSONArray(key);
		} catch (JSONException e) {
		}
		return array;
	}
	
    /**
     * True only for text that parses as a JSON object; a JSON array or a plain value gives false.
     */
    public static boolean isJSONString(String value)
    {
    	boolean isjsonstring=false;
    	try
		{
			 new JSONObject(value);
			 isjsonstring=true;
		}
		catch (JSONException e)
		{
		}
		return isjsonstring;
    }
    /**
     * A null value is first turned into the text "null", which is then encoded and sent as is.
     */
    private static String formEncode(String value) {
    	try {
    		return URLEncoder.encode(String.valueOf(value), "UTF-8");
    	} catch (UnsupportedEncodingException e) {
    		return String.valueOf(value);
    	}
    }
    public RESTApiUtil(String host,String port){
    	m_host = host;
    	m_port = port;
    }
    
	/**
	 * The empty query string makes requestService add no `?` to the URL.
	 */
	public void loginByPassword(String username, String password,
			RESTApiCallbackInterface callBackObj) {
		final String postData = "username="+formEncode(username)+ "&password="+ formEncode(password)+"&grant_type=password";
		requestService("v2/oauth2/token", "POST",
				"",
				"application/x-www-form-urlencoded;charset=UTF-8", postData,
				callBackObj);
	}

	public void loginByClientCredential(String clientid,
			String clientSecret,  RESTApiCallbackInterface callBackObj) {
		final String postData = "client_id=" + formEncode(clientid) + "&client_secrete="
				+ formEncode(clientSecret) + "&grant_type=client_credentials";
		requestService("v2/oauth2/token", "POST",
				"",
				"application/x-www-form-urlencoded;charset=UTF-8", postData,
				callBackObj);
	}

	public void call(String apiUri, String params, String method,
			String accessToken, RESTApiCallbackInterface callBackObj) {
		requestService(apiUri, method, "access_token=" + accessToken,
				"application/json;charset=UTF-8", params, callBackObj);
	}

	private void requestService(final String apiUri,final String method,final String queryString ,final String contentType, final String data,
			final RESTApiCallbackInterface callBackObj) {
		String path=apiUri;
		// A single leading slash is dropped so the "/" joined after the port is not doubled.
		if (apiUri.startsWith("/"))
			path=apiUri.substring(1);
		HttpURLConnection urlConnection = null;
		try {
			URL url = new URL(m_host + ":" +m_port + "/"  + path+((queryString!=null&&!queryString.trim().equals(""))?("?"+queryString):""));
			// This static setting applies to every HttpURLConnection in the process, not only this
			// one.
			HttpURLConnection.setFollowRedirects(true);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setInstanceFollowRedirects(true);
			urlConnection.setDoInput(true);
			urlConnection.setRequestMethod(method);
			// Only GET skips the body; every other method needs non-null data, otherwise getBytes
			// throws and the caller receives onError with code -1.
			if (method.toUpperCase().equals("GET"))
				urlConnection.setDoOutput(false);
			else
			{
			    urlConnection.setDoOutput(true);//POST ...
			    urlConnection.setUseCaches(false);	   
			    urlConnection.setRequestProperty("Content-Type", contentType);
			    byte[] body = data.getBytes("UTF-8");
			    urlConnection.setRequestProperty("Content-Length", String.valueOf(body.length));
			    DataOutputStream dos=new DataOutputStream(urlConnection.getOutputStream());			   
			    dos.write(body);
			    dos.close();
			}
			String retbuf = "";
			InputStream is;
			// Codes of 400 and above are read from the error stream, so an error body still
			// reaches the callback, and that stream can be null.
			if (urlConnection.getResponseCode() < 400)
			    is = urlConnection.getInputStream();
			else 
			   is = urlConnection.getErrorStream();
			if (is != null) {
				BufferedReader rd = new BufferedReader(new InputStreamReader(is,"UTF-8"));
				String line;		
				// readLine strips line endings, so the lines are joined with no separator into one
				// string.
				while ((line = rd.readLine()) != null) {
					retbuf += line.replace('\n','\0');
				}	
			}
			if (is != null)
				is.close();
			// onResponse routes 200 to onSuccess and every other code, including 2xx codes other
			// than 200 and 3xx, to onError.
			if (callBackObj!=null)
			callBackObj.onResponse(urlConnection.getResponseCode(), retbuf);
		} catch (Exception ex) {
			ex.printStackTrace();
			// Failures bypass onResponse and go straight to onError with -1 as the code and the
			// exception message, which may be null.
			if (callBackObj!=null)
			callBackObj.onError(-1, ex.getMessage());
		} finally {
			// Runs on success and failure alike, so the connection is always released after the
			// callback has returned.
			if (urlConnection != null)
				urlConnection.disconnect();
		}
	}
	
}
