package com.ge.dspmicro.httptunnel.server.impl;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.ConfigurationPolicy;
import aQute.bnd.annotation.component.Deactivate;
import aQute.bnd.annotation.component.Modified;
import aQute.bnd.annotation.component.Reference;
import aQute.bnd.annotation.metatype.Meta;

import com.ge.dspmicro.httptunnel.server.api.IHttpTunnelServer;
import com.ge.dspmicro.httptunnel.server.api.IServerTunnelProtocol;
import com.ge.dspmicro.security.admin.api.ISecurityUtils;
import com.ge.dspmicro.security.metatype.MetaConfigurable;
import com.ge.dspmicro.security.sslcontext.api.ISSLContextFactoryService;

import java.util.List;
import java.util.Map;

import org.osgi.framework.Constants;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Service class for the IHttpTunnelServer implementation. After configuration properties are fetched it instantiates the
 * {@link HttpTunnelServerImpl}
 * and manages it's threads using the activate, deactivate, and modified methods of the DS Implementation.
 * In addition it passes through the calls from the {@link IHttpTunnelServer} Interface. 
 * 
 * This is also tracking bundle an ip adapter services that implement the {@link IServerTunnelProtocol} interface.
 * 
 * @see HttpTunnelServerImpl 
 * @see IServerTunnelProtocol
 */
@Component(
		name = HttpTunnelServerService.SERVICE_PID,
		designate = HttpTunnelServerService.Configuration.class,
		configurationPolicy = ConfigurationPolicy.require,
		// Immediate, so the server starts with its configuration rather than on the first lookup
		// of the IHttpTunnelServer service.
		immediate = true)
public class HttpTunnelServerService implements IHttpTunnelServer {
	
	/** Service pid for this implementation */
	public static final String SERVICE_PID = "com.ge.dspmicro.httptunnel.server";

	/** The Logger instance */
	private static Logger _logger = LoggerFactory.getLogger(HttpTunnelServerService.class);

	/** The HttpTunnel server implementation this service delegates to */
	private HttpTunnelServerImpl tunnelServer = new HttpTunnelServerImpl();
	/**
	 * Set through setSSLContext and read only in activate.
	 */
	private ISSLContextFactoryService sslContextFactory;
	
	/** OSGi Component Annotation bnd library to allow setting the ISecurityUtils injected reference */
	private ISecurityUtils securityUtils;
	
	/** Holds he OCD configuration values */
	private Configuration config;
	
	/**
	 * Called by the DS component manager when services are started. 
	 * The ComponentContext allows the Bundle Context to be obtained and to retrieve System Properties.
	 * It configures the {@link HttpTunnelServerImpl} and calls it's init function.
	 * 
	 * @param ctx the component context object containing the bundle context.
	 */
	@Activate
	public void activate(ComponentContext ctx){
		// The configuration is bound to this bundle's location before its values are read.
		String servicePid = (String) ctx.getProperties().get(Constants.SERVICE_PID);

		//Bind this service's configuration to the location of this bundle
		securityUtils.bindConfigurationToBundle(servicePid, ctx.getBundleContext().getBundle().getLocation());
		
		config = MetaConfigurable.createConfigurable(Configuration.class, ctx.getProperties(), true);
		
		// The Configuration getters return int and boolean, so the direct-args constructor is
		// chosen. Port, timeout and buffer size are not range-checked there, and only the port
		// mapping is parsed.
		HttpTunnelServerConfigs serverConfigs = new HttpTunnelServerConfigs(config.serverPort(), config.connectionTimeout(), config.bufferSize(), 
				config.acceptExternalConnections(), config.portMapping());
		// A new context is created on every activation. It must be set before init, because the
		// server is built inside init.
		tunnelServer.setSslContext(sslContextFactory.createServerSSLContext());
		// If the server fails to start, HttpTunnelException propagates out of activate.
		tunnelServer.init(serverConfigs);
	
		if (_logger.isDebugEnabled()) {
			_logger.debug(ctx.getBundleContext().getBundle().getSymbolicName() + " Service Started"); //$NON-NLS-1$
		}	
	}
	
	/**
	 * Called by the DS component manger when services are stopped. 
	 * The ComponentContext allows the Bundle Context to be obtained and to retrieve System Properties.
	 * It calls the {@link HttpTunnelServerImpl} Destroy method.
	 * 
	 * @param ctx the component context object containing the bundle context.
	 */
	@Deactivate
	public void deactivate(ComponentContext ctx){	
		
		// This stops the HTTP server and the session manager and clears the stored configs.
		tunnelServer.destroy();
		if (_logger.isDebugEnabled()) {
			_logger.debug(ctx.getBundleContext().getBundle().getSymbolicName() + " Service Stopped"); //$NON-NLS-1$
		}	
	}
	
	/**
	 * Creates a new {@link HttpTunnelServerConfigs} Object from the updated properties and updates the port mapping with it.
	 * 
	 * @param ctx the component context object containing the bundle context.
	 */
	@Modified
	public void modified(ComponentContext ctx){
		// Only the port mapping takes effect here. Other changed values are just logged by
		// updateClientToServerPortMapping and need a new activation.
		config = MetaConfigurable.createConfigurable(Configuration.class, ctx.getProperties(), true);
		HttpTunnelServerConfigs serverConfigs = new HttpTunnelServerConfigs(config.serverPort(), config.connectionTimeout(), config.bufferSize(), 
				config.acceptExternalConnections(), config.portMapping());
		tunnelServer.updateClientToServerPortMapping(serverConfigs);
	}

	/**
	 * Reference to all new ip adapters / bundle that implement IServerTunnelProtocol through DS. 
	 * It attempts to add the {@link ServerTunnelProtocolConfig} to the {@link DeviceSessionManager}.
	 * 
	 * @param tunnelProtocol the IServerTunnelProtocol that is being added, the default bind method name was used, {@link IServerTunnelProtocol} 
	 */
	@Reference(type = '*')
	public void addTunnelProtocolConfig(IServerTunnelProtocol tunnelProtocol){
		// Adapters without a protocol config are ignored. getProtocolConfig is called again for
		// the add, so it should return the same value both times.
		if(tunnelProtocol.getProtocolConfig() == null)
			return;
		tunnelServer.addTunnelProtocolConfig(tunnelProtocol.getProtocolConfig());
	}

	/**
	 * Reference to all removed ip adapters / bundle that implement IServerTunnelProtocol through DS. 
	 * It attempts to remove the {@link ServerTunnelProtocolConfig} from the {@link DeviceSessionManager}.
	 * 
	 * @param tunnelProtocol the IServerTunnelProtocol that is being removed, the default unbind method name was used, {@link IServerTunnelProtocol} 
	 */
	public void removeTunnelProtocolConfig(IServerTunnelProtocol tunnelProtocol){
		// Removal mirrors the add: a null config is ignored, and the lookup is repeated for the
		// actual call.
		if(tunnelProtocol.getProtocolConfig() == null)
			return;
		tunnelServer.removeTunnelProtocolConfig(tunnelProtocol.getProtocolConfig());
	}

	@Override
	public List<Map<String, Object>> getDeviceList() {
		return tunnelServer.getDeviceList();
	}
	
	@Reference
	public void setSSLContext(ISSLContextFactoryService sslContextFactory) {
		this.sslContextFactory = sslContextFactory;
	}

	public void unsetSSLContext(ISSLContextFactoryService sslcf) {
		this.sslContextFactory = null;
	}
	
	@Reference
	public void setSecurityUtils(ISecurityUtils securityUtils){ //NO_UCD 
		this.securityUtils = securityUtils;
	}
	
	public void unsetSecurityUtils(ISecurityUtils securityUtilsService){ //NO_UCD
		this.securityUtils = null;
	}
	
	/**
	 * The min, max and default values declared here are not checked again by the int constructor
	 * used in activate and modified.
	 */
	@Meta.OCD(localization="OSGI-INF/l10n/bundle", name="%httpTunnelServer.name")
	interface Configuration {
		
		@Meta.AD(deflt = "8087", //$NON-NLS-1$
			min = "0", //$NON-NLS-1$
			max = "65535", //$NON-NLS-1$
			id = HttpTunnelServerConfigs.PROPKEY_SERVER_PORT,
			name = "%serverPort.name", //$NON-NLS-1$
			required=true,
			description = "%serverPort.description") //$NON-NLS-1$
		public int serverPort();
 
		@Meta.AD(deflt = "600", //$NON-NLS-1$
			min = "0", //$NON-NLS-1$
			id = HttpTunnelServerConfigs.PROPKEY_CONNECTION_TIMEOUT, 
			name = "%connectionTimeout.name", //$NON-NLS-1$
			required=true,
			description = "%connectionTimeout.description") //$NON-NLS-1$
		public int connectionTimeout();
		
		@Meta.AD(deflt = "5000", //$NON-NLS-1$
		min = "1", //$NON-NLS-1$
		id = HttpTunnelServerConfigs.PROPKEY_BUFFER_SIZE, 
		name = "%bufferSize.name", //$NON-NLS-1$
		required=true,
		description = "%bufferSize.description") //$NON-NLS-1$
		public int bufferSize();
	
		@Meta.AD(deflt = "false", //$NON-NLS-1$
			id = HttpTunnelServerConfigs.PROPKEY_ACCEPT_EXTERNAL_CONNECTIONS, 
			name = "%acceptExternalConnections.name", //$NON-NLS-1$
			required=true,
			description = "%acceptExternalConnections.description") //$NON-NLS-1$
		public boolean acceptExternalConnections();
		
		/**
		 * The default "" gives a blank entry, which setPortMapping skips, leaving an empty
		 * mapping.
		 */
		@Meta.AD(deflt = "", //$NON-NLS-1$
			id = HttpTunnelServerConfigs.PROPKEY_PORT_MAPPING, 
			name = "%portMapping.name", //$NON-NLS-1$
			required=false,
			description = "%portMapping.description") //$NON-NLS-1$
		public String[] portMapping();

	}
}
