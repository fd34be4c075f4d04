/*
 * STAND-IN: the SSL context service of another product, which can't be had here. Only the member
 * the tunnel server calls is declared.
 */
package com.ge.dspmicro.security.sslcontext.api;

import javax.net.ssl.SSLContext;

/**
 * Creates the SSL contexts for the servers, offered as an OSGi service.
 */
public interface ISSLContextFactoryService {

	/**
	 * @return the SSLContext a TLS server uses to accept connections
	 */
	public SSLContext createServerSSLContext();
}
