package com.ge.dspmicro.httptunnel.server.impl;

import com.ge.dspmicro.httptunnel.server.api.HttpTunnelException;
import com.ge.dspmicro.httptunnel.server.api.IHttpTunnelServer;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.apache.http.impl.bootstrap.HttpServer;
import org.apache.http.impl.bootstrap.ServerBootstrap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The IHttpTunnelServer service implementation that launches internal services and holds methods that other bundles can call.
 * 
 * @see IHttpTunnelServer 
 */
public class HttpTunnelServerImpl implements IHttpTunnelServer{

	/** The Logger instance */
	private static Logger _logger = LoggerFactory.getLogger(HttpTunnelServerImpl.class);

	/** The resources bundle for internationalizing the log messages */
	private static HttpTunnelServerResources _resources = HttpTunnelServerResources.getInstance();
	
	/** The HttpTunnel Server implementation configuration object */
	private HttpTunnelServerConfigs httpTunnelConfigs;
	
	/** The HttpTunnel server port number */
	private int port;

	/** The Socket server that loops for connections */
	private HttpServer tunnelServer;
	
	/** The server info displayed to the httpRequest */
	private String serverInfo = "HttpTunnelServer/1.1";			//$NON-NLS-1$

	/** The request handler registered with the HttpServer */
	private HttpTunnelHandler handler;

	/**
	 * Created together with this object, so protocol configs added before init reach the same
	 * instance.
	 */
	private DeviceSessionManager deviceSessionManager = new DeviceSessionManager();

	private SSLContext sslContext;

	/**
	 * Gets the HttpServer using it's configuration properties, and starts it.
	 * 
	 * @param serverConfigs The configuration properties for the server. 
	 * 
	 * @see HttpTunnelServerConfigs
	 */
	public void init(HttpTunnelServerConfigs serverConfigs){
		this.httpTunnelConfigs = serverConfigs;
		
		// When the configs are unsatisfied, nothing starts. tunnelServer and handler stay null,
		// and destroy skips stopping them.
		if(!httpTunnelConfigs.areConfigsSatisfied()){
			String warnMsg = _resources.getString("HttpTunnelClientImpl.client.start.failed"); //$NON-NLS-1$
		
			_logger.warn(warnMsg);
			return;
		}
		this.port = httpTunnelConfigs.getServerPort();
		
		//Store the various configuration properties from configs
		deviceSessionManager.setTimeout(httpTunnelConfigs.getTimeout());
		deviceSessionManager.setBufferSize(httpTunnelConfigs.getBufferSize());
		deviceSessionManager.setPortMapping(httpTunnelConfigs.getClientToServerPortMapping());
		deviceSessionManager.setAcceptExternalConnections(httpTunnelConfigs.acceptExternalConnections());
		deviceSessionManager.init();

		// The handler must exist before getServer, which registers it for every request path.
		handler = new HttpTunnelHandler(deviceSessionManager);

		//Load and start the HttpServer using the configuration properties
		tunnelServer = getServer();
		
		// A start failure is rethrown with the port in the message. tunnelServer stays set, so
		// destroy still calls stop on it.
		try{
			//Start the HttpServer
			tunnelServer.start();
		}
		catch(IOException e){
			String errMsg = _resources.getString("HttpTunnelServerImpl.error.server.start", Integer.toString(this.port));
			
			throw new HttpTunnelException(errMsg, e);
		}

		//Indicates the service has been successfully started
		String infoMsg = _resources.getString("HttpTunnelServerImpl.server.started", Integer.toString(port)); //$NON-NLS-1$
		_logger.info(infoMsg);
	}
	
	/**
	 * Updates the port mapping the HttpTunnelServer is configured to use.
	 * Other configuration properties are not updated.
	 */
	public void updateClientToServerPortMapping(HttpTunnelServerConfigs serverConfigs){
		
		//Only the port mapping is updated; a change to any other property is only logged
		//and requires the whole HttpTunnelServerImpl to be restarted. 
		if(httpTunnelConfigs.getBufferSize() != serverConfigs.getBufferSize()  || httpTunnelConfigs.getServerPort() != serverConfigs.getServerPort() 
				|| httpTunnelConfigs.getTimeout() != serverConfigs.getTimeout()){
			// acceptExternalConnections is not compared, so a change to it is neither logged nor
			// applied here.
			_logger.warn(_resources.getString("HttpTunnelServerImpl.not-updating-all-configs")); //$NON-NLS-1$
		} 
		// The new mapping is copied into the stored configs' map, and that map is then handed to
		// the session manager.
		httpTunnelConfigs.setClientToServerPortMapping(serverConfigs.getClientToServerPortMapping());
		deviceSessionManager.setPortMapping(httpTunnelConfigs.getClientToServerPortMapping());
	}

	/**
	 * Creates a new {@link HttpServer} with the configured port, SSL context and handler.
	 * 
	 * 
	 * @return the new HttpServer Object.
	 */
	protected HttpServer getServer() {

		// The SSL context and port are read when the server is built, so setSslContext must be
		// called before init.
		return ServerBootstrap.bootstrap()
				.setSslContext(sslContext)
				.setListenerPort(port)
				.setServerInfo(serverInfo)
				.registerHandler("*", handler) //$NON-NLS-1$
				.create();
	}
	
	/**
	 * Kills the HttpServer threads. 
	 */
	public void destroy(){
		this.httpTunnelConfigs = null;

		//Kills the whole HttpTunnel Server when stopped
		if(tunnelServer != null){
			tunnelServer.stop();
			tunnelServer = null;
		}

		//Kills the handler to null it
		if(handler != null){
			handler = null;
		}

		// This runs even when the server never started.
		deviceSessionManager.destroy();

		//Indicates the service has stopped
		String infoMsg = _resources.getString("HttpTunnelServerImpl.server.stopped"); //$NON-NLS-1$
		_logger.info(infoMsg);
	}
	
	/**
	 * Sets the SSLContext to use for all ssl accepted connections.
	 * 
	 * @param serverSSLContext the SSLContext to use for all ssl accepted connections.
	 */
	public void setSslContext(SSLContext serverSSLContext) {
		this.sslContext = serverSSLContext;
	}

	public void addTunnelProtocolConfig(ServerTunnelProtocolConfig tunnelProtocolConfig) {
		this.deviceSessionManager.addTunnelProtocolConfig(tunnelProtocolConfig);
	}

	public void removeTunnelProtocolConfig(ServerTunnelProtocolConfig tunnelProtocolConfig) {
		this.deviceSessionManager.removeTunnelProtocolConfig(tunnelProtocolConfig);
	}

	@Override
	public List<Map<String, Object>> getDeviceList() {
		return deviceSessionManager.getDeviceList();
	}
}
