/*
 * Stands in for the SCEP server (a certificate authority reached over SCEP) that
 * CertificateManagerService enrols and renews certificates with. jscep's server side
 * (ScepServlet) speaks the protocol and BouncyCastle issues the certificates; this class only
 * holds a CA and answers the operations the console's jscep client uses: GetCACaps, GetCACert,
 * PKCSReq / RenewalReq (enrol), GetCertInitial (poll) and GetCert. It serves on 127.0.0.1 in
 * Jetty, at any path, e.g. http://127.0.0.1:8089/scep.
 *
 * Run: mvn -q -f stubs/scepserver/pom.xml compile exec:java -Dexec.args="[port] [options]"
 * Options: --password=SECRET (the challenge password enrolments must carry; none: any),
 * --pending (each enrolment is answered PENDING and issued at the client's first poll),
 * --days=N (validity of issued certificates, default 365), --ca=FILE (a PKCS#12 file, password
 * "scep", that keeps the CA across runs; made on first use). Port 0 takes a free port. The first
 * line printed gives the URL and the CA's SHA-256 fingerprint, which a provider on http needs.
 */
package scepserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.jscep.server.ScepServlet;
import org.jscep.transaction.FailInfo;
import org.jscep.transaction.OperationFailureException;
import org.jscep.transaction.TransactionId;
import org.jscep.transport.response.Capability;

public class ScepServer extends ScepServlet {
    public final PrivateKey caKey;
    public final X509Certificate caCertificate;
    public final String password;
    public final boolean pending;
    public final int days;
    public final SecureRandom random = new SecureRandom();
    public final Map<BigInteger, X509Certificate> issued = new HashMap<>();
    public final Map<TransactionId, PKCS10CertificationRequest> waiting = new HashMap<>();

    public ScepServer(final PrivateKey caKey, final X509Certificate caCertificate, final String password,
            final boolean pending, final int days) {
        this.caKey = caKey;
        this.caCertificate = caCertificate;
        this.password = password;
        this.pending = pending;
        this.days = days;
    }

    public static void main(final String[] args) throws Exception {
        int port = 8089;
        String password = null;
        boolean pending = false;
        int days = 365;
        File caFile = null;
        for (final String arg : args) {
            if (arg.startsWith("--password=")) {
                password = arg.substring(11);
            } else if (arg.equals("--pending")) {
                pending = true;
            } else if (arg.startsWith("--days=")) {
                days = Integer.parseInt(arg.substring(7));
            } else if (arg.startsWith("--ca=")) {
                caFile = new File(arg.substring(5));
            } else {
                port = Integer.parseInt(arg);
            }
        }
        final Server server = start(port, password, pending, days, caFile);
        server.join();
    }

    /** Starts the stand-in on 127.0.0.1:port and prints its URL and CA fingerprint. */
    public static Server start(final int port, final String password, final boolean pending, final int days,
            final File caFile) throws Exception {
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
        final KeyStore store = KeyStore.getInstance("PKCS12");
        if (caFile != null && caFile.exists()) {
            try (InputStream in = new FileInputStream(caFile)) {
                store.load(in, "scep".toCharArray());
            }
        } else {
            store.load(null, null);
            final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            final KeyPair keyPair = generator.generateKeyPair();
            final X500Name name = new X500Name("CN=SCEP stand-in CA");
            final long now = System.currentTimeMillis();
            final X509v3CertificateBuilder builder = new X509v3CertificateBuilder(name, BigInteger.ONE,
                    new Date(now - 86400000L), new Date(now + 3650L * 86400000L), name,
                    org.bouncycastle.asn1.x509.SubjectPublicKeyInfo.getInstance(keyPair.getPublic().getEncoded()));
            builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
            builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature
                    | KeyUsage.keyEncipherment | KeyUsage.keyCertSign | KeyUsage.cRLSign));
            final ContentSigner signer = new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate());
            final X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(builder.build(signer));
            store.setKeyEntry("ca", keyPair.getPrivate(), "scep".toCharArray(), new Certificate[] {certificate});
            if (caFile != null) {
                try (OutputStream out = new FileOutputStream(caFile)) {
                    store.store(out, "scep".toCharArray());
                }
            }
        }
        final PrivateKey caKey = (PrivateKey) store.getKey("ca", "scep".toCharArray());
        final X509Certificate caCertificate = (X509Certificate) store.getCertificate("ca");

        final Server server = new Server(new InetSocketAddress("127.0.0.1", port));
        final ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(new ScepServer(caKey, caCertificate, password, pending, days)), "/*");
        server.setHandler(context);
        server.start();
        final int localPort = ((org.eclipse.jetty.server.ServerConnector) server.getConnectors()[0]).getLocalPort();
        final StringBuilder fingerprint = new StringBuilder();
        for (final byte b : MessageDigest.getInstance("SHA-256").digest(caCertificate.getEncoded())) {
            fingerprint.append(String.format("%02x", b));
        }
        System.out.println("SCEP stand-in on http://127.0.0.1:" + localPort + "/scep, CA SHA-256 fingerprint "
                + fingerprint);
        return server;
    }

    /** A certificate for the request's subject and key, with the extensions it asks for. */
    public final synchronized X509Certificate issue(final PKCS10CertificationRequest request) throws Exception {
        final long now = System.currentTimeMillis();
        final BigInteger serial = new BigInteger(63, random).add(BigInteger.valueOf(2));
        final X509v3CertificateBuilder builder = new X509v3CertificateBuilder(
                X500Name.getInstance(caCertificate.getSubjectX500Principal().getEncoded()), serial,
                new Date(now - 3600000L), new Date(now + days * 86400000L), request.getSubject(),
                request.getSubjectPublicKeyInfo());
        for (final Attribute attribute : request.getAttributes(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest)) {
            final Extensions extensions = Extensions.getInstance(attribute.getAttrValues().getObjectAt(0));
            for (final ASN1ObjectIdentifier oid : extensions.getExtensionOIDs()) {
                builder.addExtension(extensions.getExtension(oid));
            }
        }
        final ContentSigner signer = new JcaContentSignerBuilder("SHA256withRSA").build(caKey);
        final X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(builder.build(signer));
        issued.put(serial, certificate);
        System.out.println("issued " + certificate.getSubjectX500Principal() + ", serial " + serial.toString(16));
        return certificate;
    }

    @Override
    protected Set<Capability> doCapabilities(final String identifier) {
        return EnumSet.of(Capability.POST_PKI_OPERATION, Capability.RENEWAL, Capability.SHA_256, Capability.SHA_1,
                Capability.AES, Capability.TRIPLE_DES);
    }

    @Override
    protected List<X509Certificate> doGetCaCertificate(final String identifier) {
        return Collections.singletonList(caCertificate);
    }

    @Override
    protected List<X509Certificate> getNextCaCertificate(final String identifier) {
        return Collections.emptyList();
    }

    @Override
    protected synchronized List<X509Certificate> doGetCert(final X500Name issuer, final BigInteger serial)
            throws Exception {
        final X509Certificate certificate = issued.get(serial);
        if (certificate == null) {
            throw new OperationFailureException(FailInfo.badCertId);
        }
        return Collections.singletonList(certificate);
    }

    @Override
    protected synchronized List<X509Certificate> doGetCertInitial(final X500Name issuer, final X500Name subject,
            final TransactionId transactionId) throws Exception {
        final PKCS10CertificationRequest request = waiting.remove(transactionId);
        if (request == null) {
            throw new OperationFailureException(FailInfo.badRequest);
        }
        return Collections.singletonList(issue(request));
    }

    @Override
    protected X509CRL doGetCrl(final X500Name issuer, final BigInteger serial) throws Exception {
        throw new OperationFailureException(FailInfo.badRequest);
    }

    /** Only the issued certificate goes back: the client takes the first one as its own. */
    @Override
    protected synchronized List<X509Certificate> doEnrol(final PKCS10CertificationRequest request,
            final X509Certificate sender, final TransactionId transactionId) throws Exception {
        if (password != null) {
            String challenge = null;
            for (final Attribute attribute : request.getAttributes(PKCSObjectIdentifiers.pkcs_9_at_challengePassword)) {
                challenge = ((ASN1String) attribute.getAttrValues().getObjectAt(0)).getString();
            }
            if (!password.equals(challenge)) {
                System.out.println("refused " + request.getSubject() + ": wrong challenge password");
                throw new OperationFailureException(FailInfo.badRequest);
            }
        }
        if (pending) {
            waiting.put(transactionId, request);
            System.out.println("pending " + request.getSubject() + ", transaction " + transactionId);
            return Collections.emptyList();
        }
        return Collections.singletonList(issue(request));
    }

    @Override
    protected PrivateKey getRecipientKey() {
        return caKey;
    }

    @Override
    protected X509Certificate getRecipient() {
        return caCertificate;
    }

    @Override
    protected PrivateKey getSignerKey() {
        return caKey;
    }

    @Override
    protected X509Certificate getSigner() {
        return caCertificate;
    }

    @Override
    protected X509Certificate[] getSignerCertificateChain() {
        return new X509Certificate[] {caCertificate};
    }
}
