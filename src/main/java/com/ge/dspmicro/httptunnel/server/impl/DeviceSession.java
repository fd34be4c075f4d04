package com.ge.dspmicro.httptunnel.server.impl;

import com.ge.dspmicro.httptunnel.common.ServerSocketSession;
import com.ge.dspmicro.httptunnel.common.SocketSession;
import com.ge.dspmicro.httptunnel.common.TunnelExchange;

import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * State for one connected device. The concurrent maps and the queue are handed out directly, so
 * callers change them in place.
 */
public class DeviceSession {
	
	private String deviceName;
	private String deviceId;
	private Date serverLastCheck;
	
	// Map to hold all socket session information for a connection, basically an active socket
    private Map<UUID, SocketSession> socketSessionMap = new ConcurrentHashMap<UUID, SocketSession>();
	
    // Holds the Server Sockets created for the socket session
	private Map<String, ServerSocketSession> serverSocketSessions = new ConcurrentHashMap<>();
	
	// Links a tunnel protocol configuration to a server socket session
	private Map<String, ServerTunnelProtocolConfig> protocolConfigServerSockets = new ConcurrentHashMap<>();
	
	// Queue for servers to update to handle responses and block properly to responses
	private LinkedBlockingQueue<TunnelExchange> exchangeQueue = new LinkedBlockingQueue<>();

	public DeviceSession(String deviceName, String deviceId) {
		super();
		this.deviceName = deviceName;
		this.deviceId = deviceId;
		// Stamped here so serverLastCheck is never null.
		this.updateServerConnectTime();
	}

	public String getDeviceName() {
		return deviceName;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public Map<UUID, SocketSession> getSocketSessionMap() {
		return socketSessionMap;
	}

	public Map<String, ServerSocketSession> getServerSocketSessions() {
		return serverSocketSessions;
	}
	
	public Map<String, ServerTunnelProtocolConfig> getProtocolConfigServerSockets(){
		return this.protocolConfigServerSockets;
	}

	/**
	 * Unbounded, so put never blocks, while take blocks until an exchange arrives.
	 */
	public LinkedBlockingQueue<TunnelExchange> getExchangeQueue() {
		return exchangeQueue;
	}
	
	public synchronized void updateServerConnectTime(){
		serverLastCheck = new Date();
	}
	
	public Date getServerLastCheck(){
		return this.serverLastCheck;
	}
}
