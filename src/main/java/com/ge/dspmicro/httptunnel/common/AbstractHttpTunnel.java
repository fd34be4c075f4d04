package com.ge.dspmicro.httptunnel.common;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.UUID;

/**
 * The socket work of a tunnel end: opening client and server sockets and starting the sessions
 * that serve them. Subclasses take the sessions' callbacks.
 */
public abstract class AbstractHttpTunnel {

	/**
	 * Opens a client socket.
	 * 
	 * @return the socket, or null when it could not be opened; the failure is logged
	 */
	public Socket openPort(String host, int port) {
		try {
			return new Socket(host, port);
		} catch (UnknownHostException e) {
			logSocketUnknownHostException(host);
		} catch (IOException e) {
			logSocketIOException(port, host);
		}
		return null;
	}

	/**
	 * Opens a server socket that listens on the loopback address only.
	 * 
	 * @param port the port, or 0 for any free port
	 */
	public ServerSocket openServerSocket(int port) throws IOException {
		return new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
	}

	/**
	 * Starts a thread that accepts the connections on the server socket for the device.
	 */
	public ServerSocketSession startServerSocketSession(ServerSocket serverSocket, String tunnelingProtocol,
			String deviceSessionId) {
		ServerSocketSession serverSocketSession = new ServerSocketSession(serverSocket, tunnelingProtocol, this,
				deviceSessionId);
		new Thread(serverSocketSession).start();
		return serverSocketSession;
	}

	/**
	 * Removes the protocol's server socket session from the map and closes its server socket.
	 */
	public void removeServerSocketSession(Map<String, ServerSocketSession> serverSocketSessions,
			String tunnelingProtocol) {
		ServerSocketSession serverSocketSession = serverSocketSessions.remove(tunnelingProtocol);
		if (serverSocketSession != null) {
			serverSocketSession.closeServerSocket();
		}
	}

	/**
	 * Creates a socket session under the UUID the device chose.
	 */
	protected SocketSession getNewSocketSession(Socket socket, String tunnelingProtocol, UUID sessionUuid,
			String deviceSessionId, int bufferSize) {
		return new SocketSession(socket, tunnelingProtocol, sessionUuid, this, deviceSessionId, bufferSize);
	}

	/** Called when the far end of a socket session closes or fails. */
	public abstract void socketClosed(UUID sessionUuid, String deviceSessionId);

	/** Called for each connection a server socket session accepts; returns the new session's UUID. */
	public abstract UUID newServerSocketConnection(Socket socket, String tunnelingProtocol, String deviceSessionId);

	/** Queues an exchange for the device. */
	public abstract void createExchange(RequestType requestType, UUID sessionUuid, String reason,
			String tunnelingProtocol, String deviceSessionId);

	public abstract void logSocketUnknownHostException(String host);

	public abstract void logSocketIOException(int socketPort, String host);
}
