package org.obleria.server.jetty;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.joran.spi.JoranException;
import ch.qos.logback.core.util.StatusPrinter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Properties;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.SessionHandler;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.jdbi.v3.core.Jdbi;
import org.jdbi.v3.sqlobject.SqlObjectPlugin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseServer {
	/**
	 * Stays null until initLogging assigns it, and loadConfig and initServer call log.info, so
	 * initLogging must run before them.
	 */
	static Logger log;

	protected String userDir;
	protected Server server;
	/**
	 * Prepended to the DATABASE_URL, DATABASE_USER and DATABASE_PASSWORD environment variable
	 * names read in configureDatabase.
	 */
	protected String configPrefix = "";
	protected Properties config = new Properties();


	/**
	 * The USERDIR environment variable wins over the JVM working directory; the result anchors
	 * etc/logback.xml, etc/server.conf and keystore and truststore paths.
	 */
	protected BaseServer () {
		userDir = System.getenv("USERDIR");
		if (userDir == null) userDir = System.getProperty("user.dir");
		System.out.println("Using " + userDir + " as user directory");
	}

	/**
	 * Builds one connector per name in server.ports, reading server.<name>.port, .host, .keystore
	 * and the related password and truststore keys; server must already exist.
	 */
	protected void configurePorts () throws Exception {

		// server.ports=mainport,wspport

		String key = "server.ports";
		String list = config.getProperty(key);
		if (list == null) throw(new Exception("Could not find property " + key + " with list of ports"));
		// Names are not trimmed, so "mainport, wsport" yields " wsport", the lookup of "server.
		// wsport.port" fails and an exception is thrown.
		String [] portlist = list.split("\\,");
		for (String portname : portlist) {

			// server.mainport.port=443
			// server.mainport.keystore=openmeta.ks
			// server.mainport.keystorepassword=secret

			key = "server." + portname + ".port";
			String value = config.getProperty(key);
			if (value == null) throw(new Exception("Could not find property " + key));
			int port = Integer.parseInt(value);

			key = "server." + portname + ".host";
			value = config.getProperty(key);
			// A missing host leaves it null, which Jetty treats as binding all interfaces.
			String host = value;

			key = "server." + portname + ".keystore";
			value = config.getProperty(key);

			HttpConfiguration httpConfig = new HttpConfiguration();
			httpConfig.addCustomizer(new SecureRequestCustomizer());
			HttpConnectionFactory http11 = new HttpConnectionFactory(httpConfig);

			ServerConnector connector;
			// Without a keystore key the port serves plain HTTP/1.1.
			if (value == null) {
				connector = new ServerConnector(server, new ConnectionFactory[] { http11 });
			} else {
				SslContextFactory.Server sslContextFactory = new SslContextFactory.Server();
				// Keystore names are relative to userDir, so keystore=openmeta.ks resolves to
				// userDir/openmeta.ks.
				sslContextFactory.setKeyStorePath(userDir + "/" + value);
				key = "server." + portname + ".keystorepassword";
				value = config.getProperty(key);
				sslContextFactory.setKeyStorePassword(value);

				key = "server." + portname + ".truststore";
				value = config.getProperty(key);
				// Declaring a truststore also makes client certificates mandatory on this port.
				if (value != null) {
					sslContextFactory.setTrustStorePath(userDir + "/" + value);

					key = "server." + portname + ".truststorepassword";
					value = config.getProperty(key);
					sslContextFactory.setTrustStorePassword(value);

					sslContextFactory.setNeedClientAuth(true);
				}

				// TLS is listed first and hands decrypted traffic to the HTTP factory named by its
				// protocol.
				SslConnectionFactory tls = new SslConnectionFactory(sslContextFactory, http11.getProtocol());
				connector = new ServerConnector(server, new ConnectionFactory[] { tls, http11 });
			}
			connector.setPort(port);
			connector.setName(portname);
			connector.setHost(host);
			server.addConnector(connector);
		}

	}

	protected Jdbi configureDatabase () {

		// Each setting checks the environment variable before the config key and throws if both
		// are absent.
		String url = System.getenv(configPrefix + "DATABASE_URL");
		if (url == null) url = config.getProperty("database.url");
		if (url == null) throw(new RuntimeException("Could not find database url configuration"));

		String user = System.getenv(configPrefix + "DATABASE_USER");
		if (user == null) user = config.getProperty("database.user");
		if (user == null) throw(new RuntimeException("Could not find database user configuration"));

		String password = System.getenv(configPrefix + "DATABASE_PASSWORD");
		if (password == null) password = config.getProperty("database.password");
		if (password == null) throw(new RuntimeException("Could not find database password configuration"));

		Jdbi jdbi = Jdbi.create(url, user, password);
		jdbi.installPlugin(new SqlObjectPlugin());

		return(jdbi);

	}

	static void initLogBack (String fileName) {
		LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
		try {
			JoranConfigurator configurator = new JoranConfigurator();
			configurator.setContext(context);
			// The context is reset before the file is read, and a parse failure is caught here and
			// shows only through the status printout.
			context.reset();
			configurator.doConfigure(fileName);
		} catch (JoranException je) {
		}
		StatusPrinter.printInCaseOfErrorsOrWarnings(context);
	}

	protected void initLogging () {

		String fileName = userDir + "/etc/logback.xml";
		File file = new File(fileName);
		if (file.exists()) {
			System.out.println("Sourcing logback configuration from " + fileName);
			initLogBack(fileName);
		} else {
			ch.qos.logback.classic.Logger rootLogger = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
			// With no logback.xml the root level is OFF, so every later log call, including "Using
			// default configuration", prints nothing.
			rootLogger.setLevel(Level.OFF);
		}

		log = LoggerFactory.getLogger(BaseServer.class);

	}

	/**
	 * Runs before loadConfig; Properties.load replaces only keys present in the file, so a
	 * server.conf without server.ports still gets mainport.
	 */
	protected void setConfigDefaults () {
		config.put ("server.ports", "mainport");
		config.put ("server.mainport.port", "8080");
		config.put ("server.mainport.host", "127.0.0.1");
	}

	protected void loadConfig () throws IOException {
		File file = new File (userDir + "/etc/server.conf");
		if (!file.exists()) {
			log.info("Using default configuration");
			return;
		}
		FileInputStream input = new FileInputStream(file);
		config.load(input);
		input.close();
	}

	/**
	 * Hook called after the resource base and init parameters are set and before the context
	 * becomes the server handler.
	 */
	protected void configureContext (ServletContextHandler context) {
	}

	protected void initServer (String[] args) throws Exception {

		server = new Server();

		configurePorts();

		// Setup the basic application "context" for this application at "/"
		// This is also known as the handler tree (in jetty speak)
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.setContextPath("/");

		// Establish the bases for resources
		String webContent = null;
		// This local shadows the field and reads only USERDIR, without the user.dir fallback used
		// by the constructor.
		String userDir = System.getenv("USERDIR");
		if (userDir != null) {
			String fileName = userDir + "/static";
			File file = new File(fileName);
			if (file.exists()) webContent = file.getAbsolutePath();
			context.setInitParameter("userDir", userDir);
		}

		// Resource base order is USERDIR/static, then the classpath WebContent, then
		// working-directory/static, which is tried only when WebContent is absent from the
		// classpath.
		URL url = BaseServer.class.getClassLoader().getResource("WebContent");
		if (webContent == null && url != null) webContent = url.toExternalForm();
		if (url == null) {
			String cwd = System.getProperty("user.dir");
			if (webContent == null && cwd != null) {
				String fileName = cwd + "/static";
				File file = new File(fileName);
				if (file.exists()) {
					webContent = file.getAbsolutePath();
				}
			}
			context.setInitParameter("sysDir", cwd);
		}

		if (webContent != null) {
			log.info("Setting resource base to " + webContent);
			context.setBaseResourceAsString(webContent);
		}

		// Copy init params over
		String [] copyParams = {
				"database.url",
				"database.user",
				"database.password",
		};
		// Copies the database settings into context init parameters; keys absent from config are
		// passed as null.
		for (String param : copyParams) context.setInitParameter(param, config.getProperty(param));

		// Call sub classes
		configureContext(context);

		// Add the context as the main handler
		server.setHandler(context);

		// Setup session handler
		SessionHandler sessionHandler = context.getSessionHandler();
		// The interval is in seconds.
		sessionHandler.setMaxInactiveInterval(1800); // 30 mins

	}

	protected void start (String [] args) {

		try {

			initLogging();
			setConfigDefaults();
			loadConfig();
			initServer(args);

			server.start();
			// join blocks until the server stops.
			server.join();
		} catch (Exception e) {
			// log is still null if initLogging failed before assigning it.
			if (log != null) log.error("Problem starting server", e);
			e.printStackTrace();
			System.exit(1);
		}

	}

	public static void main(String[] args) {
		// Runs the base class directly, so configureContext adds nothing.
		BaseServer launcher = new BaseServer();
		launcher.start(args);

	}

}
