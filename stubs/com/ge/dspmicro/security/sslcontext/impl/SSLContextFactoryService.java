/*
 * STAND-IN: the SSL context service of another product, which can't be had here. It hands on to
 * the JDK's default SSLContext, keyed by the javax.net.ssl.keyStore, javax.net.ssl.keyStoreType and
 * javax.net.ssl.keyStorePassword system properties.
 */
package com.ge.dspmicro.security.sslcontext.impl;

import aQute.bnd.annotation.component.Component;

import com.ge.dspmicro.security.sslcontext.api.ISSLContextFactoryService;

import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

/**
 * The ISSLContextFactoryService service.
 */
@Component
public class SSLContextFactoryService implements ISSLContextFactoryService {

	@Override
	public SSLContext createServerSSLContext() {
		try {
			return SSLContext.getDefault();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException("No default SSLContext", e);
		}
	}
}
