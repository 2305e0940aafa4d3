/*
 * Plain holder for one interface's address settings, in which each getter turns an unset value
 * into "" and the connect mode is limited to "dhcp", "manual" or null.
 */
package com.norrelio.adapi.proxy;

public class EthernetDevInfo {

    private String m_ifname;
    private String m_ip;
    private String m_netmask;
    private String m_gateway;
    private String m_dns;
    private String m_mode;

    public static final String ETH_CONN_MODE_DHCP = "dhcp";
    public static final String ETH_CONN_MODE_MANUAL = "manual";

    public void setIfName(String ifname)
    {
        m_ifname = ifname;
    }
    
    public String getIfName() {
        // A null field reads as "", so callers never get null from these getters.
        return (m_ifname == null) ? "" : m_ifname;
    }

    public void setIpAddress(String ip)
    {
        m_ip = ip;
    }
    
    public String getIpAddress() {
        return (m_ip == null) ? "" : m_ip;
    }

    public void setNetMask(String netmask)
    {
        m_netmask = netmask;
    }
    
    public String getNetMask() {
        return (m_netmask == null) ? "" : m_netmask;
    }

    public void setRouteAddr(String ip)
    {
        m_gateway = ip;
    }
    
    public String getRouteAddr() {
        return (m_gateway == null) ? "" : m_gateway;
    }

    public void setDnsAddr(String ip)
    {
        m_dns = ip;
    }
    
    public String getDnsAddr() {
        return (m_dns == null) ? "" : m_dns;
    }

    public boolean setConnectMode(String mode)
    {
        // Only "manual", "dhcp" or null is accepted; for example, "static" returns false and
        // leaves the stored mode unchanged.
        if (!ETH_CONN_MODE_MANUAL.equals(mode)
            && !ETH_CONN_MODE_DHCP.equals(mode)
            && mode != null)
            return false;

        m_mode = mode;
        return true;
    }
    
    public String getConnectMode() {
        // Any stored mode other than "manual", including null, reads as "dhcp".
        return ETH_CONN_MODE_MANUAL.equals(m_mode) ? ETH_CONN_MODE_MANUAL : ETH_CONN_MODE_DHCP;
    }
    
}
