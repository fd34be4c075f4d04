package com.ge.dspmicro.httptunnel.server.impl;

import static com.ge.dspmicro.httptunnel.server.impl.TunnelTestSupport.assertStopsListening;
import static com.ge.dspmicro.httptunnel.server.impl.TunnelTestSupport.device;
import static com.ge.dspmicro.httptunnel.server.impl.TunnelTestSupport.freePort;
import static com.ge.dspmicro.httptunnel.server.impl.TunnelTestSupport.listens;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ge.dspmicro.httptunnel.server.impl.TunnelTestSupport.Answer;

import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;

import javax.net.ssl.SSLContext;

import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.ComponentContext;

/** The two components driven as Declarative Services drives them. */
public class HttpTunnelServerServiceTest {

	/** A proxy that answers the named methods with the given values, and any other with null. */
	@SuppressWarnings("unchecked")
	private static <T> T answering(Class<T> type, final Object... answers) {
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			for (int i = 0; i < answers.length; i += 2) {
				if (method.getName().equals(answers[i])) {
					return answers[i + 1];
				}
			}
			return null;
		});
	}

	private static ComponentContext context(Hashtable<String, Object> properties) {
		Bundle bundle = answering(Bundle.class, "getLocation", "file:tunnel.jar", "getSymbolicName", "tunnel");
		return answering(ComponentContext.class, "getProperties", properties, "getBundleContext",
				answering(BundleContext.class, "getBundle", bundle));
	}

	@Test
	public void componentsRunTheServerFromTheirConfiguration() throws Exception {
		final List<String> bound = new ArrayList<>();
		final SSLContext sslContext = TunnelTestSupport.serverContext();
		int port = freePort();
		int mapped = freePort();
		int remapped = freePort();

		try (ServerSocket service = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			service.setSoTimeout(10000);
			Hashtable<String, Object> protocolProperties = new Hashtable<>();
			protocolProperties.put("service.pid", "com.ge.dspmicro.httptunnel.server.protocol.1");
			protocolProperties.put(ServerTunnelProtocolConfig.PROPKEY_PROTOCOL, "svc");
			protocolProperties.put(ServerTunnelProtocolConfig.PROPKEY_SOCKET_PORT, service.getLocalPort());
			ServerTunnelProtocolService protocol = new ServerTunnelProtocolService();
			protocol.setSecurityUtils((pid, location) -> bound.add(pid));
			protocol.activate(context(protocolProperties));

			Hashtable<String, Object> properties = new Hashtable<>();
			properties.put("service.pid", HttpTunnelServerService.SERVICE_PID);
			properties.put(HttpTunnelServerConfigs.PROPKEY_SERVER_PORT, port);
			properties.put(HttpTunnelServerConfigs.PROPKEY_CONNECTION_TIMEOUT, 600);
			properties.put(HttpTunnelServerConfigs.PROPKEY_BUFFER_SIZE, 5000);
			properties.put(HttpTunnelServerConfigs.PROPKEY_ACCEPT_EXTERNAL_CONNECTIONS, false);
			properties.put(HttpTunnelServerConfigs.PROPKEY_PORT_MAPPING, new String[] { "dev1:ssh:" + mapped });
			HttpTunnelServerService server = new HttpTunnelServerService();
			server.setSecurityUtils((pid, location) -> bound.add(pid + " at " + location));
			server.setSSLContext(() -> sslContext);
			server.addTunnelProtocolConfig(protocol);
			server.activate(context(properties));
			assertEquals(Arrays.asList("com.ge.dspmicro.httptunnel.server.protocol.1",
					"com.ge.dspmicro.httptunnel.server at file:tunnel.jar"), bound);

			device(port, "CREATE_DEVICE_SESSION", "", "DeviceId", "dev1", "DeviceName", "pump");
			device(port, "INIT_SESSION", "", "DeviceId", "dev1", "SessionID", UUID.randomUUID().toString(),
					"TunnelingProtocol", "svc");
			service.accept().close();
			device(port, "SERVER_CONFIG_INIT", "", "DeviceId", "dev1", "TunnelingProtocol", "ssh");
			assertTrue(listens(mapped));

			properties.put(HttpTunnelServerConfigs.PROPKEY_PORT_MAPPING, new String[] { "dev1:ssh:" + remapped });
			server.modified(context(properties));
			device(port, "SERVER_CONFIG_CLOSE", "", "DeviceId", "dev1", "TunnelingProtocol", "ssh");
			device(port, "SERVER_CONFIG_INIT", "", "DeviceId", "dev1", "TunnelingProtocol", "ssh");
			assertStopsListening(mapped);
			assertTrue(listens(remapped));
			assertEquals(remapped, server.getDeviceList().get(0).get("Port"));

			server.removeTunnelProtocolConfig(protocol);
			String session = UUID.randomUUID().toString();
			device(port, "INIT_SESSION", "", "DeviceId", "dev1", "SessionID", session, "TunnelingProtocol", "svc");
			Answer answer;
			do {
				answer = device(port, "DEVICE_LISTEN", null, "DeviceId", "dev1");
			} while (!session.equals(answer.header("SessionID")));
			assertEquals("No configuration for tunneling protocol svc", answer.header("RequestReason"));

			server.deactivate(context(properties));
			assertStopsListening(port);
			assertStopsListening(remapped);
		}
	}
}
