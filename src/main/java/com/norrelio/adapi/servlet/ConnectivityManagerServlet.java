/*
 * Serves Android connectivity queries over HTTP. handleRequest checks the caller's access token,
 * picks a branch by the request's function name, calls the platform ConnectivityManager or a
 * network-interface lookup, and sends the result after converting it with the *ToJson methods.
 * networkInfoToJson and linkPropertiesToJson are static. networkInterfaceToJson is an instance
 * method because it reads MAC addresses through the deviceAdmin field, which init sets. Each
 * converter returns null for null input, so a missing network, link or interface reaches the
 * client as a JSON null rather than as an error. A function name that matches no branch raises an
 * exception.
 */
package com.norrelio.adapi.servlet;

import android.net.ConnectivityManager;
import android.net.IpPrefix;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.RouteInfo;
import android.os.Build;

import com.norrelio.adapi.config.NetworkConfigFunction;
import com.norrelio.admin.DeviceAdmin;
import com.norrelio.admin.DeviceAdminFactory;
import com.norrelio.compat.net.ConnectivityManagerCompat;
import com.norrelio.compat.net.IpPrefixCompat;
import com.norrelio.compat.net.LinkAddressCompat;
import com.norrelio.compat.net.LinkPropertiesCompat;
import com.norrelio.compat.net.NetworkInterfaceCompat;
import com.norrelio.compat.net.RouteInfoCompat;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConnectivityManagerServlet extends AdapiServlet {

    /**
     * Device-administration handle that networkInterfaceToJson uses to read MAC addresses; it
     * stays null until init has run.
     */
    public DeviceAdmin deviceAdmin;

    @Override
    public final void init(ServletConfig config) throws ServletException {
        super.init(config);
        // Resolved once per servlet instance and reused by every networkInterfaceToJson call.
        deviceAdmin = DeviceAdminFactory.DEFAULT_INSTANCE.getDeviceAdmin(context);
    }

    @Override
    public final synchronized void handleRequest(NorreLioRequest norreLioRequest) throws Exception {
        ConnectivityManagerCompat connectivityManager = ConnectivityManagerCompat.create(context);
        // Unwrapped once; the branches below call the platform manager directly.
        ConnectivityManager rawConnectivityManager = connectivityManager.connectivityManager;

        String functionName = norreLioRequest.getFunctionName();
        // The token check comes before any branch runs. A caller who fails it gets HTTP 403 with
        // the error code ACCESSVIOLATION, and no connectivity call is made.
        if (!hasAccessToken(norreLioRequest.accessToken)) {
            norreLioRequest.response.setStatus(HttpServletResponse.SC_FORBIDDEN);
            norreLioRequest.sendError("ACCESSVIOLATION");
            return;
        }

        if (functionName.equals("getActiveNetworkInfo")) {
            // When no network is active this is null, and networkInfoToJson turns it into a JSON
            // null response.
            NetworkInfo networkInfo = rawConnectivityManager.getActiveNetworkInfo();
            norreLioRequest.sendJson(networkInfoToJson(networkInfo));
        }
        else if (functionName.equals("getAllNetworkInfo")) {
            JSONArray array = new JSONArray();
            NetworkInfo[] networkInfos = rawConnectivityManager.getAllNetworkInfo();
            for (int i = 0; i < networkInfos.length; ++i) {
                array.put(networkInfoToJson(networkInfos[i]));
            }
            norreLioRequest.sendArray(array);
        }
        else if (functionName.equals("getAllNetworks")) {
            // Each network becomes one object with networkInfo, linkProperties and
            // networkInterface keys. putOpt drops a key whose value is null, so a network without
            // link properties yields an object lacking both linkProperties and networkInterface.
            JSONArray array = new JSONArray();
            Network[] networks = rawConnectivityManager.getAllNetworks();
            for (Network network : networks) {
                NetworkInfo networkInfo = rawConnectivityManager.getNetworkInfo(network);

                LinkProperties linkProperties =
                    connectivityManager.connectivityManager.getLinkProperties(network);
                LinkPropertiesCompat linkPropertiesCompat =
                    linkProperties == null ? null : new LinkPropertiesCompat(linkProperties);

                // The interface is looked up by the name taken from the link properties. Any
                // exception from that lookup is swallowed, and the entry then simply has no
                // networkInterface key.
                NetworkInterfaceCompat networkInterface = null;
                if (linkPropertiesCompat != null) {
                    String interfaceName = linkPropertiesCompat.linkProperties.getInterfaceName();
                    try {
                        networkInterface =
                            NetworkInterfaceCompat.getByName(interfaceName);
                    } catch (Exception ignored) {

                    }
                }

                JSONObject item = new JSONObject();
                item.putOpt("networkInfo", networkInfoToJson(networkInfo));
                item.putOpt("linkProperties", linkPropertiesToJson(linkPropertiesCompat));
                item.putOpt("networkInterface", networkInterfaceToJson(networkInterface));

                array.put(item);
            }
            norreLioRequest.sendArray(array);
        }
        else if (functionName.equals("getNetworkInfo")) {
            // networkType must be present as an integer in the body; otherwise getInt throws
            // JSONException, which leaves handleRequest uncaught.
            NetworkInfo networkInfo =
                rawConnectivityManager.getNetworkInfo(norreLioRequest.body.getInt("networkType"));
            norreLioRequest.sendJson(networkInfoToJson(networkInfo));
        }
        else if (functionName.equals("getLinkProperties")) {
            int networkType = norreLioRequest.body.getInt("networkType");
            LinkProperties linkProperties = null;
            // Find the first network of the requested type that has link properties.
            Network[] networks = rawConnectivityManager.getAllNetworks();
            for (Network network : networks) {
                NetworkInfo networkInfo = rawConnectivityManager.getNetworkInfo(network);
                // Networks whose info is unavailable are skipped rather than failing on getType.
                if (networkInfo == null) {
                    continue;
                }
                // A matching network whose link properties are null does not end the search. For
                // example, with two networks of the requested type where only the second has link
                // properties, the second one's properties are sent. If nothing matches, the
                // response is JSON null.
                if (networkInfo.getType() == networkType) {
                    linkProperties = rawConnectivityManager.getLinkProperties(network);
                    if (linkProperties != null) {
                        break;
                    }
                }
            }

            LinkPropertiesCompat linkPropertiesCompat =
                linkProperties != null ? new LinkPropertiesCompat(linkProperties) : null;

            norreLioRequest.sendJson(linkPropertiesToJson(linkPropertiesCompat));
        }
        else if (functionName.equals("isNetworkTypeValid")) {
            // A static check on the supplied type number, so no manager instance is involved.
            norreLioRequest.sendBoolean(
                ConnectivityManager.isNetworkTypeValid(
                    norreLioRequest.body.getInt("networkType")));
        }
        else if (functionName.equals("getNetworkPreference")) {
            norreLioRequest.sendStatus(rawConnectivityManager.getNetworkPreference());
        }
        else if (functionName.equals("setNetworkPreference")) {
            // A write to the platform setting. Success answers with a null body, and any exception
            // from the platform call propagates.
            rawConnectivityManager.setNetworkPreference(
                norreLioRequest.body.getInt("preference"));
            norreLioRequest.sendNull();
        }
        else if (functionName.equals("getNetworkInterface")) {
            // getString throws if name is missing. A failed lookup is swallowed, so an unknown
            // name answers JSON null.
            String name = norreLioRequest.body.getString("name");
            NetworkInterfaceCompat networkInterface = null;
            try {
                networkInterface = NetworkInterfaceCompat.getByName(name);
            } catch (Exception e) {
                // Ignore
            }

            norreLioRequest.sendJson(networkInterfaceToJson(networkInterface));
        }
        else if (functionName.equals("getAllNetworkInterfaces")) {
            // If enumeration throws, array stays null and sendArray receives null. An empty array
            // means only that enumeration succeeded and found no interfaces.
            Enumeration<NetworkInterfaceCompat> networkInterfaces = null;
            try {
                networkInterfaces = NetworkInterfaceCompat.getNetworkInterfaces();
            } catch (Exception e) {
                // Ignore
            }

            JSONArray array = null;
            if (networkInterfaces != null) {
                array = new JSONArray();
                while (networkInterfaces.hasMoreElements()) {
                    array.put(networkInterfaceToJson(networkInterfaces.nextElement()));
                }
            }
            norreLioRequest.sendArray(array);
        }
        else {
            // Any other function name ends here, with the name carried in the exception message.
            throw new Exception(functionName + " not supported.");
        }
    }

    /**
     * Enum states are written as their toString names, and the numeric type and subtype sit beside
     * their names. On Android's org.json, put with a null value removes the key, so extraInfo and
     * reason may be absent.
     */
    public static JSONObject networkInfoToJson(NetworkInfo networkInfo) throws JSONException {
        if (networkInfo == null) {
            return null;
        }

        JSONObject json = new JSONObject();
        json.put("detailedState", networkInfo.getDetailedState().toString());
        json.put("extraInfo", networkInfo.getExtraInfo());
        json.put("reason", networkInfo.getReason());
        json.put("state", networkInfo.getState().toString());
        json.put("subtype", networkInfo.getSubtype());
        json.put("subtypeName", networkInfo.getSubtypeName());
        json.put("type", networkInfo.getType());
        json.put("typeName", networkInfo.getTypeName());
        json.put("available", networkInfo.isAvailable());
        json.put("connected", networkInfo.isConnected());
        json.put("connectedOrConnecting", networkInfo.isConnectedOrConnecting());
        json.put("failover", networkInfo.isFailover());
        json.put("roaming", networkInfo.isRoaming());
        return json;
    }

    /**
     * Addresses, routes and DNS servers are first copied into lists through their wrapper types.
     * Those lists start empty and are never null, so linkAddresses, routes and dnsServers are
     * always present, possibly as empty arrays. interfaceName and domains are left out by putOpt
     * when null.
     */
    public static JSONObject linkPropertiesToJson(LinkPropertiesCompat linkProperties)
        throws JSONException {
        if (linkProperties == null) {
            return null;
        }

        LinkProperties properties = linkProperties.linkProperties;

        JSONObject json = new JSONObject();
        json.putOpt("interfaceName", properties.getInterfaceName());

        List<LinkAddressCompat> linkAddresses = new ArrayList<>();
        Collection<LinkAddress> addresses = properties.getLinkAddresses();
        if (addresses != null) {
            for (LinkAddress address : addresses) {
                linkAddresses.add(new LinkAddressCompat(address));
            }
        }
        // From API level 24 the list is wrapped read-only before conversion; the JSON produced is
        // the same either way.
        if (Build.VERSION.SDK_INT >= 24) {
            linkAddresses = Collections.unmodifiableList(linkAddresses);
        }
        json.putOpt(
            "linkAddresses",
            linkAddressCompatsToJson(linkAddresses));

        List<RouteInfoCompat> routes = new ArrayList<>();
        Collection<RouteInfo> routeInfos = properties.getRoutes();
        if (routeInfos != null) {
            for (RouteInfo routeInfo : routeInfos) {
                routes.add(new RouteInfoCompat(routeInfo));
            }
        }
        if (Build.VERSION.SDK_INT >= 24) {
            routes = Collections.unmodifiableList(routes);
        }
        json.putOpt(
            "routes",
            routeInfoCompatsToJson(routes));

        List<InetAddress> dnsServers = new ArrayList<>();
        List<InetAddress> servers = properties.getDnsServers();
        if (servers != null) {
            dnsServers.addAll(servers);
        }
        if (Build.VERSION.SDK_INT >= 24) {
            dnsServers = Collections.unmodifiableList(dnsServers);
        }
        json.putOpt(
            "dnsServers",
            inetAddressesToJsonArray(dnsServers));
        json.putOpt("domains", properties.getDomains());

        return json;
    }

    /**
     * When no java.net interface is attached, displayName falls back to the interface directory's
     * name. mtu and up fall back to attributes read through readAttribute when the java.net call
     * is unavailable or throws.
     */
    public final JSONObject networkInterfaceToJson(NetworkInterfaceCompat networkInterface)
        throws JSONException {
        if (networkInterface == null) {
            return null;
        }

        JSONObject json = new JSONObject();
        String name = networkInterface.name;
        json.putOpt("name", name);
        NetworkInterface javaInterface = networkInterface.networkInterface;
        json.putOpt(
            "displayName",
            javaInterface != null ?
                javaInterface.getDisplayName() :
                networkInterface.interfaceDir.getName());
        // The MAC is upper-cased, so for example 0a:1b:2c:3d:4e:5f is sent as 0A:1B:2C:3D:4E:5F. A
        // null MAC leaves hardwareAddress out.
        String mac = deviceAdmin.getDeviceMacAddress(name, networkInterface);
        json.putOpt("hardwareAddress", mac == null ? null : mac.toUpperCase());

        Integer mtu = null;
        if (javaInterface != null) {
            try {
                mtu = javaInterface.getMTU();
            } catch (Exception e) {
                // Fall back to the interface attribute below
            }
        }
        // mtu is still null here either because there is no java.net interface or because getMTU
        // threw. If the attribute read also yields null, putOpt omits mtu.
        if (mtu == null) {
            mtu = (Integer) networkInterface.readAttribute("mtu", new NetworkConfigFunction(5));
        }
        json.putOpt("mtu", mtu);

        Boolean up = null;
        if (javaInterface != null) {
            try {
                up = javaInterface.isUp();
            } catch (Exception e) {
                // Fall back to the carrier attribute below
            }
        }
        if (up == null) {
            Integer carrier =
                (Integer) networkInterface.readAttribute("carrier", new NetworkConfigFunction(5));
            // Any nonzero carrier value counts as up and a missing attribute counts as down, so
            // carrier 1 gives true and null gives false. The up key is therefore always written.
            up = carrier != null && carrier.intValue() != 0;
        }
        json.putOpt("up", up);

        return json;
    }

    /**
     * Null elements are kept as JSON nulls, so array positions match the input order.
     */
    private static JSONArray linkAddressCompatsToJson(
        Collection<LinkAddressCompat> linkAddresses)
        throws JSONException {
        if (linkAddresses == null) {
            return null;
        }

        JSONArray json = new JSONArray();
        for (LinkAddressCompat linkAddress : linkAddresses) {
            if (linkAddress == null) {
                json.put((Object) null);
            }
            else {
                json.put(linkAddrToJson(linkAddress.linkAddress));
            }
        }
        return json;
    }

    private static JSONObject linkAddrToJson(LinkAddress linkAddress) throws JSONException {
        InetAddress inetAddress = linkAddress.getAddress();

        JSONObject json = new JSONObject();
        json.put("address", inetAddress.getHostAddress());
        json.put("prefixLength", linkAddress.getPrefixLength());
        json.put("linkLocal", inetAddress.isLinkLocalAddress());
        return json;
    }

    private static JSONArray routeInfoCompatsToJson(
        Collection<RouteInfoCompat> routeInfos) throws JSONException {
        if (routeInfos == null) {
            return null;
        }

        JSONArray json = new JSONArray();
        for (RouteInfoCompat routeInfo : routeInfos) {
            json.put(routeInfoToJson(routeInfo));
        }
        return json;
    }

    private static JSONObject routeInfoToJson(RouteInfoCompat routeInfoCompat)
        throws JSONException {
        if (routeInfoCompat == null) {
            return null;
        }

        RouteInfo routeInfo = routeInfoCompat.routeInfo;

        JSONObject json = new JSONObject();
        IpPrefix destination = routeInfo.getDestination();
        new IpPrefixCompat(destination);
        json.put("destination", destination.toString());
        json.put("gateway", routeInfo.getGateway().getHostAddress());
        json.put("default", routeInfo.isDefaultRoute());
        return json;
    }

    /**
     * Each address is written in its textual form; a null collection gives null rather than an
     * empty array.
     */
    private static JSONArray inetAddressesToJsonArray(
        Collection<InetAddress> inetAddresses) throws JSONException {
        if (inetAddresses == null) {
            return null;
        }
        JSONArray array = new JSONArray();
        for (InetAddress address : inetAddresses) {
            array.put(address.getHostAddress());
        }
        return array;
    }
}
