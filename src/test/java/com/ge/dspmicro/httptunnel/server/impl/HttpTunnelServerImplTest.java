/*
 * Runs HttpTunnelServerImpl on a free port with the test TLS context and drives it with requests
 * as a device would. The tests cover creating and destroying device sessions, tunnelling to a
 * service configured as a protocol, and tunnelling TCP clients of a mapped server port to the
 * device. They also cover unknown request kinds, the device list, and session timeouts. Answers
 * are checked by HTTP status, reason phrase, and the headers of the exchanges handed out on
 * DEVICE_LISTEN. Each test starts its own server, and the After method shuts it and any service
 * down.
 */
package com.ge.dspmicro.httptunnel.server.impl;

import static com.ge.dspmicro.httptunnel.server.impl.TunnelTestSupport.assertStopsListening;
import static com.ge.dspmicro.httptunnel.server.impl.TunnelTestSupport.device;
import static com.ge.dspmicro.httptunnel.server.impl.TunnelTestSupport.freePort;
import static com.ge.dspmicro.httptunnel.server.impl.TunnelTestSupport.listens;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.ge.dspmicro.httptunnel.server.impl.TunnelTestSupport.Answer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.After;
import org.junit.Test;

/** The device requests, served by a running HttpTunnelServerImpl over TLS. */
public class HttpTunnelServerImplTest {

	/**
	 * These are set per test by start; service stays null unless startService runs.
	 */
	private HttpTunnelServerImpl server;
	private int port;
	private ServerSocket service;

	/**
	 * The timeout is in seconds; the buffer size is 5000 and external connections are refused.
	 */
	private void start(int timeout, String... portMapping) throws Exception {
		port = freePort();
		server = new HttpTunnelServerImpl();
		server.setSslContext(TunnelTestSupport.serverContext());
		server.init(new HttpTunnelServerConfigs(port, timeout, 5000, false, portMapping));
	}

	/** A service on loopback, configured as the protocol "svc". */
	private void startService() throws IOException {
		// The 10 second accept timeout makes service.accept fail, rather than hang, when the
		// server never connects.
		service = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		service.setSoTimeout(10000);
		server.addTunnelProtocolConfig(
				new ServerTunnelProtocolConfig("svc", Integer.toString(service.getLocalPort()), "localhost"));
	}

	@After
	public void stop() throws IOException {
		// Both are checked for null because a test can fail before creating them, and some tests
		// never start a service.
		if (server != null) {
			server.destroy();
		}
		if (service != null) {
			service.close();
		}
	}

	private Answer create(String id) throws Exception {
		return device(port, "CREATE_DEVICE_SESSION", "", "DeviceId", id, "DeviceName", "pump");
	}

	private Answer listen(String id) throws Exception {
		return device(port, "DEVICE_LISTEN", null, "DeviceId", id);
	}

	private Answer send(String id, UUID session, String data) throws Exception {
		return device(port, "DEVICE_SEND_DATA", data, "DeviceId", id, "SessionID", session.toString());
	}

	/**
	 * Polls up to 100 times, 50 ms apart: 204 means nothing has arrived yet, 200 carries the
	 * bytes, and any other code fails at once.
	 */
	private String receive(String id, UUID session) throws Exception {
		for (int i = 0; i < 100; i++) {
			Answer a = device(port, "DEVICE_RECEIVE_DATA", null, "DeviceId", id, "SessionID", session.toString());
			if (a.code == 200) {
				return new String(a.body, "UTF-8");
			}
			assertEquals(204, a.code);
			Thread.sleep(50);
		}
		throw new AssertionError("no data");
	}

	/**
	 * Loops because one read can return fewer bytes than asked; an early end of stream fails the
	 * test.
	 */
	private static String read(Socket socket, int length) throws IOException {
		byte[] buf = new byte[length];
		InputStream in = socket.getInputStream();
		for (int n = 0, count; n < length; n += count) {
			count = in.read(buf, n, length - n);
			if (count == -1) {
				throw new AssertionError("the socket ended after " + n + " bytes");
			}
		}
		return new String(buf, "UTF-8");
	}

	private Answer init(String id, UUID session, String protocol) throws Exception {
		return device(port, "INIT_SESSION", "", "DeviceId", id, "SessionID", session.toString(),
				"TunnelingProtocol", protocol);
	}

	@Test
	public void deviceSessionIsCreatedRecreatedAndDestroyed() throws Exception {
		start(600);
		startService();
		assertEquals(200, create("dev1").code);
		assertEquals(200, init("dev1", UUID.randomUUID(), "svc").code);
		Socket tunnelled = service.accept();

		// Creating an existing device session still answers 200, with a reason saying it already
		// exists, and closes its socket sessions, so the tunnelled socket reads end of stream.
		Answer again = create("dev1");
		assertEquals(200, again.code);
		assertTrue(again.reason, again.reason.contains("already exists"));
		assertEquals("the socket sessions are closed", -1, tunnelled.getInputStream().read());

		assertEquals(200, device(port, "DESTROY_DEVICE_SESSION", "", "DeviceId", "dev1").code);
		// After DESTROY_DEVICE_SESSION the device is unknown, so its poll answers 503.
		assertEquals(503, listen("dev1").code);
	}

	@Test
	public void missingHeadersAnswer400() throws Exception {
		start(600);
		// Each row sends a single header: DeviceId where another required header is then missing,
		// or X where DeviceId itself is left out; every kind must answer 400.
		String[][] requests = { { "CREATE_DEVICE_SESSION", "DeviceId" }, { "DESTROY_DEVICE_SESSION", "X" },
				{ "INIT_SESSION", "DeviceId" }, { "DEVICE_SEND_DATA", "DeviceId" },
				{ "DEVICE_RECEIVE_DATA", "DeviceId" }, { "CLOSE_SESSION", "DeviceId" }, { "DEVICE_LISTEN", "X" },
				{ "SERVER_CONFIG_INIT", "DeviceId" }, { "SERVER_CONFIG_CLOSE", "DeviceId" } };
		for (String[] request : requests) {
			Answer a = device(port, request[0], "", request[1], "dev1");
			assertEquals(request[0], 400, a.code);
			assertTrue(a.reason, a.reason.startsWith("Missing header information"));
		}
	}

	@Test
	public void deviceTunnelsToServerSideService() throws Exception {
		start(600);
		startService();
		create("dev1");
		UUID session = UUID.randomUUID();
		assertEquals(200, init("dev1", session, "svc").code);
		try (Socket tunnelled = service.accept()) {
			// Before the service writes anything, receiving answers 204.
			assertEquals(204, device(port, "DEVICE_RECEIVE_DATA", null, "DeviceId", "dev1", "SessionID",
					session.toString()).code);
			assertEquals(200, send("dev1", session, "ping").code);
			assertEquals("ping", read(tunnelled, 4));
			tunnelled.getOutputStream().write("pong".getBytes("UTF-8"));
			assertEquals("pong", receive("dev1", session));

			// CLOSE_SESSION closes the tunnelled socket, and data sent afterwards for that session
			// answers 204.
			assertEquals(200, device(port, "CLOSE_SESSION", "done", "DeviceId", "dev1", "SessionID",
					session.toString()).code);
			assertEquals(-1, tunnelled.getInputStream().read());
			assertEquals(204, send("dev1", session, "late").code);
		}
	}

	@Test
	public void failedTunnelsQueueCloseSessionForTheDevice() throws Exception {
		start(600);
		// The closed protocol points at a free port where nothing listens, so the connection to it
		// is refused.
		server.addTunnelProtocolConfig(new ServerTunnelProtocolConfig("closed", Integer.toString(freePort()), null));
		create("dev1");

		UUID unconfigured = UUID.randomUUID();
		// INIT_SESSION for an unconfigured protocol still answers 200; the failure reaches the
		// device as a CLOSE_SESSION exchange on its next poll, with the reason and the protocol in
		// headers.
		assertEquals(200, init("dev1", unconfigured, "ftp").code);
		Answer a = listen("dev1");
		assertEquals("CLOSE_SESSION", a.header("ServerResponse"));
		assertEquals(unconfigured.toString(), a.header("SessionID"));
		assertEquals("No configuration for tunneling protocol ftp", a.header("RequestReason"));
		assertEquals("ftp", a.header("TunnelingProtocol"));

		UUID refused = UUID.randomUUID();
		assertEquals(200, init("dev1", refused, "closed").code);
		a = listen("dev1");
		assertEquals("CLOSE_SESSION", a.header("ServerResponse"));
		assertEquals(refused.toString(), a.header("SessionID"));

		// Requests for a device with no session answer 503.
		assertEquals(503, init("nobody", UUID.randomUUID(), "closed").code);
		assertEquals(503, listen("nobody").code);
	}

	@Test
	public void serverPortTunnelsTcpClientsToTheDevice() throws Exception {
		int mapped = freePort();
		// The mapping is written as Dev1:SSH and still serves device DEV1 with protocol ssh,
		// matching the lower-cased mapping key.
		start(600, "Dev1:SSH:" + mapped);
		create("DEV1");
		assertEquals(200, device(port, "SERVER_CONFIG_INIT", "", "DeviceId", "DEV1", "TunnelingProtocol", "ssh").code);

		// Connecting to the mapped port makes the server queue an INIT_SESSION with a new session
		// UUID, which the device reads from its poll.
		Socket client = new Socket(InetAddress.getLoopbackAddress(), mapped);
		Answer a = listen("DEV1");
		assertEquals("INIT_SESSION", a.header("ServerResponse"));
		assertEquals("ssh", a.header("TunnelingProtocol"));
		UUID session = UUID.fromString(a.header("SessionID"));

		client.getOutputStream().write("hello".getBytes("UTF-8"));
		assertEquals("hello", receive("DEV1", session));
		assertEquals(200, send("DEV1", session, "world").code);
		assertEquals("world", read(client, 5));

		// Closing the client queues a CLOSE_SESSION for the same session; SERVER_CONFIG_CLOSE then
		// stops the mapped port listening.
		client.close();
		a = listen("DEV1");
		assertEquals("CLOSE_SESSION", a.header("ServerResponse"));
		assertEquals(session.toString(), a.header("SessionID"));

		assertEquals(200, device(port, "SERVER_CONFIG_CLOSE", "", "DeviceId", "DEV1", "TunnelingProtocol", "ssh").code);
		assertStopsListening(mapped);
	}

	@Test
	public void unknownRequestKindAnswers400() throws Exception {
		start(600);
		Answer a = device(port, "OPEN_EVERYTHING", null);
		assertEquals(400, a.code);
		assertEquals("Request Not found", a.reason);
		// A kind that names no request type, or no kind at all, answers 400.
		assertEquals("without the header", 400, device(port, null, null).code);
	}

	@Test
	public void deviceListAndPortsFileFollowTheOpenedPorts() throws Exception {
		start(600);
		create("dev1");
		// No mapping names dev1:web, yet SERVER_CONFIG_INIT opens a port, and both the device list
		// and the ports file report it.
		device(port, "SERVER_CONFIG_INIT", "", "DeviceId", "dev1", "TunnelingProtocol", "web");

		List<Map<String, Object>> list = server.getDeviceList();
		assertEquals(1, list.size());
		Map<String, Object> entry = list.get(0);
		assertEquals("pump", entry.get("Device Name"));
		assertEquals("dev1", entry.get("Device ID"));
		assertEquals("web", entry.get("Protocol Name"));
		int opened = (Integer) entry.get("Port");
		assertNotEquals(0, opened);
		assertTrue(listens(opened));
		String json = new String(Files.readAllBytes(new File("deviceports.json").toPath()), "UTF-8");
		assertTrue(json, json.contains("\"Port\":" + opened));

		// Destroying the device session removes its entry and rewrites the ports file as an empty
		// JSON list.
		device(port, "DESTROY_DEVICE_SESSION", "", "DeviceId", "dev1");
		assertTrue(server.getDeviceList().isEmpty());
		assertEquals("[]", new String(Files.readAllBytes(new File("deviceports.json").toPath()), "UTF-8"));
	}

	@Test
	public void silentDeviceTimesOutWhileListeningDeviceStays() throws Exception {
		// With a 2 second timeout, busy polls every 500 ms for about 4 seconds while quiet sends
		// nothing after creating its session.
		start(2);
		create("quiet");
		create("busy");
		device(port, "SERVER_CONFIG_INIT", "", "DeviceId", "quiet", "TunnelingProtocol", "web");
		int quietPort = (Integer) server.getDeviceList().get(0).get("Port");
		for (int i = 0; i < 8; i++) {
			// A failed INIT_SESSION queues an exchange, so the poll answers at once.
			init("busy", UUID.randomUUID(), "none");
			assertEquals(200, listen("busy").code);
			Thread.sleep(500);
		}
		// By then quiet's last connection is over 2 seconds old, so its device session and port
		// are gone, while busy still gets answers.
		assertEquals(503, listen("quiet").code);
		assertStopsListening(quietPort);
		init("busy", UUID.randomUUID(), "none");
		assertEquals(200, listen("busy").code);
	}
}
