/*
 * Checks the rules by which the constructors of the server and protocol configs accept or refuse
 * each value, and how request kinds are matched by name. Each refusal case changes one value from
 * an otherwise accepted set, so a failing assertion points to one rule.
 */
package com.ge.dspmicro.httptunnel.server.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ge.dspmicro.httptunnel.common.RequestType;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/** The rules by which the server and protocol settings are accepted or refused. */
public class ConfigRulesTest {

	/**
	 * Builds server configs from strings with an empty port mapping and reports whether they are
	 * accepted.
	 */
	private static boolean serverAccepts(String port, String timeout, String bufferSize, String external) {
		return new HttpTunnelServerConfigs(port, timeout, bufferSize, external, new String[0]).areConfigsSatisfied();
	}

	@Test
	public void serverSettingsAreCheckedOneByOne() {
		// Values are accepted with or without a type prefix and quotes: the timeout is quoted
		// without I, and B"TRUE" in upper case reads as true.
		HttpTunnelServerConfigs typed = new HttpTunnelServerConfigs("I\"9000\"", "\"30\"", "I\"64\"", "B\"TRUE\"",
				new String[0]);
		assertTrue(typed.areConfigsSatisfied());
		assertEquals(9000, typed.getServerPort());
		assertEquals(30, typed.getTimeout());
		assertEquals(64, typed.getBufferSize());
		assertTrue(typed.acceptExternalConnections());
		// Any other text, here yes, reads as false for the external flag.
		assertFalse(new HttpTunnelServerConfigs("1", "", "1", "yes", new String[0]).acceptExternalConnections());

		assertFalse("port missing", serverAccepts(null, "1", "1", "false"));
		assertFalse("port not a number", serverAccepts("http", "1", "1", "false"));
		assertFalse("port too high", serverAccepts("65536", "1", "1", "false"));
		assertFalse("timeout negative", serverAccepts("1", "-1", "1", "false"));
		assertFalse("timeout not a number", serverAccepts("1", "soon", "1", "false"));
		assertFalse("buffer missing", serverAccepts("1", "1", "", "false"));
		assertFalse("buffer zero", serverAccepts("1", "1", "0", "false"));
		assertFalse("buffer not a number", serverAccepts("1", "1", "big", "false"));
		assertFalse("external missing", serverAccepts("1", "1", "1", null));
	}

	@Test
	public void portMappingKeepsOnlyWellFormedEntries() {
		// Entries are trimmed and lower-cased. An entry is dropped when it lacks three parts, has
		// an empty protocol, or has a port that is not a number or is above 65535. The later
		// dev2:http entry replaces 80 with 8080, and dropped entries do not make the configs
		// unsatisfied.
		HttpTunnelServerConfigs configs = new HttpTunnelServerConfigs(8087, 0, 1, false, new String[] {
				" Dev1 : SSH :2222", "dev2:http:80", "", "dev3:ssh", "dev4::22", "dev5:ssh:x", "dev6:ssh:70000",
				"dev2:http:8080" });
		Map<String, Integer> expected = new HashMap<>();
		expected.put("dev1:ssh", 2222);
		expected.put("dev2:http", 8080);
		assertEquals(expected, configs.getClientToServerPortMapping());
		assertTrue(configs.areConfigsSatisfied());
	}

	@Test
	public void protocolSettingsAreCheckedOneByOne() {
		ServerTunnelProtocolConfig config = new ServerTunnelProtocolConfig("\"SSH\"", "I\"22\"", null);
		assertTrue(config.areConfigsSatisfied());
		assertEquals("ssh", config.getProtocol());
		assertEquals(22, config.getSocketPort());
		assertEquals("localhost", config.getDestinationHost());
		// Unquoted values are accepted too, and a quoted host keeps its value without the quotes.
		assertEquals("10.1.2.3", new ServerTunnelProtocolConfig("a", "1", "\"10.1.2.3\"").getDestinationHost());

		assertFalse(new ServerTunnelProtocolConfig(null, "22", null).areConfigsSatisfied());
		assertFalse(new ServerTunnelProtocolConfig("ssh", "", null).areConfigsSatisfied());
		assertFalse(new ServerTunnelProtocolConfig("ssh", "65536", null).areConfigsSatisfied());
		assertFalse(new ServerTunnelProtocolConfig("ssh", "port", null).areConfigsSatisfied());
		// A host containing a space is refused.
		assertFalse(new ServerTunnelProtocolConfig("ssh", "22", "bad host").areConfigsSatisfied());
	}

	@Test
	public void requestKindIsReadByItsName() {
		assertEquals(RequestType.DEVICE_LISTEN, RequestType.getConnectionRequest("DEVICE_LISTEN"));
		// Matching is exact and case-sensitive; null equals no constant's name, so it gives
		// UNKNOWN.
		assertEquals(RequestType.UNKNOWN, RequestType.getConnectionRequest("device_listen"));
		assertEquals(RequestType.UNKNOWN, RequestType.getConnectionRequest(null));
	}
}
