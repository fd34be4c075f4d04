package com.ge.dspmicro.httptunnel.common;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Accepts the TCP connections on a server socket opened for one device and protocol. Each accepted
 * socket becomes a socket session of the device, and the device is told of it by an INIT_SESSION
 * exchange.
 */
public class ServerSocketSession implements Runnable {

	private static Logger _logger = LoggerFactory.getLogger(ServerSocketSession.class);

	private ServerSocket serverSocket;
	private String tunnelingProtocol;
	private AbstractHttpTunnel httpTunnel;
	private String deviceSessionId;

	public ServerSocketSession(ServerSocket serverSocket, String tunnelingProtocol, AbstractHttpTunnel httpTunnel,
			String deviceSessionId) {
		this.serverSocket = serverSocket;
		this.tunnelingProtocol = tunnelingProtocol;
		this.httpTunnel = httpTunnel;
		this.deviceSessionId = deviceSessionId;
	}

	@Override
	public void run() {
		try {
			while (true) {
				Socket socket = serverSocket.accept();
				UUID socketSessionUuid = httpTunnel.newServerSocketConnection(socket, tunnelingProtocol, deviceSessionId);
				httpTunnel.createExchange(RequestType.INIT_SESSION, socketSessionUuid, null, tunnelingProtocol,
						deviceSessionId);
			}
		} catch (IOException e) {
			if (!serverSocket.isClosed()) {
				_logger.warn("Server socket on port " + serverSocket.getLocalPort() + " failed: " + e.getMessage());
				closeServerSocket();
			}
		}
	}

	public void closeServerSocket() {
		try {
			serverSocket.close();
		} catch (IOException e) {
			_logger.debug("Server socket close failed: " + e.getMessage());
		}
	}
}
