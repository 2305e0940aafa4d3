/*
 * Wraps an instance of the platform class android.net.ethernet.EthernetDevInfo through reflection
 * so that callers can use it through the EthernetDevInfo API. The static initializer looks up the
 * platform class, its no-argument constructor and twelve getter and setter methods once, and every
 * instance shares them. Each override forwards to the matching reflected method on the wrapped
 * object and rethrows any failure as a RuntimeException. A wrapper can hold an existing platform
 * object, a new empty one, or a new one filled from the values of any EthernetDevInfo.
 */
package com.norrelio.adapi.proxy;

import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class AmlEthernetDevInfo
    extends EthernetDevInfo
{
    private static final String TAG = "AmlEthernetDevInfo";

    public static final String ETH_CONN_MODE_DHCP = "dhcp";
    public static final String ETH_CONN_MODE_MANUAL = "manual";

    /**
     * The platform object that holds all the values; the overrides below never touch the fields
     * inherited from EthernetDevInfo.
     */
    private final Object mEthernetDevInfo;
    /**
     * Empty argument array passed to Method.invoke and Constructor.newInstance for calls that take
     * no parameters.
     */
    private static final Object[] NO_ARGS = new Object[0];
    
    // static reflections
    //-----------------------------------------------------------
    private static final Class gEthernetDevInfoClass;
    
    /**
     * Null when the lookup failed; using a null constructor or method later throws
     * NullPointerException, which the callers below wrap in RuntimeException.
     */
    private static final Constructor gConstructor_default;

    private static final Method gMethod_setIfName;
    private static final Method gMethod_getIfName;
    private static final Method gMethod_setIpAddress;
    private static final Method gMethod_getIpAddress;
    private static final Method gMethod_setNetMask;
    private static final Method gMethod_getNetMask;
    private static final Method gMethod_setRouteAddr;
    private static final Method gMethod_getRouteAddr;
    private static final Method gMethod_setDnsAddr;
    private static final Method gMethod_getDnsAddr;
    private static final Method gMethod_setConnectMode;
    private static final Method gMethod_getConnectMode;
    
    static {
        // If the class is missing, clazz is null and each helper below hits a
        // NullPointerException, which it catches, logs and turns into null, so loading this class
        // never fails and the failure only shows when an instance method runs.
        Class clazz = getClass("android.net.ethernet.EthernetDevInfo");
        Class[] VOID = new Class[] {};
        Class[] PROTO_String = new Class[] {String.class};
        
        gEthernetDevInfoClass = clazz;

        gConstructor_default = getConstructor(clazz, VOID);
        
        gMethod_setIfName = getMethod(clazz, "setIfName", PROTO_String);
        gMethod_getIfName = getMethod(clazz, "getIfName", VOID);
        gMethod_setIpAddress = getMethod(clazz, "setIpAddress", PROTO_String);
        gMethod_getIpAddress = getMethod(clazz, "getIpAddress", VOID);
        gMethod_setNetMask = getMethod(clazz, "setNetMask", PROTO_String);
        gMethod_getNetMask = getMethod(clazz, "getNetMask", VOID);
        gMethod_setRouteAddr = getMethod(clazz, "setRouteAddr", PROTO_String);
        gMethod_getRouteAddr = getMethod(clazz, "getRouteAddr", VOID);
        gMethod_setDnsAddr = getMethod(clazz, "setDnsAddr", PROTO_String);
        gMethod_getDnsAddr = getMethod(clazz, "getDnsAddr", VOID);
        gMethod_setConnectMode = getMethod(clazz, "setConnectMode", PROTO_String);
        gMethod_getConnectMode = getMethod(clazz, "getConnectMode", VOID);
    }

    /**
     * Resolves a class by name, logging the failure and returning null instead of throwing.
     */
    private static Class getClass(String className)
    {
        try{
            return Class.forName(className);
        }catch(Exception ex){
            Log.e(TAG, "getClass:"+className+":  ex = " + ex.toString());
        }

        return null;
    }

    private static Constructor getConstructor(Class clazz, Class[] parameters)
    {
        try {
            return clazz.getConstructor(parameters);
        }
        catch (Exception ex) {
            Log.e(TAG, "getConstructor: ex = " + ex.toString());
        }

        return null;
    }
    
    private static Method getMethod(Class clazz, String methodName, Class[] parameters)
    {
        try {
            return clazz.getMethod(methodName, parameters);
        }
        catch (Exception ex) {
            Log.e(TAG, "getMethod:"+methodName+":  ex = " + ex.toString());
        }

        return null;
    }
    
    //-----------------------------------------------------------
    public AmlEthernetDevInfo(Object object)
    {
        // The object is stored without a type check, so a null or wrongly typed value only fails,
        // as a RuntimeException, when a getter or setter is called.
        mEthernetDevInfo = object;
    }
    
    /**
     * Creates a new, empty platform object for the values to be set into.
     */
    public AmlEthernetDevInfo()
    {
        try{
            mEthernetDevInfo = gConstructor_default.newInstance(NO_ARGS);
        }catch(Exception ex){
            throw new RuntimeException(ex);
        }
    }
    
    /**
     * Copies the six values of any EthernetDevInfo, including a plain base-class instance, into a
     * new platform object.
     */
    public AmlEthernetDevInfo(EthernetDevInfo info)
    {
        try{
            mEthernetDevInfo = gConstructor_default.newInstance(NO_ARGS);

            // Values are read through info's getters, so a plain EthernetDevInfo gives "" for each
            // unset field and "dhcp" for an unset connect mode.
            setIfName(info.getIfName());
            setIpAddress(info.getIpAddress());
            setNetMask(info.getNetMask());
            setRouteAddr(info.getRouteAddr());
            setDnsAddr(info.getDnsAddr());
            // The boolean returned by setConnectMode is ignored here, so a rejected mode does not
            // stop the copy.
            setConnectMode(info.getConnectMode());

        }catch(Exception ex){
            throw new RuntimeException(ex);
        }
    }
    
    /**
     * Exposes the raw platform object for reflected calls that need the platform type, such as
     * updateEthDevInfo in AmlEthernetManager.
     */
    public Object getObject()
    {
        return mEthernetDevInfo;
    }
    
    @Override
    public void setIfName(String ifname)
    {
        try{
            // Method.invoke wraps an exception thrown by the platform method in
            // InvocationTargetException, which ends up as the cause of the RuntimeException.
            gMethod_setIfName.invoke(mEthernetDevInfo, ifname);
        }catch(Exception ex){
            throw new RuntimeException(ex);
        }
    }
    
    @Override
    public String getIfName()
    {
        try{
            // The platform result is cast to String, so a result of another type fails inside the
            // try and is rethrown as RuntimeException.
            return (String)gMethod_getIfName.invoke(mEthernetDevInfo, NO_ARGS);
        }catch(Exception ex){
            throw new RuntimeException(ex);
        }
    }
    
    @Override
    public void setIpAddress(String ip)
    {
        try{
            gMethod_setIpAddress.invoke(mEthernetDevInfo, ip);
        }catch(Exception ex){
            throw new RuntimeException(ex);
        }
    }
    
    @Override
    public String getIpAddress()
    {
        try{
            return (String)gMethod_getIpAddress.invoke(mEthernetDevInfo, NO_ARGS);
        }catch(Exception ex){
            throw new RuntimeException(ex);
        }
    }
    
    @Override
    public void setNetMask(String ip)
    {
        try{
            gMethod_setNetMask.invoke(mEthernetDevInfo, ip);
        }catch(Exception ex){
            throw new RuntimeException(ex);
        }
    }
    
    @Override
    public String getNetMask()
    {
        try{
            return (String)gMethod_getNetMask.invoke(mEthernetDevInfo, NO_ARGS);
        }catch(Exception ex){
            throw new RuntimeException(ex);
        }
    }
    
    @Override
    public void setRouteAddr(String ip)
    {
        try{
            gMethod_setRouteAddr.invoke(mEthernetDevInfo, ip);
        }catch(Exception ex){
            throw new RuntimeException(ex);
        }
    }
    
    @Override
    public String getRouteAddr()
    {
        try{
            return (String)gMethod_getRouteAddr.invoke(mEthernetDevInfo, NO_ARGS);
        }catch(Exception ex){
            throw new RuntimeException(ex);
        }
    }
    
    @Override
    public void setDnsAddr(String ip)
    {
        try{
            gMethod_setDnsAddr.invoke(mEthernetDevInfo, ip);
        }catch(Exception ex){
            throw new RuntimeException(ex);
        }
    }
    
    @Override
    public String getDnsAddr()
    {
        try{
            return (String)gMethod_getDnsAddr.invoke(mEthernetDevInfo, NO_ARGS);
        }catch(Exception ex){
            throw new RuntimeException(ex);
        }
    }
    
    @Override
    public boolean setConnectMode(String mode)
    {
        try{
            // Casting to Boolean and unboxing both happen inside the try, so a null or non-Boolean
            // result is also rethrown as RuntimeException.
            return (Boolean)gMethod_setConnectMode.invoke(mEthernetDevInfo, mode);
        }catch(Exception ex){
            throw new RuntimeException(ex);
        }
    }
    
    @Override
    public String getConnectMode()
    {
        try{
            return (String)gMethod_getConnectMode.invoke(mEthernetDevInfo, NO_ARGS);
        }catch(Exception ex){
            throw new RuntimeException(ex);
        }
    }
}
