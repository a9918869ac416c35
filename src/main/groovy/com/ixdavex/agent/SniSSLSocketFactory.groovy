/*
 * Wraps an existing SSL socket factory so that each socket from every createSocket overload gets
 * one fixed set of SSLParameters applied before it is returned. Cipher suite queries pass straight
 * through to the wrapped factory.
 */
package com.ixdavex.agent

import groovy.transform.CompileStatic

import javax.net.ssl.SSLParameters
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

@CompileStatic
class SniSSLSocketFactory extends SSLSocketFactory {

	/**
	 * Does the actual socket creation; its results must be SSLSocket instances, or the casts below
	 * throw ClassCastException.
	 */
	private final SSLSocketFactory wrappedFactory

	/**
	 * One shared object applied to every socket this factory creates.
	 */
	private final SSLParameters sslParameters

	SniSSLSocketFactory(SSLSocketFactory factory, SSLParameters sslParameters) {
		this.wrappedFactory = factory
		this.sslParameters = sslParameters
	}

	@Override
	Socket createSocket(String host, int port) throws IOException, UnknownHostException {
		SSLSocket socket = (SSLSocket) wrappedFactory.createSocket(host, port)
		setParameters(socket)
		return socket
	}

	@Override
	Socket createSocket(String host, int port, InetAddress localHost, int localPort)
			throws IOException, UnknownHostException {
		SSLSocket socket = (SSLSocket) wrappedFactory.createSocket(host, port, localHost, localPort)
		setParameters(socket)
		return socket
	}

	@Override
	Socket createSocket(InetAddress host, int port)
			throws IOException {
		SSLSocket socket = (SSLSocket) wrappedFactory.createSocket(host, port)
		setParameters(socket)
		return socket
	}

	@Override
	Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
			throws IOException {
		SSLSocket socket = (SSLSocket) wrappedFactory.createSocket(address, port, localAddress, localPort)
		setParameters(socket)
		return socket
	}

	@Override
	Socket createSocket()
			throws IOException {
		SSLSocket socket = (SSLSocket) wrappedFactory.createSocket()
		setParameters(socket)
		return socket
	}

	@Override
	String[] getDefaultCipherSuites() {
		return wrappedFactory.getDefaultCipherSuites()
	}

	@Override
	String[] getSupportedCipherSuites() {
		return wrappedFactory.getSupportedCipherSuites()
	}

	@Override
	Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
		SSLSocket socket = (SSLSocket) wrappedFactory.createSocket(s, host, port, autoClose)
		setParameters(socket)
		return socket
	}

	private void setParameters(SSLSocket socket) {
		socket.setSSLParameters(sslParameters)
	}

}
