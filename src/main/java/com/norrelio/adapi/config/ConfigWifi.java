/*
 * Holds one pending Wi-Fi configuration in shared static fields, checks it, compares it with the
 * device's saved networks, and applies or exports it. Setters such as setSecurity and
 * setDnsServers store a value and set pending. isConfigValid then gates isReconnectRequired and
 * applyConfig, which both read the saved networks in getSortedNetworks order. applyConfig merges
 * the pending values into a saved or new network, connects, saves and clears pending, while
 * exportConfig turns the saved networks into name/value JSON pairs. The public entry points hold
 * the single static write lock, isConfigValid takes no lock itself, and wifiManager must be
 * assigned before any call that reaches the device.
 */
package com.norrelio.adapi.config;

import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.os.Build;
import android.util.Log;
import android.util.Patterns;

import com.norrelio.adapi.ICertificateManager;
import com.norrelio.adapi.ISignageService;
import com.norrelio.compat.net.IpConfigurationCompat;
import com.norrelio.compat.net.StaticIpConfigurationCompat;
import com.norrelio.compat.net.WifiConfigurationCompat;
import com.norrelio.compat.net.WifiEnterpriseConfigCompat;
import com.norrelio.compat.net.WifiManagerCompat;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ConfigWifi
{
  // Parameters
  public static final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
  /**
   * Set true by the setters, cleared by resetPending and by applyConfig after a run without
   * exceptions; while false, isConfigValid fails and applyConfig does nothing.
   */
  public static boolean pending = false;
  /**
   * Used without null checks: if unset, isReconnectRequired returns false through its catch,
   * applyConfig only logs and exportConfig returns null.
   */
  public static WifiManagerCompat wifiManager;
  /**
   * Optional; when null, applyConfig skips the certificate listing after an EAP setup.
   */
  public static ISignageService signageService;

  // Wi-Fi state
  public static Boolean wifiEnabled = null;      // pending or new Wi-Fi state

  // Connection parameters
  public static Boolean dhcpEnabled              = null;
  /**
   * Required for validity; applyConfig uses it to pick which saved network to update.
   */
  public static String ssid                      = null;
  public static String security                  = null;
  /**
   * Used as the WEP key, the pre-shared key or the EAP password depending on security.
   */
  public static String password                  = null;
  public static String ipAddress                 = null;
  public static String gateway                   = null;
  public static String netmask                   = null;
  /**
   * Holds only entries that matched the IP address pattern in setDnsServers.
   */
  public static List<String> dnsServers          = null;

  // Enterprise Parameters
  public static String eapMethod                 = null;
  public static String phase2Method              = null;
  public static String identity                  = null;
  public static String anonymousIdentity         = null;
  public static String caPath                    = null;
  /**
   * A single string that applyConfig splits with parseAddressList into CA certificate aliases.
   */
  public static String caCertificates            = null;
  /**
   * Kept URI-encoded; applyConfig decodes it and exportConfig encodes the stored alias again.
   */
  public static String clientCertificate         = null;
  public static String domainSuffixMatch         = null;
  /**
   * A null value is applied as false.
   */
  public static Boolean trustOnFirstUse          = null;

  /**
   * A config is valid only when pending is set, an SSID is present, a static setup has a parsable
   * address and netmask, and the security type has what it needs. A null security passes, so an
   * SSID alone is enough.
   */
  public static boolean isConfigValid()
  {
    if (!pending)
      return false;

    // Connection check
    if ((ssid == null) || ssid.isEmpty())
      return false;

    // Check IP address if DHCP disabled
    if ((dhcpEnabled != null) && !dhcpEnabled && (ConfigNetworkUtils.parseLinkAddress(ipAddress, netmask) == null))
      return false;

    if (security != null)
    {
      switch (security)
      {
        case "OPEN":
        case "OWE":

          break;

        // Check password
        case "WPAPSK":
        case "WPA2PSK":
        case "WPA3SAE":
        case "WEP":
        case "WEPAUTO":
        case "WAPIPSK":

          // Only null fails; an empty password is accepted here.
          if (password == null)
            return false;

          break;

        // Check EAP method
        case "WPAEAP":
        case "WPA2EAP":
        case "WPA3EAP":
        case "WPA3EAP192":
        case "WAPICERT":

          if (eapMethod == null)
            return false;

          break;
        default:

          // Unknown security names are rejected.
          return false;
      }
    }

    return true;
  }

  /**
   * Drops every pending value without applying anything; the write lock is reentrant, so a thread
   * that already holds it may call this.
   */
  public static void resetPending()
  {
    lockWrite();

    pending = false;
    wifiEnabled = null;
    dhcpEnabled = null;
    ssid = null;
    ipAddress = null;
    gateway = null;
    netmask = null;
    dnsServers = null;
    security = null;
    eapMethod = null;
    phase2Method = null;
    identity = null;
    anonymousIdentity = null;
    password = null;
    caPath = null;
    caCertificates = null;
    clientCertificate = null;
    domainSuffixMatch = null;
    trustOnFirstUse = null;

    unlockWrite();
  }

  /**
   * Sorts by priority, highest first, then by ascending network id. Example: {id 7, prio 3}, {id
   * 2, prio 3}, {id 9, prio 1} come out as ids 2, 7, 9.
   */
  public static List<WifiConfigurationCompat> getSortedNetworks()
  {
    Stream<WifiConfigurationCompat> stream = wifiManager.getConfiguredNetworkList().stream();

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) // Android 6
    {
      // Passpoint entries are left out, so they are never compared, updated or exported.
      stream = stream.filter(network -> !network.wifiConfiguration.isPasspoint());
    }

    // Highest priority first, then by network id
    return stream.sorted(Comparator.comparingInt((WifiConfigurationCompat network) -> network.wifiConfiguration.priority).reversed()
      .thenComparingInt(network -> network.wifiConfiguration.networkId))
      .collect(Collectors.toList());
  }

  /**
   * Returns true when applying the pending config would change the Wi-Fi state or the top saved
   * network, and false when the config is invalid or nothing differs.
   */
  public static boolean isReconnectRequired()
  {
    try
    {
      lockWrite();

      if (!isConfigValid())
        return false;

      // Wi-Fi state differs from the requested one
      if ((wifiEnabled != null) && wifiEnabled != wifiManager.wifiManager.isWifiEnabled())
        return true;

      // Will return highest priority network
      List<WifiConfigurationCompat> sortedNetworks = getSortedNetworks();
      // Both lines yield the first element of the sorted list, the top-priority network with the
      // lowest id, or null when no network is saved.
      int priority = sortedNetworks.isEmpty() ? -1 : sortedNetworks.get(0).wifiConfiguration.priority;
      WifiConfigurationCompat config = sortedNetworks.stream().filter(network -> network.wifiConfiguration.priority == priority).findFirst().orElse(null);

      // No saved network at all means a reconnect is needed.
      if (config == null)
        return true;

      // SSID differs from the preferred network
      if (!ssid.equals(config.getSsid()))
        return true;

      // IP assignment differs
      if ((dhcpEnabled != null))
      {
        // A DHCP request must meet DHCP assignment, a static request must meet STATIC; any other
        // mismatch forces a reconnect.
        IpConfigurationCompat ipConfig = config.getIpConfiguration();

        // DHCP parameter exception
        if ( dhcpEnabled && (ipConfig.ipAssignment != IpConfigurationCompat.IpAssignment.DHCP) ||
             !dhcpEnabled && (ipConfig.ipAssignment != IpConfigurationCompat.IpAssignment.STATIC))
        {
          return true;
        }

        // Static parameter exception
        if (!dhcpEnabled && !(ConfigNetworkUtils.buildStaticIpConfig(ipAddress, netmask, gateway, dnsServers).equals(ipConfig.staticIpConfiguration)))
          return true;
      }

      // Security exception
      if (security != null)
      {
        // Only OPEN (code 0) and OWE (code 6) can match; every other requested security returns
        // true, so secured networks are always applied again.
        int networkSecurity = config.getSecurityType();

        switch (security)
        {
          case "OPEN":

            if (networkSecurity != 0)
              return true;

            break;

          case "OWE":

            if (networkSecurity != 6)
              return true;

            break;

          default:

            return true;
        }
      }

      // No exceptions means no reconnect required
      return false;
    }
    catch (Exception e)
    {
      // Any failure, such as an unset wifiManager, is reported as no reconnect needed.
      return false;
    }
    finally
    {
      unlockWrite();
    }
  }

  /**
   * Writes the pending values to the device, but only when pending is set.
   */
  public static void applyConfig()
  {
    try
    {
      lockWrite();

      if (!pending)
        return;

      // Copied because the Wi-Fi enabling step below may change what state is restored at the end.
      Boolean enabledPending = wifiEnabled;

      if (ssid != null)
      {
        // Highest priority value or -1
        List<WifiConfigurationCompat> sortedNetworks = getSortedNetworks();
        // Top priority among saved networks, or -1 when none exist.
        int priority = sortedNetworks.isEmpty() ? -1 : sortedNetworks.get(0).wifiConfiguration.priority;

        // Get preferred config from pool based on SSID
        WifiConfigurationCompat config = sortedNetworks.stream().filter(network -> ssid.equals(network.getSsid())).
          findFirst().orElseGet(WifiConfigurationCompat::new);

        // Raise priority to the highest existing one
        WifiConfiguration wifiConfiguration = config.wifiConfiguration;

        // Example: saved priorities 5 and 3 and a matching network at 0 mean it is raised to 5; a
        // network already above the top keeps its value.
        if (wifiConfiguration.priority < priority)
          wifiConfiguration.priority = priority;

        // Hidden SSID extra
        config.setSsid(ssid);
        // Every applied network is marked hidden, whatever its broadcast state.
        wifiConfiguration.hiddenSSID = true;

        // IP assignment
        if (dhcpEnabled != null)
        {
          // A null dhcpEnabled keeps the network's current IP settings.
          config.setIpConfiguration(dhcpEnabled ? new IpConfigurationCompat(IpConfigurationCompat.IpAssignment.DHCP,
            null) : new IpConfigurationCompat(IpConfigurationCompat.IpAssignment.STATIC, ConfigNetworkUtils.buildStaticIpConfig(ipAddress, netmask, gateway, dnsServers)));
        }

        // Configure essential security params
        boolean caCertRequired = false;

        if (security != null)
        {
          // Stays true only for the EAP and WAPICERT cases, which build an enterprise config
          // below.
          caCertRequired = true;

          switch (security)
          {
            case "OPEN":

              config.setSecurityType(0);
              caCertRequired = false;

              break;

            case "OWE":

              config.setSecurityType(6);
              caCertRequired = false;

              break;

            case "WEP":
            case "WEPAUTO":

              config.setSecurityType(1);
              caCertRequired = false;

              if (password != null)
              {
                // Empty, already quoted, or 10, 26 or 58 alphanumeric keys are used as is;
                // anything else is quoted, so secret becomes "secret".
                wifiConfiguration.wepKeys[0] = (password == null || password.matches("^(|\".*\"|\\p{Alnum}{10}|\\p{Alnum}{26}|\\p{Alnum}{58})$")) ? password : ("\"" + password + "\"");
                wifiConfiguration.wepTxKeyIndex = 0;
              }

              break;

            case "WPAPSK":
            case "WPA2PSK":

              config.setSecurityType(2);
              caCertRequired = false;

              if (password != null)
              {
                // Quote passphrases; a 64 character key is used as is
                wifiConfiguration.preSharedKey = password.matches("^(|\".*\"|\\p{Alnum}{64})$") ? password : ("\"" + password + "\"");
              }

              break;

            case "WPA3SAE":

              config.setSecurityType(4);
              caCertRequired = false;

              // Handed to the compat setter with no quoting done here.
              if (password != null)
                config.setPreSharedKey(password);

              break;

            case "WAPIPSK":

              config.setSecurityType(7);
              caCertRequired = false;

              if (password != null)
                config.setPreSharedKey(password);

              break;

            case "WAPICERT":

              config.setSecurityType(8);

              break;

            case "WPAEAP":
            case "WPA2EAP":

              config.setSecurityType(3);

              break;

            case "WPA3EAP":

              config.setSecurityType(9);

              break;

            case "WPA3EAP192":

              config.setSecurityType(5);

              break;

            default:

              // Unreachable for values that setSecurity accepts, since every listed name has a
              // case.
              caCertRequired = false;
          }
        }

        // Enterprise (EAP) configuration
        if (caCertRequired && (eapMethod != null))
        {
          WifiEnterpriseConfigCompat enterpriseConfigCompat = new WifiEnterpriseConfigCompat();
          WifiEnterpriseConfig enterpriseConfig = enterpriseConfigCompat.wifiEnterpriseConfig;
          // Names are turned into enterprise constants by the compat helpers.
          int eap = WifiEnterpriseConfigCompat.Eap.fromName(eapMethod);
          int phase2 = WifiEnterpriseConfigCompat.Phase2.fromName(phase2Method);

          enterpriseConfig.setEapMethod(eap);
          enterpriseConfig.setPhase2Method(phase2);
          enterpriseConfig.setIdentity(identity);
          enterpriseConfig.setAnonymousIdentity(anonymousIdentity);
          enterpriseConfig.setPassword(password);
          enterpriseConfigCompat.setCaPath(caPath);

          // Configure root certificates.
          enterpriseConfigCompat.setCaCertificateAliases(ConfigNetworkUtils.parseAddressList(caCertificates));

          enterpriseConfigCompat.setClientCertificateAlias((clientCertificate == null) ? null : Uri.decode(clientCertificate));

          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
          { enterpriseConfig.setDomainSuffixMatch(domainSuffixMatch); }

          // Local copy that shadows the field; null becomes false.
          boolean trustOnFirstUse = ((ConfigWifi.trustOnFirstUse == null) ? false : ConfigWifi.trustOnFirstUse);

          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) enterpriseConfig.enableTrustOnFirstUse(trustOnFirstUse);

          enterpriseConfigCompat.applyChanges();

          // Attached after applyChanges so the finished enterprise config goes with the network.
          wifiConfiguration.enterpriseConfig = enterpriseConfig;
        }
        else
          caCertRequired = false;

        // Try to enable Wi-Fi
        if (!wifiManager.wifiManager.isWifiEnabled())
        {
          if (enabledPending == null)
            enabledPending = Boolean.FALSE;
          else if (enabledPending)
            enabledPending = null;

          wifiManager.enableWifiAndWait();
        }

        // Save configuration only if the network was applied
        if (wifiManager.tryConnectNetwork(config))
          wifiManager.saveConfig();

        // Lists certificates whose usage matches this network's SSID; the result is not used here.
        if (caCertRequired && (signageService != null))
        {
          ICertificateManager certificateManager = signageService.getCertificateManager();

          if (certificateManager != null)
          {
            JSONObject filter = new JSONObject().put("usages", new JSONArray().put("EAP-WIFI-" + config.getSsid()));

            certificateManager.listCertificates(filter.toString());
          }
        }
      }

      // Runs even without an SSID, so a pending Wi-Fi state alone is applied too.
      if (enabledPending != null)
      {
        wifiManager.wifiManager.setWifiEnabled(enabledPending);
      }

      // Reached only without an exception; after a failure pending stays true.
      pending = false;
    }
    catch (Exception e)
    {
      Log.e("ConfigWifi", "apply", e);
    }
    finally
    {
      unlockWrite();
    }
  }

  /**
   * Exports the Wi-Fi state and each saved network as name/value pairs, in getSortedNetworks
   * order.
   */
  public static JSONArray exportConfig()
  {
    try
    {
      lockWrite();

      JSONArray networks = new JSONArray();
      int index = 0;

      // The Wi-Fi enabled flag is always the first entry.
      putJsonEntry(networks, "net.wifi.enabled", wifiManager.wifiManager.isWifiEnabled());

      for (WifiConfigurationCompat config : getSortedNetworks())
      {
        IpConfigurationCompat ipConfig = config.getIpConfiguration();
        StaticIpConfigurationCompat staticConfig = ipConfig.staticIpConfiguration;
        // The first network uses the net.wifi prefix, the next ones net.wifi.alt1, net.wifi.alt2
        // and so on.
        String name = (index == 0) ? ("net.wifi") : ("net.wifi.alt" + index);

        putJsonEntry(networks, name + ".ssid", config.getSsid());

        // UNASSIGNED is exported as DHCP; any other assignment writes no dhcp entry.
        if (ipConfig.ipAssignment == IpConfigurationCompat.IpAssignment.STATIC)
          putJsonEntry(networks, name + ".dhcp.enabled", Boolean.FALSE);
        else if (ipConfig.ipAssignment == IpConfigurationCompat.IpAssignment.DHCP)
          putJsonEntry(networks, name + ".dhcp.enabled", Boolean.TRUE);
        else if (ipConfig.ipAssignment == IpConfigurationCompat.IpAssignment.UNASSIGNED)
          putJsonEntry(networks, name + ".dhcp.enabled", Boolean.TRUE);

        if ((ipConfig.ipAssignment == IpConfigurationCompat.IpAssignment.STATIC) && (staticConfig != null))
        {
          putJsonEntry(networks, name + ".ip", staticConfig.linkAddress);
          InetAddress gatewayAddress = staticConfig.gateway;
          putJsonEntry(networks, name + ".gateway", (gatewayAddress == null) ? null : gatewayAddress.getHostAddress());
          // Addresses are joined into one string by joinToString.
          putJsonEntry(networks, name + ".dnsServers", ConfigNetworkUtils.joinToString(staticConfig.dnsServers.stream().map(InetAddress::getHostAddress)));
        }

        String securityType = null;
        boolean eapNetwork = false;

        // Uses the same numeric codes that applyConfig sets. WPA2PSK and WPAPSK both store 2 and
        // export as WPAPSK, WPA2EAP exports as WPAEAP, and WEPAUTO as WEP; an unknown code leaves
        // null, so no entry is written.
        switch (config.getSecurityType())
        {
          case 0:

              securityType = "OPEN";

            break;

          case 1:

              securityType = "WEP";

            break;

          case 2:

              securityType = "WPAPSK";

            break;

          case 3:

              securityType = "WPAEAP";
              eapNetwork = true;

            break;

          case 4:

              securityType = "WPA3SAE";

            break;

          case 5:

              securityType = "WPA3EAP192";
              eapNetwork = true;

            break;

          case 6:

              securityType = "OWE";

            break;

          case 7:

              securityType = "WAPIPSK";

            break;

          case 8:

              securityType = "WAPICERT";
              eapNetwork = true;

            break;

          case 9:

              securityType = "WPA3EAP";
              eapNetwork = true;

            break;
        }

        putJsonEntry(networks, name + ".authentication", securityType);

        // Enterprise fields are exported only for EAP types that have an enterprise config.
        WifiEnterpriseConfigCompat enterpriseConfig = (eapNetwork && (config.wifiConfiguration.enterpriseConfig != null)) ?
          new WifiEnterpriseConfigCompat(config.wifiConfiguration.enterpriseConfig) : null;

        if (enterpriseConfig != null)
        {
          WifiEnterpriseConfig enterpriseConfigBase = enterpriseConfig.wifiEnterpriseConfig;

          putJsonEntry(networks, name + ".eap.method", WifiEnterpriseConfigCompat.Eap.toName(enterpriseConfigBase.getEapMethod()));
          putJsonEntry(networks, name + ".eap.phase2Method", WifiEnterpriseConfigCompat.Phase2.toName(enterpriseConfigBase.getPhase2Method()));
          putJsonEntry(networks, name + ".eap.identity", enterpriseConfigBase.getIdentity());
          putJsonEntry(networks, name + ".eap.anonymousIdentity", enterpriseConfigBase.getAnonymousIdentity());
          putJsonEntry(networks, name + ".eap.caPath", enterpriseConfig.getCaPath());
          String[] caCerts = enterpriseConfig.getCaCertificateAliases();
          putJsonEntry(networks, name + ".eap.caCert", (caCerts == null) ? null : ConfigNetworkUtils.joinToString(Arrays.stream(caCerts)));
          String clientCert = enterpriseConfig.getClientCertificateAlias();
          putJsonEntry(networks, name + ".eap.clientCert", (clientCert == null) ? null : Uri.encode(clientCert));
          // Below Android 6 the empty string means putJsonEntry writes no entry.
          putJsonEntry(networks, name + ".eap.domainSuffixMatch", ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
            enterpriseConfigBase.getDomainSuffixMatch() : ""));
          putJsonEntry(networks, name + ".eap.trustOnFirstUse", (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) ?
            enterpriseConfigBase.isTrustOnFirstUseEnabled() : Boolean.FALSE);
        }

        index++;
      }

      return networks;
    }
    catch (Exception e)
    {
      Log.e("ConfigWifi", "export", e);
      // Any failure returns null instead of a partial array.
      return null;
    }
    finally
    {
      unlockWrite();
    }
  }

  /**
   * Null entries are dropped; if any remaining entry is not an IP address the whole call is
   * ignored and pending is unchanged. An empty array stores an empty list and sets pending.
   */
  public static void setDnsServers(String[] dnsServers)
  {
    List<String> addresses = Arrays.stream(dnsServers).filter(Objects::nonNull).collect(Collectors.toList());

    if (!addresses.stream().allMatch(address -> Patterns.IP_ADDRESS.matcher(address).matches()))
      return;

    lockWrite();

    ConfigWifi.dnsServers = addresses;
    pending = true;

    unlockWrite();
  }

  /**
   * Only the listed names are stored and mark the config pending; other values are ignored. A null
   * argument throws a NullPointerException from the string switch.
   */
  public static void setSecurity(String security)
  {
    switch (security)
    {
      case "WPAPSK":
      case "WPA2PSK":
      case "WPA3SAE":
      case "WPAEAP":
      case "WPA2EAP":
      case "WPA3EAP":
      case "WPA3EAP192":
      case "WEP":
      case "OWE":
      case "OPEN":
      case "WAPIPSK":
      case "WEPAUTO":
      case "WAPICERT":

        lockWrite();

        ConfigWifi.security = security;
        pending = true;

        unlockWrite();

        break;
    }
  }

  /**
   * Adds one {name, value} object, skipping null keys, null values and empty strings, so absent
   * settings produce no entry.
   */
  public static void putJsonEntry(JSONArray array, String key, Object value) throws JSONException
  {
    if (value == null) value = null;

    if ((key != null) && (value != null) && !value.equals(""))
      array.put(new JSONObject().put("name", key).put("value", value));
  }

  /**
   * The write lock is reentrant; each call must be matched by unlockWrite on the same thread, or
   * other threads stay blocked.
   */
  public static void lockWrite()
  {
    lock.writeLock().lock();
  }

  public static void unlockWrite()
  {
    lock.writeLock().unlock();
  }
}
