/*
 * Chooses the ethernet backend for the running device family and also serves as the fallback when
 * no backend applies. getInstance returns a reflective subclass for known families and a plain
 * instance otherwise. The plain instance reports no configuration, no devices and a disabled
 * state, and setEthEnabled throws.
 */
package com.norrelio.adapi.proxy;

import android.content.Context;
import android.net.DhcpInfo;

import com.norrelio.adapi.servlet.AdapiServlet;

public class EthernetManager {
    
    private static final String TAG = "EthernetManagerProxy";
    
    public static final int ETH_STATE_UNKNOWN = 0;
    public static final int ETH_STATE_DISABLED = 1;
    public static final int ETH_STATE_ENABLED = 2;

    public static EthernetManager getInstance(Context context)
    {
        // family is switched on as an enum, so a null value throws NullPointerException here.
        switch(AdapiServlet.family) {

        case NorrelioXA1:
            return new AmlEthernetManager(context);

        case NorrelioCX1:
        case NorrelioXN1:
            // Both families share the same backend class.
            return new RkEthernetManager(context);
        }
        
        // Families not listed above get the base-class defaults.
        return new EthernetManager();
    }
    
    protected EthernetManager()
    {
    }

    public boolean isEthConfigured()
    {
        return false;
    }
    
    public EthernetDevInfo getSavedEthConfig()
    {
        return new EthernetDevInfo();
    }
    
    public void updateEthDevInfo(EthernetDevInfo info)
    {
    }
    
    public String[] getDeviceNameList()
    {
        return new String[0];
    }
    
    public void setEthEnabled(boolean enable)
    {
        // The only default that fails instead of returning a harmless value, so callers on
        // unsupported families must catch it.
        throw new RuntimeException("not supported");
    }

    public int getEthState()
    {
        return ETH_STATE_DISABLED;
    }

    public boolean ethConfigured()
    {
        return false;
    }
    
    public DhcpInfo getDhcpInfo()
    {
        return new DhcpInfo();
    }
    
    public int getTotalInterface()
    {
        return 0;
    }
    
    public void ethSetDefaultConf()
    {
    }

    public boolean isEthDeviceUp()
    {
        return false;
    }
    
    public boolean isEthDeviceAdded()
    {
        return false;
    }
}
