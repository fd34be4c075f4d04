package com.ge.dspmicro.httptunnel.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One TCP socket tunnelled for a device. Its thread keeps what the socket receives until the device
 * fetches it with {@link #getData()}; {@link #writeOut(byte[])} sends the device's bytes. When the
 * far end closes or fails, the tunnel is told through socketClosed, unless the session was
 * destroyed first.
 */
public class SocketSession implements Runnable {

	private static Logger _logger = LoggerFactory.getLogger(SocketSession.class);

	private Socket socket;
	private String tunnelingProtocol;
	private UUID socketSessionUuid;
	private AbstractHttpTunnel httpTunnel;
	private String deviceSessionId;
	private int bufferSize;

	/** The bytes received and not yet fetched */
	private ByteArrayOutputStream received = new ByteArrayOutputStream();

	private volatile boolean destroyed;

	public SocketSession(Socket socket, String tunnelingProtocol, AbstractHttpTunnel httpTunnel,
			String deviceSessionId, int bufferSize) {
		this(socket, tunnelingProtocol, UUID.randomUUID(), httpTunnel, deviceSessionId, bufferSize);
	}

	public SocketSession(Socket socket, String tunnelingProtocol, UUID socketSessionUuid,
			AbstractHttpTunnel httpTunnel, String deviceSessionId, int bufferSize) {
		this.socket = socket;
		this.tunnelingProtocol = tunnelingProtocol;
		this.socketSessionUuid = socketSessionUuid;
		this.httpTunnel = httpTunnel;
		this.deviceSessionId = deviceSessionId;
		this.bufferSize = bufferSize;
	}

	@Override
	public void run() {
		byte[] buffer = new byte[bufferSize];
		try {
			InputStream in = socket.getInputStream();
			int count;
			while ((count = in.read(buffer)) != -1) {
				synchronized (received) {
					received.write(buffer, 0, count);
				}
			}
		} catch (IOException e) {
			if (!destroyed) {
				_logger.debug("Socket session " + socketSessionUuid + " failed: " + e.getMessage());
			}
		}
		if (!destroyed) {
			httpTunnel.socketClosed(socketSessionUuid, deviceSessionId);
		}
	}

	/**
	 * @return the bytes received since the last call, or null when none wait
	 */
	public byte[] getData() {
		synchronized (received) {
			if (received.size() == 0) {
				return null;
			}
			byte[] data = received.toByteArray();
			received.reset();
			return data;
		}
	}

	public void writeOut(byte[] data) {
		try {
			OutputStream out = socket.getOutputStream();
			out.write(data);
			out.flush();
		} catch (IOException e) {
			_logger.warn("Socket session " + socketSessionUuid + " could not write: " + e.getMessage());
		}
	}

	/**
	 * Closes the socket without telling the tunnel.
	 */
	public void destroy() {
		destroyed = true;
		try {
			socket.close();
		} catch (IOException e) {
			_logger.debug("Socket session " + socketSessionUuid + " close failed: " + e.getMessage());
		}
	}

	public String getTunnelingProtocol() {
		return tunnelingProtocol;
	}

	public UUID getSocketSessionUuid() {
		return socketSessionUuid;
	}
}
