package com.ge.dspmicro.httptunnel.server.impl;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class represents the minimum configurations required for the {@link DeviceSessionManager} to setup a protocol connection.
 * It stores the metatype configuration values:
 * <ul>
 *   <li> com.ge.dspmicro.httptunnel.server.protocol.name
 *   <li> com.ge.dspmicro.httptunnel.server.protocol.port
 *   <li> com.ge.dspmicro.httptunnel.server.protocol.destination.host
 * </ul>
 * 
 * @see DeviceSessionManager
 */
public class ServerTunnelProtocolConfig {

	/** The metatype configuration key name for the protocols. */
	public static final String PROPKEY_PROTOCOL = "com.ge.dspmicro.httptunnel.server.protocol.name"; //$NON-NLS-1$
	
	/** The metatype configuration key name for the internal socket ports. */
	public static final String PROPKEY_SOCKET_PORT = "com.ge.dspmicro.httptunnel.server.protocol.port"; //$NON-NLS-1$

	/** The metatype configuration key name for the destination hosts. */
	public static final String PROPKEY_DESTINATION_HOST = "com.ge.dspmicro.httptunnel.server.protocol.destination.host"; //$NON-NLS-1$

	/** The Logger instance */
	private static Logger _logger = LoggerFactory.getLogger(ServerTunnelProtocolConfig.class);

	/** The resources bundle for internationalizing the log messages */
	private static HttpTunnelServerResources _resources = HttpTunnelServerResources.getInstance();
	
	/** The protocol name */
	private String protocol;
	
	/** The local port the protocol connects to.  */
	private int socketPort;
	
	/** The host to connect to. Localhost is the default */
	private String destinationHost;

	/** Indicates if the populated configs are satisfied */
	private boolean areConfigsSatisfied = false;
	
	/**
	 * Creates a new {@link ServerTunnelProtocolConfig} using the given configuration properties map.
	 * Please see the above class documentation for the properties' descriptions. 
	 */
	public ServerTunnelProtocolConfig(Map<String, String> configs) {
		// A missing key gives null. setProtocol and setSocketPort treat null as a failure, while
		// setDestinationHost falls back to localhost.
		this(configs.get(PROPKEY_PROTOCOL), configs.get(PROPKEY_SOCKET_PORT), configs.get(PROPKEY_DESTINATION_HOST));
	}

	/**
	 * Creates a new {@link ServerTunnelProtocolConfig} using individual property string values.
	 * Please see the above class documentation for the properties' descriptions. 
	 */
	public ServerTunnelProtocolConfig(String protocol, String socketPort, 
			String destinationHost) {

		// All three setters run even if one fails, so every problem is logged.
		boolean isProtocolSet = setProtocol(protocol);
		boolean isPortSet = setSocketPort(socketPort);
		boolean isDestinationHostSet = setDestinationHost(destinationHost);
		
		if(isProtocolSet && isPortSet && isDestinationHostSet){
			areConfigsSatisfied = true;
		}

		if(_logger.isDebugEnabled()){
			_logger.debug(this.toString());
		}
	}
	
	/**
	 * Sets the destinationHost value using the given configuration property value. 
	 * This value does not have to be set; a null or empty value sets the destination host to localhost.
	 * An invalid host is a failure.
	 * 
	 * @param destinationHost the String for the IP to connect to on behalf of this device
	 */
	private boolean setDestinationHost(String destinationHost) {
		// Only double quotes are stripped before the emptiness test, so "\"\"" falls back to
		// localhost. Whitespace is not trimmed and goes on to the URI check.
		if(destinationHost == null || destinationHost.replace("\"", "").length() == 0){
			_logger.info(_resources.getString("ServerTunnelProtocolConfig.destination.set", PROPKEY_DESTINATION_HOST)); //$NON-NLS-1$
			this.destinationHost = "localhost";
			return true;
		} 
		else{
			String host = destinationHost.replace("\"", "");
			try {
				// The URI is built only as a syntax check and then discarded. "a b" fails, while
				// "host:502" still parses.
				new URI("http://" + host);
			} catch (URISyntaxException e) {
				String errMsg = _resources.getString("ServerTunnelProtocolConfig.invalid.uri", host);
				_logger.error(errMsg);
				return false;
			}
			this.destinationHost = host;
			return true;
		}
	}

	/** Sets the protocolPort. */
	public void setPort(int localPort) {
		// This bypasses the range checks and leaves areConfigsSatisfied unchanged.
		this.socketPort = localPort;
	}

	/**
	 * Sets the socketPort using the given configuration property value.
	 * This value cannot be null and must not be greater than 65,535. Setting an illegal value is a failure. 
	 * 
	 * @param socketPort the int representing the port of the ITunnelProtocol bundle / ip adapter
	 * 
	 * @return false if given configuration value is null, empty, malformed or greater than 65535, true otherwise
	 */
	private boolean setSocketPort(String socketPort) {
		if(socketPort != null && socketPort.length() != 0){
			try{
				// All double quotes and every uppercase 'I' are removed before parsing, so
				// "\"502\"" gives 502.
				this.socketPort = Integer.parseInt(socketPort.replace("\"", "").replace("I", ""));
			}
			catch(NumberFormatException e){
				_logger.error(_resources.getString("ServerTunnelProtocolConfig.bad.config", PROPKEY_SOCKET_PORT)); //$NON-NLS-1$
				return false;
			}
		
			if(this.socketPort > 65535){
				_logger.error(_resources.getString("ServerTunnelProtocolConfig.bad.config", PROPKEY_SOCKET_PORT)); //$NON-NLS-1$
				return false;
			}
			else if(this.socketPort < 1024){
				// Ports below 1024 only produce a warning and are still accepted.
				_logger.warn(_resources.getString("ServerTunnelProtocolConfig.privileged.port", Integer.valueOf(this.socketPort)));//$NON-NLS-1$
			}
		}
		else {
			_logger.warn(_resources.getString("ServerTunnelProtocolConfig.no.config", PROPKEY_SOCKET_PORT));//$NON-NLS-1$
			return false;
		}
		return true;
	}

	/**
	 * Sets the protocol using the given configuration property string.
	 * This value cannot be null. Setting a null value is a failure. 
	 * 
	 * @param protocol the String for the protocol name of the ITunnelProtocol bundle / ip adapter
	 * 
	 * @return false if given configuration value is null or empty, true otherwise
	 */
	private boolean setProtocol(String protocol){
		if(protocol != null && protocol.length() != 0) {
			// Quotes are removed and the name is lower-cased, so "\"HTTP\"" is stored as "http".
			this.protocol = protocol.replace("\"", "").toLowerCase();
		}
		else{
			_logger.warn(_resources.getString("ServerTunnelProtocolConfig.no.config", PROPKEY_PROTOCOL));//$NON-NLS-1$
			return false;
		}
		return true;
	}

	/** Returns the protocol name. */
	public String getProtocol() {
		return protocol;
	}

	/** Returns the local socket port the ITunnelProtocol bundle / ip adapter is connected to. */
	public int getSocketPort() {
		return socketPort;
	}
	
	/** Indicates if the configuration were properly set and are all satisfied */
	public boolean areConfigsSatisfied() {
		return areConfigsSatisfied;
	}
	
	/** Returns the chosen destination host to connect to on behalf of this protocol. */
	public String getDestinationHost() {
		return destinationHost;
	}

	@Override
	public String toString(){
		return "HttpTunnel Configuratios: \n\t Protocol: " + protocol + "\n\t" + " Socket Port: "
				+ socketPort
				+ "\n\t Destination Host: " + destinationHost;
	}
}
