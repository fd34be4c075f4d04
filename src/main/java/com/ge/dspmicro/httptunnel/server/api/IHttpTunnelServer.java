package com.ge.dspmicro.httptunnel.server.api;

import java.util.List;
import java.util.Map;

/**
 * The Public Interface for an Http Tunnel Server
 * 
 *
 */
public interface IHttpTunnelServer {
	/**
	 * Get a list of the active devices connected to the server
	 * 
	 * @return list of the active devices connected to the server
	 */
	public List<Map<String, Object>> getDeviceList();
}
