/*
 * Wraps another SSLSocketFactory so each socket it returns has TLSv1.1 and TLSv1.2 as its enabled
 * protocols. Each of the five createSocket overloads forwards to the delegate and passes the
 * result through enableTls. Both cipher suite lists come straight from the delegate.
 * ApiClientFactory installs it only on devices below Lollipop.
 */
package com.pelvivio.runner.dataset.retrofit;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Enables TLSv1.1 and TLSv1.2 on the sockets created by the wrapped factory.
 */
public class TlsSocketFactory extends SSLSocketFactory {
    /**
     * setEnabledProtocols replaces the whole list, so any other protocol the delegate had enabled
     * is switched off.
     */
    private static final String[] TLS_PROTOCOLS = {"TLSv1.1", "TLSv1.2"};
    final SSLSocketFactory delegate;

    public TlsSocketFactory(SSLSocketFactory delegate) {
        this.delegate = delegate;
    }

    /**
     * Sockets that are not SSLSocket pass through untouched. Under JSSE, a protocol name the
     * socket does not support makes setEnabledProtocols throw IllegalArgumentException.
     */
    private Socket enableTls(Socket socket) {
        if (socket instanceof SSLSocket) {
            ((SSLSocket) socket).setEnabledProtocols(TLS_PROTOCOLS);
        }
        return socket;
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        // This layered overload wraps an existing socket, and that socket gets the same protocol
        // setting.
        Socket ret = delegate.createSocket(socket, host, port, autoClose);
        return enableTls(ret);
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
        Socket result = delegate.createSocket(host, port);
        return enableTls(result);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException, UnknownHostException {
        Socket result = delegate.createSocket(host, port, localAddress, localPort);
        return enableTls(result);
    }

    @Override
    public Socket createSocket(InetAddress inetAddress, int port) throws IOException {
        Socket result = delegate.createSocket(inetAddress, port);
        return enableTls(result);
    }

    @Override
    public Socket createSocket(InetAddress inetAddress, int port, InetAddress localAddress, int localPort) throws IOException {
        Socket result = delegate.createSocket(inetAddress, port, localAddress, localPort);
        return enableTls(result);
    }
}
