/*
 * STAND-IN: the security service of another product, which can't be had here. Only the member the
 * tunnel server calls is declared.
 */
package com.ge.dspmicro.security.admin.api;

/**
 * Security helpers offered as an OSGi service.
 */
public interface ISecurityUtils {

	/**
	 * Binds the configuration with the given pid to the bundle at the given location.
	 */
	public void bindConfigurationToBundle(String pid, String location);
}
