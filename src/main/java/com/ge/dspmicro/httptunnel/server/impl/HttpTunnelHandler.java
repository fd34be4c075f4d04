/*
 * Serves the tunnel server's HTTP requests. It reads the ConnectionRequest header to pick an
 * operation, then hands the work to a shared DeviceSessionManager, which holds the device
 * sessions, socket sessions, queued server exchanges and server socket configs. Each operation
 * first checks the headers it needs and answers 400 through headersMissing when one is absent. It
 * then parses values such as the SessionID UUID, calls the manager, and reports the result only
 * through the status code, the reason phrase, response headers or a byte entity. INIT_SESSION is
 * refused with 503 unless the device ID is already in the manager's device map, and DEVICE_LISTEN
 * is refused with 503 when the manager reports that it could not update that device.
 */
package com.ge.dspmicro.httptunnel.server.impl;

import com.ge.dspmicro.httptunnel.common.RequestType;
import com.ge.dspmicro.httptunnel.common.ServerSocketSession;
import com.ge.dspmicro.httptunnel.common.SocketSession;
import com.ge.dspmicro.httptunnel.common.TunnelExchange;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Hashtable;
import java.util.Map;
import java.util.UUID;

import org.apache.http.Consts;
import org.apache.http.Header;
import org.apache.http.HttpConnection;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpCoreContext;
import org.apache.http.protocol.HttpRequestHandler;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handler for all HTTP tunnel requests
 */
public class HttpTunnelHandler implements HttpRequestHandler {
    /**
     * Every debug message below is built only when debug logging is on, so resource lookups and
     * string concatenation cost nothing otherwise.
     */
    private static Logger _logger = LoggerFactory.getLogger(HttpTunnelHandler.class);

    /**
     * Shared message source; getString takes a message key, plus optional arguments such as a
     * device ID or protocol name, and returns the text used for log lines and reason phrases.
     */
    private static HttpTunnelServerResources _resources = HttpTunnelServerResources.getInstance();

    /**
     * Holds all session state this handler reads and changes; the handler keeps no per-request
     * fields of its own, so every request path works only through this manager.
     */
    private DeviceSessionManager deviceSessionManager;

    public HttpTunnelHandler(DeviceSessionManager deviceSessionManager) {
        this.deviceSessionManager = deviceSessionManager;
        if (_logger.isDebugEnabled()) {
            String dbgMsg = _resources.getString("HttpTunnelHandler.handler.created");
            _logger.debug(dbgMsg);
        }
    }

    /**
     * Each request type maps to exactly one method below. Any value that resolves to a type
     * without its own case falls to the default branch and gets 400 with a fixed reason, so the
     * client always receives a status.
     */
    public void handle(final HttpRequest request,
                       final HttpResponse response,
                       final HttpContext context) {
        /* Get request type */
        Header connectionRequestType = request.getFirstHeader("ConnectionRequest");
        // A missing ConnectionRequest header is passed on as null, leaving RequestType to decide
        // which type that becomes.
        RequestType requestType = RequestType.getConnectionRequest(connectionRequestType == null ? null : connectionRequestType.getValue());

        switch (requestType) {
            case INIT_SESSION:
                initConnection(request, response);
                break;

            case DEVICE_SEND_DATA:
                deviceSendsData(request, response);
                break;

            case DEVICE_RECEIVE_DATA:
                deviceReceiveData(request, response);
                break;

            case CLOSE_SESSION:
                closeConnection(request, response);
                break;

            case DEVICE_LISTEN:
                deviceListening(request, response, context);
                break;

            case SERVER_CONFIG_INIT:
                openServerSockets(request, response);
                break;

            case SERVER_CONFIG_CLOSE:
                closeServerSockets(request, response);
                break;

            case CREATE_DEVICE_SESSION:
                createDeviceSession(request, response);
                break;

            case DESTROY_DEVICE_SESSION:
                destroyDeviceSession(request, response);
                break;

            // Reached for any RequestType constant that has no case above.
            default:
                response.setStatusCode(HttpStatus.SC_BAD_REQUEST);
                response.setReasonPhrase("Request Not found");
                break;
        }
    }

    /**
     * Removes a whole device session named by the DeviceId header.
     */
    private void destroyDeviceSession(final HttpRequest request, final HttpResponse response) {
        if (_logger.isDebugEnabled()) {
            String dbgMsg = _resources.getString("HttpTunnelHandler.request.destroyDeviceSession");
            _logger.debug(dbgMsg);
        }

        /* Get device ID header */
        Header deviceIdHeader = request.getFirstHeader("DeviceId");
        if (deviceIdHeader == null) {
            // deviceIdHeader is always null on this path, so the message reads "Device ID: null"
            // and tells the client which header to add.
            String headers = "\n\tDevice ID: " + deviceIdHeader;
            headersMissing(response, headers);
            return;
        }

        String deviceId = deviceIdHeader.getValue();
        // Any result of the manager call is ignored, so once the header is present the client
        // always gets 200, whether or not the device existed.
        deviceSessionManager.destroyDeviceSession(deviceId);
        response.setStatusCode(HttpStatus.SC_OK);
    }

    /**
     * Registers a device under its DeviceId and DeviceName headers; both are required.
     */
    protected void createDeviceSession(final HttpRequest request, final HttpResponse response) {
        if (_logger.isDebugEnabled()) {
            String dbgMsg = _resources.getString("HttpTunnelHandler.request.createDeviceSession");
            _logger.debug(dbgMsg);
        }

        /* Get device ID header and device name */
        Header deviceIdHeader = request.getFirstHeader("DeviceId");
        Header deviceNameHeader = request.getFirstHeader("DeviceName");

        if (deviceIdHeader == null || deviceNameHeader == null) {
            // Each header prints in its object form, or as null when absent. For example, a
            // request carrying only DeviceId shows "Device Name: null" next to the DeviceId
            // header.
            String headers = "\n\tDevice Name: " + deviceNameHeader + "\n\tDevice ID: " + deviceIdHeader;
            headersMissing(response, headers);
            return;
        }

        String deviceName = deviceNameHeader.getValue();
        String deviceId = deviceIdHeader.getValue();

        String statusMsg = deviceSessionManager.createDeviceSession(deviceName, deviceId);

        response.setStatusCode(HttpStatus.SC_OK);
        // A non-null message from the manager still yields 200 and is only passed back as the
        // reason phrase, so a client must read the phrase to learn what the manager reported.
        if (statusMsg != null) {
            response.setReasonPhrase(statusMsg);
        }
    }

    /**
     * A new connection exchange is initiated from the client.
     */
    protected void initConnection(final HttpRequest request, final HttpResponse response) {
        // Opens one socket session for an already created device. The client picks the session
        // UUID, and later DEVICE_SEND_DATA, DEVICE_RECEIVE_DATA and CLOSE_SESSION requests must
        // repeat it.
        if (_logger.isDebugEnabled()) {
            String dbgMsg = _resources.getString("HttpTunnelHandler.request.initConnection");
            _logger.debug(dbgMsg);
        }

        /* Get exchange UUID from header */
        Header sessionUuidHeader = request.getFirstHeader("SessionID");
        Header deviceIdHeader = request.getFirstHeader("DeviceId");
        Header tunnelProtocolHeader = request.getFirstHeader("TunnelingProtocol");

        if (sessionUuidHeader == null || deviceIdHeader == null || tunnelProtocolHeader == null) {
            String headers = "\n\tDevice ID: " + deviceIdHeader +
                    "\n\tSession UUID: " + sessionUuidHeader +
                    "\n\tTunnel Protocol: " + tunnelProtocolHeader;
            headersMissing(response, headers);
            return;
        }

        String strSsUuid = sessionUuidHeader.getValue();
        String deviceId = deviceIdHeader.getValue();
        String tunnelProtocol = tunnelProtocolHeader.getValue();

        // UUID.fromString throws IllegalArgumentException for a malformed SessionID value; nothing
        // in this method catches it, so it leaves handle.
        UUID socketSessionUuid = UUID.fromString(strSsUuid);

        Map<String, DeviceSession> devices = deviceSessionManager.getDeviceSessions();
        // An unknown device gets 503 with the looked-up message as the reason, and no socket
        // session is created.
        if (!devices.containsKey(deviceId)) {
            String dbgMsg = _resources.getString("HttpTunnelHandler.deviceid.notfound", deviceId);
            if (_logger.isDebugEnabled()) {
                _logger.debug(dbgMsg);
            }
            response.setStatusCode(HttpStatus.SC_SERVICE_UNAVAILABLE);
            response.setReasonPhrase(dbgMsg);
            return;
        }

        // The session is keyed by the client's UUID under this device and tagged with the protocol
        // name from the header.
        deviceSessionManager.createSocketSession(socketSessionUuid, tunnelProtocol, deviceId);
        response.setStatusCode(HttpStatus.SC_OK);
    }

    /**
     * Device sends data to the server.
     */
    protected void deviceSendsData(final HttpRequest request, final HttpResponse response) {
        /* Get exchange UUID from header */
        Header sessionUuidHeader = request.getFirstHeader("SessionID");
        // Passes the request body for one socket session to the manager; both SessionID and
        // DeviceId are required.
        Header deviceIdHeader = request.getFirstHeader("DeviceId");

        if (sessionUuidHeader == null || deviceIdHeader == null) {
            String headers = "\n\tDevice ID: " + deviceIdHeader + "\n\tSession UUID: " + sessionUuidHeader;
            headersMissing(response, headers);
            return;
        }

        String strSsUuid = sessionUuidHeader.getValue();
        String deviceId = deviceIdHeader.getValue();

        UUID socketSessionUuid = UUID.fromString(strSsUuid);

        // The body is null when the request cannot carry an entity or reading it fails, so both
        // cases take the 204 branch below.
        byte[] entityContent = getRequestByteArrayData(request);

        if (entityContent == null) {
            String reason = _resources.getString("HttpTunnelHandler.deviceSendsData.no.data");
            response.setStatusCode(HttpStatus.SC_NO_CONTENT);
            response.setReasonPhrase(reason);
            if (_logger.isDebugEnabled()) {
                _logger.debug(reason);
            }
            return;
        }

        if (_logger.isDebugEnabled()) {
            String dbgMsg = "HttpTunnelHandler.deviceSendsData for session (" + strSsUuid + ") for device (" + deviceId + ") with bytes : " + entityContent.length;
            _logger.debug(dbgMsg);
        }

        String statusMsg = deviceSessionManager.deviceSendsData(socketSessionUuid, deviceId, entityContent);

        // The manager returns null on success, which gives 200. Any message means the data was not
        // taken and becomes a 204 with that message as the reason phrase.
        if (statusMsg != null) {
            response.setStatusCode(HttpStatus.SC_NO_CONTENT);
            response.setReasonPhrase(statusMsg);
        } else {
            response.setStatusCode(HttpStatus.SC_OK);
        }
    }

    /**
     * Device requests to receive data from the server.
     */
    protected void deviceReceiveData(final HttpRequest request, final HttpResponse response) {
        /* Get exchange UUID from header */
        Header sessionUuidHeader = request.getFirstHeader("SessionID");
        // Returns pending bytes for one socket session as the response body; both SessionID and
        // DeviceId are required.
        Header deviceIdHeader = request.getFirstHeader("DeviceId");

        if (sessionUuidHeader == null || deviceIdHeader == null) {
            String headers = "\n\tDevice ID: " + deviceIdHeader + "\n\t Session UUID: " + sessionUuidHeader;
            headersMissing(response, headers);
            return;
        }

        String strSsUuid = sessionUuidHeader.getValue();
        String deviceId = deviceIdHeader.getValue();

        UUID socketSessionUuid = UUID.fromString(strSsUuid);
        // The lookup needs both the device and the UUID; a null result gets 204 with a reason
        // naming the device, not an error status.
        SocketSession socketSession = deviceSessionManager.getSocketSession(deviceId, socketSessionUuid);
        if (socketSession == null) {
            String reason = _resources.getString("HttpTunnelHandler.deviceReceiveData.no.session.found", deviceId);
            response.setStatusCode(HttpStatus.SC_NO_CONTENT);
            response.setReasonPhrase(reason);
            if (_logger.isDebugEnabled()) {
                _logger.debug(reason);
            }
            return;
        }

        // A null result means nothing is waiting and leads to 204 through noContentAvailable.
        // Otherwise the bytes become a ByteArrayEntity with status 200.
        byte[] dataBytes = socketSession.getData();

        if (dataBytes == null) {
            noContentAvailable(response);
        } else {
            if (_logger.isDebugEnabled()) {
                String dbgMsg = "HttpTunnelHandler.deviceReceiveData for session (" + strSsUuid + ") for device (" + deviceId + ") with bytes : " + dataBytes.length;
                _logger.debug(dbgMsg);
            }

            ByteArrayEntity byteEntity = new ByteArrayEntity(dataBytes);
            response.setEntity(byteEntity);
            response.setStatusCode(HttpStatus.SC_OK);
        }
    }

    /**
     * Shared 204 reply with a fixed reason, used when a socket session exists but has no data to
     * return.
     */
    public void noContentAvailable(final HttpResponse response) {
        String reason = _resources.getString("HttpTunnelHandler.no.content");
        response.setStatusCode(HttpStatus.SC_NO_CONTENT);
        response.setReasonPhrase(reason);
        if (_logger.isDebugEnabled()) {
            _logger.debug(reason);
        }
    }

    /**
     * Ends one socket session named by SessionID and DeviceId. Any request body is read only as
     * the client's reason and logged.
     */
    protected void closeConnection(final HttpRequest request, final HttpResponse response) {
        if (_logger.isDebugEnabled()) {
            String dbgMsg = _resources.getString("HttpTunnelHandler.request.closeConnection");
            _logger.debug(dbgMsg);
        }

        /* Get exchange UUID from header */
        Header sessionUuidHeader = request.getFirstHeader("SessionID");
        Header deviceIdHeader = request.getFirstHeader("DeviceId");
        if (sessionUuidHeader == null || deviceIdHeader == null) {
            String headers = "\n\tDevice ID: " + deviceIdHeader + "\n\tSession Uuid: " + sessionUuidHeader;
            headersMissing(response, headers);
            return;
        }

        String strSsUuid = sessionUuidHeader.getValue();
        String deviceId = deviceIdHeader.getValue();

        UUID socketSessionUuid = UUID.fromString(strSsUuid);
        // Read before the device check, so the body is consumed on every path; it is null when the
        // request carries no entity.
        String clientReason = getRequestStringData(request);

        Map<String, DeviceSession> devices = deviceSessionManager.getDeviceSessions();
        // An unknown device still answers 200, so a close for a device that is already gone does
        // not report an error.
        if (!devices.containsKey(deviceId)) {
            if (_logger.isDebugEnabled()) {
                _logger.debug(_resources.getString(
                        "HttpTunnelHandler.deviceid.notfound", deviceId));
            }
            response.setStatusCode(HttpStatus.SC_OK);
            return;
        }

        // Only reached for a known device; the socket session under that device and UUID is handed
        // to the manager for removal.
        deviceSessionManager.destroySocketSession(deviceId, socketSessionUuid);
        response.setStatusCode(HttpStatus.SC_OK);
        if (_logger.isDebugEnabled()) {
            String dbgMsg = _resources.getString("HttpTunnelHandler.client.request", clientReason);
            _logger.debug(dbgMsg);
        }
    }


    /**
     * Extract request entity data as a byte array
     */
    public byte[] getRequestByteArrayData(final HttpRequest request) {
        // Null is returned for requests that cannot enclose an entity and for read failures.
        // Callers treat null as "no data".
        byte[] entityContent = null;
        if (request instanceof HttpEntityEnclosingRequest) {
            HttpEntityEnclosingRequest enclosingRequest = (HttpEntityEnclosingRequest) request;
            HttpEntity entity = enclosingRequest.getEntity();

            try {
                // Reads the whole entity into memory at once, so the body size directly sets the
                // array size.
                entityContent = EntityUtils.toByteArray(entity);
            } catch (IOException e) {
                // The exception is logged without its detail, and entityContent stays null.
                _logger.error("HttpTunnelHeader.error.RequestData");
            }
        }
        return entityContent;
    }


    /**
     * Extract request entity data as a String
     */
    public String getRequestStringData(final HttpRequest request) {
        // Decodes the body as UTF-8; a ParseException or IOException is logged and gives null, as
        // does a request without an entity.
        String clientReason = null;
        if (request instanceof HttpEntityEnclosingRequest) {
            HttpEntityEnclosingRequest enclosingRequest = (HttpEntityEnclosingRequest) request;
            HttpEntity entity = enclosingRequest.getEntity();
            try {
                clientReason = EntityUtils.toString(entity, Consts.UTF_8);
            } catch (ParseException | IOException e) {
                _logger.error("HttpTunnelHeader.error.RequestData");
            }
        }
        return clientReason;
    }

    /**
     * Device requesting to listen. Process data requests from the device.
     * Handle by finding the server exchange that is holding this request
     * and returning the response in the header
     */
    protected void deviceListening(final HttpRequest request,
                                   final HttpResponse response,
                                   final HttpContext context) {
        // Handles a device's poll for work. The manager is told that the device's client
        // connected, then the next queued server exchange for that device is described in response
        // headers; the body stays empty.
        if (_logger.isDebugEnabled()) {
            String dbgMsg = _resources.getString("HttpTunnelHandler.request.deviceListening");
            _logger.debug(dbgMsg);
        }

        // get the connection
        HttpConnection conn = getHttpConnection(context);

        /* Get device ID from header */
        Header deviceIdHeader = request.getFirstHeader("DeviceId");

        if (deviceIdHeader == null) {
            String headers = "\n\tDevice ID: " + deviceIdHeader;
            headersMissing(response, headers);
            return;
        }

        String deviceId = deviceIdHeader.getValue();

        // False means the manager could not update this device, which gets 503 with no reason
        // phrase.
        boolean updated = deviceSessionManager.updateSessionClientConnect(deviceId);

        if (!updated) {
            if (_logger.isDebugEnabled()) {
                _logger.debug(_resources.getString("HttpTunnelHandler.deviceid.notfound", deviceId));
            }
            response.setStatusCode(HttpStatus.SC_SERVICE_UNAVAILABLE);
            return;
        }

        TunnelExchange serverResponse = getTunnelExchange(deviceId);

        // No queued exchange is a normal, empty poll, answered with 204 and a reason naming the
        // device.
        if (serverResponse == null) {
            String reason = _resources.getString("HttpTunnelHandler.no.server.exchange", deviceId);
            response.setStatusCode(HttpStatus.SC_NO_CONTENT);
            response.setReasonPhrase(reason);
            if (_logger.isDebugEnabled()) {
                _logger.debug(reason);
            }
            return;
        }

        if (_logger.isDebugEnabled()) {
            _logger.debug(_resources.getString("HttpTunnelHandler.exchange.found",
                    serverResponse.getRequestType().toString(),
                    serverResponse.getReason(),
                    serverResponse.getTunnelingProtocol(),
                    serverResponse.getSessionUuid()));

        }

        // The exchange travels only in headers. For example, an exchange with reason null and
        // protocol "ssh" yields ServerResponse, SessionID and TunnelingProtocol headers but no
        // RequestReason header.
        response.setStatusCode(HttpStatus.SC_OK);
        response.setHeader("ServerResponse", serverResponse.getRequestType().toString());
        response.setHeader("SessionID", serverResponse.getSessionUuid().toString());
        if (serverResponse.getReason() != null) {
            response.setHeader("RequestReason", serverResponse.getReason());
        }

        if (serverResponse.getTunnelingProtocol() != null) {
            response.setHeader("TunnelingProtocol", serverResponse.getTunnelingProtocol());
        }

        if (_logger.isDebugEnabled()) {
            String dbgMsg = _resources.getString("HttpTunnelHandler.client.listen", conn);
            _logger.debug(dbgMsg);
        }
    }


    /**
     * Get the HTTP connection for the context
     */
    public HttpConnection getHttpConnection(final HttpContext context) {
        // HttpCoreContext.adapt gives typed access to the connection stored in a plain
        // HttpContext.
        HttpCoreContext coreContext = HttpCoreContext.adapt(context);
        return coreContext.getConnection(HttpConnection.class);
    }

    /**
     * Find a server tunnel exchange object that is queued up for this device
     */
    protected TunnelExchange getTunnelExchange(String deviceId) {
        // The only way deviceListening obtains an exchange, so overriding this in a subclass
        // changes what a polling device receives.
        return deviceSessionManager.getServerExchange(deviceId);
    }

    /**
     * Opens up the server sockets for communication between the device and
     * the server. Sockets are opened locally on this host, on the mapped port
     * for the device protocol if one exists, otherwise on a new port.
     * <p>
     * The tunnel protocol config gets the actual local port and localhost as
     * destination host.
     */
    protected void openServerSockets(final HttpRequest request, final HttpResponse response) {
        // Needs DeviceId and TunnelingProtocol; any body is read only as the client's reason for
        // logging.
        if (_logger.isDebugEnabled()) {
            String dbgMsg = _resources.getString("HttpTunnelHandler.request.openServerSockets");
            _logger.debug(dbgMsg);
        }

        /* Get device ID and tunnel protocol from header */
        Header deviceIdHeader = request.getFirstHeader("DeviceId");
        Header tunnelProtocolHeader = request.getFirstHeader("TunnelingProtocol");

        if (deviceIdHeader == null || tunnelProtocolHeader == null) {
            String headers = "\n\tDevice ID: " + deviceIdHeader + "\n\tProtocol Name: " + tunnelProtocolHeader;
            headersMissing(response, headers);
            return;
        }

        String deviceId = deviceIdHeader.getValue();
        String tunnelProtocol = tunnelProtocolHeader.getValue();
        String clientReason = getRequestStringData(request);

        /**
         * Get the tunnel protocol configuration - if one does not exists create one
         */
        ServerTunnelProtocolConfig protocolConfig = deviceSessionManager.getServerSocketConfig(deviceId, tunnelProtocol);
        // An existing config for this device and protocol answers 200 with an explanatory reason
        // and opens no second socket, so repeating the request has no further effect.
        if (protocolConfig != null) {
            String reason = _resources.getString("HttpTunnelHandler.openServerSockets.ServerSocketExists", tunnelProtocol);
            response.setStatusCode(HttpStatus.SC_OK);
            response.setReasonPhrase(reason);
            if (_logger.isDebugEnabled()) {
                _logger.debug(reason);
            }
            return;
        }

        // The mapping keys are lower-cased when the configuration is read.
        String portMappingKey = (deviceId + ":" + tunnelProtocol).toLowerCase();
        int port = deviceSessionManager.getPortForDeviceProtocol(portMappingKey);
        ServerSocket ss = null;
        // A port of 0 means no mapping exists for the key; then the manager's no-argument
        // getNewServerSocket is used instead.
        if (port != 0) {
            String reason = _resources.getString("HttpTunnelHandler.openServerSockets.ServerSocketConfigFile.Exists", tunnelProtocol);
            if (_logger.isDebugEnabled()) {
                _logger.debug(reason);
            }
            ss = deviceSessionManager.getNewServerSocket(port);
        } else {
            ss = deviceSessionManager.getNewServerSocket();
        }

        // A null socket means none could be opened; the client gets 502 and no config or session
        // is stored.
        if (ss == null) {
            String reason = _resources.getString("HttpTunnelHandler.error.openingServerSocket.response", tunnelProtocol);
            response.setStatusCode(HttpStatus.SC_BAD_GATEWAY);
            response.setReasonPhrase(reason);
            if (_logger.isDebugEnabled()) {
                _logger.debug(reason);
            }
            return;
        }

        Hashtable<String, String> configs = new Hashtable<>();
        configs.put("com.ge.dspmicro.httptunnel.server.protocol.name", tunnelProtocol);
        // Records the port the socket is actually bound to, not the mapped value, so the config
        // matches the real socket even when no mapping existed.
        configs.put("com.ge.dspmicro.httptunnel.server.protocol.port", Integer.toString(ss.getLocalPort()));
        configs.put("com.ge.dspmicro.httptunnel.server.protocol.destination.host", "localhost");    // always localhost
        ServerTunnelProtocolConfig tunnelProtocolConfig = new ServerTunnelProtocolConfig(configs);

        // The config is stored first, so a later open for the same pair stops at the check above.
        // The session is then started from the config's protocol and registered under the device
        // and protocol name, where closeServerSockets looks for it.
        deviceSessionManager.addServerSocketProtocolConfig(deviceId, tunnelProtocolConfig);
        ServerSocketSession ssSession = deviceSessionManager.startServerSocketSession(ss, tunnelProtocolConfig.getProtocol(), deviceId);
        deviceSessionManager.addServerSocketSession(deviceId, tunnelProtocol, ssSession);

        response.setStatusCode(HttpStatus.SC_OK);

        if (_logger.isDebugEnabled()) {
            String dbgMsg = _resources.getString("HttpTunnelHeader.ServerSocket.Opened", deviceId, clientReason, tunnelProtocolConfig.toString());
            _logger.debug(dbgMsg);
        }

    }

    /**
     * Close the server socket session and config previously opened for the device and tunnel protocol
     */
    protected void closeServerSockets(final HttpRequest request, final HttpResponse response) {
        // Undoes openServerSockets for one device and protocol pair; the body is read only as the
        // client's reason for logging.
        if (_logger.isDebugEnabled()) {
            String dbgMsg = _resources.getString("HttpTunnelHandler.request.closeServerSockets");
            _logger.debug(dbgMsg);
        }

        /* Get device ID and tunnel protocol from header */
        Header deviceIdHeader = request.getFirstHeader("DeviceId");
        Header tunnelProtocolHeader = request.getFirstHeader("TunnelingProtocol");

        if (deviceIdHeader == null || tunnelProtocolHeader == null) {
            String headers = "\n\tDevice ID: " + deviceIdHeader + "\n\tProtocol Name: " + tunnelProtocolHeader;
            headersMissing(response, headers);
            return;
        }

        String deviceId = deviceIdHeader.getValue();
        String tunnelProtocol = tunnelProtocolHeader.getValue();
        String clientReason = getRequestStringData(request);

        // The session is removed before its config, the reverse of the order in which they were
        // added. Any results are ignored, so the client gets 200 once both headers are present.
        deviceSessionManager.removeServerSocketSession(deviceId, tunnelProtocol);
        deviceSessionManager.removeServerSocketConfig(deviceId, tunnelProtocol);
        response.setStatusCode(HttpStatus.SC_OK);
        if (_logger.isDebugEnabled()) {
            String dbgMsg = _resources.getString("HttpTunnelHeader.ServerSocket.Closed", deviceId, clientReason, tunnelProtocol);
            _logger.debug(dbgMsg);
        }
    }

    /**
     * Common 400 reply. The caller passes a string listing each required header as its object form
     * or null, and that string is placed into the looked-up reason phrase.
     */
    private void headersMissing(HttpResponse response, String headers) {
        String reason = _resources.getString("HttpTunnelHandler.missing.header.information", headers);
        response.setStatusCode(HttpStatus.SC_BAD_REQUEST);
        response.setReasonPhrase(reason);
        if (_logger.isDebugEnabled()) {
            _logger.debug(reason);
        }
    }

}
