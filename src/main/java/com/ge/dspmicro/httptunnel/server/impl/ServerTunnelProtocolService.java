/*
 * Turns one required OSGi factory configuration into a tunnel protocol setup that other code reads
 * through getProtocolConfig. On activation it first binds the configuration PID to this bundle's
 * location through the injected security utilities, then copies every configuration property as a
 * string into a ServerTunnelProtocolConfig. The config is kept only when it reports itself
 * satisfied; otherwise, and after deactivation, callers get null.
 */
package com.ge.dspmicro.httptunnel.server.impl;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.ConfigurationPolicy;
import aQute.bnd.annotation.component.Deactivate;
import aQute.bnd.annotation.component.Reference;
import aQute.bnd.annotation.metatype.Meta;

import com.ge.dspmicro.httptunnel.server.api.IServerTunnelProtocol;
import com.ge.dspmicro.security.admin.api.ISecurityUtils;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * With a required policy the component activates only once a configuration exists, and its
 * properties are the fields described by the nested Configuration interface.
 */
@Component(
		name = ServerTunnelProtocolService.SERVICE_PID,
		designateFactory = ServerTunnelProtocolService.Configuration.class,
		configurationPolicy = ConfigurationPolicy.require)

public class ServerTunnelProtocolService implements IServerTunnelProtocol {
	public static final String SERVICE_PID = "com.ge.dspmicro.httptunnel.server.protocol";
	private static Logger _logger = LoggerFactory.getLogger(ServerTunnelProtocolService.class);
	/**
	 * Null before activation, after deactivation, or when the supplied properties are not
	 * satisfied.
	 */
	private ServerTunnelProtocolConfig tunnelProtocolConfig;
	private ISecurityUtils securityUtils;

	@Activate
	public void activate(ComponentContext ctx) {
		//Add to Location map
		String servicePid = (String) ctx.getProperties().get("service.pid");
		// Relies on setSecurityUtils having run first; the mandatory reference is injected before
		// activate is called.
		securityUtils.bindConfigurationToBundle(servicePid,   ctx.getBundleContext().getBundle().getLocation());

		setProperties(ctx);
		if (_logger.isDebugEnabled()) {
			_logger.debug(ctx.getBundleContext().getBundle().getSymbolicName() + " Service Started");
		}
	}

	@Deactivate
	public void deactivate(ComponentContext ctx) {
		// Cleared so a stale config is not handed out once the component stops.
		tunnelProtocolConfig = null;
		if (_logger.isDebugEnabled()) {
			_logger.debug(ctx.getBundleContext().getBundle().getSymbolicName() + " Service Stopped");
		}
	}

	private void setProperties(ComponentContext ctx) {
		@SuppressWarnings({"unchecked", "rawtypes"})
		Dictionary<String, Object> origDictionary = ctx.getProperties();
		Hashtable<String, String> tunnelProtocolProps = new Hashtable<>();
		//Convert to strings
		for (Enumeration<String> en = origDictionary.keys(); en.hasMoreElements(); ) {
			String key = en.nextElement();
			// All properties, including framework ones such as service.pid, are copied; toString
			// turns a numeric value such as 8080 into "8080".
			tunnelProtocolProps.put(key, origDictionary.get(key).toString());
		}
		tunnelProtocolConfig = new ServerTunnelProtocolConfig(tunnelProtocolProps);
		// An unsatisfied config is dropped so getProtocolConfig returns null instead of a partial
		// setup.
		if (!tunnelProtocolConfig.areConfigsSatisfied()) {
			tunnelProtocolConfig = null;
		}
	}

	@Override
	public ServerTunnelProtocolConfig getProtocolConfig() {
		return tunnelProtocolConfig;
	}

	@Reference
	public void setSecurityUtils(ISecurityUtils securityUtils) {
		 this.securityUtils = securityUtils;
	}

	public void unsetSecurityUtils(ISecurityUtils  securityUtilsService) {
		this.securityUtils = null;
	}

	@Meta.OCD(name = "%httpTunnelProtocol.name", localization = "OSGI-INF/l10n/bundle")
	interface Configuration {
		/**
		 * These ids are the property keys that reach setProperties through the component context.
		 */
		@Meta.AD(name = "%protocol.name", description = "%protocol.description", id = "com.ge.dspmicro.httptunnel.server.protocol.name", required = true, deflt = "dds")
		String protocol();

		@Meta.AD(name = "%socketPort.name", description = "%socketPort.description", id = "com.ge.dspmicro.httptunnel.server.protocol.port", required = true, deflt = "0")
		String socketPort();

		@Meta.AD(name = "%destinationHost.name", description = "%destinationHost.description", id = "com.ge.dspmicro.httptunnel.server.protocol.destination.host", required = false, deflt = "localhost")
		String destinationHost();
	}
}
