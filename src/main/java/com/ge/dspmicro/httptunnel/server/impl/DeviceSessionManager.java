package com.ge.dspmicro.httptunnel.server.impl;

import com.ge.dspmicro.httptunnel.common.AbstractHttpTunnel;
import com.ge.dspmicro.httptunnel.common.ISessionTimeoutManagerCallback;
import com.ge.dspmicro.httptunnel.common.RequestType;
import com.ge.dspmicro.httptunnel.common.ServerSocketSession;
import com.ge.dspmicro.httptunnel.common.SessionTimeoutManager;
import com.ge.dspmicro.httptunnel.common.SocketSession;
import com.ge.dspmicro.httptunnel.common.TunnelExchange;

import java.io.FileWriter;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A DeviceSessionManager has a Map of socket protocol configs. For every device, it creates a DeviceSession instance
 * that keeps track of all device and socket protocol server sockets, all SocketSession instances (which manage "real
 * client sockets.") and has the exchange queue that is shared amongst all of the sockets. When the DeviceSession times
 * out, all of the device's resources are freed.
 */
public class DeviceSessionManager extends AbstractHttpTunnel implements ISessionTimeoutManagerCallback
{
    private static Logger _logger = LoggerFactory.getLogger(DeviceSessionManager.class);

    private static HttpTunnelServerResources _resources = HttpTunnelServerResources.getInstance();

    // Configured Tunnel Protocols.
    private Map<String, ServerTunnelProtocolConfig> protocolConfigSockets = new ConcurrentHashMap<String, ServerTunnelProtocolConfig>();

    private Map<String, Integer> portMapping = new ConcurrentHashMap<String, Integer>();

    /**
     * Map of device sessions.
     */
    private Map<String, DeviceSession> deviceSessionMap = new ConcurrentHashMap<String, DeviceSession>();
    private int timeout = 3600; // seconds.
    /**
     * 131072 = 128 * 1024 bytes, passed to every new SocketSession.
     */
    private int bufferSize = 131072; // 128k

    /** Constants containing the key names used in conversion of List<Map<String, Object>> to JSON String */
    private static final String DEVICE_PORTS_FILE = "deviceports.json";
    private static final String KEY_DEVICE_NAME = "Device Name";
    private static final String KEY_DEVICE_ID = "Device ID";
    private static final String KEY_PROTOCOL_NAME = "Protocol Name";
    private static final String KEY_PORT = "Port";

    /** Accept connections from any computer on the network (true), or only from localhost (false). */
    private boolean acceptExternalConnections;

    /**
     * Field initializers run in textual order, so the manager is built with the 3600-second
     * default. setTimeout must pass later changes on, because the manager keeps its own copy.
     */
    private SessionTimeoutManager sessionTimeoutManager = new SessionTimeoutManager(this, timeout);

    /**
     * Start the session timeout manager thread.
     */
    public void init()
    {
        // Sessions are only expired while this thread runs, so init must be called once before
        // use.
        new Thread(sessionTimeoutManager).start();
    }

    public void destroy()
    {
        if (sessionTimeoutManager != null)
        {
            sessionTimeoutManager.stopSessionTimeoutManager();
            // After destroy the timeout manager is null, so createDeviceSession,
            // destroyDeviceSession and setTimeout must not be called afterwards.
            sessionTimeoutManager = null;
        }

        protocolConfigSockets.clear();
        portMapping.clear();

        Set<String> deviceIds = deviceSessionMap.keySet();
        for (String deviceId : deviceIds)
        {
            DeviceSession deviceSession = deviceSessionMap.get(deviceId);
            Map<String, ServerSocketSession> serverSocketSessionMap = deviceSession.getServerSocketSessions();
            Set<String> protocols = serverSocketSessionMap.keySet();
            for (String protocolName : protocols) {
                removeServerSocketSession(serverSocketSessionMap, protocolName);
            }
            destroyAllSocketSessions(deviceSession);
            LinkedBlockingQueue<TunnelExchange> exchangeQueue = deviceSession.getExchangeQueue();
            exchangeQueue.clear();
            Map<String, ServerTunnelProtocolConfig> protocolConfigServerSocketMap = deviceSession.getProtocolConfigServerSockets();
            protocolConfigServerSocketMap.clear();
        }
        // Every device's protocol config map has just been cleared, so getDeviceList yields an
        // empty list and the file is rewritten as "[]".
        updateJSONProperties();
    }

    private void destroyAllSocketSessions(DeviceSession deviceSession)
    {
        Map<UUID, SocketSession> socketSessionMap = deviceSession.getSocketSessionMap();
        Set<UUID> socketSessionKeys = socketSessionMap.keySet();
        for (UUID socketSessionUuid : socketSessionKeys)
        {
            // Removing before destroying means only the caller that wins the remove destroys the
            // session. A null result means another thread already took it.
            SocketSession socketSession = deviceSession.getSocketSessionMap().remove(socketSessionUuid);
            if (socketSession != null)
            {
                socketSession.destroy();
            }
        }
    }

    /**
     * Callback from the SessionTimeoutManager when a device session times out.
     * 
     * @param sessionId
     */
    public void sessionTimeout(String sessionId)
    {
        // A timeout releases every resource of the device session through destroyDeviceSession.
        String infoMsg = _resources.getString("DeviceSessionManager.device.session.timeout", sessionId);
        _logger.info(infoMsg);
        this.destroyDeviceSession(sessionId);
    }

    /**
     * Last time the Device client accessed the server.
     * 
     * @param sessionId
     * @return
     */
    public Date getSessionLastConnectionTime(String sessionId)
    {
        DeviceSession deviceSession = this.deviceSessionMap.get(sessionId);
        if (deviceSession != null)
        {
            return deviceSession.getServerLastCheck();
        }
        else
        {
            return null;
        }
    }

    /**
     * Update the last Device client connection time.
     * 
     * @param sessionId
     * @return deviceSesssion exists
     */
    public boolean updateSessionClientConnect(String sessionId)
    {
        DeviceSession deviceSession = this.deviceSessionMap.get(sessionId);
        if (deviceSession != null)
        {
            deviceSession.updateServerConnectTime();
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * @param sessionUuid
     * @param tunnelingProtocol
     * @param deviceSessionId
     */
    public void createSocketSession(UUID sessionUuid, String tunnelingProtocol, String deviceSessionId)
    {
        // Only globally configured protocols can be tunneled; per-device configs are not consulted
        // here.
        ServerTunnelProtocolConfig protocolConfig = protocolConfigSockets.get(tunnelingProtocol);

        if (protocolConfig == null)
        {
            RequestType requestType = RequestType.CLOSE_SESSION;
            String reason = _resources.getString("DeviceSessionManager.server.request.configproblem", tunnelingProtocol);
            if (_logger.isDebugEnabled()) {
                String dbgMsg = _resources.getString("DeviceSessionManager.problem.response.to.device", reason);
                _logger.debug(dbgMsg);
            }
            // A CLOSE_SESSION exchange tells the device the session cannot be opened.
            createExchange(requestType, sessionUuid, reason, tunnelingProtocol, deviceSessionId);
        }
        else
        {
            int socketPort = protocolConfig.getSocketPort();
            String destinationHost = protocolConfig.getDestinationHost();
            Socket socket = openPort(destinationHost, socketPort);

            if (socket == null) {
                // Failed to open socket.
                RequestType requestType = RequestType.CLOSE_SESSION;
                String reason = _resources.getString("DeviceSessionManager.server.request.socketproblem", Integer.toString(socketPort));
                if (_logger.isDebugEnabled()) {
                    String dbgMsg = _resources.getString("DeviceSessionManager.problem.response.to.device", reason);
                    _logger.debug(dbgMsg);
                }
                createExchange(requestType, sessionUuid, reason, tunnelingProtocol, deviceSessionId);
            }
            else {
                DeviceSession deviceSession = this.deviceSessionMap.get(deviceSessionId);
                if (deviceSession == null)
                {
                    // No device session exists for this device, so the socket opened above is closed.
                    try
                    {
                        socket.close();
                    }
                    catch (IOException e)
                    {
                        // The socket is dropped either way.
                    }
                    return;
                }
                Map<UUID, SocketSession> socketSessionMap = deviceSession.getSocketSessionMap();
                SocketSession socketSession = getNewSocketSession(socket, tunnelingProtocol, sessionUuid, deviceSessionId,
                        this.bufferSize);
                new Thread(socketSession).start();
                // The device-supplied UUID is the map key, so deviceSendsData and
                // destroySocketSession find this session by the id the device already knows.
                socketSessionMap.put(sessionUuid, socketSession);

                if (_logger.isDebugEnabled()) {
                    String dbgMsg = _resources.getString("HttpTunnelHandler.session.initialized", tunnelingProtocol, deviceSessionId);
                    _logger.debug(dbgMsg);
                }
            }
        }
    }

    /**
     * Remove the socket session from the device's list of sessions and close the socket connection.
     * 
     * @param deviceSessionId
     * @param sessionUuid
     * @return
     */
    public String destroySocketSession(String deviceSessionId, UUID sessionUuid)
    {
        DeviceSession deviceSession = this.deviceSessionMap.get(deviceSessionId);
        if (deviceSession == null)
        {
            // A destroyed or timed out device session has already closed its socket sessions.
            return null;
        }
        SocketSession socketSession = deviceSession.getSocketSessionMap().remove(sessionUuid);
        if (socketSession != null)
        {
            socketSession.destroy();
            // The protocol name is returned so socketClosed can label the close exchange. It is
            // null when the socket session was already removed.
            return socketSession.getTunnelingProtocol();
        }

        return null;
    }

    /**
     * Get the socket session.
     * 
     * @param deviceSessionId
     * @param sessionUuid
     */
    public SocketSession getSocketSession(String deviceSessionId, UUID sessionUuid)
    {
        DeviceSession deviceSession = this.deviceSessionMap.get(deviceSessionId);
        if (deviceSession != null)
        {
            return deviceSession.getSocketSessionMap().get(sessionUuid);
        }
        else
        {
            return null;
        }
    }

    /**
     * Get Device's exchange for a certain device id
     *
     */
    public TunnelExchange getServerExchange(String deviceSessionId)
    {
        DeviceSession deviceSession = this.deviceSessionMap.get(deviceSessionId);
        if (deviceSession == null)
        {
            String infoMsg = _resources.getString("DeviceSessionManager.deviceSession.not.found", deviceSessionId);
            _logger.debug(infoMsg);
            return null;
        }
        LinkedBlockingQueue<TunnelExchange> exchangeQueue  = deviceSession.getExchangeQueue();
        if (_logger.isDebugEnabled()) {
            String dbgMsg = _resources.getString("DeviceSessionManager.get.exchange", deviceSessionId);
            _logger.debug(dbgMsg);
        }
        TunnelExchange serverResponse = null;
        // block for received exchange for up to 60 seconds.
        try {
            // Long poll: the device's request waits up to 60 s for an exchange. Null is returned
            // on timeout and also on interruption.
            serverResponse = exchangeQueue.poll(60, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            String errMsg = _resources.getString("DeviceSessionManager.dequeue.error");
            _logger.error(errMsg);
        }
        return serverResponse;
    }

    /**
     * Get the server socket configuration for a tunneling protocol.
     * 
     * @param deviceSessionId
     * @param tunnelProtocol
     */
    public ServerTunnelProtocolConfig getServerSocketConfig(String deviceSessionId, String tunnelProtocol)
    {
        DeviceSession deviceSession = this.deviceSessionMap.get(deviceSessionId);
        if (deviceSession != null)
        {
            return deviceSession.getProtocolConfigServerSockets().get(tunnelProtocol);
        }
        else
        {
            return null;
        }
    }

    /**
     * Get the mapped port for a device id and tunneling protocol key, or 0 if none is mapped.
     * 
     * @param deviceIdTunnelProtocolKey
     */
    public int getPortForDeviceProtocol(String deviceIdTunnelProtocolKey) {
        // 0 stands for "no mapping" for this device-and-protocol key.
        if (portMapping.containsKey(deviceIdTunnelProtocolKey)) {
            return portMapping.get(deviceIdTunnelProtocolKey);
        }
        return 0;
    }

    /**
     * Adds a Server Socket configuration for a device.
     * 
     * @param deviceSessionId
     * @param tunnelProtocolConfig
     */
    public void addServerSocketProtocolConfig(String deviceSessionId,
            ServerTunnelProtocolConfig tunnelProtocolConfig)
    {
        DeviceSession deviceSession = this.deviceSessionMap.get(deviceSessionId);
        if (deviceSession != null)
        {
            // The entry is keyed by the config's own protocol name, so a second config for that
            // protocol replaces the first.
            deviceSession.getProtocolConfigServerSockets().put(tunnelProtocolConfig.getProtocol(), tunnelProtocolConfig);
        }
        // The file is rewritten even when no device session matched.
        updateJSONProperties();
    }

    /**
     * Adds the Server Socket Session for a protocol.
     * 
     * @param deviceSessionId
     * @param tunnelProtocol
     * @param ssSession
     */
    public void addServerSocketSession(String deviceSessionId, String tunnelProtocol,
            ServerSocketSession ssSession)
    {
        DeviceSession deviceSession = this.deviceSessionMap.get(deviceSessionId);
        // deviceSessionId must name an existing device session.
        deviceSession.getServerSocketSessions().put(tunnelProtocol, ssSession);
    }

    /**
     * Removes the Server Socket Session for a protocol.
     * 
     * @param deviceSessionId
     * @param tunnelProtocol
     */
    public void removeServerSocketSession(String deviceSessionId, String tunnelProtocol) {
        DeviceSession deviceSession = this.deviceSessionMap.get(deviceSessionId);
        if (deviceSession != null)
        {
            removeServerSocketSession(deviceSession.getServerSocketSessions(), tunnelProtocol);
        }
    }

    /**
     * Create a new Device Session.
     * 
     * @param deviceName
     * @param deviceSessionId
     * @return an error message if the DeviceSession already exists.
     */
    public String createDeviceSession(String deviceName, String deviceSessionId)
    {
        DeviceSession deviceSession = this.deviceSessionMap.get(deviceSessionId);
        if (deviceSession != null)
        {
            // Existing Device Session. Remove the socket sessions and log a message.
            String reason = _resources.getString("HttpTunnelHandler.devicesession.already.exists", deviceName, deviceSessionId);
            if (_logger.isDebugEnabled())
            {
                _logger.debug(reason);
            }
            // An existing session keeps its server sockets, protocol configs, exchange queue and
            // timeout registration. Only its client socket sessions are closed, and the reason is
            // returned to the caller.
            destroyAllSocketSessions(deviceSession);
            return reason;
        }

        deviceSession = new DeviceSession(deviceName, deviceSessionId);
        this.deviceSessionMap.put(deviceSessionId, deviceSession);
        // Registration is what lets the timeout manager later call sessionTimeout for this id.
        this.sessionTimeoutManager.addSession(deviceSessionId);

        if (_logger.isDebugEnabled()) {
            String dbgMsg = _resources.getString("HttpTunnelHandler.DeviceSession.Created", deviceName,
                    deviceSessionId);
            _logger.debug(dbgMsg);
        }
        return null;
    }

    /**
     * Removes a device session and releases all of its resources.
     * 
     * @param deviceSessionId
     */
    public void destroyDeviceSession(String deviceSessionId)
    {
        // The session is taken out of the map first, so concurrent lookups no longer see it. A
        // second destroy, for example a timeout racing an explicit close, finds null and returns.
        DeviceSession deviceSession = this.deviceSessionMap.remove(deviceSessionId);
        if (deviceSession == null)
        {
            if (_logger.isDebugEnabled()) {
                String dbgMsg = _resources.getString("HttpTunnelHandler.DeviceSession.Not.Found",
                        deviceSessionId);
                _logger.debug(dbgMsg);
            }
            return;
        }

        // Deregistering stops the timeout manager from calling sessionTimeout for an id that is
        // already gone.
        this.sessionTimeoutManager.removeSession(deviceSessionId);

        // Close and release all the resources allocated for the Device Session.
        LinkedBlockingQueue<TunnelExchange> exchangeQueue = deviceSession.getExchangeQueue();
        exchangeQueue.clear();
        Map<String, ServerTunnelProtocolConfig> serverSocketSessionConfigMap = deviceSession.getProtocolConfigServerSockets();
        serverSocketSessionConfigMap.clear();
        Map<String, ServerSocketSession> serverSocketSessionMap = deviceSession.getServerSocketSessions();
        Set<String> serverSocketProtocols = serverSocketSessionMap.keySet();
        for (String protocol : serverSocketProtocols)
        {
            removeServerSocketSession(serverSocketSessionMap, protocol);
        }
        // Passes over a socket session that socketClosed has already removed.
        destroyAllSocketSessions(deviceSession);
        if (_logger.isDebugEnabled())
        {
            String dbgMsg = _resources.getString("HttpTunnelHandler.DeviceSession.Destroyed", deviceSessionId);
            _logger.debug(dbgMsg);
        }
        updateJSONProperties();
    }

    /**
     * Starts the <code>ServerSocketSession</code> thread, which runs on a server.
     *
     * @param serverSocket
     * @param tunnelingProtocol
     * @param deviceSessionId
     * @return
     */
    @Override
    public ServerSocketSession startServerSocketSession(ServerSocket serverSocket,
            String tunnelingProtocol, String deviceSessionId)
    {
        return super.startServerSocketSession(serverSocket, tunnelingProtocol, deviceSessionId);
    }

    /**
     * Callback from the SocketSession when it terminates. Destroys the socket session and queues a close request for
     * the device.
     *
     * @param sessionUuid
     * @param deviceSessionId
     */
    public void socketClosed(UUID sessionUuid, String deviceSessionId)
    {
        // tunnelingProtocol may be null here, but the close exchange is still queued for the
        // device while its device session exists.
        String tunnelingProtocol = destroySocketSession(deviceSessionId, sessionUuid);
        RequestType requestType = RequestType.CLOSE_SESSION;
        String reason = _resources.getString("DeviceSessionManager.connection.closed");
        createExchange(requestType, sessionUuid, reason, tunnelingProtocol, deviceSessionId);
    }

    /**
     * Create a new TCP connection on a server.
     *
     * @param socket
     * @param tunnelingProtocol
     * @param deviceSessionId
     */
    public UUID newServerSocketConnection(Socket socket, String tunnelingProtocol,
            String deviceSessionId)
    {
        DeviceSession deviceSession = this.deviceSessionMap.get(deviceSessionId);
        // deviceSessionId must name an existing device session.
        Map<UUID, SocketSession> socketSessionMap = deviceSession.getSocketSessionMap();
        SocketSession socketSession = getNewSocketSession(socket, tunnelingProtocol, deviceSessionId);
        // The key here is the UUID generated by the new SocketSession itself, and it is returned
        // so the caller can tell the device.
        UUID socketSessionUuid = socketSession.getSocketSessionUuid();
        // The session is put in the map before its thread starts. A socket that closes at once can
        // then still be found by destroySocketSession through socketClosed.
        socketSessionMap.put(socketSessionUuid, socketSession);
        new Thread(socketSession).start();

        if (_logger.isDebugEnabled())
        {
            String dbgMsg = _resources.getString("DeviceSessionManager.create.socketsession", socketSessionUuid);
            _logger.debug(dbgMsg);
        }
        return socketSessionUuid;
    }

    /**
     * Queues up an exchange for the device.
     *
     * @param requestType
     * @param sessionUuid
     * @param reason
     * @param tunnelingProtocol
     * @param deviceSessionId
     */
    public void createExchange(RequestType requestType, UUID sessionUuid, String reason,
            String tunnelingProtocol, String deviceSessionId)
    {
        DeviceSession deviceSession = this.deviceSessionMap.get(deviceSessionId);
        if (deviceSession == null)
        {
            // No device session is left to take the exchange.
            return;
        }
        LinkedBlockingQueue<TunnelExchange> exchangeQueue = deviceSession.getExchangeQueue();
        TunnelExchange serverResponse = new TunnelExchange(requestType, sessionUuid,
                reason, tunnelingProtocol);
        // Adding to the queue wakes a getServerExchange call blocked in poll for this device.
        exchangeQueue.add(serverResponse);

        if (_logger.isDebugEnabled())
        {
            String dbgMsg = _resources.getString("DeviceSessionManager.server.queue.add", deviceSessionId, exchangeQueue.size(),
                    tunnelingProtocol);
            _logger.debug(dbgMsg);
        }
    }

    public void logSocketUnknownHostException(String host)
    {
        String errMsg = _resources.getString("DeviceSessionManager.error.unknownhost", host);
        _logger.error(errMsg);
    }

    public void logSocketIOException(int socketPort, String host)
    {
        String errMsg = _resources.getString("DeviceSessionManager.error.opening.socket", socketPort, host);
        _logger.error(errMsg);
    }

    /**
     * Create a new <code>SocketSession</code>. Can be overridden by subclasses.
     *
     * @param socket
     * @param tunnelingProtocol
     * @param deviceSessionId
     * @return
     */
    protected SocketSession getNewSocketSession(Socket socket, String tunnelingProtocol,
            String deviceSessionId)
    {
        return new SocketSession(socket, tunnelingProtocol, this, deviceSessionId, this.bufferSize);
    }

    public void removeServerSocketConfig(String deviceSessionId, String tunnelProtocol){
        DeviceSession deviceSession = this.deviceSessionMap.get(deviceSessionId);
        if (deviceSession != null)
        {
            deviceSession.getProtocolConfigServerSockets().remove(tunnelProtocol);
        }
        updateJSONProperties();
    }

    /**
     * @return map of all device sessions.
     */
    public Map<String, DeviceSession> getDeviceSessions()
    {
        // The live map is returned, so callers see later changes and any change they make affects
        // this manager.
        return this.deviceSessionMap;
    }

    /**
     * Writes a List<Map<String, Object>> to JSON file.
     *
     */
    private synchronized void updateJSONProperties() {
        // synchronized keeps concurrent updates from interleaving writes to the same file.
        // FileWriter truncates the file on each call, and the relative name resolves against the
        // working directory.
        List<Map<String, Object>> listDeviceAvailable = this.getDeviceList();
        ObjectMapper mapper = new ObjectMapper();
        try (FileWriter jsonDeviceFile = new FileWriter(DEVICE_PORTS_FILE)) {
            // Example output: [{"Device Name":"pump","Device ID":"d1","Protocol
            // Name":"ssh","Port":40123}]. Key order within each object follows HashMap and may
            // vary.
            String jsonDeviceInfo = mapper.writeValueAsString(listDeviceAvailable);
            jsonDeviceFile.write(jsonDeviceInfo);
        }
        catch (IOException e) {
            _logger.error(_resources.getString("DeviceSessionManager.json-to-string.failed", DEVICE_PORTS_FILE, e.getMessage()));
        }
    }

    /**
     * Creating a list of device attributes
     *
     */
    public List<Map<String, Object>> getDeviceList(){
        List<Map<String, Object>> deviceList = new LinkedList<>();
        Map<String, Object> deviceInfo = null;

        // One entry per device per configured protocol, so a device with no protocol configs does
        // not appear. The port is 0 until getPort has opened it.
        for (String deviceId : deviceSessionMap.keySet()) {
            DeviceSession deviceSession = deviceSessionMap.get(deviceId);
            String deviceName = deviceSession.getDeviceName();
            Map<String, ServerTunnelProtocolConfig> protocolConfigServerSockets = deviceSession.getProtocolConfigServerSockets();
            for (String protocolName : protocolConfigServerSockets.keySet()) {
                ServerTunnelProtocolConfig protocolConfig = protocolConfigServerSockets.get(protocolName);
                deviceInfo = new HashMap<>();
                deviceInfo.put(KEY_DEVICE_NAME, deviceName);
                deviceInfo.put(KEY_DEVICE_ID, deviceId);
                deviceInfo.put(KEY_PROTOCOL_NAME, protocolName);
                deviceInfo.put(KEY_PORT, protocolConfig.getSocketPort());
                deviceList.add(deviceInfo);
            }
        }
        return deviceList;
    }

    /**
     * If the port exists, return port, otherwise, open a server socket on server tunnel for a
     * certain protocol.
     *
     */
    public synchronized int getPort(String deviceId, String protocolName)
    {
        DeviceSession deviceSession = this.deviceSessionMap.get(deviceId);
        if (deviceSession == null)
        {
            // -1 means unknown device or protocol, or a server socket that could not be opened.
            return -1;
        }
        Map<String, ServerTunnelProtocolConfig> protocolConfigServerSockets = deviceSession.getProtocolConfigServerSockets();
        ServerTunnelProtocolConfig protocolConfig = protocolConfigServerSockets.get(protocolName);
        if (protocolConfig == null)
        {
            return -1;
        }
        int port = protocolConfig.getSocketPort();
        // Port 0 means no server socket has been opened yet for this device and protocol. The
        // first call binds a free port, for example 40123, and stores it. Later calls return 40123
        // without opening another socket.
        if (port == 0)
        {
            ServerSocket ss = getNewServerSocket();
            if (ss == null)
            {
                String reason = _resources.getString("CloudTunnelRestController.error.openingServerSocket.response", protocolName);
                if (_logger.isDebugEnabled())
                {
                    _logger.debug(reason);
                }
                return -1;
            }
            ServerSocketSession ssSession = startServerSocketSession(ss, protocolName, deviceId);
            addServerSocketSession(deviceId, protocolName, ssSession);
            // getLocalPort gives the port actually bound, since 0 was requested.
            protocolConfig.setPort(ss.getLocalPort());
            updateJSONProperties();
            if (_logger.isDebugEnabled())
            {
                String dbgMsg = _resources.getString("CloudTunnelRestController.ServerSocket.Opened", deviceId, protocolConfig.toString());
                _logger.debug(dbgMsg);
            }
        }

        return protocolConfig.getSocketPort();
    }

    /**
     * Open a server socket on the server tunnel.
     *
     * @return new server socket.
     */
    public ServerSocket getNewServerSocket(int socketPort)
    {
        ServerSocket ss = null;
        try
        {
            // A plain ServerSocket listens on all interfaces. Otherwise openServerSocket is used,
            // which the acceptExternalConnections field describes as localhost only.
            if (this.acceptExternalConnections)
            {
                ss = new ServerSocket(socketPort);
            } else {
                ss = openServerSocket(socketPort);
            }
        } catch (IOException e)
        {
            String errMsg = _resources.getString("DeviceSessionManager.error.openingServerSocket", " " + socketPort, e.getMessage());
            _logger.error(errMsg);
        }
        // Null is returned when the port could not be bound; the error is logged.
        return ss;
    }

    /**
     * Open a server socket on any available port.
     *
     * @return new server socket.
     */
    public ServerSocket getNewServerSocket() {
        // Port 0 lets the operating system pick any free port.
        return getNewServerSocket(0);
    }

    /**
     * Add a tunneling protocol configuration.
     *
     * @param tunnelProtocolConfig
     */
    public void addTunnelProtocolConfig(ServerTunnelProtocolConfig tunnelProtocolConfig)
    {
        if (_logger.isDebugEnabled()) {
            String dbgMsg = _resources.getString("DeviceSessionManager.config.added",  tunnelProtocolConfig.toString());
            _logger.debug(dbgMsg);
        }
        // The first config registered for a protocol wins. Later duplicates are logged and
        // ignored.
        if (this.protocolConfigSockets.containsKey(tunnelProtocolConfig.getProtocol()))
        {
            String errMsg = _resources.getString("DeviceSessionManager.duplicate.config", tunnelProtocolConfig.getProtocol());
            _logger.error(errMsg);
            return;
        }
        this.protocolConfigSockets.put(tunnelProtocolConfig.getProtocol(), tunnelProtocolConfig);
    }

    /**
     * Remove the tunneling protocol configuration.
     *
     * @param tunnelProtocolConfig
     */
    public void removeTunnelProtocolConfig(ServerTunnelProtocolConfig tunnelProtocolConfig)
    {
        if (_logger.isDebugEnabled()) {
            String dbgMsg = _resources.getString("DeviceSessionManager.config.removed", tunnelProtocolConfig.toString());
            _logger.debug(dbgMsg);
        }
        // Removal is by protocol name only, whichever config instance is passed.
        this.protocolConfigSockets.remove(tunnelProtocolConfig.getProtocol());
    }

    public String deviceSendsData(UUID sessionUuid, String deviceSessionId, byte[] content)
    {
        SocketSession socketSession = getSocketSession(deviceSessionId, sessionUuid);
        if (socketSession == null) {
            String reason = _resources.getString("HttpTunnelHandler.deviceSendsData.no.session.found", deviceSessionId);
            if (_logger.isDebugEnabled()) {
                _logger.debug(reason);
            }
            return reason;
        }
        // Null on success; otherwise the reason string is returned for the device.
        socketSession.writeOut(content);
        return null;
    }

    /**
     * @param timeout the timeout to set in seconds.
     */
    protected void setTimeout(int timeout)
    {
        this.timeout = timeout;
        // Assigning the field alone would not reach the running timeout manager, which took its
        // value at construction.
        this.sessionTimeoutManager.setSessionTimeout(timeout);
    }

    protected void setBufferSize(int bufferSize)
    {
        this.bufferSize = bufferSize;
    }

    public void setPortMapping(Map<String, Integer> clientToServerPortMapping)
    {
        // The whole mapping is replaced, not merged.
        this.portMapping.clear();
        this.portMapping.putAll(clientToServerPortMapping);
    }

    public void setAcceptExternalConnections(boolean acceptExternalConnections)
    {
        this.acceptExternalConnections = acceptExternalConnections;
    }
}
