/*
 * Gives access to the protocol configuration that a server tunnel protocol uses.
 */
package com.ge.dspmicro.httptunnel.server.api;

import com.ge.dspmicro.httptunnel.server.impl.ServerTunnelProtocolConfig;

public interface IServerTunnelProtocol {
	public ServerTunnelProtocolConfig getProtocolConfig();
}
