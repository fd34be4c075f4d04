/*
 * STAND-IN: the security service of another product, which can't be had here. It binds
 * configurations to bundles through Configuration Admin and does nothing else.
 */
package com.ge.dspmicro.security.admin.impl;

import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.Reference;

import com.ge.dspmicro.security.admin.api.ISecurityUtils;

import java.io.IOException;

import org.osgi.service.cm.ConfigurationAdmin;

/**
 * The ISecurityUtils service.
 */
@Component
public class SecurityUtils implements ISecurityUtils {

	private ConfigurationAdmin configurationAdmin;

	@Override
	public void bindConfigurationToBundle(String pid, String location) {
		try {
			configurationAdmin.getConfiguration(pid, null).setBundleLocation(location);
		} catch (IOException e) {
			throw new IllegalStateException("Unable to bind configuration " + pid, e);
		}
	}

	@Reference
	public void setConfigurationAdmin(ConfigurationAdmin configurationAdmin) {
		this.configurationAdmin = configurationAdmin;
	}

	public void unsetConfigurationAdmin(ConfigurationAdmin configurationAdmin) {
		this.configurationAdmin = null;
	}
}
