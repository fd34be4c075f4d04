package com.ge.dspmicro.httptunnel.common;

/**
 * The kinds of request a device names in the ConnectionRequest header, and the kinds of exchange
 * the server queues for a device.
 */
public enum RequestType {
	INIT_SESSION,
	DEVICE_SEND_DATA,
	DEVICE_RECEIVE_DATA,
	CLOSE_SESSION,
	DEVICE_LISTEN,
	SERVER_CONFIG_INIT,
	SERVER_CONFIG_CLOSE,
	CREATE_DEVICE_SESSION,
	DESTROY_DEVICE_SESSION,
	/** A header value that names none of the kinds above. */
	UNKNOWN;

	/**
	 * Reads a ConnectionRequest header value, which is the constant's name.
	 * 
	 * @param connectionRequest the header value
	 * @return the request type, or UNKNOWN for a name that is not known
	 */
	public static RequestType getConnectionRequest(String connectionRequest) {
		for (RequestType requestType : values()) {
			if (requestType.name().equals(connectionRequest)) {
				return requestType;
			}
		}
		return UNKNOWN;
	}
}
