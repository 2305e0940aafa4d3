/*
 * Serves app-control RPC functions behind an access-token check. "start", "fallback" and
 * "wallpaper" store or return JSON launch descriptions in the "adapi_servlet" SharedPreferences,
 * and "exec" turns the request body into an Intent and starts it at once. "switch" builds an
 * Intent from a stored or built-in description, wraps it for the console AutoRecoverer activity
 * and starts that. Descriptions are cleaned by removeEmptyAttributes and turned into Intents by
 * createIntent. The SessionHelper.session map carries the last switched mode and the launcher
 * token between requests, and handleRequest is synchronized so requests run one at a time.
 */
package com.norrelio.adapi.servlet;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;

import com.norrelio.adapi.android.ContextWrapper;
import com.norrelio.adapi.helper.SessionHelper;
import com.norrelio.adapi.manager.IAuthenticationManager;
import com.norrelio.adapi.manager.ManagerFactory;
import com.norrelio.android.ReflectionUtil;
import com.norrelio.console.AuthenticationService;
import com.norrelio.json.JSONUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdapiAppServlet extends AdapiServlet {

	private final String TAG = "AdapiAppServlet";
	public void init(ServletConfig config) throws ServletException
	{
		super.init(config);
	}
	
	public void destroy()
	{
		
	}


	/**
	 * Edits obj in place and returns the same object: keys whose value is blank after trimming are
	 * removed, and a null action is replaced by android.intent.action.VIEW. For example
	 * {"packageName":" ","action":" ","uri":"a"} keeps only "uri".
	 */
	private JSONObject removeEmptyAttributes(JSONObject obj) throws JSONException{
		JSONObject newobj = obj;
			String pkg = JSONUtil.getString(obj, "packageName");
			String cls = JSONUtil.getString(obj, "className");
			String action = JSONUtil.getString(obj, "action");
			String uri = JSONUtil.getString(obj, "uri");
			String type = JSONUtil.getString(obj, "type");
			
			// Each check keeps the key when its value is null or non-blank, so only
			// present-but-blank values are dropped.
			if(pkg == null || !pkg.trim().equals("")){}
			else{newobj.remove("packageName");}
			if(cls == null || !cls.trim().equals("")){}
			else{newobj.remove("className");}
			if(action == null){
				newobj.put("action", "android.intent.action.VIEW");
			}
			else if(action == null || !action.trim().equals("")){}
			else{newobj.remove("action");}
			if(uri == null || !uri.trim().equals("")){}
			else{newobj.remove("uri");}
			if(type == null || !type.trim().equals("")){}
			else{newobj.remove("type");}
		
		return newobj;
	}
    private Intent createIntent(JSONObject desp)
	{
        Intent i = new Intent();
		
		String pkg = JSONUtil.getString(desp, "packageName");
		String cls = JSONUtil.getString(desp, "className");
		String action = JSONUtil.getString(desp, "action");
		String uri = JSONUtil.getString(desp, "uri");
		String type = JSONUtil.getString(desp, "type");
		
		// Both packageName and className give an explicit component; packageName alone only
		// restricts resolution to that package.
		if (pkg != null) {
			if (cls != null) {
				Log.d("create intent", pkg + ":" + cls);
				i.setClassName(pkg, cls);
			} else {
				i.setPackage(pkg);
			}
		}
		Log.d(TAG, "package name in desp:" + pkg);
		Log.d(TAG, "package name in intent:" + i.getPackage());
		if(action != null)
			i.setAction(action);
		if (uri != null)
			i.setData(Uri.parse(uri));
		// The type goes through setDataAndType with the current data because Intent.setType would
		// clear the URI set just above.
		if(type != null && !type.trim().equals(""))
			i.setDataAndType(i.getData(), type);
		
		JSONArray ja = null;
	    // Extras arrive as a JSON array string of {name, value} objects, each value put as a
	    // String; an unparseable array skips all extras, while a bad element is logged and skipped
	    // without stopping the rest.
	    String extraString = JSONUtil.getString(desp, "extras");
	    if(extraString != null) {
	    	try {
	    		ja = new JSONArray(extraString);
			} catch (JSONException je){
				Log.e(TAG, "parse extras failed:" + extraString);
			}
	    }
		if(ja != null){
			Log.d(TAG, "extras:" + ja.toString());
			int extraIndex = 0;
			for(; extraIndex < ja.length(); extraIndex++){
				try{
					JSONObject eo = (JSONObject)ja.get(extraIndex);
					i.putExtra(eo.getString("name"), eo.getString("value"));
				}
				catch(Exception e)
				{
					Log.e(TAG, "invalid extra at index " + extraIndex + ": " + e.getMessage());
				}
			}
		}
		Log.d("create intent", "completed");
		return i;
	}
    
    /**
     * Throws INVALID_INTENT when no activity resolves the intent, and that message becomes the
     * error JSON in getLaunchDescription; otherwise returns a new intent for the AutoRecoverer
     * class carrying the original as the PROXIED_INTENT extra.
     */
    private Intent createProxiedIntent(Intent i) throws ClassNotFoundException, Exception {
    	PackageManager pm = context.getPackageManager();
		ArrayList<ResolveInfo> list = (ArrayList<ResolveInfo>) pm.queryIntentActivities(i, 0);
		if (list.isEmpty()) {
			throw new Exception("INVALID_INTENT");	
		} else {
			return new Intent(context, Class.forName("com.norrelio.console.AutoRecoverer")).putExtra("PROXIED_INTENT", i);
		}

    	
    }
    
	private boolean launchIntent(Intent itn)
	{
		boolean bret = false;
		try
		{
			// Starts the target as a fresh task with any existing task for it cleared and home
			// kept behind it; any exception is reported as false rather than thrown.
			itn.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
			com.norrelio.adapi.android.ContextWrapper.startActivity(super.context, itn);
			bret = true;
		}
		catch(Exception ex)
		{
			bret = false;
		}
		return bret;
	}
	
	/**
	 * A GET or missing body only reads; any other call cleans the body, unless it is "{}", and
	 * stores it under "app_start", so the response echoes what was saved. A POST of {"action":"
	 * ","packageName":"p"} stores {"packageName":"p"}.
	 */
	private JSONObject norrelioStart(String method, JSONObject params) throws JSONException, ServletException, IOException {
		
		JSONObject adjustedparams = null;
		
		SharedPreferences preference = this.context.getSharedPreferences("adapi_servlet", Context.MODE_PRIVATE);
		if(preference == null)
			Log.d("preference", "isnull");
		if(method.toUpperCase().equals("GET") || params == null){
		}
		else{
			adjustedparams = params;
			if(!adjustedparams.toString().equals("{}"))
				adjustedparams = this.removeEmptyAttributes(params);
			Log.d("adjusted", "completed");
			Log.d("adjusted", adjustedparams.toString());
			if(preference != null){
				Log.d("set start orig", adjustedparams.toString());
				SharedPreferences.Editor editor = preference.edit();
				editor.putString("app_start", adjustedparams.toString());
				Log.d("set start putted", adjustedparams.toString());
				editor.apply();
				editor.commit();
				Log.d("set start", preference.getString("app_start", "{}"));
			}
		}
		return new JSONObject(preference.getString("app_start", "{}"));
	}
	
	/**
	 * Same read-or-store flow as norrelioStart, under the "app_fallback" key that the fallback
	 * mode of switch reads.
	 */
	private JSONObject norrelioFallback(String method, JSONObject params) throws JSONException, ServletException, IOException {
		JSONObject adjustedparams = null;
		
		SharedPreferences preference = this.context.getSharedPreferences("adapi_servlet", Context.MODE_PRIVATE);
		if(preference == null)
			Log.d("preference", "isnull");
		if(method.toUpperCase().equals("GET") || params == null){
			
		}
		else{
			adjustedparams = params;
			if(!adjustedparams.toString().equals("{}"))
				adjustedparams = this.removeEmptyAttributes(params);
			Log.d("adjusted", "completed");
			Log.d("adjusted", adjustedparams.toString());
			if(preference != null){
				Log.d("set fallback orig", adjustedparams.toString());
				SharedPreferences.Editor editor = preference.edit();
				editor.putString("app_fallback", adjustedparams.toString());
				Log.d("set fallback putted", adjustedparams.toString());
				editor.apply();
				editor.commit();
				Log.d("set fallback", preference.getString("app_fallback", "{}"));
			}
		}

		return new JSONObject(preference.getString("app_fallback", "{}"));
	}
	
	/**
	 * Same read-or-store flow, under the "app_wallpaper" key.
	 */
	private JSONObject norrelioWallpaper(String method, JSONObject params) throws JSONException, ServletException, IOException {
		JSONObject adjustedparams = null;
		
		SharedPreferences preference = this.context.getSharedPreferences("adapi_servlet", Context.MODE_PRIVATE);
		if(preference == null)
			Log.d("preference", "isnull");
		if(method.toUpperCase().equals("GET") || params == null){
			
		}
		else{
			adjustedparams = params;
			if(!adjustedparams.toString().equals("{}"))
				adjustedparams = this.removeEmptyAttributes(params);
			Log.d("adjusted", "completed");
			Log.d("adjusted", adjustedparams.toString());
			if(preference != null){
				Log.d("set wallpaper orig", adjustedparams.toString());
				SharedPreferences.Editor editor = preference.edit();
				editor.putString("app_wallpaper", adjustedparams.toString());
				Log.d("set wallpaper putted", adjustedparams.toString());
				editor.apply();
				editor.commit();
				Log.d("set wallpaper", preference.getString("app_wallpaper", "{}"));
			}
		}

		return new JSONObject(preference.getString("app_wallpaper", "{}"));
	}
	
    /**
     * Launches the cleaned body directly, with no AutoRecoverer wrapper and no resolve check,
     * tagged with launch_mode "exec"; returns the cleaned parameters on success or an error object
     * when launching fails.
     */
    private JSONObject norrelioExec(JSONObject params, String access_token) throws JSONException, ServletException, IOException
    {
    	JSONObject adjustedparams = removeEmptyAttributes(params);
		Intent i = createIntent(adjustedparams);
		if(i == null) {
			Log.d("Servlet", "create intent failed");
			return new JSONObject("{'error':'Create Intent Failed'}");
		} 
		
		i.putExtra("com.norrelio.adapi.android.extra.launch_mode", "exec");
		if(!launchIntent(i)) {
			Log.d("Servlet", "launch intent failed");
			return new JSONObject("{'error':'Launch Intent Failed'}");
		}
		return adjustedparams;
    }
    
    /**
     * Replaces the file's contents with the description text in the platform default charset, then
     * grants read and write to all users; I/O errors are printed and otherwise ignored, so
     * switching continues either way.
     */
    private void _recordLaunchIntent(String spec) {
    	File lastLaunchIntent = new File("/norrelio_hack/lastLaunchIntent");
    	try {
			BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(lastLaunchIntent));
			os.write(spec.getBytes());
			os.close();
			lastLaunchIntent.setReadable(true, false);
			lastLaunchIntent.setWritable(true, false);
		} catch (IOException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Pairs the intent to launch, null when nothing should start, with the JSON text returned to
     * the caller; error texts use single-quoted keys, which org.json accepts.
     */
    private class LaunchDescription {
    	public Intent intent;
    	public String json;
    	public LaunchDescription(Intent i, String j) {
    		intent = i;
    		json = j;
    	}
    }
    
    private LaunchDescription getLaunchDescription(JSONObject params, String access_token) {
    	SharedPreferences preference = this.context.getSharedPreferences("adapi_servlet", Context.MODE_PRIVATE);
    	String mode = null;
    	String spec = null;
    	Intent i = null;
    	// A missing "mode" leaves mode null, which yields the invalid-parameter error with no
    	// intent.
    	try{
    	   if(params != null)
    		   mode = params.getString("mode");
    	} catch(JSONException e){
    	}
        
    	String lastest_switched_mode = (String) SessionHelper.session.get("lastest_switched_mode");
    	
    	if(mode == null){
    		spec = "{'error':'invalid parameter'}";
    	}
    	else{
    		if(mode.equals("home")){
    			// Home uses a fixed description of the console settings activity, so it needs no
    			// stored configuration.
    			spec = "{'packageName': 'com.norrelio.console', 'className':'com.norrelio.console.MainActivity', 'action':'com.norrelio.console.action.SETTINGS', 'uri':'', 'type':''}";
    		}
    		else
    		if(mode.equals("start")){
    			
    			// With x-stay-home true, a device whose last switch went home stays there: the
    			// request returns X-STAY-HOME without touching the session or launching anything.
    			boolean stay_home = params.optBoolean("x-stay-home", false);
    			if (stay_home && "home".equals(lastest_switched_mode)) {
    				Log.d(TAG, "stay home is set, and lastest switch is going home, skip switch:" + mode);
    				return new LaunchDescription(null, "{'error':'X-STAY-HOME'}");
    			}
    			spec = preference.getString("app_start", "{}");
    			// Placeholders in the stored start description are replaced by device properties,
    			// e.g. a uri ending "?id={$player-id}" gets the ro.adapi.playerId value; the
    			// fallback description gets no such replacement.
    			if (spec.contains(URI_KEYWORD_PID) || spec.contains(URI_KEYWORD_FW)) {
    				spec = spec.replace(URI_KEYWORD_PID, ReflectionUtil.getSystemProperty("ro.adapi.playerId"));
    				spec = spec.replace(URI_KEYWORD_FW, ReflectionUtil.getSystemProperty("ro.adapi.firmwareVersion"));
    				Log.d(TAG, "description after replacing keyword:" + spec);
    			}
    		}
    		else
    		if(mode.equals("fallback")){
    			
    			boolean stay_home = params.optBoolean("x-stay-home", false);
    			if (stay_home && "home".equals(lastest_switched_mode)) {
    				Log.d(TAG, "stay home is set, and lastest switch is going home, skip switch:" + mode);
    				return new LaunchDescription(null, "{'error':'X-STAY-HOME'}");
    			}
    			spec = preference.getString("app_fallback", "{}");
    		}
    		else{
    			return new LaunchDescription(null, "{'error':'not supported mode'}");
    		}
    		
    		Log.d(TAG, "Launching " + mode + ": " + spec);

			// The mode is recorded and the launcher token dropped before the intent is built, so
			// even a failed launch changes what later x-stay-home checks see.
			SessionHelper.session.put("lastest_switched_mode", mode);


        	SessionHelper.session.remove("launcher_token");

    		
    		// Recorded before parsing, so an unparseable description is still written out.
    		_recordLaunchIntent(spec);
    		
    		try {
        		JSONObject desp = new JSONObject(spec);
        		i  = createIntent(desp);
        		if(mode.toLowerCase().equals("start") || mode.toLowerCase().equals("fallback")) {
        			String packagename = JSONUtil.getString(desp, "packageName");
        			if (packagename != null) {
        				// For start and fallback with a package name, credentials the
        				// authentication service creates for that package are added as client_id
        				// and client_secret extras; a null credential adds none.
        				IAuthenticationManager authenticationManager = (IAuthenticationManager)ManagerFactory.getMananger("AuthenticationManager");
        				IAuthenticationManager.ClientCredential clientCredential = ((AuthenticationService) authenticationManager).createClientCredential(packagename);
        				
        				if (clientCredential != null) {
        					Log.d(TAG, "description:"+spec+";" +
        							" package:"+packagename +
        							" clientid:"+clientCredential.clientId);
        					i.putExtra("com.norrelio.adapi.android.extra.client_id", clientCredential.clientId);
        					i.putExtra("com.norrelio.adapi.android.extra.client_secret", clientCredential.clientSecret);
        				}
        			}
        			
        		} else	if (mode.toLowerCase().equals("home")) {
        			// Only a home switch stores the caller's access token as launcher_token.
        			SessionHelper.session.put("launcher_token", access_token);
        		}
        		
        		i.putExtra("com.norrelio.adapi.android.extra.launch_mode", mode);
        		
        		// Wrapping happens last so the launch_mode and credential extras travel inside the
        		// proxied intent.
        		i = createProxiedIntent(i);
            } catch (Exception e) {
            	// Any failure leaves no intent and turns the exception message into {"error":
            	// message}; if building that fails too, a fixed error text is used.
            	Log.e(TAG, "Create intent failed: " + e.getMessage());
            	spec = null;
            	i = null;
            	try {
					spec = new JSONObject().put("error", e.getMessage()).toString();
	            } catch (Exception e2) {
	            	spec = "{'error':'exception'}";
	            }
            }
    	}
    	return new LaunchDescription(i, spec);
    }
    
    private JSONObject norrelioSwitch(JSONObject params, String access_token) throws JSONException, ServletException, IOException
    {
    	Log.d(TAG, "switch");
    	LaunchDescription ld = getLaunchDescription(params, access_token);
    	// ld.intent is the AutoRecoverer wrapper here, so this resolve check is on that activity;
    	// the original target was already checked in createProxiedIntent.
    	if (null != ld.intent) {
    		PackageManager pm = context.getPackageManager();
			ArrayList<ResolveInfo> list = (ArrayList<ResolveInfo>) pm.queryIntentActivities(ld.intent, 0);
			if (list.isEmpty()) {
				Log.d(TAG, "invalid intent");
				ld.json = "{'error':'INVALID_INTENT'}";
			} else {
    			Log.d(TAG, "launchIntent");
    			if (!launchIntent(ld.intent)) {
    				Log.d(TAG, "launch intent failed");
    				ld.json = "{'error':'Launch Intent Failed'}";
    			}
			}
    	}
		// On success the response is the launched description text itself, after any placeholder
		// replacement.
		return new JSONObject(ld.json);
    }
    
    
    /**
     * Placeholders that getLaunchDescription substitutes into the stored start description.
     */
    private static final String URI_KEYWORD_PID = "{$player-id}";
    private static final String URI_KEYWORD_FW = "{$fw-version}";
    
	//rpc control function
	@Override
	public synchronized void handleRequest(NorreLioRequest R) throws JSONException, IOException, Exception{
		String funcName = R.getFunctionName();
		
		// Every function needs a known access token; otherwise the reply is 403 with
		// ACCESSVIOLATION and nothing runs.
		if(!hasAccessToken(R.accessToken)){
			R.response.setStatus(HttpServletResponse.SC_FORBIDDEN);
			R.sendError("ACCESSVIOLATION");
			return;
		}
		
		//method params
		if(funcName.equals("switch")){
			R.sendJson(norrelioSwitch(R.body, R.accessToken));
		}
		else
		if(funcName.equals("start")){
			R.sendJson(norrelioStart(R.request.getMethod(), R.body));
		}
		else
		if(funcName.equals("fallback")){
			R.sendJson(norrelioFallback(R.request.getMethod(), R.body));
		}
		else
		if(funcName.equals("wallpaper")){
			R.sendJson(norrelioWallpaper(R.request.getMethod(), R.body));
		}
		else
		if(funcName.equals("exec")){
			R.sendJson(norrelioExec(R.body, R.accessToken));
		}
		else
		{
			// Unknown function names throw to the caller instead of sending a response here.
			throw new Exception(funcName + " not supported.");
		}
	}
	
}
