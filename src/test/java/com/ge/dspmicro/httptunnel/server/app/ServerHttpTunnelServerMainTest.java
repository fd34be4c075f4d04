package com.ge.dspmicro.httptunnel.server.app;

import static com.ge.dspmicro.httptunnel.server.impl.TunnelTestSupport.device;
import static com.ge.dspmicro.httptunnel.server.impl.TunnelTestSupport.freePort;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ge.dspmicro.httptunnel.server.impl.HttpTunnelServerConfigs;
import com.ge.dspmicro.httptunnel.server.impl.TunnelTestSupport;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javax.net.ssl.SSLContext;

import org.junit.Test;

/** The console server, started from an etc folder as the program reads it. */
public class ServerHttpTunnelServerMainTest {

	/**
	 * Files.write replaces any earlier content of the file, so a test can rewrite a config between
	 * two reads.
	 */
	private static File write(File dir, String name, String... lines) throws IOException {
		File file = new File(dir, name);
		Files.write(file.toPath(), Arrays.asList(lines));
		return file;
	}

	/**
	 * Each call makes a new temporary directory, so every etc folder starts with only the server
	 * config file and no protocol files.
	 */
	private static File etc(String... serverLines) throws IOException {
		File etc = Files.createTempDirectory("tunnel").resolve("etc").toFile();
		etc.mkdirs();
		write(etc, "com.ge.dspmicro.httptunnel.server.config", serverLines);
		return etc;
	}

	/**
	 * The SSL context is overridden to come from the test support; a failure is rethrown unchecked
	 * because getSSLContext declares no checked exception.
	 */
	private static ServerHttpTunnelServerMain console(final File etc) {
		return new ServerHttpTunnelServerMain() {
			@Override
			public File getEtcFolder() {
				return etc;
			}

			@Override
			protected SSLContext getSSLContext() {
				try {
					return TunnelTestSupport.serverContext();
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}
		};
	}

	@Test
	public void consoleServerServesTheEtcConfiguration() throws Exception {
		int port = freePort();
		// The 600 second timeout and the mapping of dev1's ssh to a free port complete the server
		// settings the program needs.
		File etc = etc("com.ge.dspmicro.httptunnel.server.port=I\"" + port + "\"",
				"com.ge.dspmicro.httptunnel.server.connection.timeout=I\"600\"",
				"com.ge.dspmicro.httptunnel.server.buffer.size=I\"5000\"",
				"com.ge.dspmicro.httptunnel.server.accept.external.connections=B\"false\"",
				"com.ge.dspmicro.httptunnel.server.port.mapping=[\"dev1:ssh:" + freePort() + "\"]");
		// The svc service listens on loopback with a 10 second accept timeout, so the accept below
		// fails the test rather than hanging if the tunnel never connects.
		try (ServerSocket service = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			service.setSoTimeout(10000);
			write(etc, "com.ge.dspmicro.httptunnel.server.protocol-svc.config",
					"com.ge.dspmicro.httptunnel.server.protocol.name=\"svc\"",
					"com.ge.dspmicro.httptunnel.server.protocol.port=I\"" + service.getLocalPort() + "\"",
					"com.ge.dspmicro.httptunnel.server.protocol.destination.host=\"localhost\"");
			final ServerHttpTunnelServerMain main = console(etc);
			// init runs on its own thread because the test stops it later through active and lock.
			Thread thread = new Thread(() -> main.init("unused.p12", "PKCS12"));
			thread.start();

			int code = 0;
			// Polls up to 100 times, 100 ms apart (about 10 seconds), because the server opens its
			// port some time after the thread starts; an IOException means the port is not open
			// yet.
			for (int i = 0; i < 100 && code != 200; i++) {
				try {
					code = device(port, "CREATE_DEVICE_SESSION", "", "DeviceId", "dev1", "DeviceName", "pump").code;
				} catch (IOException notYet) {
					Thread.sleep(100);
				}
			}
			assertEquals(200, code);
			// This INIT_SESSION for svc should make the server connect to the service, which the
			// accept below proves.
			assertEquals(200, device(port, "INIT_SESSION", "", "DeviceId", "dev1", "SessionID",
					UUID.randomUUID().toString(), "TunnelingProtocol", "svc").code);
			service.accept().close();

			// Clearing active and notifying on lock lets init return; the test then expects the
			// thread to end within 10 seconds and the HTTPS port to stop listening.
			main.active = false;
			synchronized (main.lock) {
				main.lock.notifyAll();
			}
			thread.join(10000);
			assertFalse(thread.isAlive());
			TunnelTestSupport.assertStopsListening(port);
		}
	}

	@Test
	public void etcFilesAreReadByTheirRules() throws Exception {
		File etc = etc("com.ge.dspmicro.httptunnel.server.port=I\"8087\"",
				"com.ge.dspmicro.httptunnel.server.buffer.size=I\"5000\"",
				"com.ge.dspmicro.httptunnel.server.accept.external.connections=B\"true\"",
				"com.ge.dspmicro.httptunnel.server.port.mapping=[\"a:ssh:2222\", \"b:http:8080\"]");
		ServerHttpTunnelServerMain main = console(etc);
		HttpTunnelServerConfigs configs = main.getServerConfigs();
		assertTrue(configs.areConfigsSatisfied());
		assertEquals(8087, configs.getServerPort());
		// The config written above has no timeout line, and the program reads that as 0.
		assertEquals("an empty timeout is 0", 0, configs.getTimeout());
		assertTrue(configs.acceptExternalConnections());
		// The mapping list becomes a map keyed by device and protocol, here b:http to 8080.
		assertEquals(Integer.valueOf(8080), configs.getClientToServerPortMapping().get("b:http"));

		// Each getServerConfigs call reads the file again, so rewriting it with only the port
		// leaves the buffer size unset.
		write(etc, "com.ge.dspmicro.httptunnel.server.config", "com.ge.dspmicro.httptunnel.server.port=I\"8087\"");
		assertFalse("the buffer size is needed", main.getServerConfigs().areConfigsSatisfied());

		// A protocol file without a name or without a port, or with a port above 65535, gives no
		// protocol config.
		File noName = write(etc, "com.ge.dspmicro.httptunnel.server.protocol-a.config",
				"com.ge.dspmicro.httptunnel.server.protocol.port=I\"22\"");
		File noPort = write(etc, "com.ge.dspmicro.httptunnel.server.protocol-b.config",
				"com.ge.dspmicro.httptunnel.server.protocol.name=\"ssh\"");
		File badPort = write(etc, "com.ge.dspmicro.httptunnel.server.protocol-c.config",
				"com.ge.dspmicro.httptunnel.server.protocol.name=\"ssh\"",
				"com.ge.dspmicro.httptunnel.server.protocol.port=I\"70000\"");
		assertNull(main.getProtocolConfigs(noName));
		assertNull(main.getProtocolConfigs(noPort));
		assertNull(main.getProtocolConfigs(badPort));
	}

	/** Runs the console program in its own JVM, in the folder above etc, and returns what it printed. */
	private static String run(File dir, String stdin, String... args) throws Exception {
		// Starts the same Java runtime, with the test's class path, on the program's main class.
		List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), ServerHttpTunnelServerMain.class.getName()));
		command.addAll(Arrays.asList(args));
		if (stdin != null) {
			// script gives the program the terminal that System.console needs.
			StringBuilder line = new StringBuilder();
			for (String part : command) {
				line.append('\'').append(part).append("' ");
			}
			// Each part is single-quoted, and the joined command becomes one argument of script.
			command = Arrays.asList("script", "-qec", line.toString(), "/dev/null");
		}
		// The working directory is dir, the parent of etc; standard error is merged so that one
		// stream holds every message.
		Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
		if (stdin != null) {
			process.getOutputStream().write(stdin.getBytes("UTF-8"));
			process.getOutputStream().flush();
		}
		// The output is read to its end before waitFor so the child cannot stall on a full pipe;
		// every run is expected to exit with status 255, and the output serves as the assertion
		// message.
		String output = new String(TunnelTestSupport.readAll(process.getInputStream()), "UTF-8");
		assertEquals(output, 255, process.waitFor());
		return output;
	}

	@Test
	public void consoleServerRefusesBadStarts() throws Exception {
		// The port value abc is not a number, so these server settings fail their checks.
		File etc = etc("com.ge.dspmicro.httptunnel.server.port=I\"abc\"",
				"com.ge.dspmicro.httptunnel.server.buffer.size=I\"5000\"",
				"com.ge.dspmicro.httptunnel.server.accept.external.connections=B\"false\"");
		File dir = etc.getParentFile();
		// With only one argument, or with an empty keystore path, the program reports that it
		// failed to load the configurations; with both arguments given it reads the config and
		// refuses the bad port.
		assertTrue(run(dir, null, "keystore.p12").contains("Failed to load Server Configurations"));
		assertTrue(run(dir, null, "", "PKCS12").contains("Failed to load Server Configurations"));
		assertTrue(run(dir, null, "keystore.p12", "PKCS12").contains("Server Properties are not correct"));

		// A valid config lets the start reach the keystore, where the password wrong, typed on the
		// console, is refused.
		write(etc, "com.ge.dspmicro.httptunnel.server.config", "com.ge.dspmicro.httptunnel.server.port=I\"" + freePort()
				+ "\"", "com.ge.dspmicro.httptunnel.server.buffer.size=I\"5000\"",
				"com.ge.dspmicro.httptunnel.server.accept.external.connections=B\"false\"");
		String output = run(dir, "wrong\n", TunnelTestSupport.keystore().getPath(), "PKCS12");
		assertTrue(output, output.contains("Unable to start server. keystore password was incorrect"));
	}
}
