/*
 * Reads and writes Android system properties by invoking the `get` and `set` methods of
 * android.os.SystemProperties through reflection. Both methods swallow every failure and only log
 * it, so callers get an empty string from a failed read and no signal at all from a failed write.
 */
package com.norrelio.android;

import android.util.Log;

import java.lang.reflect.Method;

public class ReflectionUtil {
    private static final String TAG 
            = "ReflectionUtil";
    
    /**
     * Compile-time switch for the two logging helpers; when false, nothing here is logged.
     */
    private static final boolean DEBUG = true;

    private static void Logi(String log) {
        if (DEBUG)
            Log.i(TAG, log);
    }

    private static void Logd(String log) {
        if (DEBUG)
            Log.d(TAG, log);
    }

    /**
     * Returns "" both for an unset property and for any reflection failure, so callers cannot tell
     * the two apart.
     */
    public static String getSystemProperty(String propName) {
        String rtn = "";
        try {
            Logd("getSystemProperty(" + propName + ")");
            Class SystemProperties = Class.forName("android.os.SystemProperties");
            // general type with two parameters
            Class[] paramTypes = new Class[2];
            // parameters type
            paramTypes[0] = String.class;
            paramTypes[1] = String.class;
            // get method
            Method get = SystemProperties.getMethod("get", paramTypes);
            // create parameters
            Object[] params = new Object[2];
            // parameters
            params[0] = new String(propName);
            // The second argument is the default that `get` returns when the property is unset.
            params[1] = new String("");
            // invoke method get                                             
            rtn = (String) get.invoke(SystemProperties, params);
        } catch (IllegalArgumentException iAE) {
            Logd("IllegalArgumentException " + iAE.toString());
        } catch (Exception e) {
            Logd("Exception" + e);
       }
        return rtn;
    }

    /**
     * Returns nothing and throws nothing; a rejected write, for example one refused by the system,
     * is only visible in the log.
     */
    public static void setSystemProperty(String propName, String value) {
        try {
            Logd("setSystemProperty(" + propName + ", " + value + ")");      
            Class SystemProperties = Class.forName("android.os.SystemProperties");
            // general type with two parameters
            Class[] paramTypes = new Class[2];
            // parameters type                                        
            paramTypes[0] = String.class;
            paramTypes[1] = String.class;
            // get method                 
            Method set = SystemProperties.getMethod("set", paramTypes);
            // create parameters                        
            Object[] params = new Object[2];
            // parameters                                
            params[0] = new String(propName);
            // A null value makes this constructor throw NullPointerException, which the generic
            // catch logs before anything is set.
            params[1] = new String(value);
            // invoke method set                                             
            set.invoke(SystemProperties, params);
        } catch (IllegalArgumentException iAE) {
            Logd("IllegalArgumentException " + iAE.toString());
        } catch (Exception e) {
            Logd("Exception" + e);
        }
    }        
}
