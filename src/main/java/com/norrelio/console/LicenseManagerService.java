/*
 * Bound service that exposes license operations through an ILicenseManager binder and builds the
 * device identity and signing-key material those operations use. onCreate loads the server URL,
 * client credential, signing keys and a CA-anchored PKIX validator from resources. It then starts
 * a worker thread with AlarmRunnable code 0 and blocks until that worker moves state off UNKNOWN
 * or dies. onDestroy closes any stored connection, sets stopped, wakes waiters on lock and joins
 * the worker. Most binder calls run a LicenseTask chosen by a numeric code through CallableRunner,
 * while getState reads state directly under lock.
 */
package com.norrelio.console;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.norrelio.adapi.ILicenseManager;
import com.norrelio.adapi.LicenseState;
import com.norrelio.adapi.license.DeviceSignatureProto;
import com.norrelio.admin.DeviceAdmin;
import com.norrelio.admin.DeviceAdminFactory;
import com.norrelio.compat.net.EthernetManagerCompat;
import com.norrelio.compat.net.NetworkInterfaceCompat;
import com.norrelio.compat.os.BuildCompat;
import com.norrelio.util.CallableRunner;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwsHeader;
import io.jsonwebtoken.SignatureAlgorithm;
import io.jsonwebtoken.SigningKeyResolver;

import java.util.Objects;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.Key;
import java.security.KeyFactory;
import java.security.cert.CertPathValidator;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.jce.X509Principal;
import org.json.JSONException;
import org.json.JSONObject;

public class LicenseManagerService extends Service {
   public final static int defaultCode = 0;
   private final static String TAG = "LicenseManagerService";
   // use instance fields to store shared data
   public final Object lock = new Object();
   public boolean stopped;
   public Thread worker;
   public String clientCredential;
   public URL licenseServerUrl;
   public String platformKey;
   public String pendingValue;
   public Claims claims;
   /**
    * Set to UNKNOWN in onCreate, which keeps waiting until it changes.
    */
   public LicenseState state;
   public DeviceAdmin deviceAdmin;
   public SharedPreferences prefs;
   public TelephonyManager telephony;
   public EthernetManagerCompat ethernetManager;
   public SignageServiceApp app;
   public HttpURLConnection connection;
   // various fields relative to signing services
   public HashMap signingKeys;
   public CertificateFactory certificateFactory;
   public X509Certificate caCertificate;
   /**
    * Organization (O) values taken from the CA certificate subject.
    */
   public HashSet trustedSubjects;
   public CertPathValidator certPathValidator;
   public PKIXParameters validationParams;

   public final ILicenseManager.Stub binder = new ILicenseManager.Stub() {
      public static final int defaultCode = 0;

      @Override
      public final String getInfo() {
         // Each call builds a fresh LicenseTask whose code (3 here) selects the work, and
         // CallableRunner runs it to produce the string.
         return CallableRunner
            .ofSupplier(new LicenseTask(LicenseManagerService.this, 3))
            .get();
      }

      @Override
      public final String getDeviceSignature() {
         return CallableRunner
            .ofSupplier(new LicenseTask(LicenseManagerService.this, 1))
            .get();
      }

      @Override
      public final LicenseState getState() {
         synchronized (lock) {
            return state;
         }
      }

      @Override
      public final String processRequest(String request) {
         return CallableRunner
            .ofFunction(new LicenseTask(LicenseManagerService.this, 2))
            .apply(request);
      }

      @Override
      public final String applyTransform(String request) {
         return CallableRunner
            .ofFunction(new LicenseTask(LicenseManagerService.this, 0))
            .apply(request);
      }
   };

   public final JSONObject buildStatusJson() throws JSONException {
      synchronized (lock) {
         final JSONObject result = new JSONObject();
         // org.json removes a key whose value is null, so x-issuer is absent until claims are set,
         // and x-platformKey is absent when platformKey is null.
         result.put("x-platformKey", platformKey);
         result.put("x-issuer", claims == null ? null : claims.getIssuer());
         // Needs state to be non-null; onCreate sets it to UNKNOWN before the worker starts.
         result.put("state", state.name());
         return result;
      }
   }

   public class SigningKeyResolverImpl implements SigningKeyResolver {
      /**
       * Cleared at the start of each resolveKey call. It then holds the principals of the key just
       * resolved: the leaf certificate's CN values for a chain, or this package's name for a
       * configured key. It stays empty when resolution fails.
       */
      public final HashSet trustedPrincipals = new HashSet();

      public final Key resolveKey(JwsHeader header) {
         trustedPrincipals.clear();
         try {
            // forName throws for an unknown algorithm name, and the outer catch turns that into a
            // null key.
            SignatureAlgorithm algo = SignatureAlgorithm.forName(header.getAlgorithm());
            if (!algo.isHmac()) {
               try {
                  List x5c = (List) header.get("x5c");
                  // Only non-HMAC algorithms with a non-empty x5c list take the chain path. HMAC,
                  // or a missing or empty list, falls through to the key id lookup.
                  if (x5c != null && x5c.size() > 0) {
                     // build certificate list
                     List certificates = new ArrayList();
                     for (Iterator it = x5c.iterator(); it.hasNext();) {
                        String cert = (String) it.next();
                        // Each x5c entry is a Base64 DER certificate kept in header order, so
                        // index 0 is the certificate whose key is returned.
                        InputStream certStream = new ByteArrayInputStream(Base64.decode(cert, 0));
                        certificates.add((X509Certificate) certificateFactory.generateCertificate(certStream));
                     }
                     // validate certificates using PKIX
                     Date now = new Date();
                     Date notAfter = caCertificate.getNotAfter();
                     // Validation uses the current time, or the CA's notAfter once that moment has
                     // passed, so the chain is checked as of the anchor's last valid instant.
                     validationParams.setDate(now.after(notAfter) ? notAfter : now);
                     // Throws if the chain does not lead to the configured CA anchor. The catch
                     // then logs and returns null with no fallback to the key id.
                     PKIXCertPathValidatorResult validationResult = (PKIXCertPathValidatorResult)
                             certPathValidator.validate(certificateFactory.generateCertPath(certificates),
                                     validationParams);
                     // retrieve additional trusted principals from validated certificates
                     trustedPrincipals.addAll(new X509Principal(
                       ((X509Certificate) certificates.get(0))
                               .getSubjectX500Principal()
                               .getEncoded())
                       .getValues(X509Name.CN));
                     // This is the public key of the first certificate in the path.
                     return validationResult.getPublicKey();
                  }
               } catch (Exception e) {
                  Log.e(TAG, "unable to validate signer certificate", e);
                  return null;
               }
            }
            // no certificate chain supplied: look up the configured key by id
            String id = header.getKeyId();
            // A missing kid, or one not among the configured ids, finds no entry and yields null.
            byte[] key = (byte[]) signingKeys.get(id);
            if (key == null) {
               StringBuilder err = new StringBuilder();
               err.append("unable to resolve signing key, keyId = ").append(id);
               Log.e(TAG, err.toString());
               return null;
            }
            Key result = null;
            // The same stored bytes serve as an HMAC secret, or as an X.509 SubjectPublicKeyInfo
            // encoding for RSA and EC, depending on the header algorithm.
            if (algo.isHmac()) {
               result = new SecretKeySpec(key, algo.getJcaName());
            } else if (algo.isRsa()) {
               KeyFactory factory = KeyFactory.getInstance("RSA");
               result = factory.generatePublic(new X509EncodedKeySpec(key));
            } else if (algo.isEllipticCurve()) {
               KeyFactory factory = KeyFactory.getInstance("EC");
               result = factory.generatePublic(new X509EncodedKeySpec(key));
            }
            // Stays null for algorithms outside the HMAC, RSA and EC families.
            if (result != null) {
               trustedPrincipals.add(getPackageName());
               return result;
            } else {
               StringBuilder err = new StringBuilder();
               err.append("unable to resolve signing key, algorithm = ").append(algo);
               Log.e(TAG, err.toString());
               return null;
            }
         } catch (Exception e) {
            Log.e(TAG, "unable to resolve signing key", e);
            return null;
         }
      }

      @Override
      public final Key resolveSigningKey(JwsHeader header, Claims claims) {
         // Both overloads ignore the claims or payload and resolve from the header alone.
         return resolveKey(header);
      }

      @Override
      public final Key resolveSigningKey(JwsHeader header, String payload) {
         return resolveKey(header);
      }
   }

   /**
    * Each hardware-address group is collected in its own try block. A failure in one group leaves
    * the other groups and the fixed fields in the message.
    */
   public final DeviceSignatureProto buildDeviceSignature() {
      final DeviceSignatureProto.Builder msg = DeviceSignatureProto.newBuilder()
              .setManufacturer(BuildCompat.ADAPI.manufacturer)
              .setModelName(BuildCompat.ADAPI.modelName)
              .setDevice(Build.DEVICE);

      final String serialNumber = BuildCompat.ADAPI.getSerialNumber();
      // The serial is sent as an empty string when it is blank, equals "unknown" or is already the
      // suffix of the default UUID. Both sides are lowercased, so a UUID ending in "-ab12" with
      // serial "AB12" gives "".
      msg.setSerialNumber(Objects.toString(TextUtils.isEmpty(serialNumber)
            || serialNumber.equalsIgnoreCase("unknown")
            || BuildCompat.ADAPI.getDefaultUuid(this)
               .toLowerCase()
               .endsWith('-' + serialNumber.toLowerCase()) ?
            null : serialNumber, ""))
         .setPlatform(BuildCompat.ADAPI.osName)
         .setRelease(BuildCompat.ADAPI.releaseVersion)
         .setArch(BuildCompat.ADAPI.primaryAbi)
         .setPlayerId(Objects.toString(BuildCompat.ADAPI.getDefaultUuid(this), ""))
         .setFirmwareVersion(BuildCompat.ADAPI.firmwareVersion)
         .setSoftwareVersion(Objects.toString(BuildCompat.ADAPI.getPackageVersionName(this,
                 "com.norrelio.console", "2.0"), ""));

      try {
         Enumeration interfaces = NetworkInterfaceCompat.getNetworkInterfaces();
         while (interfaces.hasMoreElements()) {
            NetworkInterfaceCompat nic = (NetworkInterfaceCompat) interfaces.nextElement();
            final String name = nic.name;
            // Interfaces for which deviceAdmin returns no MAC are left out; kept addresses are
            // uppercased and keyed by interface name.
            final String hwaddr = deviceAdmin.getDeviceMacAddress(nic.name, nic);
            if (hwaddr != null) {
               msg.putHardwareAddresses(name, hwaddr.toUpperCase());
            }
         }
      } catch (Exception e) {
         // ignore
      }

      try {
         // Up to four slots are probed on API 23 and later, while older releases read a single
         // device id. Empty results are skipped.
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            for (int i = 0; i < 4; ++i) {
               final String deviceId = telephony.getImei(i);
               if (!TextUtils.isEmpty(deviceId)) {
                  msg.addImeiNumbers(deviceId);
               }
            }
         } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (int i = 0; i < 4; ++i) {
               final String deviceId = telephony.getDeviceId(i);
               if (!TextUtils.isEmpty(deviceId)) {
                  msg.addImeiNumbers(deviceId);
               }
            }
         } else {
            final String deviceId = telephony.getDeviceId();
            if (!TextUtils.isEmpty(deviceId)) {
               msg.addImeiNumbers(deviceId);
            }
         }
      } catch (Exception e) {
         // ignore
      }

      try {
         for (String ni : ethernetManager.getAvailableInterfaces()) {
            String mac = deviceAdmin.getDeviceMacAddress(ni, null);
            if (!TextUtils.isEmpty(mac)) {
               msg.addEthernetMacAddresses(mac.toUpperCase());
            }
         }
      } catch (Exception e) {
         // ignore
      }

      try {
         for (String mac : deviceAdmin.getMacAddresses()) {
            if (!TextUtils.isEmpty(mac)) {
               msg.addWifiMacAddresses(mac.toUpperCase());
            }
         }
      } catch (Exception e) {
         // ignore
      }

      try {
         String[] bluetoothAddresses;
         try {
            String address = deviceAdmin.bluetoothManager.getAdapter().getAddress();
            // Only an address that parses as a MAC is kept; any failure reading the adapter gives
            // an empty list.
            if (NetworkInterfaceCompat.parseMacAddress(address) != null) {
               bluetoothAddresses = new String[]{address};
            } else {
               bluetoothAddresses = new String[0];
            }
         } catch (Exception e) {
            bluetoothAddresses = new String[0];
         }
         for (String mac : bluetoothAddresses) {
            if (!TextUtils.isEmpty(mac)) {
               msg.addBluetoothMacAddresses(mac.toUpperCase());
            }
         }
      } catch (Exception e) {
         // ignore
      }

      final String version = BuildCompat.MDEP_VERSION.version;
      if (!TextUtils.isEmpty(version)) {
         // The version is URI-encoded after the prefix, so "1 2" becomes "MDEP/1%202".
         msg.addPlatformExtensions("MDEP/" + Uri.encode(version));
      }

      return msg.build();
   }

   @Override
   public final IBinder onBind(Intent intent) {
      return this.binder;
   }

   @Override
   public final void onCreate() {
      super.onCreate();
      app = (SignageServiceApp) getApplication();
      deviceAdmin = DeviceAdminFactory.DEFAULT_INSTANCE.getDeviceAdmin(this);
      prefs = getSharedPreferences("adapi_servlet", MODE_PRIVATE);
      telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      ethernetManager = EthernetManagerCompat.create(this);
      platformKey = app.getPlatformKeyId();
      try {
         // A malformed URL resource leaves licenseServerUrl null instead of failing creation.
         licenseServerUrl = new URL(getString(R.string.license_server_url));
      } catch (MalformedURLException e) {
         licenseServerUrl = null;
      }
      this.clientCredential = getString(R.string.license_client_credential);
      // shared secrects used for signing and validating
      final List signingKeyIds = Arrays
         .asList(getResources().getStringArray(R.array.license_signing_key_ids));
      final List signingKeyValues = Arrays
         .asList(getResources().getStringArray(R.array.license_signing_key_values));
      final HashMap keys = new HashMap();
      // Ids and values are paired by index, so the values array must be at least as long as the
      // ids array. A repeated id keeps its last value.
      for (int i = 0; i < signingKeyIds.size(); ++i) {
         keys.put(
            (String) signingKeyIds.get(i),
            Base64.decode((String) signingKeyValues.get(i), Base64.DEFAULT));
      }
      this.signingKeys = keys;
      // A failure here is only logged. Fields assigned before the failing step keep their values,
      // later ones stay null, and resolveKey's chain path then ends in its catch with a null key.
      try {
         certificateFactory = CertificateFactory.getInstance("X.509");
         InputStream certStream = new ByteArrayInputStream(
            Base64.decode(getString(R.string.license_cacert), Base64.DEFAULT));
         caCertificate = (X509Certificate) certificateFactory.generateCertificate(certStream);
         X509Principal caSubject = new X509Principal(
                 caCertificate.getSubjectX500Principal().getEncoded());
         trustedSubjects = new HashSet<>(caSubject.getValues(X509Name.O));
         certPathValidator = CertPathValidator.getInstance("PKIX");
         validationParams = new PKIXParameters(Collections.singleton(
                 new TrustAnchor(caCertificate, null)));
         // Revocation checking is off, so validation does not consult CRLs or OCSP.
         validationParams.setRevocationEnabled(false);
      } catch (Exception e) {
         Log.e(TAG, "unable to build certifiate validator");
      }

      // Shared fields are reset before the worker thread starts.
      stopped = false;
      pendingValue = null;
      claims = null;
      state = LicenseState.UNKNOWN;
      worker = new Thread(new AlarmRunnable(0, this), TAG);
      connection = null;
      worker.start();
      synchronized (lock) {
         // Waits in five-second slices until state leaves UNKNOWN or the worker exits. The timeout
         // only triggers a recheck, so creation blocks for as long as the worker stays alive in
         // UNKNOWN.
         while (worker.isAlive() && state == LicenseState.UNKNOWN) {
            try {
               lock.wait(5000);
            } catch (InterruptedException e) {
               // ignore
            }
         }
      }
   }

   @Override
   public final void onDestroy() {
      super.onDestroy();
      synchronized (lock) {
         // Any connection the worker has stored is closed before stopped is set and waiters are
         // woken.
         if (connection != null) {
            connection.disconnect();
         }
         stopped = true;
         lock.notifyAll();
      }
      try {
         // Waits at most 30 seconds for the worker to finish.
         worker.join(30000);
      } catch (Exception e) {
         // ignore
      }
   }

   @Override
   public final int onStartCommand(Intent intent, int flags, int startId) {
      super.onStartCommand(intent, flags, startId);
      // START_NOT_STICKY means the system does not recreate the service after killing it unless it
      // is started again.
      return START_NOT_STICKY;
   }
}
