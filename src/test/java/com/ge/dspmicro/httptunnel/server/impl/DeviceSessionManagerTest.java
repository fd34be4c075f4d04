/*
 * Tests DeviceSessionManager directly, without HTTP: opening a device port on request, ignoring
 * socket events that arrive late, choosing the bind address, and the expiry rules of
 * SessionTimeoutManager.
 */
package com.ge.dspmicro.httptunnel.server.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.ge.dspmicro.httptunnel.common.ISessionTimeoutManagerCallback;
import com.ge.dspmicro.httptunnel.common.SessionTimeoutManager;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

/** The device session manager's own calls and the session timeout rules. */
public class DeviceSessionManagerTest {

	@Test
	public void getPortOpensAPortOnDemand() throws Exception {
		DeviceSessionManager manager = new DeviceSessionManager();
		manager.init();
		try {
			manager.createDeviceSession("pump", "dev1");
			// Port 0 asks for any free port, so getPort must return the port the system chose,
			// never 0.
			manager.addServerSocketProtocolConfig("dev1", new ServerTunnelProtocolConfig("ssh", "0", null));

			int port = manager.getPort("dev1", "ssh");
			assertNotEquals(0, port);
			new Socket(InetAddress.getLoopbackAddress(), port).close();
			// The ports file is written in the working directory and lists the opened port. A
			// second getPort returns the same port, and an unknown protocol or device gives -1.
			String json = new String(Files.readAllBytes(new File("deviceports.json").toPath()), "UTF-8");
			assertTrue(json, json.contains("\"Port\":" + port));
			assertEquals(port, manager.getPort("dev1", "ssh"));
			assertEquals(-1, manager.getPort("dev1", "ftp"));
			assertEquals(-1, manager.getPort("dev2", "ssh"));
		} finally {
			manager.destroy();
		}
	}

	@Test
	public void socketClosedAfterTheDeviceSessionIsGoneIsIgnored() {
		DeviceSessionManager manager = new DeviceSessionManager();
		manager.createDeviceSession("pump", "dev1");
		manager.destroyDeviceSession("dev1");
		// A socketClosed for a device session that has already been destroyed must return without
		// an exception.
		manager.socketClosed(UUID.randomUUID(), "dev1");
		manager.destroy();
	}

	@Test
	public void serverPortsListenOnLoopbackUnlessExternalConnectionsAreAccepted() throws Exception {
		DeviceSessionManager manager = new DeviceSessionManager();
		// Server sockets bind to loopback until external connections are accepted, and then to the
		// wildcard address.
		try (ServerSocket local = manager.getNewServerSocket()) {
			assertTrue(local.getInetAddress().isLoopbackAddress());
		}
		manager.setAcceptExternalConnections(true);
		try (ServerSocket external = manager.getNewServerSocket()) {
			assertTrue(external.getInetAddress().isAnyLocalAddress());
		}
		manager.destroy();
	}

	@Test
	public void sessionTimeoutExpiresOnlySilentSessionsAndNoneAtZero() throws Exception {
		// silent last connected 5 seconds ago and talking just now; the list is thread-safe
		// because the timeout thread adds to it.
		final List<String> expired = new CopyOnWriteArrayList<>();
		ISessionTimeoutManagerCallback callback = new ISessionTimeoutManagerCallback() {
			public Date getSessionLastConnectionTime(String id) {
				return id.equals("silent") ? new Date(System.currentTimeMillis() - 5000) : new Date();
			}

			public void sessionTimeout(String id) {
				expired.add(id);
			}
		};
		// With a timeout of 0, the first 1.5 seconds cover at least one check and expire nothing.
		SessionTimeoutManager manager = new SessionTimeoutManager(callback, 0);
		manager.addSession("silent");
		manager.addSession("talking");
		new Thread(manager).start();
		Thread.sleep(1500);
		assertTrue(expired.isEmpty());

		// With 2 seconds the cutoff is now minus 2000 ms. silent, at now minus 5000, is older and
		// is reported once, since its removal from the set succeeds only the first time; talking
		// stays.
		manager.setSessionTimeout(2);
		Thread.sleep(1500);
		manager.stopSessionTimeoutManager();
		assertEquals("[silent]", expired.toString());
	}
}
