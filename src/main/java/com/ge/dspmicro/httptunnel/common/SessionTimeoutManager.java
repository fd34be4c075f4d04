package com.ge.dspmicro.httptunnel.common;

import java.util.Date;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Checks the registered sessions once a second and reports each session whose last connection is
 * older than the timeout. A timeout of 0 expires no session.
 */
public class SessionTimeoutManager implements Runnable {

	private static final long CHECK_INTERVAL_MILLIS = 1000;

	private ISessionTimeoutManagerCallback callback;

	private Set<String> sessionIds = ConcurrentHashMap.newKeySet();

	/** The timeout in seconds */
	private volatile int sessionTimeout;

	private volatile boolean running = true;

	private final Object lock = new Object();

	public SessionTimeoutManager(ISessionTimeoutManagerCallback callback, int sessionTimeout) {
		this.callback = callback;
		this.sessionTimeout = sessionTimeout;
	}

	@Override
	public void run() {
		while (running) {
			expireSessions();
			synchronized (lock) {
				if (!running) {
					break;
				}
				try {
					lock.wait(CHECK_INTERVAL_MILLIS);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}

	private void expireSessions() {
		if (sessionTimeout <= 0) {
			return;
		}
		long oldest = System.currentTimeMillis() - sessionTimeout * 1000L;
		for (String sessionId : sessionIds) {
			Date lastConnection = callback.getSessionLastConnectionTime(sessionId);
			if (lastConnection != null && lastConnection.getTime() < oldest && sessionIds.remove(sessionId)) {
				callback.sessionTimeout(sessionId);
			}
		}
	}

	public void addSession(String sessionId) {
		sessionIds.add(sessionId);
	}

	public void removeSession(String sessionId) {
		sessionIds.remove(sessionId);
	}

	/**
	 * @param sessionTimeout the timeout in seconds, 0 for none
	 */
	public void setSessionTimeout(int sessionTimeout) {
		this.sessionTimeout = sessionTimeout;
	}

	public void stopSessionTimeoutManager() {
		synchronized (lock) {
			running = false;
			lock.notifyAll();
		}
	}
}
