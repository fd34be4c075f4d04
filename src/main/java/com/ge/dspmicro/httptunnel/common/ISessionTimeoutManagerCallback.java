package com.ge.dspmicro.httptunnel.common;

import java.util.Date;

/**
 * Called by the {@link SessionTimeoutManager} to read a session's last connection time and to
 * report a session that has timed out.
 */
public interface ISessionTimeoutManagerCallback {

	public Date getSessionLastConnectionTime(String sessionId);

	public void sessionTimeout(String sessionId);
}
