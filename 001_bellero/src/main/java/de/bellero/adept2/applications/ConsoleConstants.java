package de.bellero.adept2.applications;

/**
 * Property names read from configuration. The strings themselves are the lookup keys, so changing
 * one breaks existing configuration files.
 */
public class ConsoleConstants {
	
	public static final String CONF_MAIN_COMMUNICATION_SERVICE ="arflow.conf.MainCommunicationService";
	public static final String CONF_HOST ="arflow.conf.Host";
	public static final String CONF_PORT ="arflow.conf.Port";
	
	/**
	 * Name of the property controlling whether console input is echoed.
	 */
	public static final String ECHO_INPUT_STREAM = "arflow.console.echoInputStream";
    
    /**
     * Name of the property holding the key for shutting down the server remotely.
     */
    public static final String REMOTE_SHUTDOWN_KEY = "arflow.servercontrol.shutdownkey";
}
