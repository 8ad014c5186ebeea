package de.bellero.adept2.applications;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.GlobalProperties;
import de.bellero.adept2.base.security.AuthenticationException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.sessionmanagement.ClientSessionFactory;
import de.bellero.adept2.base.sessionmanagement.RichAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.client.ClientService;
import de.bellero.adept2.core.registry.BelleRoPlatform;
import de.bellero.adept2.model.common.LicenceInformation;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.JavaVersion;
import de.bellero.adept2.util.RequiredJavaVersion;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.Version;
import de.bellero.adept2.util.i18n.Utf8ResourceBundleControl;
import de.bellero.adept2.util.types.Pair;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.management.ManagementFactory;
import java.lang.reflect.UndeclaredThrowableException;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.configuration2.Configuration;

/**
 * Static helpers for console launchers. Output goes to System.out, with hints and warnings on
 * System.err.
 */
public class ConsoleTools {

    /** Shared reader for System.in, kept so that bytes it has already buffered are not lost between calls. */
    private static Reader stdinReader;

    /** The stream the shared reader reads; a new reader is made when System.in has been replaced. */
    private static InputStream stdin;

    /**
     * Prints the description and release information of a program.
     * 
     * @param productName
     *            The name of the product.
     * @param bootstrapClass
     *            Needed for reading the correct release information.
     * @return The read company name.
     */
    public static String printProductInformation(String productName, Class<?> bootstrapClass) {
        String baseName = "GlobalNames";
        ResourceBundle bundle;
        // Java 9 and later read properties bundles as UTF-8. Older versions read them as
        // ISO-8859-1, so the UTF-8 control keeps non-ASCII text intact there.
        if (JavaVersion.getCurrent().satisfiesMinimumVersion("1.9")) {
            bundle = ResourceBundle.getBundle(baseName);
        } else {
            bundle = ResourceBundle.getBundle(baseName, new Utf8ResourceBundleControl());
        }
        // getString throws MissingResourceException when the bundle lacks this key.
        String ret = bundle.getString("CompanyName");

        String printName = productName;
        // The company prefix is added only when it is not already part of the name. For a company
        // "C", "Server" prints as "C Server", while "C Server" is left unchanged.
        if (!printName.contains(ret)) {
            printName = String.format("%s %s", ret, productName);
        }

        System.out.println(printName);

        Pair<String, Boolean> version = Version.getVersionInformation(bootstrapClass);

        System.out.println("Release: " + version.getFirst());
        System.out.println(JavaVersion.getCurrent());
        // The pre-release banner goes to System.err so it stands out from the normal output.
        if (version.getSecond().booleanValue())
            System.err.println("*****  This is a pre-release.  *****");
        System.out.println();
        return ret;
    }

    /**
     * Does the same as "checkJava(String)", but exits the current JVM when the Java version is incompatible with the
     * current version of BelleRo.
     * 
     * @param productName
     *            The name of the BelleRo Product. Only needed for printing the product name in the message, may also
     *            be the name of the product with a specific version, etc.
     * @see de.bellero.adept2.applications.ConsoleTools#checkJava(String)
     */
    public static void checkJavaAndExit(String productName) {
        // Only a non-null result, currently -1, exits the JVM. Null means the version is
        // acceptable and startup continues.
        Integer check = checkJava(productName);
        if (null != check)
            System.exit(check);
    }

    /**
     * Checks the current Java version and the coherence to the BelleRo product. If the Java version is not
     * compatible, a message will be printed to System.out, writes a hint into System.err when the Java version is not
     * optimal, and returns -1 for exiting the JVM respectively. Otherwise null is returned.
     * 
     * @param productName
     *            The name of the BelleRo Product. Only needed for printing the product name in the message, may also
     *            be the name of the product with a specific version, etc.
     * @return {@code -1} - when the Java Version is incompatible with the run-time environment. <br>
     *         {@code null} - otherwise. <br>
     *         <br>
     *         Messages are written to System.out or System.err.
     */
    public static Integer checkJava(String productName) {
        Integer ret = null;
        // Check Java Version
        Pair<Boolean, String> result = RequiredJavaVersion.checkJavaProduct(productName);
        Boolean fail = result.getFirst();
        String msg = result.getSecond();
        // Nothing is printed without a message, whatever the flag. A failure prints to System.out
        // and returns -1, while a non-failure message is only a hint on System.err. A null flag is
        // treated like no result.
        if (Boolean.TRUE.equals(fail) && msg != null) {
            System.out.println(msg);
            ret = -1;
        } else if (Boolean.FALSE.equals(fail) && msg != null) {
            System.err.println(msg);
        }
        return ret;
    }

    /**
     * Tries to acquire a {@link de.bellero.adept2.core.client.ClientService ClientService} and reads the
     * {@link LicenceInformation} from the licence manager.
     * 
     * @param platform
     *            The {@link BelleRoPlatform} providing the client service and the configuration.
     * @return The licence information acquired via the licence manager.
     */
    public static LicenceInformation retrieveAndPrintLicenceInformation(BelleRoPlatform platform) {
        // Returns null if the services cannot be acquired. The error is printed, not thrown.
        LicenceInformation ret = null;
        try {
            ret = retrieveAndPrintLicenceInformation(platform.getClientService(), platform.getRootConfiguration());
        } catch (AbortServiceException ex) {
            System.out.println("Could not acquire needed services to retrieve licence information.");
            ex.printStackTrace();
        }
        return ret;
    }

    /**
     * Tries to acquire a {@link de.bellero.adept2.core.client.ClientService ClientService} and reads the
     * {@link LicenceInformation} from the licence manager.
     * 
     * @param service
     *            The {@link ClientService} to use.
     * @param configuration
     *            The configuration to read the needed values to authenticate properly from.
     * @return The licence information acquired via the licence manager.
     */
    public static LicenceInformation retrieveAndPrintLicenceInformation(ClientService service,
            Configuration configuration) {
        LicenceInformation ret = null;
        boolean authenticated = false;
        try {
            RichAgent[] agents = service.getAuthenticatedAgents();
            // Authenticates only when no agents are set yet. The flag makes the finally block log
            // off only the session opened here, leaving an existing login untouched.
            if (null == agents || 0 >= agents.length) {
                ClientSessionFactory sessionFactory = service.getAuthentication().authenticate(
                        configuration.getString("ServiceAuthUserName"),
                        configuration.getLong("ServiceAuthOrgPosID"),
                        ConfigurationTools.parsePassword(configuration, "ServiceAuthPassword"));
                service.setAuthenticatedAgents(sessionFactory);
                authenticated = true;
            }

            // The parameterless call is tried first. An UndeclaredThrowableException is taken to
            // mean an older licence manager, which is then asked again with the explicit session
            // token.
            try {
                ret = service.getLicenceManager().getLicenceInformation();
            } catch (UndeclaredThrowableException ute) {
                // Old licence manager.
                String msg;
                msg = "Your licence manager uses the old licence model. Please update the server and the licence.";
                System.out.println(msg);
                SessionToken session = service.getSessionToken();
                ret = service.getLicenceManager().getLicenceInformation(session);
            }

            printLicenceInformation(ret);
        } catch (AbortServiceException ex) {
            System.out.println("Could not acquire needed services to retrieve licence information.");
            ex.printStackTrace();
        } catch (AuthenticationException ex) {
            System.out.println("Could not authenticate to retrieve licence information.");
            ex.printStackTrace();
        } catch (DataSourceException ex) {
            System.out.println("Could not authenticate to retrieve licence information.");
            ex.printStackTrace();
        } catch (GeneralSecurityException ex) {
            System.out.println("Could not authenticate to retrieve licence information: "
                    + "The password could not be parsed; maybe it is not set.");
            ex.printStackTrace();
        } finally {
            if (authenticated) {
                service.logoff();
            }
        }

        // Null whenever one of the caught exceptions occurred.
        return ret;
    }

    /**
     * Prints the given {@link LicenceInformation} to System.out.
     * 
     * @param licInfo
     *            The information to print.
     */
    public static void printLicenceInformation(LicenceInformation licInfo) {
        // licInfo must not be null, since every getter is called without a check.
        StringBuilder sb = new StringBuilder();
        sb.append(StringTools.repeat("=", 79)).append('\n');
        sb.append(" Licence Information:").append('\n');
        sb.append("  - licensed to:    ").append(licInfo.getLicensee());
        sb.append(" (").append(licInfo.getCustomerID()).append(")\n");
        sb.append("  - distributed by: ").append(licInfo.getDistributorID()).append("\n");
        sb.append("  - licence ID:     ").append(licInfo.getLicenceID()).append('\n');
        sb.append("  - licensed for:   ").append(licInfo.getRelaseName());
        sb.append(" (").append(licInfo.getEdition()).append(')').append('\n');
        sb.append("  - licence type:   ").append(licInfo.getLicenceType()).append('\n');
        // The validity line appears only for time-limited licences, that is, when the end date is
        // non-null.
        if (licInfo.getTimeLimitEnd() != null) {
            // A new instance per call, because SimpleDateFormat is not thread-safe.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            sb.append("  - valid until:    ");
            sb.append(sdf.format(licInfo.getTimeLimitEnd()));
            sb.append('\n');
        }
        sb.append(StringTools.repeat("=", 79));
        System.out.println(sb.toString());
    }

    /**
     * Prints a message for a running server with cluster name, instance name and the required time.
     * 
     * @param registry
     *            Used for reading cluster and server names.
     * @param companyName
     *            The name of the company to show up in the output line.
     * @param productName
     *            The name of the product to show up in the output line.
     * @param start
     *            The start time of the server. The elapsed time will be processed internally.
     */
    public static void printStartInformation(Registry registry, String companyName, String productName, long start) {
        String clustName = registry.getClusterName();
        String instName = registry.getInstanceName();
        // The message format already puts "/" before the instance name. Stripping one leading
        // slash avoids output like "/cluster//inst".
        if (instName.startsWith("/"))
            instName = instName.substring(1);
        printStartInformation(companyName, productName, clustName, instName, start);
    }

    /**
     * Prints a message for a running server with cluster name, instance name and the required time.
     * 
     * @param companyName
     *            The name of the company to show up in the output line.
     * @param productName
     *            The name of the product to show up in the output line.
     * @param clustName
     *            The name of the cluster where the instance runs.
     * @param instName
     *            The name of the running instance.
     * @param start
     *            The start time of the server. The elapsed time will be processed internally.
     */
    public static void printStartInformation(String companyName, String productName, String clustName,
            String instName, long start) {
        // The runtime name is typically "pid@host", but this is not guaranteed. If the part before
        // "@" is empty, the PID text is left out.
        String pid = ManagementFactory.getRuntimeMXBean().getName().split("@")[0];
        String pidString = "";
        if (StringTools.hasValue(pid)) {
            pidString = String.format("(PID: %s) ", pid);
        }
        String msg = "%s %s '/%s/%s' %sstarted in %,.3f seconds.";
        // start must come from System.nanoTime(), not currentTimeMillis. For example,
        // 2,500,000,000 ns prints as "2.500 seconds". The "," flag adds locale grouping, as in
        // "1,234.567".
        msg = String.format(msg, companyName, productName, clustName, instName, pidString, (float)(System.nanoTime() - start) / 1000000000);
        System.out.println(msg);
    }

    /**
     * Prints a message for a started program with company name, product name and the required time.
     * 
     * @param companyName
     *            The name of the company to show up in the output line.
     * @param productName
     *            The name of the product to show up in the output line.
     * @param start
     *            The start time of the server. The elapsed time will be processed internally.
     */
    public static void printStartInformation(String companyName, String productName, long start) {
        String msg = "%s %s started in %,.3f seconds.";
        // Same rule as above: start is a System.nanoTime() value, and the difference is converted
        // to seconds with three decimals.
        msg = String.format(msg, companyName, productName, (float)(System.nanoTime() - start) / 1000000000);
        System.out.println(msg);
    }

    /**
     * Reads the next line from System.in, as {@link java.io.BufferedReader} does, but in a non-blocking manner.
     * 
     * @param stop
     *            A boolean value set to <code>true</code> to stop this method immediately and return {@code null}.
     * @return The read line without the line separator; or {@code null}, when the stop parameter has been used
     *         to terminate or the end of the stream has been reached.
     * @throws IOException
     *             Thrown by reading the stream ({@link System#in System.in}).
     */
    public static String nonBlockingReadLine(AtomicBoolean stop) throws IOException {
        // Stays null unless a line separator is read. A final line ended only by end of stream is
        // therefore not returned.
        String ret = null;
        
        StringBuilder sb = new StringBuilder();
        // The reader is not closed, because closing it would close System.in.
        if (System.in != stdin) {
            stdin = System.in;
            stdinReader = new InputStreamReader(stdin, Charset.defaultCharset());
        }
        Reader reader = stdinReader;
        
        // The platform separator is one or two characters long. The matching below handles both
        // cases.
        String eolChar = System.lineSeparator();
        
        /*
         * Detect the EOL (end of line). Linux and OSX use LF (10). Windows uses CRLF (13, 10). Old MacOS used CR (13).
         */
        boolean eol = false; // End of line or end of stream flag.
        boolean eol1 = false; // First character of newline (Windows).
        int read;
        // The loop ends on stop, line end, end of stream or interrupt. A check of stop happens at
        // least every 250 ms.
        while (!stop.get() && !eol && !Thread.interrupted()) {
            // ready() is checked first so that read() never blocks. Without pending input, the
            // loop sleeps and polls again.
            if (reader.ready()) {
                read = reader.read();
                if (-1 == read) {
                    // End of stream.
                    eol = true;
                } else if ((!eol1 && read == eolChar.charAt(0)) || (eol1 && read == eolChar.charAt(1))) {
                    // Either the first (or only) character of the line separator string has been read,
                    // OR
                    // the first character has been read before ('eol1' is true) and this is the second character
                    // of a multi-char line separator string (Windows-style).
                    if (1 < eolChar.length() && (!eol1 || read != eolChar.charAt(1))) {
                        // This is the first character of a multi-char line separator string; keep it in the buffer
                        // in case the second character does not follow.
                        eol1 = true;
                        // If the separator's second character does not follow, this first
                        // character stays in the line as ordinary text.
                        sb.append((char) read);
                    } else {
                        // End of line: single-char separator or the second char of a multi-char separator.
                        eol = true;
                        // First char of the line separator is in the buffer, needs to be removed.
                        if (eol1)
                            sb.deleteCharAt(sb.length() - 1);
                        // On Windows, "ab\r\n" yields "ab", and "a\rb\r\n" yields "a\rb".
                        ret = sb.toString();
                    }
                } else {
                    // Some other char has been read.
                    sb.append((char) read);
                    // Reset the boolean value for the eol test.
                    eol1 = false;
                }
            } else {
                try {
                    Thread.sleep(250);
                } catch (InterruptedException ie) {
                    // Restores the interrupt flag so the loop condition sees it and ends the loop.
                    Thread.currentThread().interrupt();
                }
            }
        }
        return ret;
    }
    
    /**
     * Hint for the user that on Windows consoles, typed characters won't be visible
     * until the *whole line* has been entered.
     *
     * @param nonBlockingRead Whether char-by-char interactively reading is activated.
     */
    public static void printNoEchoHint(boolean nonBlockingRead) {
        
        // Lower-casing with Locale.ENGLISH avoids locale-specific case mapping, such as the
        // Turkish dotless i, breaking the "windows" match.
        if(nonBlockingRead
        && GlobalProperties.getOsName().toLowerCase(Locale.ENGLISH).contains("windows")) {
            String msg = "Note that input characters will not be shown before a complete line has been entered.";
            System.out.println();
            System.out.println(msg);
        }
    }
    
}
