package com.ge.dspmicro.httptunnel.server.impl;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A lazily created shared holder for the message bundle. Every lookup falls back to the key
 * itself, so messages are never null.
 */
public class HttpTunnelServerResources {

	/** The name of the resource bundle */
	private final static String BUNDLE = "HttpTunnelServerResources";
	
	/** The Logger instance */
	private static Logger _logger = LoggerFactory.getLogger(HttpTunnelServerResources.class);

	/** The resource this class sets */
	private static HttpTunnelServerResources _resource;
	
	/** The resource bundle that contains the messages to print for the log statements */
	private ResourceBundle resources;
	
	/**
	 * Sets the java.util.ResourceBundle to use for the localized log messages
	 */
	protected HttpTunnelServerResources() {
		try {
			// If the bundle is missing, resources stays null and every later getString returns the
			// key.
			resources = ResourceBundle.getBundle(BUNDLE);
		} catch (MissingResourceException ee) {
			_logger.error("Missing Resource Bundle HttpTunnelServerResources", ee);
		}
	}
	
	/**
	 * Returns the instance of HttpTunnelServerResources so it can access the resource bundle
	 * 
	 * @return HttpTunnelServerResources the resource instance
	 */
	public static HttpTunnelServerResources getInstance() {
		// Created on the first call. Later calls return the same instance.
		if (_resource == null) {
			_resource = new HttpTunnelServerResources();
		}
		return _resource;
	}
	
	/**
	 * Returns the java.util.ResourceBundle to use for getting the localized log messages
	 * 
	 * @return ResourceBundle the bundle containing the resources
	 */
	public ResourceBundle getResourceBundle() {
		return resources;
	}

	/**
	 * Returns the String for the resource bundle's key
	 * 
	 * @param key the String to lookup in the bundle
	 * @return String the localized resource, it returns the passed in string if it is not found
	 */
	public String getString(String key) {
		String result = null;
		
		if (resources == null) {
			_logger.error("Missing Resource Bundle HttpTunnelServerResources");
			return key;
		}
		
		try {
			result = resources.getString(key);
		} catch (MissingResourceException ee) {
			_logger.warn("Missing resource key=" + key);
			result = key;
		}
		
		return result;
	}

	/**
	 * Returns the String for the resource bundle's key with arguments
	 * 
	 * @param key the String to lookup in the bundle
	 * @param args the argument values to populate the String with
	 * @return String the localized resource, it returns the passed in string if it is not found
	 */
	public String getString(String key, Object... args) {
		// MessageFormat formats Number arguments with locale grouping, so a port of 65536 shows as
		// "65,536" in an English locale. Callers pass Integer.toString where plain digits are
		// wanted. Single quotes in a pattern act as quoting.
		return new MessageFormat(getString(key)).format(args);
	}
	
}
