/*
 * Holds the connection properties, opens one socket with object streams, and hands out Service
 * objects that use those streams. Call connect before getService; every method that touches the
 * socket locks this object, and Service locks the same object, so one request runs at a time.
 */
package com.g1.dcg.client;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Properties;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Client connection to a legacy (5.x) server over a socket, plain (connection.type SOCKET) or TLS
 * (HTTPS). Connection properties: url.host, url.port, connection.type, timeout (ms),
 * account.ID and account.password.
 */
public class Server {

	private final Properties properties = new Properties();
	private Socket socket;
	private ObjectOutputStream output;
	private ObjectInputStream input;

	public void setConnectionProperty(String name, String value) {
		if (value == null) {
			properties.remove(name);
		} else {
			properties.setProperty(name, value);
		}
	}

	public String getConnectionProperty(String name) {
		return properties.getProperty(name);
	}

	public synchronized void connect() throws ServerException {
		String host = properties.getProperty("url.host");
		String port = properties.getProperty("url.port");
		if (host == null || port == null) {
			throw new ServerException("url.host and url.port must be set to connect");
		}
		// Zero, the default, means no limit for both the connect and each read. This parse is
		// outside the try, so a bad timeout raises NumberFormatException itself.
		int timeout = Integer.parseInt(properties.getProperty("timeout", "0"));
		try {
			// Closes any earlier connection first, so connecting again replaces it.
			disconnect();
			socket = "HTTPS".equalsIgnoreCase(properties.getProperty("connection.type"))
					? SSLSocketFactory.getDefault().createSocket() : new Socket();
			if (socket instanceof SSLSocket) {
				SSLParameters sslParameters = ((SSLSocket) socket).getSSLParameters();
				// Makes the TLS handshake check that the server certificate matches the host name.
				sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
				((SSLSocket) socket).setSSLParameters(sslParameters);
			}
			socket.connect(new InetSocketAddress(host, Integer.parseInt(port)), timeout);
			socket.setSoTimeout(timeout);
			// The output header is written and flushed before the input stream is made, because
			// the ObjectInputStream constructor blocks until it reads the peer's header.
			output = new ObjectOutputStream(socket.getOutputStream());
			output.flush();
			input = new ObjectInputStream(socket.getInputStream());
		} catch (IOException | NumberFormatException e) {
			// Leaves all three fields null, so a failed connect looks the same as never
			// connecting.
			disconnect();
			throw new ServerException("Unable to connect to " + host + ":" + port, e);
		}
	}

	public synchronized Service getService(String name) throws ServerException {
		if (socket == null) {
			throw new ServerException("Not connected");
		}
		return new Service(this, name);
	}

	public synchronized void disconnect() {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				// already closed
			}
		}
		socket = null;
		output = null;
		input = null;
	}

	/**
	 * For Service only; IOException when not connected, which Service turns into a
	 * MessageProcessingException.
	 */
	ObjectOutputStream getOutput() throws IOException {
		if (output == null) {
			throw new IOException("Not connected");
		}
		return output;
	}

	ObjectInputStream getInput() throws IOException {
		if (input == null) {
			throw new IOException("Not connected");
		}
		return input;
	}
}
