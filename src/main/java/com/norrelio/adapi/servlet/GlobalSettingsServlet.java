/*
 * Exposes reads and writes of Android's global system settings as JSON request functions. init
 * looks up the static getString and putString methods of Settings.Global once, by reflection.
 * handleRequest requires an access token from every client. It then dispatches on the function
 * name to the matching method, using the servlet context's content resolver.
 */
package com.norrelio.adapi.servlet;

import android.content.ContentResolver;

import java.lang.reflect.Method;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

/**
 *
 * Close to what {@link android.provider.Settings.Global} provides.
 *
 */
public class GlobalSettingsServlet extends AdapiServlet {
    /**
     * Null when Settings.Global could not be loaded; a request for that function then falls
     * through to the unsupported error.
     */
    public Method getStringMethod = null;
    public Method putStringMethod = null;
    @Override
    public final void init(final ServletConfig config) throws ServletException {
        super.init(config);

        try {
        	Class<?> settingsClass = Class.forName("android.provider.Settings$Global");
        	getStringMethod = settingsClass.getMethod("getString",new Class[]{ContentResolver.class, String.class});
        	putStringMethod = settingsClass.getMethod("putString",new Class[]{ContentResolver.class, String.class, String.class});
        }
        catch (Exception e) {
            // Settings.Global is not available; the methods stay null
        }
    }

    @Override
    public final synchronized void handleRequest(final NorreLioRequest request) throws Exception {
        String funcName = request.getFunctionName();

        if (!AdapiServlet.hasAccessToken(request.accessToken)) {
            request.response.setStatus(403);
            request.sendError("ACCESSVIOLATION");
            return;
        }

        else if(funcName.equals("getString") && getStringMethod != null){
        	String name = request.body.getString("name");
        	// The looked-up method is static, so invoke is given null as its receiver.
        	String result  = (String) getStringMethod.invoke(null, context.getContentResolver(),name);
        	request.setNoCacheHeaders();
        	request.writeResponse(JSONUtil.quoteValue(result));
        	return;
        }else if(funcName.equals("putString") && putStringMethod != null){
        	String name = request.body.getString("name");
        	String value = request.body.getString("value");
        	// putString returns a boxed Boolean, which is unboxed here for sendBoolean.
        	boolean result  = (Boolean) putStringMethod.invoke(null, context.getContentResolver(),name,value);
        	request.sendBoolean(result);
        	return;
        }else{
            // Unknown function names end here, and so do known ones whose method was not found.
            throw new Exception(funcName + " not supported.");
        }
        
    }

}
