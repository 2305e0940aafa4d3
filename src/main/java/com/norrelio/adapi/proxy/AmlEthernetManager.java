/*
 * Forwards the EthernetManager API to the object returned by the "ethernet" system service,
 * calling its methods through reflection. The static initializer looks up the platform manager
 * class and its twelve methods once, and every instance shares them; a failed lookup leaves null
 * and only fails later, when the method is called. Device info crosses the boundary in both
 * directions as AmlEthernetDevInfo: results are wrapped, and arguments are copied into a fresh
 * platform object. Any failure of a call is rethrown as RuntimeException.
 */
package com.norrelio.adapi.proxy;

import android.content.Context;
import android.net.DhcpInfo;
import android.util.Log;

import java.lang.reflect.Method;

public class AmlEthernetManager
    extends EthernetManager
{
    private static final String TAG = "AmlEthernetManager";

    /**
     * Platform service object that every reflected call targets.
     */
    private final Object mEthernetManager;

    public static final int    ETH_DEVICE_SCAN_RESULT_READY = 0;

    public static final String ETH_STATE_CHANGED_ACTION = "android.net.ethernet.ETH_STATE_CHANGED";
    public static final String NETWORK_STATE_CHANGED_ACTION = "android.net.ethernet.STATE_CHANGE";
    public static final String EXTRA_NETWORK_INFO = "networkInfo";
    public static final String EXTRA_ETH_STATE = "eth_state";
    public static final String EXTRA_PREVIOUS_ETH_STATE = "previous_eth_state";
    public static final int ETH_STATE_UNKNOWN = 0;
    public static final int ETH_STATE_DISABLED = 1;
    public static final int ETH_STATE_ENABLED = 2;

    /**
     * Empty argument array for the methods that take no parameters.
     */
    private static final Object[] NO_ARGS = new Object[0];

    // static reflections
    //-----------------------------------------------------------
    private static final Class gEthernetManagerClass;

    private static final Method gMethod_isEthConfigured;
    private static final Method gMethod_getSavedEthConfig;
    private static final Method gMethod_updateEthDevInfo;
    private static final Method gMethod_getDeviceNameList;
    private static final Method gMethod_setEthEnabled;
    private static final Method gMethod_getEthState;
    private static final Method gMethod_ethConfigured;
    private static final Method gMethod_getDhcpInfo;
    private static final Method gMethod_getTotalInterface;
    private static final Method gMethod_ethSetDefaultConf;
    private static final Method gMethod_isEthDeviceUp;
    private static final Method gMethod_isEthDeviceAdded;

    static {
        Class clazz = getClass("android.net.ethernet.EthernetManager");
        Class[] VOID = new Class[] {};
        // The platform device-info class is resolved by name a second time to build the parameter
        // list that updateEthDevInfo needs.
        Class[] PROTO_EthernetDevInfo = new Class[] {getClass("android.net.ethernet.EthernetDevInfo")};
        // A primitive parameter type, so invoke unboxes the Boolean that setEthEnabled passes in.
        Class[] PROTO_Boolean = new Class[] {boolean.class};

        gEthernetManagerClass = clazz;

        gMethod_isEthConfigured = getMethod(clazz, "isEthConfigured", VOID);
        gMethod_getSavedEthConfig = getMethod(clazz, "getSavedEthConfig", VOID);
        gMethod_updateEthDevInfo = getMethod(clazz, "updateEthDevInfo", PROTO_EthernetDevInfo);
        gMethod_getDeviceNameList = getMethod(clazz, "getDeviceNameList", VOID);
        gMethod_setEthEnabled = getMethod(clazz, "setEthEnabled", PROTO_Boolean);
        gMethod_getEthState = getMethod(clazz, "getEthState", VOID);
        gMethod_ethConfigured = getMethod(clazz, "ethConfigured", VOID);
        gMethod_getDhcpInfo = getMethod(clazz, "getDhcpInfo", VOID);
        gMethod_getTotalInterface = getMethod(clazz, "getTotalInterface", VOID);
        gMethod_ethSetDefaultConf = getMethod(clazz, "ethSetDefaultConf", VOID);
        gMethod_isEthDeviceUp = getMethod(clazz, "isEthDeviceUp", VOID);
        gMethod_isEthDeviceAdded = getMethod(clazz, "isEthDeviceAdded", VOID);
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
    
    /**
     * Returns null after logging when clazz is null or the method is missing, so the static
     * initializer always completes.
     */
    private static Method getMethod(Class clazz, String methodName, Class[] parameters)
    {
        try {
            return clazz.getMethod(methodName, parameters);
        }
        catch (Exception ex) {
            Log.e(TAG, "getMethod: " + methodName + ": ex = " + ex.toString());
        }
        
        return null;
    }
    
    public AmlEthernetManager(Context context)
    {
        try{
            // Context.getSystemService returns null when no service is registered under this name;
            // construction still succeeds, and every later call then fails with RuntimeException.
            mEthernetManager = context.getSystemService("ethernet");
        }catch(Exception ex){
            throw new RuntimeException(ex);
        }
    }

    @Override
    public boolean isEthConfigured()
    {
        try{
            return (Boolean)gMethod_isEthConfigured.invoke(mEthernetManager, NO_ARGS);
        }catch(Exception ex){
            throw new RuntimeException(ex);
        }
    }
    
    @Override
    public EthernetDevInfo getSavedEthConfig()
    {
        try{
            // The raw result is wrapped without a null check, so a null from the platform only
            // fails when a getter is called on the returned info.
            return new AmlEthernetDevInfo(gMethod_getSavedEthConfig.invoke(mEthernetManager, NO_ARGS));
        }catch(Exception ex){
            throw new RuntimeException(ex);
        }
    }
    
    @Override
    public void updateEthDevInfo(EthernetDevInfo info)
    {
        try{
            // The values are always copied into a new platform object, even when info is already
            // an AmlEthernetDevInfo, because the platform method needs its own type.
            gMethod_updateEthDevInfo.invoke(mEthernetManager, new AmlEthernetDevInfo(info).getObject());
        }catch(Exception ex){
            throw new RuntimeException(ex);
        }
    }
    
    @Override
    public String[] getDeviceNameList()
    {
        try{
            return (String[])gMethod_getDeviceNameList.invoke(mEthernetManager, NO_ARGS);
        }catch(Exception ex){
            throw new RuntimeException(ex);
        }
    }
    
    @Override
    public void setEthEnabled(boolean enable)
    {
        try{
            // The boolean is autoboxed for invoke and unboxed again to match the boolean.class
            // parameter.
            gMethod_setEthEnabled.invoke(mEthernetManager, enable);
        }catch(Exception ex){
            throw new RuntimeException(ex);
        }
    }
    
    @Override
    public int getEthState()
    {
        try{
            // The Integer result is unboxed, and callers compare it against the ETH_STATE_*
            // values.
            return (Integer)gMethod_getEthState.invoke(mEthernetManager, NO_ARGS);
        }catch(Exception ex){
            throw new RuntimeException(ex);
        }
    }
    
    @Override
    public boolean ethConfigured()
    {
        try{
            return (Boolean)gMethod_ethConfigured.invoke(mEthernetManager, NO_ARGS);
        }catch(Exception ex){
            throw new RuntimeException(ex);
        }
    }
    
    @Override
    public DhcpInfo getDhcpInfo()
    {
        try{
            // The platform method returns an android.net.DhcpInfo, which is returned as is.
            return (DhcpInfo)gMethod_getDhcpInfo.invoke(mEthernetManager, NO_ARGS);
        }catch(Exception ex){
            throw new RuntimeException(ex);
        }
    }
    
    @Override
    public int getTotalInterface()
    {
        try{
            return (Integer)gMethod_getTotalInterface.invoke(mEthernetManager, NO_ARGS);
        }catch(Exception ex){
            throw new RuntimeException(ex);
        }
    }
    
    @Override
    public void ethSetDefaultConf()
    {
        try{
            gMethod_ethSetDefaultConf.invoke(mEthernetManager, NO_ARGS);
        }catch(Exception ex){
            throw new RuntimeException(ex);
        }
    }
    
    @Override
    public boolean isEthDeviceUp()
    {
        try{
            return (Boolean)gMethod_isEthDeviceUp.invoke(mEthernetManager, NO_ARGS);
        }catch(Exception ex){
            throw new RuntimeException(ex);
        }
    }
    
    @Override
    public boolean isEthDeviceAdded()
    {
        try{
            return (Boolean)gMethod_isEthDeviceAdded.invoke(mEthernetManager, NO_ARGS);
        }catch(Exception ex){
            throw new RuntimeException(ex);
        }
    }
}
