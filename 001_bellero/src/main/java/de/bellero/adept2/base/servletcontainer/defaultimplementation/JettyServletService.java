/*
 * Runs an embedded Jetty HTTP or HTTPS server and deploys DynamicServlet instances into it, each
 * in its own servlet context below a common base URL. The constructor reads and validates the
 * configuration (listen host, external host, port, thread count, optional keystore). init builds
 * the server, connector and context collection, and start launches Jetty and builds the base URL
 * from the bound port and the external host. deployWebApp wraps a servlet in a context handler,
 * adds it to the shared collection and records it under its (context, servlet name) pair, which
 * undeployWebApp later uses to remove and stop it. Calls must come in the order constructor, init,
 * start before any deployment, because deployment resolves against the base URL set by start.
 */
package de.bellero.adept2.base.servletcontainer.defaultimplementation;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.service.AbstractADEPT2Service;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.servletcontainer.DynamicServlet;
import de.bellero.adept2.base.servletcontainer.ServletDeploymentException;
import de.bellero.adept2.base.servletcontainer.ServletService;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.types.Pair;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import org.apache.commons.configuration2.Configuration;
import org.eclipse.jetty.server.AbstractNetworkConnector;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.server.handler.HandlerCollection;
import org.eclipse.jetty.server.session.SessionHandler;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.log.JavaUtilLog;
import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.util.thread.ThreadPool;

/**
 * The {@link JettyServletService} runs a servlet-engine with the help of the
 * Jetty framework.
 */
@ConfigurationDescription(properties = {
    @Property(name = JettyServletService.CONF_THREAD_COUNT, type = Property.Type.INT, defaultValue = "100", description = "The amount of concurrent web service requests the servlet container can handle."),

    @Property(name = JettyServletService.CONF_HOST, description = "This configuration entry is used to set the address of the server. "
        + "It can be either a host name or an IP address. But it has to be valid for the current machine. "
        + "Validity will be checked when starting. You can use 0.0.0.0 or * to listen on all available network interfaces. "
        + "In this case you have to provide an external host name/IP address! If nothing is provided, the default address of the actual machine will be used."),
    @Property(name = JettyServletService.CONF_PORT, type = Property.Type.INT, defaultValue = "0", description = "This property is used to set the port where the socket should listen for incoming messages. The default port is '80'."),
    @Property(name = JettyServletService.CONF_EXTERNAL_HOST, description = "This configuration entry is used to set the external host name/IP address of the server. "
        + "This will be used in exported URIs with which clients connect to the server. It can be a host name or an IP address. "
        + "No validity will be checked so make sure that clients can connect to this address and their requests will be forwarded appropriately to the server."
        + " If nothing is provided, the host name/IP address determined from the network interfaces will be used."),

    @Property(name = JettyServletService.CS_SSL_KEYSTORE_PATH, defaultValue = "${arflow:arflow.datadir}", description = "This property is used to set the certificate path that is used for the SSL encryption of the servlet container."),
    @Property(name = JettyServletService.CS_SSL_KEYSTORE_FILE, defaultValue = "cert.jks", description = "This property is used to set the certificate file that is used for the SSL encryption of the servlet container."),
    @Property(name = JettyServletService.CS_SSL_KEYSTORE_PASS, defaultValue = "0HoviMg4O3eeKW5kfsKQiS3h7yPV+voBdbYWwRrFUxI1+3ThQ+Xv5SoQzKshisKo4eHRgFfaTyYiKYse7AnjIS+/vvCSXu5xmxWBKGPaOaO2NhxdriUWjTQOq8IcpKG7L8io54BuHl6rarKo6OdWJmqEQkRJWnnH3CFOCMM6FivEcriK0yhgdj5eJJjv5J65Y01ZRVp78iHLsupsUF12pxMmeSurD8L/hF/wCc4NICQZEtor4v16BhoX7z2yn/7m/YuDUKwIAGyLGv38thmatb8Js2QBtUsHzU8K/iUCvo23gcLiJKpqFTOLwMfbFtE8azXsrrs6CQUVnW51twWm8W==", description = "This property is used to set the certificate password that is needed for the SSL encryption."),
    @Property(name = JettyServletService.CS_SSL_USAGE, type = Property.Type.BOOLEAN, defaultValue = "false", description = "This property is used to signal, whether SSL encryption should be used or not."),

    @Property(name = JettyServletService.CONF_LOG_HTTP_CHANNEL, type = Property.Type.BOOLEAN, defaultValue = "false", description = "Whether request and response handling should be logged. Different notifications logged with different levels. So configure your logger appropriately.\nEnabling this has significant impact on performance.") })
public class JettyServletService extends AbstractADEPT2Service implements ServletService {
    // Keys read from the Configuration in the constructor; the class annotation binds each key to
    // its type, default and description.
    protected static final String CONF_THREAD_COUNT = "ThreadCount";
    protected static final String CONF_HOST = "Host";
    protected static final String CONF_PORT = "Port";
    protected static final String CONF_EXTERNAL_HOST = "ExternalHost";
    protected static final String CS_SSL_KEYSTORE_PATH = "KeystorePath";
    protected static final String CS_SSL_KEYSTORE_FILE = "KeystoreFile";
    protected static final String CS_SSL_KEYSTORE_PASS = "KeystorePass";
    protected static final String CS_SSL_USAGE = "UseSSL";
    protected static final String CONF_LOG_HTTP_CHANNEL = "LogHTTPChannel";

    /**
     * A simple pause implementation which sleeps for 100ms instead of waiting.
     */
    protected final static class Sleep implements Runnable {
        @Override
        public void run() {
            try {
                // An interrupt ends the pause early; the InterruptedException is swallowed, so run
                // returns normally either way.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // NOP
            }
        }
    }

    // Upper bound for Jetty's worker threads, applied in init only when the pool is a sized pool.
    protected final int THREAD_COUNT;
    // Configured listen port; start overwrites it with the port actually bound, so a configured 0
    // (let the operating system choose) becomes the real port number.
    protected int PORT;
    protected final String serverHost;
    // Host name placed in the base URL that clients receive; it is never null after construction,
    // because each branch in the constructor assigns a non-null value.
    protected final String extHost;
    // Null when SSL is off; it is passed to the connector either way.
    protected final SslContextFactory sslContextFactory;
    protected final boolean logHttpChannel;
    // Base URL built in start; it is null until start has completed.
    protected URL jettyURL;
    protected Server jetty;
    // Holds one context handler per deployed servlet; Jetty dispatches requests to them by context
    // path.
    protected HandlerCollection contexts;
    // Deployed context handlers keyed by the exact (hierarchicalContext, servletName) strings
    // given to deployWebApp; changed only under this object's monitor, together with contexts.
    protected final Map<Pair<String, String>, Handler> handlers;
    protected AbstractNetworkConnector connector;

    /**
     * Constructs a new Jetty servlet service instance.
     * 
     * @param configuration --
     *            the configuration for the servlet-service instance.
     * @param registry
     * @throws ConfigurationException
     */
    public JettyServletService(final Configuration configuration, final Registry registry) throws ConfigurationException {
        super(configuration, registry, ServletService.class);
        this.THREAD_COUNT = configuration.getInt(CONF_THREAD_COUNT);
        this.handlers = new HashMap<>();

        try {
            String msg = "Configuring Jetty ...";

            logger.info(msg);

            String hostConf = StringTools.trimToNull(configuration.getString(CONF_HOST));
            String extHostConf = StringTools.trimToNull(configuration.getString(CONF_EXTERNAL_HOST));
            this.PORT = configuration.getInt(CONF_PORT);
            if (null != hostConf) {
                if ("0.0.0.0".equals(hostConf) || "*".equals(hostConf)) {
                    this.serverHost = null;
                } else if (isRemoteAddress(hostConf)) {
                    // Reached for names that do not resolve as well as for foreign addresses,
                    // because isRemoteAddress reports both as remote.
                    msg = "The host name/IP address '%s' specified in the configuration is not from the actual machine! Cancelling execution!";
                    msg = String.format(msg, hostConf);

                    throw new ConfigurationException(msg);
                } else {
                    this.serverHost = hostConf;
                }
            } else {
                this.serverHost = InetAddress.getLocalHost().getCanonicalHostName();
            }
            // The external host falls back first to the listen host and, for a wildcard listen
            // host, to the machine's canonical host name. Example: Host '*' with no ExternalHost
            // gives serverHost null and extHost the local canonical name.
            if (StringTools.hasValue(extHostConf)) {
                this.extHost = extHostConf;
            } else if (null != this.serverHost) {
                this.extHost = this.serverHost;
            } else // serverHost == null
            {
                this.extHost = InetAddress.getLocalHost().getCanonicalHostName();
            }

            if (logger.isLoggable(Level.INFO)) {
                msg = "Server configured to listen on '%s' using '%s' as external address.";
                msg = String.format(msg, this.serverHost, this.extHost);
                logger.info(msg);
            }

            // With SSL on, both keystore path and file must be set; they are joined with the
            // platform separator, e.g. path 'data' and file 'cert.jks' give 'data/cert.jks' on
            // Unix-like systems.
            if (configuration.getBoolean(CS_SSL_USAGE)) {
                String sslCertFilePath = configuration.getString(CS_SSL_KEYSTORE_PATH);
                String sslCertFileName = configuration.getString(CS_SSL_KEYSTORE_FILE);
                String sslKeystorePass = null;
                if (!StringTools.hasValue(sslCertFilePath)) {
                    msg = String.format("When using SSL, configuring %s is required.", CS_SSL_KEYSTORE_PATH);
                    throw new ConfigurationException(msg);
                }
                if (!StringTools.hasValue(sslCertFileName)) {
                    msg = String.format("When using SSL, configuring %s is required.", CS_SSL_KEYSTORE_FILE);
                    throw new ConfigurationException(msg);
                }
                String keyFile = sslCertFilePath.concat(File.separator).concat(sslCertFileName);

                this.sslContextFactory = new SslContextFactory(keyFile);
                try {
                    // The password entry goes through ConfigurationTools.parsePassword; its
                    // GeneralSecurityException becomes a ConfigurationException, so construction
                    // fails.
                    sslKeystorePass = ConfigurationTools.parsePassword(configuration, CS_SSL_KEYSTORE_PASS);
                } catch (GeneralSecurityException e) {
                    throw new ConfigurationException("The password could not be parsed! Maybe it is not set.", e);
                }
                // When the parsed password has no value, the factory's keystore password is left
                // unset rather than set to that value.
                if (StringTools.hasValue(sslKeystorePass)) {
                    this.sslContextFactory.setKeyStorePassword(sslKeystorePass);
                }
            } else {
                this.sslContextFactory = null;
            }
        } catch (UnknownHostException e) {
            // Raised by InetAddress.getLocalHost when the machine's own name cannot be resolved.
            throw new ConfigurationException("Hostname could not be resolved! Cancelling execution!", e);
        } catch (SocketException se) {
            // Raised while isRemoteAddress enumerates the network interfaces.
            throw new ConfigurationException("Network interfaces could not be resolved! Cancelling execution!", se);
        }

        // Consulted in init, where true attaches an HttpChannelLogger bean to the connector.
        this.logHttpChannel = configuration.getBoolean(CONF_LOG_HTTP_CHANNEL);
    }

    /**
     * @param hostString
     *            The address that shall be checked for locality.
     * @return True if the address is NOT from this machine or cannot be
     *         resolved, else false (if it is from the local machine).
     */
    private boolean isRemoteAddress(String hostString) throws SocketException {
        InetAddress ipToCheck;
        try {
            // A name that cannot be resolved counts as remote, which makes the constructor reject
            // the host.
            ipToCheck = InetAddress.getByName(hostString);
        } catch (UnknownHostException e) {
            logger.severe("Unable to resolve configured host string: " + hostString);
            return true;
        }

        boolean remoteAddress = true;
        Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
        while (ifaces.hasMoreElements()) {
            NetworkInterface iface = ifaces.nextElement();
            Enumeration<InetAddress> addresses = iface.getInetAddresses();

            while (addresses.hasMoreElements() && remoteAddress) {
                InetAddress ia = addresses.nextElement();
                if (ia.equals(ipToCheck)) {
                    remoteAddress = false;
                    break;
                }
            }
        }
        return remoteAddress;
    }

    /**
     * @see MainComponent#init(URI[],
     *      URI[])
     */
    @Override
    public void init(URI[] localExportedUris, URI[] globalExportedUris) throws AbortServiceException {
        super.init(localExportedUris, globalExportedUris);

        // Have Jetty use JDK's logger in order to be able to react within the
        // logging properties.
        //
        // NOTE: Never suppress Jetty in logging properties since single notifications may not be
        // propagated since they are simply logged with different levels.
        Log.setLog(new JavaUtilLog(this.logger.getName()));

        // Builds the server but does not start it; start launches it later.
        this.jetty = new Server();

        // The thread cap applies only if Jetty's pool is a SizedThreadPool; otherwise THREAD_COUNT
        // has no effect.
        ThreadPool threadPool = this.jetty.getThreadPool();
        if (threadPool instanceof ThreadPool.SizedThreadPool) {
            ((ThreadPool.SizedThreadPool) threadPool).setMaxThreads(this.THREAD_COUNT);
        }

        // A null factory gives a plain HTTP connector; a non-null one makes it serve HTTPS with
        // the configured keystore.
        this.connector = new ServerConnector(this.jetty, this.sslContextFactory);

        // Port 0 lets the operating system pick a free port, and a null host binds all interfaces.
        this.connector.setPort(this.PORT);
        this.connector.setHost(this.serverHost);

        if (this.logHttpChannel) {
            this.connector.addBean(new HttpChannelLogger(this));
        }

        this.jetty.addConnector(this.connector);
        // The collection starts empty and is filled by deployWebApp; the server hands every
        // request to it.
        contexts = new ContextHandlerCollection();
        this.jetty.setHandler(this.contexts);
    }

    /**
     * @see MainComponent#start()
     */
    @Override
    public void start() throws AbortServiceException {
        super.start();

        try {
            jetty.start();
        } catch (Exception e) {
            // Stops whatever did start and waits for it before reporting the failure, so no
            // half-started server is left running.
            terminate(/* emergency = */false);

            String msg = "Unable to start the Jetty HTTP-service on address '%s' on port %d. Aborting start.";
            throw new AbortServiceException(String.format(msg, this.serverHost, this.PORT), e);
        }

        // Replaces the configured port with the bound one; -1 means the connector is not open.
        this.PORT = connector.getLocalPort();

        if (this.PORT == -1) {
            String msg = "Unable to retrieve a port number for the Jetty HTTP-service. Aborting start.";
            throw new AbortServiceException(msg);
        }

        try {
            URI uri = this.jetty.getURI();
            jettyURL = new URL(uri.getScheme(), this.extHost, uri.getPort(), uri.getPath());
        } catch (MalformedURLException mue) {
            String msg = "Unable to create a URL for the Jetty servlet service. Aborting start.";
            throw new ConfigurationException(msg, mue);
        }

        if (logger.isLoggable(Level.INFO)) {
            logger.info(String.format("Jetty running on '%s'.", jettyURL));
        }
    }

    /**
     * @see MainComponent#shutdown(boolean)
     */
    @Override
    public void shutdown(boolean emergency) {
        if (logger.isLoggable(Level.INFO)) {
            String msg;

            if (false == emergency) {
                msg = "Shutting down Jetty ...";
            } else {
                msg = "Emergency shut down of Jetty...";
            }

            logger.info(msg);
        }

        // Jetty is stopped after the superclass shutdown, the same way for normal and emergency
        // shutdown; the flag only changes the log text before it is passed on.
        super.shutdown(emergency);

        terminate(emergency);
        if (logger.isLoggable(Level.INFO)) {
            logger.info("done.");
        }
    }

    // =========================================================================
    // protected methods
    // =========================================================================
    /**
     * Orderly termination of the servlet service on shutdown and emergency
     * shutdown.
     * 
     * @param emergency --
     *            indicating whether called on emergency shutdown
     */
    protected void terminate(boolean emergency) {
        try {
            // Needs init to have created the server; stop begins the shutdown and join blocks
            // until the server has finished.
            this.jetty.stop();

            this.jetty.join();
        } catch (Exception e) {
            // do our best: have Jetty stopped by the VM's shutdown hook.
            logger.log(Level.SEVERE, "Exception while stopping the servlet service.", e);

            // Registers the server with Jetty's shutdown hook so the JVM stops it on exit.
            this.jetty.setStopAtShutdown(true);
        }

        logger.info("done.");
    }

    // =========================================================================
    // methods "imported" from the ServletService interface
    // =========================================================================
    /**
     * @see ServletService#getBaseURL()
     */
    @Override
    public URL getBaseURL() {
        // Null until start has run.
        return jettyURL;
    }

    /**
     * @see ServletService#deployWebApp(String,
     *      DynamicServlet, Map)
     */
    @Override
    public URL deployWebApp(final String hierarchicalContext, final DynamicServlet servlet, final Map<String, Object> contextAttrs)
            throws ServletDeploymentException {
        // Delegates with no static content base, no init parameters and the default '/' mapping.
        return deployWebApp(hierarchicalContext, /* baseClass = */null, servlet, /* initParams = */null, contextAttrs, /* urlMapping = */null);
    }

    /**
     * @see ServletService#deployWebApp(String, Class,
     *      DynamicServlet, Map, Map,
     *      String)
     */
    @Override
    public URL deployWebApp(final String hierarchicalContext, final Class<?> baseClass, final DynamicServlet servlet, final Map<String, String> initParams,
            final Map<String, Object> contextAttrs, String urlMapping)
            throws ServletDeploymentException {
        ArgChecks.notEmpty(hierarchicalContext, "hierarchicalContext");
        ArgChecks.notNull(servlet, "servlet");

        String servletName = servlet.getServletName();

        String termContext;
        String nonTermContext;
        // Derives two forms of the context: termContext always ends in '/' and builds the returned
        // URL, while nonTermContext has no trailing '/' and becomes the context path. Example:
        // 'com/app' and 'com/app/' both give 'com/app/' and 'com/app'. Only one trailing slash is
        // removed.
        if (hierarchicalContext.endsWith("/")) {
            termContext = hierarchicalContext;
            nonTermContext = hierarchicalContext.substring(0, hierarchicalContext.length() - 1);
        } else {
            termContext = hierarchicalContext + "/";
            nonTermContext = hierarchicalContext;
        }

        URL ret;
        try {
            ret = new URL(jettyURL, termContext);
        } catch (MalformedURLException mue) {
            String msg = "Cannot create a URL for the servlet '%s'. Maybe its context path '%s' is not allowed in an URL.";
            msg = String.format(msg, servletName, hierarchicalContext);
            throw new ServletDeploymentException(msg, mue);
        }

        ServletContextHandler contextHandler = new ServletContextHandler();
        try {
            if (null != baseClass) {
                // Turns the class file URL into the URL of its package directory by cutting off
                // the file name. Example: .../de/x/Foo.class becomes .../de/x/, which then serves
                // static content for this context.
                String baseClassName = baseClass.getSimpleName() + ".class";
                URL virtualBase = baseClass.getResource(baseClassName);

                // If the class file is not found as a resource, the context gets no base resource
                // and deployment continues.
                if (virtualBase != null) {
                    StringBuilder sb = new StringBuilder(virtualBase.toString());
                    sb.delete(sb.length() - baseClassName.length(), sb.length());
                    virtualBase = new URL(sb.toString());

                    // A base that cannot be resolved or does not exist aborts deployment through
                    // the IOException handler below.
                    try (/* @formatter:off */ Resource base = Resource.newResource(virtualBase); /* @formatter:on */) {
                        //@formatter:off
                        if (null == base) throw new IOException(String.format("'%s' could not be resolved to a valid base path.", virtualBase));
                        if (!base.exists()) throw new IOException(String.format("'%s' does not exist.", virtualBase));
                        //@formatter:on

                        contextHandler.setBaseResource(base);
                    }
                }
            }
            // Attributes are copied onto the handler before it starts, so they are present when
            // the context starts.
            if (null != contextAttrs) {
                for (Map.Entry<String, Object> entry : contextAttrs.entrySet()) {
                    contextHandler.setAttribute(entry.getKey(), entry.getValue());
                }
            }
        } catch (final IOException ioe) {
            throw new ServletDeploymentException(ioe);
        }

        // The context path always starts with '/': 'com/app' becomes '/com/app', while '/com/app/'
        // already gives '/com/app'.
        if (nonTermContext.startsWith("/")) {
            contextHandler.setContextPath(nonTermContext);
        } else {
            contextHandler.setContextPath("/" + nonTermContext);
        }

        if (null == urlMapping) {
            /*
             * The default URL mapping that sends all calls within the context
             * to the servlet.
             */
            urlMapping = "/";
        }

        // The listener calls servletDeployed with this mapping when the context starts and
        // servletUndeployed when it stops, so the servlet learns of both through the context
        // lifecycle.
        contextHandler.addEventListener(new DynamicServletListener(servlet, urlMapping));

        // The holder wraps the given instance, so that same object handles requests; init
        // parameters and the name from getServletName are set before the holder is added.
        final ServletHolder servletHolder = new ServletHolder(servlet);
        if (null != initParams) {
            for (Map.Entry<String, String> entry : initParams.entrySet()) {
                servletHolder.setInitParameter(entry.getKey(), entry.getValue());
            }
        }
        servletHolder.setName(servletName);

        contextHandler.addServlet(servletHolder, urlMapping);
        // Each context gets its own session handler, so sessions are not shared between deployed
        // servlets.
        contextHandler.setSessionHandler(new SessionHandler());

        // Adding, starting and recording happen under this object's monitor, as in undeployWebApp,
        // so the collection and the map change together.
        synchronized (this) {
            contexts.addHandler(contextHandler);
            try {
                contextHandler.start();
            } catch (final Exception e) {
                // On a failed start the handler is taken out again and nothing is recorded,
                // leaving the service as it was before the call.
                contexts.removeHandler(contextHandler);

                String msg = "An unspecified exception occurred when starting the context handler for the servlet '%s' (context '%s').";
                msg = String.format(msg, servletName, hierarchicalContext);
                throw new ServletDeploymentException(msg, e);
            }

            // Recorded only after a successful start. The key uses hierarchicalContext exactly as
            // passed, so undeploying needs the same string: 'app' and 'app/' are different keys.
            handlers.put(Pair.<String, String>pair(hierarchicalContext, servletName), contextHandler);
        }

        return ret;
    }

    /**
     * @see ServletService#undeployWebApp(String,
     *      String)
     */
    @Override
    public void undeployWebApp(String hierarchicalContext, String servletName) throws ServletDeploymentException {
        // Looks up the same exact pair used in deployWebApp; an unknown pair raises
        // ServletDeploymentException without changing anything.
        Pair<String, String> pair = Pair.<String, String>pair(hierarchicalContext, servletName);
        Handler handler;

        synchronized (this) {
            handler = handlers.remove(pair);
            if (handler == null) {
                String msg = "The servlet '%s' (context '%s') is not deployed to this servlet service. Is all the data for the web application provided?";
                msg = String.format(msg, servletName, hierarchicalContext);
                throw new ServletDeploymentException(msg);
            }

            // Removal from the map and from the collection happens under the lock; stopping the
            // handler happens outside it.
            contexts.removeHandler(handler);
        }

        try {
            // If stop fails, the exception is reported while the handler stays unregistered, so a
            // repeated call finds no entry.
            handler.stop();
        } catch (final Exception e) {
            String msg = "An unspecified exception occurred when stopping the context handler for the servlet '%s' (context '%s').";
            msg = String.format(msg, servletName, hierarchicalContext);
            throw new ServletDeploymentException(msg, e);
        }
    }
}
