/*
 * Hands out SSL sockets made by another SSLSocketFactory: each createSocket overload asks the
 * delegate factory for a socket and passes the result through wrapSocket, which puts any SSLSocket
 * inside an SSLSocketCompat. That wrapper, through DelegateSSLSocket, holds no connection of its
 * own and sends every call, including streams, handshake, session and socket options, on to the
 * inner socket. Apart from the sockets, a static X509 trust manager hands certificate checks to
 * the platform default manager, which loadPlatformTrustManager fetches once during class
 * initialization into a shared static field. The delegate factory is set in the constructor, and
 * every factory method reads it.
 */
package com.norrelio.compat.ssl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.channels.SocketChannel;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Delegates to another SSLSocketFactory and wraps each SSLSocket it returns in SSLSocketCompat;
 * other sockets pass through unchanged.
 */
public class SSLSocketFactoryCompat extends SSLSocketFactory {
    /**
     * Forwards every check to the platform default X509 trust manager. Without one, the checks
     * throw CertificateException and no issuers are accepted.
     */
    public static final TrustManager trustAllManager = new X509TrustManager() {
        // The chain and the auth type string s go to the platform manager unchanged, so whether a
        // client chain is accepted is decided entirely there.
        @Override
        public final void checkClientTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {
            if (platformTrustManager == null) {
                throw new CertificateException("No X509TrustManager available");
            }
            platformTrustManager.checkClientTrusted(x509Certificates, s);
        }

        // Any CertificateException the platform manager throws for a server chain is not caught
        // here and reaches whoever invoked the check.
        @Override
        public final void checkServerTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {
            if (platformTrustManager == null) {
                throw new CertificateException("No X509TrustManager available");
            }
            platformTrustManager.checkServerTrusted(x509Certificates, s);
        }

        @Override
        public final X509Certificate[] getAcceptedIssuers() {
            // An empty array rather than null is returned when no platform manager was loaded, so
            // callers can iterate the result without a null check.
            return platformTrustManager != null ? platformTrustManager.getAcceptedIssuers() : new X509Certificate[0];
        }
    };

    /**
     * Initialized after trustAllManager, but that manager reads this field only when its methods
     * run, so it sees the loaded value once class initialization has finished.
     */
    private static final X509TrustManager platformTrustManager = loadPlatformTrustManager();

    /**
     * Uses the default algorithm with the system key store (a null KeyStore) and returns the first
     * X509TrustManager. Returns null if there is none or the factory fails.
     */
    private static X509TrustManager loadPlatformTrustManager() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // The cast picks the init(KeyStore) overload over init(ManagerFactoryParameters), and
            // a null store makes the factory use the default trust store.
            factory.init((KeyStore) null);
            // Only the first X509TrustManager in the returned array is used; later ones are
            // ignored, and an array without one falls through to the null return.
            for (TrustManager trustManager : factory.getTrustManagers()) {
                if (trustManager instanceof X509TrustManager) {
                    return (X509TrustManager) trustManager;
                }
            }
        }
        catch (GeneralSecurityException e) {}
        // Reached both when no X509 manager was found and when getInstance or init threw, since
        // NoSuchAlgorithmException and KeyStoreException are both GeneralSecurityException
        // subclasses.
        return null;
    }

    /**
     * Must be non-null; every factory method dereferences it.
     */
    public final SSLSocketFactory delegate;

    /**
     * Only the reference is stored; changes made later to the delegate factory's configuration
     * affect every socket this factory creates.
     */
    public SSLSocketFactoryCompat(SSLSocketFactory delegate) {
        this.delegate = delegate;
    }

    /**
     * Each call builds a new wrapper, so wrapping the same SSLSocket twice gives two distinct
     * objects over one connection. A null or plain Socket fails the instanceof test and is
     * returned as given.
     */
    public final Socket wrapSocket(Socket socket) {
        if (socket instanceof SSLSocket) {
            return new SSLSocketCompat((SSLSocket)socket);
        }

        return socket;
    }

    /**
     * Adds nothing to DelegateSSLSocket; it exists as the concrete type handed out by wrapSocket.
     */
    public static class SSLSocketCompat extends DelegateSSLSocket {
        public SSLSocketCompat(SSLSocket socket) {
            super(socket);
        }
    }

    /**
     * Forwards each overridden SSLSocket method to delegate. The final modifiers stop subclasses
     * from splitting state between the wrapper and the delegate.
     */
    public static abstract class DelegateSSLSocket
            extends SSLSocket {
        /**
         * Public, so callers can reach the inner socket directly; since the wrapper keeps no
         * state, changes made that way also show through the wrapper.
         */
        public final SSLSocket delegate;

        public DelegateSSLSocket(SSLSocket delegate) {
            // The superclass is an unconnected socket; all I/O and state go through delegate.
            super();
            this.delegate = delegate;
        }

        @Override
        public final void addHandshakeCompletedListener
                (HandshakeCompletedListener listener)
        {
            // Listeners are stored on the delegate, so removeHandshakeCompletedListener must be
            // given the same listener object to take it off that list.
            delegate.addHandshakeCompletedListener(listener);
        }

        @Override
        public final void bind(SocketAddress localAddr) throws IOException {
            // Binding happens on the delegate; the wrapper's own superclass socket stays unbound,
            // and isBound reports the delegate's state.
            delegate.bind(localAddr);
        }

        /**
         * synchronized here locks the wrapper, not the delegate.
         */
        @Override
        public final synchronized void close() throws IOException {
            delegate.close();
        }

        @Override
        public final void connect(SocketAddress remoteAddr) throws IOException {
            delegate.connect(remoteAddr);
        }

        @Override
        public final void connect(SocketAddress remoteAddr, int timeout) throws IOException {
            delegate.connect(remoteAddr, timeout);
        }

        @Override
        public final boolean equals(Object o) {
            // True for this same wrapper, otherwise whatever delegate.equals decides; with a
            // delegate using identity equality, the wrapper equals its own inner socket.
            return o == this || delegate.equals(o);
        }

        @Override
        public final SocketChannel getChannel() {
            // The channel, if any, belongs to the delegate; the wrapper's superclass socket never
            // opens one.
            return delegate.getChannel();
        }

        @Override
        public final boolean getEnableSessionCreation() {
            return delegate.getEnableSessionCreation();
        }

        @Override
        public final String[] getEnabledCipherSuites() {
            return delegate.getEnabledCipherSuites();
        }

        @Override
        public final String[] getEnabledProtocols() {
            return delegate.getEnabledProtocols();
        }

        @Override
        public final InetAddress getInetAddress() {
            return delegate.getInetAddress();
        }

        @Override
        public final InputStream getInputStream() throws IOException {
            // Streams come straight from the delegate, so bytes read or written never pass through
            // wrapper code, and closing a stream affects the delegate socket.
            return delegate.getInputStream();
        }

        @Override
        public final boolean getKeepAlive() throws SocketException {
            return delegate.getKeepAlive();
        }

        @Override
        public final InetAddress getLocalAddress() {
            return delegate.getLocalAddress();
        }

        @Override
        public final int getLocalPort() {
            return delegate.getLocalPort();
        }

        @Override
        public final SocketAddress getLocalSocketAddress() {
            return delegate.getLocalSocketAddress();
        }

        @Override
        public final boolean getNeedClientAuth() {
            return delegate.getNeedClientAuth();
        }

        @Override
        public final boolean getOOBInline() throws SocketException {
            return delegate.getOOBInline();
        }

        @Override
        public final OutputStream getOutputStream() throws IOException {
            return delegate.getOutputStream();
        }

        @Override
        public final int getPort() {
            return delegate.getPort();
        }

        @Override
        public final synchronized int getReceiveBufferSize() throws SocketException {
            // As with close, the synchronized buffer and timeout accessors lock the wrapper, so a
            // thread calling the same method on the delegate directly is not held off.
            return delegate.getReceiveBufferSize();
        }

        @Override
        public final SocketAddress getRemoteSocketAddress() {
            return delegate.getRemoteSocketAddress();
        }

        @Override
        public final boolean getReuseAddress() throws SocketException {
            return delegate.getReuseAddress();
        }

        @Override
        public final synchronized int getSendBufferSize() throws SocketException {
            return delegate.getSendBufferSize();
        }

        @Override
        public final SSLSession getSession() {
            // SSLSocket.getSession starts a handshake on the delegate if none has happened yet, so
            // this call can block on the network.
            return delegate.getSession();
        }

        @Override
        public final int getSoLinger() throws SocketException {
            return delegate.getSoLinger();
        }

        @Override
        public final synchronized int getSoTimeout() throws SocketException {
            return delegate.getSoTimeout();
        }

        @Override
        public final String[] getSupportedCipherSuites() {
            return delegate.getSupportedCipherSuites();
        }

        @Override
        public final String[] getSupportedProtocols() {
            return delegate.getSupportedProtocols();
        }

        @Override
        public final boolean getTcpNoDelay() throws SocketException {
            return delegate.getTcpNoDelay();
        }

        @Override
        public final int getTrafficClass() throws SocketException {
            return delegate.getTrafficClass();
        }

        @Override
        public final boolean getUseClientMode() {
            return delegate.getUseClientMode();
        }

        @Override
        public final boolean getWantClientAuth() {
            return delegate.getWantClientAuth();
        }

        @Override
        public final boolean isBound() {
            return delegate.isBound();
        }

        @Override
        public final boolean isClosed() {
            return delegate.isClosed();
        }

        @Override
        public final boolean isConnected() {
            return delegate.isConnected();
        }

        @Override
        public final boolean isInputShutdown() {
            return delegate.isInputShutdown();
        }

        @Override
        public final boolean isOutputShutdown() {
            return delegate.isOutputShutdown();
        }

        @Override
        public final void
        removeHandshakeCompletedListener(HandshakeCompletedListener listener)
        {
            delegate.removeHandshakeCompletedListener(listener);
        }

        @Override
        public final void sendUrgentData(int value) throws IOException {
            // Urgent data goes out on the delegate's connection; the wrapper has none of its own.
            delegate.sendUrgentData(value);
        }

        @Override
        public final void setEnableSessionCreation(boolean flag) {
            delegate.setEnableSessionCreation(flag);
        }

        @Override
        public final void setEnabledCipherSuites(String[] suites) {
            // Suites set here are the ones getEnabledCipherSuites later returns, since both read
            // and write the delegate.
            delegate.setEnabledCipherSuites(suites);
        }

        /**
         * The only forwarding method left non-final, so a subclass can adjust protocols before
         * they reach the delegate.
         */
        @Override
        public void setEnabledProtocols(String[] protocols) {
            delegate.setEnabledProtocols(protocols);
        }

        @Override
        public final void setKeepAlive(boolean keepAlive) throws SocketException {
            delegate.setKeepAlive(keepAlive);
        }

        @Override
        public final void setNeedClientAuth(boolean need) {
            delegate.setNeedClientAuth(need);
        }

        @Override
        public final void setOOBInline(boolean oobinline) throws SocketException {
            delegate.setOOBInline(oobinline);
        }

        /**
         * The hints go to the delegate, where they take effect only if it is not yet connected,
         * per Socket rules.
         */
        @Override
        public final void
        setPerformancePreferences(int connectionTime, int latency, int bandwidth)
        {
            delegate.setPerformancePreferences(connectionTime, latency, bandwidth);
        }

        @Override
        public final synchronized void setReceiveBufferSize(int size) throws SocketException {
            delegate.setReceiveBufferSize(size);
        }

        @Override
        public final void setReuseAddress(boolean reuse) throws SocketException {
            delegate.setReuseAddress(reuse);
        }

        @Override
        public final synchronized void setSendBufferSize(int size) throws SocketException {
            delegate.setSendBufferSize(size);
        }

        @Override
        public final void setSoLinger(boolean on, int timeout) throws SocketException {
            delegate.setSoLinger(on, timeout);
        }

        @Override
        public final synchronized void setSoTimeout(int timeout) throws SocketException {
            // Per Socket rules, 0 means reads on the delegate's input stream wait without limit.
            delegate.setSoTimeout(timeout);
        }

        @Override
        public final void setTcpNoDelay(boolean on) throws SocketException {
            delegate.setTcpNoDelay(on);
        }

        @Override
        public final void setTrafficClass(int value) throws SocketException {
            delegate.setTrafficClass(value);
        }

        @Override
        public final void setUseClientMode(boolean mode) {
            delegate.setUseClientMode(mode);
        }

        @Override
        public final void setWantClientAuth(boolean want) {
            delegate.setWantClientAuth(want);
        }

        @Override
        public final void shutdownInput() throws IOException {
            delegate.shutdownInput();
        }

        @Override
        public final void shutdownOutput() throws IOException {
            delegate.shutdownOutput();
        }

        @Override
        public final void startHandshake() throws IOException {
            // Handshake listeners added through this wrapper are registered on the delegate and
            // fire during this handshake.
            delegate.startHandshake();
        }

        @Override
        public final String toString() {
            // The text is the delegate's, so log output does not show that the socket is wrapped.
            return delegate.toString();
        }
    }

    @Override
    public final String[] getDefaultCipherSuites() {
        // The cipher suite lists come from the delegate factory unchanged; the wrapper adds or
        // removes none.
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public final String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    /**
     * Layers over an existing socket. autoClose passes straight through, so closing the result may
     * close s as well.
     */
    @Override
    public final Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // The socket the delegate layers over s is wrapped only if it is an SSLSocket; s itself is
        // never wrapped.
        return wrapSocket(delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public final Socket createSocket(String host, int port) throws IOException {
        // Host name resolution and connecting happen inside the delegate factory before wrapping.
        return wrapSocket(delegate.createSocket(host, port));
    }

    @Override
    public final Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        // localHost and localPort choose the delegate socket's local end; the wrapper reports them
        // through getLocalAddress and getLocalPort.
        return wrapSocket(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public final Socket createSocket(InetAddress host, int port) throws IOException {
        // Same path as the host-name form, with an already resolved address.
        return wrapSocket(delegate.createSocket(host, port));
    }

    @Override
    public final Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        // Forwards both the remote and the local address, and wraps the result only if it is an
        // SSLSocket.
        return wrapSocket(delegate.createSocket(address, port, localAddress, localPort));
    }
}
