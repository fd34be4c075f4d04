/*
 * Starts the tunnel server from the command line. main takes a keystore path and type, and init
 * reads the server and protocol config files from the etc folder, builds a TLS context from the
 * keystore with a password typed at the console, and starts HttpTunnelServerImpl. The main thread
 * then waits on a shared lock. A shutdown hook clears the active flag, notifies the lock and joins
 * the main thread, so destroy runs before the JVM exits. Config files are chosen by file-name
 * patterns, and a failed load either skips the file or exits with status -1.
 */
package com.ge.dspmicro.httptunnel.server.app;

import com.ge.dspmicro.httptunnel.server.impl.HttpTunnelServerConfigs;
import com.ge.dspmicro.httptunnel.server.impl.HttpTunnelServerImpl;
import com.ge.dspmicro.httptunnel.server.impl.ServerTunnelProtocolConfig;

import java.io.Console;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Properties;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The main class for the Http Tunnel Server
 * 
 *
 */
public class ServerHttpTunnelServerMain {
	/**
	 * Monitor shared by the wait loop in init and the shutdown hook; active is set true by init
	 * and cleared only by the hook.
	 */
	protected Object lock = new Object();
	protected boolean active;
	
	private int serverPort;
	private String keystoreFilePath;
	private String keystoreType;
	
	/**
	 * Created along with this object, so the SSL context and protocol configs can be set on it
	 * before serverInit starts it.
	 */
	private HttpTunnelServerImpl tunnelServer = new HttpTunnelServerImpl();

	public static void main(String[] args) {
		// Process arguments
		if (args.length >= 2) {
			// Both arguments must be non-empty: args[0] is the keystore file path and args[1] the
			// type passed to KeyStore.getInstance; any further arguments are ignored.
			if(args[0]!=null && args[0].length()!=0 && args[1]!=null && args[1].length()!=0){
				ServerHttpTunnelServerMain serverMain = new ServerHttpTunnelServerMain();
				serverMain.init(args[0], args[1]);
			}else{
				System.out.println("Failed to load Server Configurations");
				System.exit(-1);
			}
		}else {
			System.out.println("Failed to load Server Configurations");
			System.exit(-1);
		}
	}
	
	public void init(String keystoreFilePath, String keystoreType){
		active = true;
		
		// Get the Server Configuration
		HttpTunnelServerConfigs serverConfigs = this.getServerConfigs();
		
		// Ensure Configurations are correct
		if(serverConfigs == null || !serverConfigs.areConfigsSatisfied()){
			System.out.println("Server Properties are not correct. Shutting down Server");
			System.exit(-1);
		}else{
			// Get Tunnel Configurations
			this.serverPort = serverConfigs.getServerPort();
			// These fields must be set before getSSLContext, which reads them.
			this.keystoreFilePath=keystoreFilePath;
			this.keystoreType=keystoreType;
			
			// Load SSL Context required for the Device-Server connection
			final SSLContext serverSSLContext = getSSLContext();

			tunnelServer.setSslContext(serverSSLContext);
			
			this.addConfigFilesToServer();

			// Initialize Server
			this.serverInit(serverConfigs);
			
			// Handle shutdown
			addShutdownHook();
			
			System.out.println("Server Started.\nListening on Port " + this.serverPort);
			
			// Wait until Server is shutdown, process loop
			while (active) {
				try {
					synchronized (lock) {
						// Blocks until the shutdown hook calls notifyAll; destroy then runs on
						// this thread, and the loop ends because the hook cleared active first.
						lock.wait();
						System.out.println("Shutting down Server");
						tunnelServer.destroy();
					}
				} catch (InterruptedException e) {
					// An interrupt while still active only logs and goes back to waiting.
					if (active) {
						System.out.println("Interruption while wait terminating command");
					}
				}
			}
		}
	}
	
	public void addConfigFilesToServer(){
		// Get ETC folder
		File etcFolder=getEtcFolder();
		
		// TunnelProtocolConfigs
		File[] etcFiles = etcFolder.listFiles();
		// listFiles returns null when etc is missing or not a directory, and then no protocol
		// configs are added.
		if(etcFiles==null){
			return;
		}
		for(int i=0;i<etcFiles.length;i++){
			// A name such as com.ge.dspmicro.httptunnel.server.protocol-http.cfg matches; the
			// unescaped dots match any character, and c.*f.?g accepts both cfg and config.
			if(etcFiles[i].isFile() && etcFiles[i].getName().matches("com.ge.dspmicro.httptunnel.server.protocol-.*\\.c.*f.?g")){
				ServerTunnelProtocolConfig tunnelProtocolConfig = getProtocolConfigs(etcFiles[i]);
				if(tunnelProtocolConfig!=null){
					this.tunnelServer.addTunnelProtocolConfig(tunnelProtocolConfig);
					System.out.println("Configuration Loaded: "+tunnelProtocolConfig.toString());
				}else{
					System.out.println("Unable to add Configuration File: " + etcFiles[i].getName());
				}
			}
		}
	}
	
	public HttpTunnelServerConfigs getServerConfigs() {
		// Get ETC folder
		File etcFolder=getEtcFolder();
		
		// Server Side Configurations
		File[] etcFiles = etcFolder.listFiles();
		if(etcFiles==null){
			return null;
		}
		for(int i=0;i<etcFiles.length;i++){
			// Only the first matching file is used: com.ge.dspmicro.httptunnel.server.cfg matches,
			// but protocol files do not, since the pattern needs a c right after server.
			if(etcFiles[i].isFile() && etcFiles[i].getName().matches("com.ge.dspmicro.httptunnel.server\\.c.*f.?g")){
				// Load Configuration Properties
				Properties props = loadProperties(etcFiles[i]);
				if(props==null){
					return null;
				}
				
				String portMappingStr = props.getProperty(HttpTunnelServerConfigs.PROPKEY_PORT_MAPPING);
				String[] portMappingArr = new String[]{};
				if(portMappingStr!=null && !portMappingStr.isEmpty()){
					// Strips brackets and quotes and splits on commas with any surrounding spaces,
					// so [ "x" , "y" ] becomes the two entries x and y.
					portMappingArr = portMappingStr.replace("[", "").replace("]", "").replace("\"", "").split("\\s*,\\s*");
				}
				
				// Keys missing from the file are passed as null; init rejects the result when
				// areConfigsSatisfied is false.
				return new HttpTunnelServerConfigs(props.getProperty(HttpTunnelServerConfigs.PROPKEY_SERVER_PORT),
						props.getProperty(HttpTunnelServerConfigs.PROPKEY_CONNECTION_TIMEOUT),
						props.getProperty(HttpTunnelServerConfigs.PROPKEY_BUFFER_SIZE),
						props.getProperty(HttpTunnelServerConfigs.PROPKEY_ACCEPT_EXTERNAL_CONNECTIONS), portMappingArr);
			}
		}
		
		// Finding no matching file also yields null, which init treats as a bad configuration and
		// exits.
		return null;
	}
	
	public ServerTunnelProtocolConfig getProtocolConfigs(File configFile) {
		// Load Configuration Properties
		Properties props = loadProperties(configFile);
		ServerTunnelProtocolConfig tunnelProtocolConfig = null;
		// Ensure name and port are defined
		if(props!=null && props.containsKey(ServerTunnelProtocolConfig.PROPKEY_PROTOCOL)
				&& props.containsKey(ServerTunnelProtocolConfig.PROPKEY_SOCKET_PORT)){
			tunnelProtocolConfig = new ServerTunnelProtocolConfig(props.getProperty(ServerTunnelProtocolConfig.PROPKEY_PROTOCOL),
					props.getProperty(ServerTunnelProtocolConfig.PROPKEY_SOCKET_PORT),
					props.getProperty(ServerTunnelProtocolConfig.PROPKEY_DESTINATION_HOST));
			// Returns null rather than a config that fails its own check, so
			// addConfigFilesToServer logs the file and skips it.
			if(!tunnelProtocolConfig.areConfigsSatisfied()){
				tunnelProtocolConfig=null;
			}
		}
		
		return tunnelProtocolConfig;
	}
	
	public Properties loadProperties(File configFile){
		Properties props=null;
		InputStream configStream=null;
		
		try{
			configStream = new FileInputStream(configFile); 
			// props is created only after the stream opens, so a file that cannot be opened gives
			// null, while a read error returns whatever was loaded before it.
			props = new Properties();
			props.load(configStream);
		}catch(IOException ex){
			System.out.println("Unable to load configurations for file " + configFile.getName());
		}finally{
			if(configStream!=null){
				try {
					configStream.close();
				} catch (IOException e) {
					System.out.println("Unable to close Configuration File Stream");
				}
			}
		}
		return props;
	}
	
	protected SSLContext getSSLContext() {
		// Attempt to load the keystore information
		File keystoreFile = new File(this.keystoreFilePath);
		FileInputStream fileIS=null;
		SSLContext sslContext=null;

		try {
			fileIS = new FileInputStream(keystoreFile);
			KeyStore keystore = KeyStore.getInstance(keystoreType);

			Console console = System.console();
			char[] pw = console.readPassword("Enter Keystore password:");
			// The same password both opens the keystore and recovers its keys in the key manager
			// factory.
			keystore.load(fileIS, pw);
			KeyManagerFactory kmfactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmfactory.init(keystore, pw);
			KeyManager[] keymanagers = kmfactory.getKeyManagers();
			
			// Assign SSL Context
			sslContext = SSLContext.getInstance("TLS");
			// Only key managers are supplied; null trust managers and a null random source make
			// SSLContext use the defaults.
			sslContext.init(keymanagers, null, null);
		}catch(KeyStoreException | NoSuchAlgorithmException | CertificateException
				| IOException | UnrecoverableKeyException | KeyManagementException e){
			System.out.println("Unable to start server. " + e.getMessage());
			// Every setup failure exits here, so init never receives a null context from this
			// path.
			System.exit(-1);
		}
		
		try{
			if(fileIS!=null){
				fileIS.close();
			}
		}catch(IOException ex){
			System.out.println("Problem closing stream");
		}
		
		return sslContext;
	}
	
	// Initialize the tunnel server with the given configurations
	public void serverInit(HttpTunnelServerConfigs serverConfigs){
		tunnelServer.init(serverConfigs);
	}

	public File getEtcFolder(){
		// Resolved against the working directory, so the server must be started from the folder
		// that holds etc.
		return new File("etc");
	}
	
	/**
	 * Add a shutdown hook
	 */
	protected void addShutdownHook() {
		// The hook signals, then waits for the main thread to finish tunnelServer.destroy, since the
		// JVM halts once the hooks return.
		final Thread mainThread = Thread.currentThread();
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				System.out.println("\tTermination received");
				// Cleared before notifying, so the main loop ends after its single destroy instead
				// of waiting again.
				ServerHttpTunnelServerMain.this.active = false;
				synchronized (lock) {
					lock.notifyAll();
				}
				try {
					mainThread.join();
				} catch (InterruptedException e) {
					System.out.println("Interruption while wait terminating command");
				}
			}
		});
	}
}
