/*
 * Runs an embedded Jetty web server inside an Android service and rebuilds it on each startServer
 * call. startServer mounts every configured web app as a servlet context and adds redirects for
 * the root and favicon paths. It opens plain HTTP connectors on port 8080 and, from API 24 on, TLS
 * connectors on 8443. The TLS key and its self-signed certificate live in the Android key store
 * under one alias: they are reused while valid, regenerated when broken or near expiry, and
 * offered to the device admin as a CA certificate. Start and stop share the service's monitor, and
 * the server field only ever holds a server that started.
 */
package com.norrelio.console;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.norrelio.adapi.ISignageService;
import com.norrelio.adapi.servlet.AdapiWebApp;
import com.norrelio.admin.DeviceAdmin;
import com.norrelio.admin.DeviceAdminFactory;
import com.norrelio.compat.os.BuildCompat;

import java.math.BigInteger;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.stream.Collectors;

import javax.servlet.ServletContextListener;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.GeneralNamesBuilder;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.eclipse.jetty.http2.server.HTTP2CServerConnectionFactory;
import org.eclipse.jetty.rewrite.handler.RedirectRegexRule;
import org.eclipse.jetty.rewrite.handler.RewriteHandler;
import org.eclipse.jetty.rewrite.handler.RuleContainer;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.server.handler.HandlerCollection;
import org.eclipse.jetty.server.handler.HandlerList;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHandler;
import org.eclipse.jetty.util.ssl.SslContextFactory;

public class HttpService extends Service {

    /**
     * True below API 24; startServer then skips the TLS connectors entirely, so only the port 8080
     * connectors are set up.
     */
    public static final boolean preNougat = Build.VERSION.SDK_INT < Build.VERSION_CODES.N;
    /**
     * Passed to Jetty as excluded protocols, so none of these is negotiated on the 8443
     * connectors.
     */
    public static final String[] legacySslProtocols = {
            "SSL",
            "SSLv2",
            "SSLv2Hello",
            "SSLv3",
            "TLSv1",
            "TLSv1.1"};
    /**
     * The only protocols included on the 8443 connectors; a client that supports neither fails the
     * handshake.
     */
    public static final String[] modernTlsProtocols = {
            "TLSv1.2",
            "TLSv1.3"};

    /**
     * Binder returned from onBind; clients in the same process use it to reach this service and to
     * start the server.
     */
    public class HttpServiceInternal
            extends Binder
            implements IHttpServiceInternal {

        public final HttpService getService() {
            return HttpService.this;
        }

        @Override
        public final IBinder asBinder() {
            return this;
        }

        /**
         * Builds a fresh server on each call, stopping any existing one first, so calling it again
         * reloads web apps, policies and certificates. Each connector block has its own try, so a
         * failed HTTPS setup still leaves the HTTP connectors in place.
         */
        public final void startServer(final ISignageService service) {
            // Same monitor as the synchronized stopServer, so start and stop never interleave; the
            // nested stopServer call re-enters it.
            synchronized (HttpService.this) {
                if (server != null) {
                    stopServer();
                }
                // This local shadows the field until the server has started at the end of this
                // block.
                final Server server = new Server();

                // A HandlerList passes each request to its handlers in order until one handles it,
                // so the contexts get the first chance and the redirects apply only to requests no
                // context handled.
                final HandlerCollection handlers = new HandlerList();
                server.setHandler(handlers);

                final ContextHandlerCollection contexts = new ContextHandlerCollection();
                handlers.addHandler(contexts);

                final RewriteHandler redirects = new RewriteHandler();
                // Sends the root path and the favicon path to endpoints taken from string
                // resources.
                final RedirectRegexRule rootRedirect = new RedirectRegexRule("/", getString(R.string.settings_endpoint));
                RuleContainer rules = redirects.getRuleContainer();
                rules.addRule(rootRedirect);
                final RedirectRegexRule faviconRedirect = new RedirectRegexRule("/favicon.ico", getString(R.string.favicon_endpoint));
                rules = redirects.getRuleContainer();
                rules.addRule(faviconRedirect);
                handlers.addHandler(redirects);

                // The app on the right-hand side is the field, the service's application; each
                // configured web app entry is mapped to an AdapiWebApp and mounted as its own
                // servlet context with getName() as the context path.
                for (final AdapiWebApp app : app.defaultSettings.webApps
                        .stream()
                        .map(StreamMapper::mapAdapiWebApp)
                        .collect(Collectors.toList())) {
                    final ServletContextHandler context = new ServletContextHandler(contexts, app.getName());
                    // Servlets find the Android service and the signage service passed in through
                    // these two context attributes.
                    context.setAttribute("adapi.servlet.attr.ANDROID_CONTEXT", HttpService.this);
                    context.setAttribute("adapi.servlet.attr.SIGNAGE_SERVICE", service);
                    final ServletContextListener contextListener = app.getContextListener();
                    if (null != contextListener) {
                        context.addEventListener(contextListener);
                    }
                    for (final AdapiWebApp.ServletMapping servletMapping : app.getServletMappings()) {
                        // create the servlet handler on first use
                        if (context.getServletHandler() == null && !context.isStarted()) {
                            context.setServletHandler(new ServletHandler());
                        }
                        context.getServletHandler().addServletWithMapping(servletMapping.servletClass, servletMapping.path);
                    }
                }

                // Date header on, server version header off, keep-alive on; shared by the HTTP/1.1
                // and h2c factories.
                final HttpConfiguration httpConfig = new HttpConfiguration();
                httpConfig.setSendDateHeader(true);
                httpConfig.setSendServerVersion(false);
                httpConfig.setPersistentConnectionsEnabled(true);

                final List<ConnectionFactory> connectionFactories = new ArrayList<>();
                // HTTP/1.1 is added first, so it is the connectors' default protocol, and h2c
                // follows it.
                connectionFactories.add(new HttpConnectionFactory(httpConfig));

                final String[] availableProtocols = {
                        "h2c"};
                final HTTP2CServerConnectionFactory h2cFactory = new HTTP2CServerConnectionFactory(httpConfig, availableProtocols);
                // Only the HTTP/2 names listed here are accepted; with the single entry h2c the
                // factory is always added, while any other first entry would throw out of
                // startServer before any connector exists.
                switch (availableProtocols[0]) {
                    case "h2c":
                    case "h2c-14":
                    case "h2c-15":
                    case "h2c-16":
                    case "h2c-17":
                    case "h2":
                    case "h2-14":
                    case "h2-15":
                    case "h2-16":
                    case "h2-17":
                        connectionFactories.add(h2cFactory);
                        break;
                    default:
                        throw new IllegalArgumentException("Unsupported HTTP2 Protocol variant: ".concat(availableProtocols[0]));
                }

                // One factory array is shared by every connector, plain and TLS.
                final ConnectionFactory[] connectionFactoriesArray = connectionFactories.toArray(new ConnectionFactory[connectionFactories.size()]);
                // Loopback IPv4 and IPv6 hosts; the list holding a single null host makes Jetty
                // bind all interfaces.
                final List<String> listenersLocal = Arrays.asList("127.0.0.1", "::1");
                final List<String> listenersAll = Arrays.asList((String) null);
                final List<String> listenersExternal = Arrays.asList();

                try {
                    // With the insecureNetworkAccess policy disabled, plain HTTP gets two loopback
                    // connectors on 8080; otherwise it gets one connector on all interfaces.
                    final Iterator<String> httpListeners = (policy.isPolicyDisabled("insecureNetworkAccess")
                            ? listenersLocal
                            : listenersAll).iterator();
                    while (httpListeners.hasNext()) {
                        final ServerConnector httpConnector = new ServerConnector(server, connectionFactoriesArray);
                        httpConnector.setHost(httpListeners.next());
                        httpConnector.setPort(8080);
                        httpConnector.setReuseAddress(true);
                        server.addConnector(httpConnector);
                    }
                } catch (final Exception ex) {
                    Log.e("HttpService", "unable to set up http connector", ex);
                }

                try {
                    // Empty password, used both to read and to write the key entry.
                    final char[] keyStorePassword = {};
                    final long currentTime = System.currentTimeMillis();
                    final KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                    // AndroidKeyStore needs load(null) before any lookup.
                    keyStore.load(null);
                    X509Certificate currentCert = null;
                    PrivateKey currentKey = null;
                    Key currentPub = null;
                    // Loads the stored certificate, private key and public key; any failure leaves
                    // them null, which is handled as a broken entry below.
                    if (keyStore.containsAlias("HttpService")) {
                        if (keyStore.isKeyEntry("HttpService")) {
                            try {
                                currentCert = (X509Certificate) keyStore.getCertificate("HttpService");
                                currentKey = (PrivateKey) keyStore.getKey("HttpService", keyStorePassword);
                                currentPub = currentCert.getPublicKey();
                            } catch (final Throwable ex) {
                                Log.e("HttpService", "unable to load server keys and certificate", ex);
                            }
                        }
                        // A missing or unloadable key, including an alias that is not a key entry,
                        // drops the entry and its installed CA copy so that both key and
                        // certificate are recreated.
                        if (null == currentKey
                                || null == currentPub) {
                            Log.w("HttpService", "delete broken server keys and certificate");
                            keyStore.deleteEntry("HttpService");
                            if (null != currentCert) {
                                try {
                                    deviceAdmin.devicePolicyManager.uninstallCaCert(deviceAdmin.adminComponent, currentCert.getEncoded());
                                } catch (final Exception ex) {
                                    // removing the old CA certificate is best effort
                                }
                            }
                            currentCert = null;
                            currentKey = null;
                            currentPub = null;
                        } else if (currentTime < currentCert.getNotBefore().getTime()
                                || currentTime + 30 * 24 * 60 * 60 * 1000L > currentCert.getNotAfter().getTime()) {
                            // Reached when the certificate is not yet valid or expires within 30
                            // days: 30*24*60*60*1000L is 2,592,000,000 ms, so a certificate ending
                            // 20 days from now is replaced. Only the certificate is dropped; the
                            // kept key signs its successor.
                            Log.w("HttpService", "server certificate is outdated");
                            try {
                                deviceAdmin.devicePolicyManager.uninstallCaCert(deviceAdmin.adminComponent, currentCert.getEncoded());
                            } catch (final Exception ex) {
                                // removing the old CA certificate is best effort
                            }
                            currentCert = null;
                        }
                    }
                    // The existing key signs the new certificate when only the certificate was
                    // dropped; otherwise a fresh 2048-bit RSA pair replaces both.
                    PrivateKey signKey = currentKey;
                    if (null == currentKey
                            || null == currentPub) {
                        Log.i("HttpService", "generate server keys");
                        final KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
                        keyGen.initialize(2048);
                        final KeyPair keys = keyGen.genKeyPair();
                        signKey = keys.getPrivate();
                        currentPub = keys.getPublic();
                    }
                    // The certificate is self-signed: issuer and subject are the same name, built
                    // from the model description and the device's default UUID.
                    if (null == currentCert) {
                        Log.i("HttpService", "generate server certificate");
                        final ContentSigner signer = new JcaContentSignerBuilder("SHA256withRSA").build(signKey);
                        final BCStyle style = (BCStyle) BCStyle.INSTANCE;
                        final X500NameBuilder issuerBuilder = new X500NameBuilder();
                        issuerBuilder.addRDN(style.attrNameToOID("OU"), BuildCompat.ADAPI.modelDescription);
                        issuerBuilder.addRDN(style.attrNameToOID("CN"), BuildCompat.ADAPI.getDefaultUuid(HttpService.this));
                        final X500Name issuer = issuerBuilder.build();
                        // digitalSignature | keyEncipherment | dataEncipherment | keyCertSign
                        final KeyUsage usage = new KeyUsage(180);
                        final ExtendedKeyUsage exetendedUsage = new ExtendedKeyUsage(new KeyPurposeId[]{
                                KeyPurposeId.id_kp_serverAuth,
                                KeyPurposeId.id_kp_clientAuth});
                        final GeneralNamesBuilder namesBuilder = new GeneralNamesBuilder();
                        // 2 is a DNS name, 7 an IP address
                        namesBuilder.addName(new GeneralName(2, BuildCompat.ADAPI.getLocalHostname(HttpService.this)));
                        namesBuilder.addName(new GeneralName(2, "localhost"));
                        namesBuilder.addName(new GeneralName(7, "127.0.0.1"));
                        namesBuilder.addName(new GeneralName(7, "::1"));
                        final BigInteger serial = BigInteger.ONE;
                        // Validity runs from one day before now (86,400,000 ms back) to 365 days
                        // after (31,536,000,000 ms ahead), so with the 30-day margin a certificate
                        // is renewed on the first start after about 335 days.
                        final Date notBefore = new Date(currentTime - 1 * 24 * 60 * 60 * 1000L);
                        final Date notAfter = new Date(currentTime + 365 * 24 * 60 * 60 * 1000L);
                        final SubjectPublicKeyInfo certPub = SubjectPublicKeyInfo.getInstance(currentPub.getEncoded());
                        final X509v3CertificateBuilder certBuilder = new JcaX509v3CertificateBuilder(
                                issuer,
                                serial,
                                notBefore,
                                notAfter,
                                issuer,
                                certPub);
                        // The key usage value 180 is 128 + 32 + 16 + 4 for the four bits named
                        // above; it is marked critical, while extended usage and alternative names
                        // are not.
                        certBuilder.addExtension(X509Extension.keyUsage, true, usage);
                        certBuilder.addExtension(X509Extension.extendedKeyUsage, false, exetendedUsage);
                        // Copies the built names into an array for the GeneralNames constructor.
                        final Vector nameList = new Vector(Arrays.asList(namesBuilder.build().getNames()));
                        final int nameCount = nameList.size();
                        final GeneralName[] names = new GeneralName[nameCount];
                        for (int i = 0; i != nameCount; i++) {
                            names[i] = (GeneralName) nameList.elementAt(i);
                        }
                        certBuilder.addExtension(X509Extension.subjectAlternativeName, false, new GeneralNames(names));
                        final X509CertificateHolder certHolder = certBuilder.build(signer);
                        currentCert = new JcaX509CertificateConverter().getCertificate(certHolder);

                        // Stores the private key with the new certificate under the alias that the
                        // TLS setup selects.
                        keyStore.setKeyEntry("HttpService", signKey, keyStorePassword, new Certificate[]{
                                currentCert
                        });

                        // Installing it as a CA certificate through the device admin lets the
                        // device trust this self-signed certificate; failures are ignored.
                        try {
                            deviceAdmin.devicePolicyManager.installCaCert(deviceAdmin.adminComponent, currentCert.getEncoded());
                        } catch (final Exception ex) {
                            // installing the CA certificate is best effort
                        }
                    } else {
                        // A reused certificate is reinstalled as a CA only when the device admin
                        // does not report it as present.
                        boolean installed = false;
                        try {
                            installed = deviceAdmin.devicePolicyManager.hasCaCertInstalled(deviceAdmin.adminComponent, currentCert.getEncoded());
                        } catch (final Exception ex) {
                            // treated as not installed
                        }
                        if (!installed) {
                            try {
                                deviceAdmin.devicePolicyManager.installCaCert(deviceAdmin.adminComponent, currentCert.getEncoded());
                            } catch (final Exception ex) {
                                // installing the CA certificate is best effort
                            }
                        }
                    }
                    final List<String> httpsListeners;
                    // Disabling the networkAccess policy limits HTTPS to loopback, as disabling
                    // insecureNetworkAccess does for HTTP.
                    if (policy.isPolicyDisabled("networkAccess")) {
                        httpsListeners = listenersLocal;
                    } else {
                        httpsListeners = listenersAll;
                    }
                    if (!preNougat) {
                        // Jetty reads the key and certificate from this AndroidKeyStore instance
                        // under the alias and prefers the server's cipher suite order.
                        final SslContextFactory sslConf = new SslContextFactory.Server();
                        sslConf.setKeyStore(keyStore);
                        sslConf.setCertAlias("HttpService");
                        sslConf.setUseCipherSuitesOrder(true);
                        sslConf.setKeyStorePassword(null);
                        sslConf.setExcludeProtocols(legacySslProtocols);
                        sslConf.setIncludeProtocols(modernTlsProtocols);

                        for (final String l : httpsListeners) {
                            // Given an SslContextFactory, Jetty puts TLS in front of the shared
                            // HTTP/1.1 and h2c factories on port 8443.
                            final ServerConnector httpsConnector = new ServerConnector(server, sslConf, connectionFactoriesArray);
                            httpsConnector.setHost(l);
                            httpsConnector.setPort(8443);
                            httpsConnector.setReuseAddress(true);
                            server.addConnector(httpsConnector);
                        }
                    }
                } catch (final Exception ex) {
                    Log.e("HttpService", "unable to set up https connector", ex);
                }

                try {
                    // The field is set only after a successful start; on failure it stays null,
                    // since any previous server was already stopped.
                    server.start();
                    HttpService.this.server = server;
                } catch (final Exception ex) {
                    Log.e("HttpService", "unable to start server", ex);
                }
            }
        }

    }

    /**
     * Set in onCreate; its default settings list the web apps that startServer mounts.
     */
    public SignageServiceApp app;
    /**
     * Single binder handed to every client by onBind.
     */
    public final IBinder binder = new HttpServiceInternal();
    public DeviceAdmin deviceAdmin;
    /**
     * The running server, or null when none runs or the last start failed.
     */
    public Server server;
    /**
     * Its policy checks choose which interfaces the 8080 and 8443 connectors bind.
     */
    public ServicePolicy policy;

    @Override
    public final IBinder onBind(final Intent intent) {
        return binder;
    }

    @Override
    public final void onCreate() {
        // Filled before any client can bind, since startServer relies on app, policy and
        // deviceAdmin.
        app = (SignageServiceApp) getApplication();
        policy = app.servicePolicy;
        deviceAdmin = DeviceAdminFactory.DEFAULT_INSTANCE.getDeviceAdmin(this);
        server = null;
    }

    @Override
    public final void onDestroy() {
        stopServer();
    }

    /**
     * Clears the field even when stop throws, so a later startServer builds a fresh server.
     */
    public final synchronized void stopServer() {
        if (null == server) {
            return;
        }
        try {
            server.stop();
        } catch (final Exception ex) {
            Log.e("HttpService", "unable to stop server", ex);
        }
        server = null;
    }

}
