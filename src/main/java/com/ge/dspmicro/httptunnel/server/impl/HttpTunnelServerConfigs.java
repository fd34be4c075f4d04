package com.ge.dspmicro.httptunnel.server.impl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stores the configurations for the HttpTunnelServer.
 * It is instantiated from the values of the property keys:
 * <ul>
 *   <li> com.ge.dspmicro.httptunnel.server.port
 *   <li> com.ge.dspmicro.httptunnel.server.connection.timeout
 *   <li> com.ge.dspmicro.httptunnel.server.buffer.size
 *   <li> com.ge.dspmicro.httptunnel.server.accept.external.connections
 *   <li> com.ge.dspmicro.httptunnel.server.port.mapping
 * </ul>
 */
public class HttpTunnelServerConfigs {

	/** The Configuration Property Key for the server port */
	public static final String PROPKEY_SERVER_PORT = "com.ge.dspmicro.httptunnel.server.port"; //$NON-NLS-1$
	
	/** The Configuration Property Key for the connection timeout */
	public static final String PROPKEY_CONNECTION_TIMEOUT = "com.ge.dspmicro.httptunnel.server.connection.timeout"; //$NON-NLS-1$
	
	/** The Configuration Property Key for the buffer size */
	public static final String PROPKEY_BUFFER_SIZE = "com.ge.dspmicro.httptunnel.server.buffer.size"; //$NON-NLS-1$
	
	/** The Configuration Property Key to accept external connections */
	public static final String PROPKEY_ACCEPT_EXTERNAL_CONNECTIONS = "com.ge.dspmicro.httptunnel.server.accept.external.connections"; //$NON-NLS-1$
	
	/** The Configuration Property Key for the port map for the various protocols */
	public static final String PROPKEY_PORT_MAPPING = "com.ge.dspmicro.httptunnel.server.port.mapping"; //$NON-NLS-1$

	/** The Logger instance */
	private static Logger _logger = LoggerFactory.getLogger(HttpTunnelServerConfigs.class);
	
	/** The resources bundle for internationalizing the log messages */
	private static HttpTunnelServerResources _resources = HttpTunnelServerResources.getInstance();
	
	/** The HttpTunnel server port number */
	private int serverPort;
	
	/** Indicates if the populated configs are satisfied */
	private boolean areConfigsSatisfied;
	
	/** The connection timeout */
	private int connectionTimeout;
	
	/** The buffer size */
	private int bufferSize;
	
	/** Indicates if the HttpTunnel Server should accept external connections, e.g. connections other than localhost */
	private boolean acceptExternalConnections;
	
	/** The map of lower-cased "device:protocol" keys to their server ports */
	private Map<String, Integer> portMapping = new ConcurrentHashMap<String, Integer>();

	/**
	 * Creates a new {@link HttpTunnelServerConfigs} using direct constructor args.
	 * Please see the above class documentation for the properties' descriptions. 
	 */
	public HttpTunnelServerConfigs(int port, int timeout, int bufferSize, boolean acceptExternal, String[] portMap){
		// Values from this constructor are stored as given. Only the port mapping is parsed, and
		// setPortMapping always returns true, so the result is always satisfied.
		this.serverPort = port;
		this.connectionTimeout = timeout;
		this.bufferSize = bufferSize;
		this.acceptExternalConnections = acceptExternal;
		areConfigsSatisfied = setPortMapping(portMap);

		if(_logger.isDebugEnabled()){
			_logger.debug(this.toString());
		}
	}
	
	/**
	 * Creates a new {@link HttpTunnelServerConfigs} using property strings.
	 * Please see the above class documentation for the properties' descriptions. 
	 */
	public HttpTunnelServerConfigs(String port, String timeout, String bufferSize, String acceptExternal, String[] portMap){
		areConfigsSatisfied = false;
		
		// Every setter runs even if an earlier one fails, so each bad property is logged in one
		// pass. The result counts as satisfied only when all five return true.
		boolean isPortSet = setServerPort(port);
		boolean isConnectionTimeoutSet = setConnectionTimeout(timeout);
		boolean isBufferSizeSet = setBufferSize(bufferSize);
		boolean isAcceptExternalConnectionSet = setAcceptExternal(acceptExternal);
		boolean isPortMappingSet = setPortMapping(portMap);

		if(isPortSet && isConnectionTimeoutSet && isBufferSizeSet 
				&& isAcceptExternalConnectionSet && isPortMappingSet){
			areConfigsSatisfied = true;
		}

		if(_logger.isDebugEnabled()){
			_logger.debug(this.toString());
		}
	}

	/**
	 * Sets the acceptExternal value using the given configuration property string.
	 * 
	 * @param acceptExternal the string for the acceptExternal configuration property 
	 * 
	 * @return true if given configuration value is not null, false otherwise
	 */
	private boolean setAcceptExternal(String acceptExternal){
		// A null value is a failure. Anything else is accepted: after all double quotes and every
		// uppercase 'B' are removed, only a case-insensitive "true" gives true. For example,
		// "\"TRUE\"" gives true and "yes" gives false.
		if(acceptExternal == null){
			return false;
		}
		else{
			this.acceptExternalConnections = Boolean.parseBoolean(acceptExternal.replace("\"", "").replace("B", ""));
		}
		return true;
	}
	
	/**
	 * Sets the port mapping from entries in the format device:protocol:port using the given configuration property values.
	 * It does not fail if the port mapping values are not in the correct format. It simply logs a message, skips that value, and continues. 
     * 
	 * @param portMapping the strings for the port mapping configuration property
	 * 
	 * @return true
	 */
	@SuppressWarnings("boxing")
	private boolean setPortMapping(String[] portMapping){
		// Entries are collected in a local map and stored only after the loop. An empty array, or
		// one where every entry is invalid, therefore clears any earlier mapping.
		Map<String, Integer> portMap = new HashMap<String, Integer>();
		
		for(String item : portMapping){
			// Blank entries, such as the metatype default "", are skipped without a warning.
			if(item.trim().isEmpty()){
				continue;
			}
			// split drops trailing empty strings. "dev:http:" gives two parts and fails the length
			// check, while "dev::80" gives three parts and fails the emptiness check below.
			String[] deviceMapping = item.trim().split(":");
			
			if(deviceMapping.length != 3){
				_logger.warn(_resources.getString("HttpTunnelServerConfigs.incorrect.port-mapping.arguments", Arrays.toString(deviceMapping))); //$NON-NLS-1$
			}
			else if (deviceMapping[0] == null || deviceMapping[0].trim().isEmpty() || 
					deviceMapping[1] == null || deviceMapping[1].trim().isEmpty() || 
					deviceMapping[2] == null || deviceMapping[2].trim().isEmpty()) {
				_logger.warn(_resources.getString("HttpTunnelServerConfigs.bad.portmapping.arguments", Arrays.toString(deviceMapping))); //$NON-NLS-1$
			}
			else {
				int port = 0;
				try {
					// A non-numeric port is logged and only that entry is skipped.
					port = Integer.valueOf(deviceMapping[2].trim());
				} catch (NumberFormatException nfe) {
					_logger.error(_resources.getString("HttpTunnelServerConfigs.invalid.port", deviceMapping[2].trim()));
					continue;
				}
				// The accepted range is 0 to 65535 inclusive, so 0 passes.
				if (port > 65535 || port < 0) {
					_logger.error(_resources.getString("HttpTunnelServerConfigs.bad.port", port));
				} else {
					// Ports below 1024 only produce a warning and are still stored.
					if(port < 1024){
						String warnMsg = _resources.getString("HttpTunnelServerConfigs.privileged.port", port);
						_logger.warn(warnMsg);
					}
					// The key is "device:protocol" with each part trimmed and lower-cased. For
					// example, " Dev1 : HTTP :8080" is stored as "dev1:http" -> 8080. A later
					// entry with the same key overwrites an earlier one.
					portMap.put(deviceMapping[0].trim().toLowerCase() + ":" + deviceMapping[1].trim().toLowerCase(), port);
				}				
			}
		}
		
		setClientToServerPortMapping(portMap);
		
		// Malformed entries never fail the configuration. They are only logged.
		return true;
	}
	
	/** Sets the port map that is set in the {@link HttpTunnelServerConfigs} */
	public void setClientToServerPortMapping(Map<String, Integer> clientToServerPortMapping){
		// The same map instance is refilled rather than replaced, so anyone holding the map from
		// getClientToServerPortMapping sees the new content. Passing this object's own map would
		// leave it empty, because clear runs first.
		this.portMapping.clear();
		this.portMapping.putAll(clientToServerPortMapping);
	}

	/**
	 * Sets the buffer size using the given configuration property string. 
	 * Setting a null, empty or malformed configuration value is a failure.
	 * 
	 * @param bufferSize the string for the buffer size configuration property 
	 * 
	 * @return false if given configuration is null, empty, malformed or value is less than 1, true otherwise
	 */
	private boolean setBufferSize(String bufferSize){
		// A null or empty value is logged as a missing property and fails.
		if(bufferSize == null || bufferSize.length() == 0){
			_logger.error(_resources.getString("HttpTunnelServerConfigs.no.config", PROPKEY_BUFFER_SIZE)); //$NON-NLS-1$
			return false;
		}
		else{
			try{
				// All double quotes and every uppercase 'I' are removed before parsing, so
				// "\"5000\"" gives 5000.
				this.bufferSize = Integer.parseInt(bufferSize.replace("\"", "").replace("I", ""));
			}
			catch(NumberFormatException e){
				_logger.error(_resources.getString("HttpTunnelServerConfigs.bad.config", PROPKEY_BUFFER_SIZE)); //$NON-NLS-1$
				return false;
			}
			// Zero and negative sizes fail.
			if(this.bufferSize < 1){
				_logger.error(_resources.getString("HttpTunnelClientConfig.no.config", PROPKEY_BUFFER_SIZE)); //$NON-NLS-1$
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Sets the local http tunnel server port using the given configuration property string. 
	 * This value cannot be null and must be between 0 and 65,535 inclusive. Setting an illegal value is a failure. 
	 * 
	 * @param serverPort the string for the local server port 
	 * 
	 * @return false if given configuration value is null or is outside of the range 0-65535, true otherwise
	 */
	private boolean setServerPort(String serverPort){
		// Unlike the timeout, a null or empty port is a failure.
		if(serverPort != null && serverPort.length() != 0){
			try{
				this.serverPort = Integer.parseInt(serverPort.replace("\"", "").replace("I", ""));
			}
			catch(NumberFormatException e){
				_logger.error(_resources.getString("HttpTunnelServerConfigs.bad.config", PROPKEY_SERVER_PORT)); //$NON-NLS-1$
				return false;
			}
			// On failure the field still holds the out-of-range value, and toString shows it.
			if(this.serverPort > 65535 || this.serverPort < 0){
				_logger.error(_resources.getString("HttpTunnelServerConfigs.bad.port", this.serverPort)); //$NON-NLS-1$
				return false;
			} else if(this.serverPort < 1024){
				String warnMsg = _resources.getString("HttpTunnelServerConfigs.privileged.port", this.serverPort);//$NON-NLS-1$
				_logger.warn(warnMsg);
			} 
		}
		else{
			_logger.warn(_resources.getString("HttpTunnelServerConfigs.no.config", PROPKEY_SERVER_PORT));//$NON-NLS-1$
			return false;
		}
		return true;
	}
	
	/**
	 * Sets the connection timeout using the given configuration property string. 
	 * A null or empty value sets the timeout to 0. Setting a malformed or negative value is a failure.  
	 * 
	 * @param timeout the string for the connection timeout configuration property  
	 * 
	 * @return false if given configuration value is malformed or less than 0, true otherwise
	 */
	private boolean setConnectionTimeout(String timeout){
		// A null or empty timeout is not an error. It sets 0 and returns true.
		if(timeout != null && timeout.length() != 0){
			try{
				this.connectionTimeout = Integer.parseInt(timeout.replace("\"", "").replace("I", ""));
			}
			catch(NumberFormatException e){
				_logger.error(_resources.getString("HttpTunnelClientConfig.bad.config", PROPKEY_CONNECTION_TIMEOUT)); //$NON-NLS-1$
				return false;
			}
			// On failure the field keeps the negative value.
			if(this.connectionTimeout < 0){
				_logger.warn(_resources.getString("HttpTunnelClientConfig.bad.config", PROPKEY_CONNECTION_TIMEOUT)); //$NON-NLS-1$
				return false;
			}
		}
		else{
			this.connectionTimeout = 0;
		}
		return true;
	}
	
	/** Returns the buffer size */
	public int getBufferSize(){
		return bufferSize;
	}

	/** Returns the connection timeout */
	public int getTimeout(){
		return connectionTimeout;
	}
	
	/** Returns the local http tunnel server port number */
	public int getServerPort(){
		return serverPort;
	}

	/** Returns true if external connections are allowed. False, otherwise */
	public boolean acceptExternalConnections() {		
		return acceptExternalConnections;
	}

	/** Indicates if the configuration were properly set and are all satisfied */
	public boolean areConfigsSatisfied() {
		return areConfigsSatisfied;
	}

	/** Returns the port mapping the {@link HttpTunnelServerConfigs} is configured with */
	public Map<String, Integer> getClientToServerPortMapping() {
		// This returns the live map, not a copy.
		return portMapping;
	}
	
	@Override
	public String toString(){
		
		return ""/*PMD*/.concat("HttpTunnel Server Configuratios: \n\t")
			.concat("Server Port: ").concat(Integer.toString(serverPort)).concat("\n\t")
			.concat("Connection Timeout: ").concat(Integer.toString(connectionTimeout)).concat("\n\t") 
			.concat("Buffer Size: ").concat(Long.toString(bufferSize)).concat("\n\t")
			.concat("Accept External Connections: ").concat(Boolean.toString(acceptExternalConnections)).concat("\n\t")
			.concat("Port Mapping: ").concat(portMapping.toString());
	}
}
