/*
 * Wraps another SSLSocketFactory and sets each socket's enabled protocols after the wrapped
 * factory creates it. Cipher suites and socket creation come unchanged from the wrapped factory.
 * RestClient installs it in OkHttp on platforms below Lollipop.
 */
package com.pelvivio.mobile.analyser;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Enables TLSv1.1 and TLSv1.2 on every socket it creates.
 */
public class TlsSocketFactory extends SSLSocketFactory {

	/**
	 * setEnabledProtocols throws IllegalArgumentException if the platform does not support one of
	 * these names.
	 */
	private static final String[] enabledProtocols = {"TLSv1.1", "TLSv1.2"};

	final SSLSocketFactory delegate;

	public TlsSocketFactory(SSLSocketFactory delegate) {
		this.delegate = delegate;
	}

	/**
	 * Sockets that are not SSLSocket pass through unchanged. The list replaces the enabled
	 * protocols rather than adding to them, so TLSv1 and older are off afterwards.
	 */
	private Socket enableProtocols(Socket socket) {
		if (socket instanceof SSLSocket) {
			((SSLSocket) socket).setEnabledProtocols(enabledProtocols);
		}
		return socket;
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		// Layers TLS over an existing connected socket; autoClose decides whether closing the TLS
		// socket also closes that socket.
		return enableProtocols(delegate.createSocket(socket, host, port, autoClose));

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
		return enableProtocols(delegate.createSocket(host, port));
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException,
			UnknownHostException {
		return enableProtocols(delegate.createSocket(host, port, localAddress, localPort));
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		return enableProtocols(delegate.createSocket(host, port));
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
			throws IOException {
		return enableProtocols(delegate.createSocket(address, port, localAddress, localPort));
	}
}
