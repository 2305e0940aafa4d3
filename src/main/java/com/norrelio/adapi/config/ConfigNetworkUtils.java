/*
 * Converts textual network settings into a static IP configuration and converts between
 * comma-separated strings and address lists. buildStaticIpConfig combines parseLinkAddress for the
 * address and netmask, a parsed gateway and the filtered DNS list. A bad address or gateway leaves
 * that field null instead of throwing.
 */
package com.norrelio.adapi.config;

import com.google.common.net.InetAddresses;
import com.norrelio.compat.net.InetAddressCompat;
import com.norrelio.compat.net.LinkAddressCompat;
import com.norrelio.compat.net.NetworkUtilsCompat;
import com.norrelio.compat.net.StaticIpConfigurationCompat;

import java.util.Arrays;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.Collection;
import java.util.List;

/**
 * Utility functions for network configuration.
 */
public abstract class ConfigNetworkUtils
{
    public static StaticIpConfigurationCompat buildStaticIpConfig(String address,
                                                             String netmask,
                                                             String gateway,
                                                             List dns)
    {
        StaticIpConfigurationCompat config = new StaticIpConfigurationCompat();

        config.linkAddress = parseLinkAddress(address, netmask);

        try
        {
            config.gateway = InetAddresses.forString(gateway);
        }
        catch(Exception error)
        {
            config.gateway = null;
        }

        // The DNS list must not be null; each entry is mapped and filtered by the helper objects
        // before it is added, and search domains are cleared.
        config.dnsServers.addAll((Collection)
                dns.stream().map(new NetworkConfigFunction(1)).filter(new DnsServerPredicate(2))
                                .collect(Collectors.toList()));
        config.domains = null;

        return config;
    }

    /**
     * Splits on commas and passes each token through the helper filter and mapping; null input
     * returns null rather than an empty array.
     */
    public static String[] parseAddressList(String value)
    {
        return value != null ? (String[]) Arrays.stream(value.split(",")).filter(new DnsServerPredicate(3)).map(new NetworkConfigFunction(2)).toArray(new StringArrayFunction(0)):null;
    }

    /**
     * Filters and maps each element, then joins the results with commas; a null stream yields
     * null.
     */
    public static String joinToString(Stream list)
    {
        return list != null ? (String) list.filter(new DnsServerPredicate(4)).map(new NetworkConfigFunction(3)).collect(Collectors.joining(",")):null;
    }

    public static LinkAddressCompat parseLinkAddress(String address, String netmask)
    {
        try
        {
            // The limit of 2 keeps everything after the first slash as the prefix text.
            String[] token = address.split("/", 2);
            InetAddress ipAddrStr = null;
            InetAddress netmaskStr = null;
            int prefixLength = 0;

            if(!InetAddressCompat.isIpAddress(token[0]))
            {
                return null;
            }

            try
            {
                ipAddrStr = InetAddresses.forString(token[0]);
            }
            catch (Exception error)
            {
            }

            // an IPv4 address without "/prefix" takes its prefix length from the netmask
            if (ipAddrStr instanceof Inet4Address && token.length == 1)
            {
                try
                {
                    netmaskStr = InetAddresses.forString(netmask);
                }
                catch (Exception error)
                {
                }

                prefixLength = NetworkUtilsCompat.netmaskToPrefixLength((Inet4Address) netmaskStr);
            }
            else
            {
                prefixLength = Integer.parseInt(token[1]);
            }

            return new LinkAddressCompat(ipAddrStr, prefixLength);
        }
        catch (Exception error)
        {
        }

        return null;
    }
}
