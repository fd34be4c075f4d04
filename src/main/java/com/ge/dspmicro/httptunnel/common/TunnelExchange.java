package com.ge.dspmicro.httptunnel.common;

import java.util.UUID;

/**
 * An exchange queued for a device and handed to it on its next long poll.
 */
public class TunnelExchange {

	private RequestType requestType;
	private UUID sessionUuid;
	private String reason;
	private String tunnelingProtocol;

	public TunnelExchange(RequestType requestType, UUID sessionUuid, String reason, String tunnelingProtocol) {
		this.requestType = requestType;
		this.sessionUuid = sessionUuid;
		this.reason = reason;
		this.tunnelingProtocol = tunnelingProtocol;
	}

	public RequestType getRequestType() {
		return requestType;
	}

	public UUID getSessionUuid() {
		return sessionUuid;
	}

	public String getReason() {
		return reason;
	}

	public String getTunnelingProtocol() {
		return tunnelingProtocol;
	}
}
