/*
 * Unchecked exception type for tunnel server errors; its four constructors hand a message, a
 * cause, both or neither straight to RuntimeException.
 */
package com.ge.dspmicro.httptunnel.server.api;

/**
 * Http Tunnel Exceptions
 * 
 *
 */
public class HttpTunnelException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	
	public HttpTunnelException() {
		super();
	}
	
	public HttpTunnelException(String message) {
		super(message);
	}
	
	public HttpTunnelException(String message, Throwable cause) {
		super(message, cause);
	}
	
	public HttpTunnelException(Throwable cause) {
		super(cause);
	}
}
