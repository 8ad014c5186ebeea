package de.bellero.adept2.base.licensing.defaultimplementation;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.dbaccess.JDBCDataSource;
import de.bellero.adept2.base.licensing.ActivationData;
import de.bellero.adept2.base.licensing.InvalidLicenceException;
import de.bellero.adept2.base.licensing.LicenceManager;
import de.bellero.adept2.base.mailservice.MailService;
import de.bellero.adept2.base.security.AuthenticationException;
import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.base.service.AbstractAuthenticatedService;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.common.LicenceConstants;
import de.bellero.adept2.model.common.LicenceInformation;
import de.bellero.adept2.model.common.defaultimplementation.DefaultLicenceInformation;
import de.bellero.adept2.model.mail.EmailResult;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.FileTools;
import de.bellero.adept2.util.SecurityTools;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.types.SerialisableTriple;
import de.bellero.adept2.util.types.Triple;
import de.bellero.adept2.util.xml.XMLFormatException;
import de.bellero.adept2.util.xml.XMLHelperTools;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.sql.SQLException;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.time.temporal.Temporal;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.transform.TransformerException;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.apache.commons.configuration2.Configuration;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Default implementation of the licence manager.
 *
 *
 */
@ConfigurationDescription(properties = {
@Property(name=DefaultLicenceManager.CONF_LICENCE_BASE64, description="The licence XML as UTF-8 string which is Base64-encoded. "
	+ "If this is set, it will be used before the licence from the classpath."),
@Property(name=DefaultLicenceManager.CONF_ACTIVATION_DATA_BASE64, description="The licence activation "
	+ "data XML as UTF-8 string which is Base64-encdoded. "
	+ "If this is set, it will be used before the activation data from the classpath.")
})
public class DefaultLicenceManager extends AbstractAuthenticatedService implements LicenceManager {

    /**
     * The configuration key for the XML licence as UTF-8 string which is Base64-encoded. If this is set, it will be used before the licence from the
     * classpath. The value is a string.
     */
    public final static String CONF_LICENCE_BASE64 = "LicenceBase64";

    /**
     * The configuration key for the XML activation data as UTF-8 string which is Base64-encoded. If this is set, it will be used before the activation
     * data from the classpath. The value is a string.
     */
    public final static String CONF_ACTIVATION_DATA_BASE64 = "ActivationDataBase64";

    /**
     * Number of minutes to wait when an activation violation has occurred (default 60).
     */
    protected final static Duration INVALID_ACTIVATION_GRACE_MINUTES = Duration.ofMinutes( 60L );

    /**
     * The date+time of the last transaction limit violation or null if there is none.
     */
    private volatile LocalDateTime lastTransactionLimitViolation;

    /**
     * The date+time when the grace period ends or null if no grace period is running.
     */
    private volatile LocalDateTime gracePeriodEnd;

    /**
     * The date of the last activation.
     */
    private volatile LocalDate lastActivation;

    /**
     * Mapping from database tables to ordinals.
     */
    protected final static int DB_LICENCE = 1;

    /**
     * Mapping from database tables to ordinals.
     */
    protected final static int DB_ACTIVATION_DATA = 2;

    /**
     * Mapping from database tables to ordinals.
     */
    protected final static int DB_VIOLATIONS = 3;

    /**
     * Storage manager.
     */
    private DefaultLicenceStorage storage;

    /**
     * Switch to remember whether violation data has been created newly.
     */
    private boolean violationDataCreated;

    /**
     * Switch to remember whether violation data shall be updated.
     */
    private boolean updateViolationData;


    /**
     * The name of the root element holding the violations.
     */
    private static final String VIOLATIONS = "violations";

    /**
     * The name of the element holding the last activation date.
     */
    private static final String LAST_ACTIVATION = "lastActivation";

    /**
     * The name of the element holding the last transaction limit violation date+time.
     */
    private static final String LAST_TRANSACTION_LIMIT_VIOLATION = "lastTransactionLimitViolation";

    /**
     * The name of the element holding the date+time when the grace period ends.
     */
    private static final String GRACE_PERIOD_END = "gracePeriodEnd";

    /**
     * The XML public key for verification.
     */
    private final Key publicXMLKey;

    /**
     * Information about the currently valid licence. May be null if no licence has been set yet.
     */
    private LicenceInformation currentLicence;

    /**
     * The licence checker.
     */
    LicenceChecker licenceChecker;

    /**
     * Handler for activation data verification.
     */
    private DefaultActivationHandler activationHandler;

    /**
     * Service to be shutdown when licence violations occur.<br>
     * This is not set by default, but must be set from outside if wanted.<br>
     * May be null.
     */
    protected ADEPT2Service shutdownService;


    /**
     * Creates a new instance of the licence manager.
     *
     * @param  configuration  the configuration for the licence manager
     * @param  registry       the registry in which the licence manager is registered
     *
     * @throws AbortServiceException  if there are errors while starting the service
     */
    public DefaultLicenceManager(Configuration configuration, Registry registry) throws AbortServiceException {
        // The licence manager depends on a JDBC data source for storage and on the mail service
        // for violation notifications.
        super( configuration, registry, new String[] { "JDBCDataSource", "BaseMailService"}, new String[] {}, LicenceManager.class );

        // Both public keys are built before anything else, so a missing RSA algorithm or a bad key
        // aborts the service before any licence data is touched.
        try {
            // Prepare the public keys
            KeyFactory factory = SecurityTools.getRSAKeyFactoryInstance();
            // The XML key is kept in a field because readViolations later checks the violation XML
            // signatures with it.
            publicXMLKey = factory.generatePublic( new RSAPublicKeySpec( new BigInteger( MODULUS_XML ), new BigInteger( PUBLIC_EXPONENT ) ) );
            // The class key is used only here, for the class signature check.
            PublicKey publicClassKey = factory.generatePublic( new RSAPublicKeySpec( new BigInteger( MODULUS_CLASS ), new BigInteger( PUBLIC_EXPONENT ) ) );
            verifyClasses( publicClassKey );
        } catch( NoSuchAlgorithmException nsae ) {
            throw new AbortServiceException( "Cannot retrieve RSA key factory. Aborting.", nsae );
        } catch( InvalidKeySpecException ikse ) {
            throw new AbortServiceException( "Problems when creating the RSA key. Aborting.", ikse );
        }

        // The violations are reset without storing, because the storage manager is created later,
        // in init.
        resetViolations( false );
    }

    /**
     * Verifies the signatures of the classes important for loading the licence.
     *
     * @param   key                     the public RSA key for verification
     *
     * @throws  AbortServiceException   in case of any problems while reading or verifying the classes
     */
    private void verifyClasses( PublicKey key ) throws AbortServiceException {
        // Only these two classes are checked, and the check runs in the constructor before any
        // licence is read.
        String[] classes = {
                "de/bellero/adept2/base/licensing/defaultimplementation/LicenceLoader.class",
                "de/bellero/adept2/model/common/LicenceConstants.class"
        };
        // Each entry of this array holds the accepted signatures for the class at the same index
        // in classes, so both arrays must keep the same order and length.
        byte[][][] signatures = {
                // Signatures for LicenceLoader
                {{118, 90, -85, -46, 121, 53, -63, 41, 107, -36, -106, -103, -117, -38, 82, -14, -6,
                19, 76, -45, 37, 123, -118, 82, 6, -58, 31, 11, 17, -42, -44, 89, -93, 98, 20, 44, 45, 92, 55, 112, 33,
                51, -100, -10, -3, -11, 92, -47, 93, -19, 54, -61, -42, -102, 103, -84, 123, 27, 109, 48, -79, 126, 102,
                -79, 113, 42, -114, 68, 4, 107, -48, -17, 13, 87, 49, 92, 73, 104, -80, 126, 7, -63, -58, 19, 0, -124,
                -21, 117, -52, 35, -90, 4, 59, 79, 35, 15, 62, -73, 14, 61, 65, 28, 31, -113, -94, -52, 58, 108, -61,
                125, -42, 50, -91, 30, -57, 19, -111, 71, -79, 36, -10, -8, 43, -84, -53, -126, 29, 106, -82, -116, 88,
                31, -114, 100, 52, -128, -16, 43, -42, 42, -22, 16, -78, 44, -97, 65, -91, -125, 5, 46, 109, -91, 26,
                99, 53, 46, -127, 69, 68, 126, -45, -72, -21, 44, 22, -85, 57, -10, -113, -24, -15, -55, -57, -116, 106,
                -104, 18, 110, 85, 55, -51, 65, -98, 23, -65, -128, 50, 125, -70, 114, -10, 51, -125, -72, -26, -17,
                112, -97, 4, 13, 22, -33, 109, 85, -40, 78, -97, -118, -70, -52, 67, 82, -13, 36, 80, -84, -120, -9,
                116, -117, 25, 36, -118, 41, 8, -74, 123, 27, -38, -95, -94, -59, -21, 16, -63, 80, 57, -75, 98, 62,
                125, -58, 120, 76, 3, -124, -49, -58, -88, -19, -37, -94, -91, -6, 105, 117},
                // Signature 2 for LicenceLoader.class
                {65, 48, -27, 28, -63, -32, -21, -65, -14, 25, -105, 11, -66, -71, 25, 6, 58, -103, -88, 7, -110, -34,
                44, 48, -110, 52, -69, -64, 16, 33, -124, -38, -98, -91, -5, 10, -41, -34, -88, -38, 47, -67, 56, -79,
                -103, -24, -64, 44, -50, -53, 56, -80, -63, 83, -73, 111, -90, 115, -77, 4, -4, 66, 79, 56, 16, 33, 9,
                120, -124, 0, -93, 66, 106, -44, 65, 125, 92, -41, 8, -4, 50, 14, -25, 96, 92, -74, 106, 45, -97, -104,
                -95, -16, 55, 106, -26, -99, -8, -72, -64, 51, -57, 119, 16, -51, -86, 86, 108, -23, -9, -104, -26, -60,
                -33, -44, -42, 18, 96, -1, -55, 48, -1, 67, 18, -39, 8, -72, -80, 76, -86, -29, 104, 7, 20, 103, -126,
                26, -58, 86, -4, -10, -9, -72, 19, -4, 4, -31, 116, 92, -39, -97, -77, -1, 7, -73, 82, 48, -127, -78,
                110, 113, 84, -71, 40, 60, -105, -29, 96, -85, 126, -2, -70, 67, -21, 115, 105, 22, -78, 97, -111, 0,
                52, 78, -111, 97, -92, 64, -11, -47, 16, 97, -55, -35, 79, 101, -111, -73, -30, -61, 38, -22, -41, 63,
                -85, 86, -108, -42, 102, -73, -4, 110, 105, -41, 54, -69, 86, -123, 29, 109, -100, 65, -64, -61, 126,
                -54, -104, -77, 12, 22, 116, 90, 31, -52, 19, -91, -92, 48, 24, 120, -22, 51, 33, 91, -36, -116, -38,
                -98, -101, -79, -82, -110, 78, -20, -58, -38, 62, -28},
                // Signature 3 for LicenceLoader.class
                {67, 51, -22, 47, 104, 107, 57, -66, 33, -77, 58, -6, 112, -69, 69, -108, -117, 99, -57, 103, -39, 58,
                73, 33, -26, -62, -61, -55, 0, 110, 95, -94, -77, 68, -114, -74, 10, 27, 49, 8, 42, 54, -45, 67, 87,
                -85, 120, -31, -44, 71, 59, 92, 126, 18, 25, 27, 45, -60, -12, -83, -84, -48, 87, 79, -97, 75, -24, 92,
                -6, 50, -63, 22, -28, -14, -121, -59, 102, 27, -126, 62, -63, 42, -5, 102, -77, -47, -63, -14, -38, -52,
                34, -12, -35, -25, -49, -104, 37, -24, 86, 27, 115, -121, -25, -86, -24, -53, 43, 62, 117, 124, -84,
                103, 91, -65, -27, -85, -54, -22, 22, 63, 123, -38, 68, -13, -48, -91, -70, 30, -67, -60, -105, 83, 124,
                -110, -128, 3, 108, -44, 5, -123, 59, 27, 115, -2, 59, -49, 52, -55, 17, 97, 12, -108, -68, 82, -55,
                -92, 12, 12, -111, 124, 93, -84, 44, 37, -97, -78, -29, 58, 91, 19, 9, -62, -3, 3, -122, 100, 105, 122,
                42, -123, -6, -59, -26, 13, -46, -122, 13, -1, -86, 124, -42, -100, -99, -12, 68, -33, 68, -11, 70, 17,
                59, -103, -22, 2, 123, 81, -26, 91, 68, -27, 48, -30, 42, -128, -126, 112, 91, -49, -79, -127, -21, -30,
                18, 12, 33, 46, 58, -70, 16, -82, 75, -31, -31, 39, 123, 13, 34, -96, -62, 55, -44, 7, -67, -40, -47,
                -37, 15, -57, -61, 51, -13, -14, -39, 31, 61, 127},
                // Signature 4 for LicenceLoader.class
                {77, -50, -81, 72, -27, 33, 17, -31, -73, -8, 36, 98, 34, 92, -108, 99, 82, 60, 32, 22, -83, 10, -115,
                -34, -126, -93, 122, -57, -110, -28, -87, 29, 20, -31, 69, 78, 89, 105, 14, 101, -16, 93, -96, 100, -17,
                -18, 87, 54, 90, 35, 71, -70, 19, -116, -3, 114, -125, 112, 23, -128, -27, 73, 20, -109, 103, -49, 25,
                -115, 60, -23, 5, 71, 79, -93, 42, -119, -42, 109, -125, -81, -31, -71, 71, 61, 8, -81, -40, 38, -4, 74,
                -112, -118, 59, 91, -124, -61, -61, -30, -87, 104, -90, -14, -45, -94, -12, 55, -4, 111, -76, -35, 30,
                122, -70, -86, -128, -110, 122, -77, 117, -58, 7, -61, -9, -65, -4, 100, -59, 120, -127, 25, -33, 120,
                -61, 67, 17, 31, -53, -37, 112, -18, -61, -115, 73, -122, -58, 14, -33, -35, -79, 60, -93, -24, 108,
                -44, -72, 81, -36, 47, -51, 96, -14, 24, -109, -26, -74, 5, -103, 102, -38, -112, -45, -88, 29, -91, 83,
                -26, 116, -111, -106, 12, 45, -4, -122, -115, 121, 58, -3, -13, 80, -122, -118, -28, -18, -59, -80, -56,
                -17, 92, 100, -14, -76, -106, -20, -21, -101, 66, 16, -27, -12, -95, -30, -88, 81, 122, -61, 75, 63, 48,
                15, -60, -70, 12, -22, 34, 82, 42, 77, 56, -107, 86, -87, -74, -5, -86, 84, -101, -128, -32, -57, -99,
                34, 46, -65, -39, -3, -124, 52, 105, 88, -117, -37, -57, 108, 24, 31, -49},
                // Signature 5 for LicenceLoader.class
                {113, -10, -82, -121, 111, 19, -99, 100, 84, -4, 81, -59, 20, -82, 124, 54, -74, -56, -25, 60, 101, -98,
                76, 6, -99, 3, 45, -85, -123, -33, -101, 70, 9, -19, -44, 84, -113, -30, -114, 82, 80, 111, 5, -82,
                -123, -64, 89, -85, -65, -60, 126, 26, -115, 43, -28, -50, 50, 89, -80, -72, 57, 59, -120, -32, 56, 53,
                64, 57, 74, 119, 116, 34, -123, -10, -111, 107, 113, 111, 87, 88, 119, -125, 62, -105, -93, -13, 49,
                -84, 42, 13, -84, -69, 106, 30, -62, 14, 12, -45, 66, -77, 79, 80, 19, -83, 33, -25, -55, -1, -88, 99,
                -14, -100, -39, 104, -21, -70, -98, -84, -55, 116, -69, -19, -30, 11, -94, -29, -103, 79, -110, 39, 73,
                -103, -50, 95, -81, 91, 56, 122, 103, -98, 40, -115, 55, 78, -14, -45, 117, -21, 105, 62, -76, -26, 2,
                -72, 64, -41, -98, -29, 24, 113, 45, 108, -30, 28, 42, -49, 96, 89, -57, 89, 27, -43, -121, -21, -13,
                65, -39, -109, -11, -77, -77, -128, -128, 120, 91, -40, -113, -121, -4, 55, -56, -48, 54, -83, -13, 43,
                24, -8, -19, -73, -74, 47, -6, -41, 42, 42, 117, 53, 33, -32, -28, -122, -43, -44, -93, 105, 62, 74, 37,
                -16, -43, -36, 42, -127, -75, 8, 92, 88, 19, -2, -60, 26, -17, 1, -120, 23, -100, -103, -2, 12, 43, -28,
                -34, 77, 13, -86, -8, -36, -40, 106, 45, 54, 81, 6, -6, 106},
                // Signature 6 for LicenceLoader.class
                {77, 51, 45, -19, 7, 94, -51, 88, 111, 51, 83, -7, -42, 84, -61, 79, -117, 95, -1, 34, -40, 54, -33,
                -97, 55, 15, 68, -51, 82, -120, 76, -119, -23, -125, 68, -40, -86, -83, -16, 7, 91, 52, 41, 104, 27,
                -125, -106, 127, 58, -95, -16, -102, -72, -8, -100, 40, 52, 62, -120, -108, -62, 4, 55, -73, -27, -106,
                12, -91, 34, 18, 8, 96, -53, -1, -90, -49, 93, 17, 101, -13, 119, -28, 37, 44, -69, 25, -110, 122, -19,
                99, 0, 59, 74, -123, -72, -24, -51, 113, 10, 35, 66, -9, 51, 4, -40, 45, 88, -5, 40, -68, 121, -51, 103,
                -28, 13, -111, -53, 101, -35, -61, 9, -58, -103, -19, -103, -69, 71, -9, 13, -34, -4, 97, -84, -10, 56,
                67, 2, -128, -16, -40, 21, 20, -9, 115, -41, -99, 105, 89, -12, 19, 31, 73, 16, -96, -93, 117, 109, 53,
                -98, -108, -48, 6, 120, -20, 92, 52, -1, 125, 106, -28, 20, -64, 65, -2, 3, 76, 14, 16, 28, 38, -97,
                118, -10, 12, -11, -48, 106, 56, -14, -3, -100, 15, -97, -1, 27, -70, -69, 44, 123, 20, -106, -4, -90,
                114, -10, -68, 33, -120, 87, 12, -121, -61, 26, 108, -60, -6, 99, 121, -44, -116, -3, -102, 33, -87,
                -56, -86, 74, 76, 36, -34, -79, -11, -31, -101, 114, 114, 46, 107, 4, 106, 37, 77, -58, 100, -1, 79,
                -101, -73, 48, 51, -104, -1, -64, 60, -75, 30}},
                // Signatures for LicenceConstants
                // Signature 1 for LicenceConstants.class
                {{36, -101, -81, 115, 49, -56, -108, -16, 41, -83, 83, -69, 113, -17, 62, 122, 104, 85, -91, -30, 96,
                -95, 99, -77, 114, -22, 64, 16, 8, -106, 31, 124, 34, -104, -97, 62, -80, -74, -15, 120, -76, -1, 14,
                -100, 122, 113, -21, -42, -48, 114, 96, -49, 67, -52, 52, -28, 13, -20, -67, -79, -57, 33, -101, -100,
                -60, 72, 120, 81, 125, 45, -60, -90, 110, 62, -83, 72, 93, -50, 34, 123, -128, 12, -82, 20, 118, 115,
                -118, 71, 18, 35, -126, -43, 88, -57, 21, -123, -126, 43, 120, 96, -62, -43, -50, -123, -70, -28, 7, 45,
                48, -11, -75, -48, 118, 83, 62, 89, 31, 53, 37, -79, -20, 118, -14, 5, 82, 35, -51, -87, -17, 41, 63,
                77, 93, 76, -29, -55, -87, 30, -75, 42, 22, 109, -18, 85, 22, -50, -22, 79, -25, 57, -85, -124, -78,
                -23, 74, 102, 40, 99, 66, 118, -116, 59, 73, 24, 85, 48, 89, 110, 23, -114, 90, -71, -28, -92, 94, 85,
                97, -48, -117, -8, 96, 67, -117, 49, -23, 109, 54, -46, 89, -17, 117, -69, 20, -23, 107, -63, 52, -79,
                68, 32, 54, -43, -42, -94, -19, 115, 105, -121, 28, 9, 19, 101, -98, -89, -105, -64, -7, 104, 80, -4,
                -40, -125, -8, 71, -124, -87, -107, -57, -37, -112, 72, 103, -81, -70, -109, -124, 60, 90, 92, -10, 52,
                -112, 55, -110, 65, 115, 120, 45, -9, 36, -65, 41, 34, 105, -14, 117},
                // Signature 2 for LicenceConstants.class
                {31, -103, 18, -105, -94, -92, 39, 83, 12, -41, -88, -31, 105, -107, -76, 97, -18, -117, 48, 19, 114,
                75, 69, 127, 55, 99, -109, -80, 34, 55, -21, -20, 106, -128, 32, -15, -69, 106, 59, 20, 126, -114, -48,
                98, 36, 97, 108, -53, 42, -100, 41, 118, -105, 47, -74, -14, 98, 112, 109, -54, 97, -123, -96, 46, 95,
                23, 76, 15, 60, -17, -47, 43, 107, -3, -32, 22, 106, -73, 124, 118, -66, -34, -2, -105, -37, 117, -63,
                -9, 107, -115, -86, 86, 21, 48, 66, -32, -22, 100, -40, 62, 98, -10, 78, -39, -86, 95, 120, -9, 76, 122,
                -93, -60, 52, -21, 127, -38, 75, -34, 73, -39, -40, 121, 107, 113, -60, -1, 65, 21, -28, -121, -53,
                -127, -57, 72, 62, -57, -57, -52, -7, -80, 31, -105, 116, -97, 32, 39, 92, -101, -125, -55, -63, -49,
                -41, 107, 58, 21, 79, -26, 43, -117, 78, -127, 42, -50, 42, 116, -26, 123, -12, 11, 18, -107, -43, -76,
                -27, 115, -50, 44, -36, -53, -112, 75, -123, 88, 64, -100, -107, 57, 121, 67, -50, 70, -64, 44, 73, 52,
                -9, -27, -10, 120, 96, -120, -39, -76, -38, 88, -63, -90, -126, 106, 41, 48, -117, -58, 33, 42, -74, 0,
                -108, -53, -17, -12, 114, 112, 12, 8, -2, -91, 103, -24, 3, 84, -114, -61, -83, -36, 42, 54, 63, 96, 80,
                -84, -86, 16, 19, 38, 105, 104, 27, 78, -31, -39, -7, -98, 120, -25},
                // Signature 3 for LicenceConstants.class
                {98, 78, -6, -38, -100, -23, 64, -80, 110, -70, -122, -50, 40, 79, 77, -46, -4, -2, 97, -110, 123, 127,
                26, 44, -64, -30, -117, -94, 89, 2, -63, 110, -109, 104, 105, -108, 104, 102, -96, 19, 4, -99, 3, 70,
                34, 59, 35, 35, -50, -56, -96, -72, -74, 45, 94, 108, -85, 63, 40, -99, 11, 125, -15, 104, 46, -27, -74,
                69, -112, -24, -19, 60, -47, -5, -62, 99, -15, 3, 62, 4, 94, 16, -15, -93, -83, -70, -18, -91, 124, -11,
                62, -22, -116, -58, -121, -77, 95, -115, -124, -85, 9, -57, 59, -88, 9, 114, -14, -90, -80, 84, 28, 14,
                23, -97, -52, -117, -107, 125, 74, -126, -87, -16, 33, 79, -51, 2, -80, -97, -86, -93, -56, -34, -17,
                35, -32, 51, 84, 78, 119, -65, -73, 51, -81, -100, -72, -18, -24, -109, -125, 72, -97, -73, -82, 122,
                -121, -6, -124, -4, 7, -76, -107, 117, 102, -56, 5, 114, -93, -121, -21, -71, -43, 126, 23, 119, -16,
                -119, 7, -96, 0, 37, -64, -122, 34, -41, -29, -123, 84, -13, 52, -124, 21, -49, 91, 78, 12, -72, 16,
                -110, 77, -102, 12, -114, 36, 11, 83, -74, -123, -7, 93, 49, 110, -11, -72, -113, -86, -8, 42, -48, 75,
                -105, 15, 3, 16, -110, 40, 14, 78, 14, 11, -80, -59, 90, 13, 117, 82, -103, -75, 114, 123, 117, 116,
                123, 109, 67, -64, -12, 28, -51, -74, 42, 91, 87, 62, 92, 39, 17},
                // Signature 4 for LicenceConstants.class
                {23, -24, -49, -123, 55, 58, 20, -35, -116, -111, -33, -124, 64, -69, 8, -35, -76, 45, -109, 57, -126,
                2, -107, 114, -51, 37, -1, -1, 122, -98, -123, 84, 71, 1, -111, -9, -51, -21, 74, -48, -120, -30, 9,
                -126, -5, -96, -30, 103, 76, -71, -112, 52, 98, 47, -66, 107, 21, -105, 7, -49, -101, 57, 54, 125, 83,
                -128, 15, 108, -63, 11, 23, 49, 22, 69, -1, 25, -79, -80, -84, -10, 93, 63, -90, 19, 50, -86, 110, 95,
                -89, -42, -91, -29, 23, 72, 14, 22, 28, -19, 116, 119, -29, -56, 27, -68, 103, -40, 34, -48, 76, -73,
                40, 100, -128, 70, 1, 77, -4, 95, -116, 124, -70, -117, -64, 122, -118, 23, 16, -75, 73, 58, 31, 124,
                -45, -99, 48, 27, -16, 9, -90, -22, -90, -77, -22, -95, -127, -90, -29, 117, 85, 8, 42, -113, -64, -82,
                69, 16, -102, -64, 49, -120, 101, 21, -33, -72, 85, 15, 84, -22, -78, 50, 72, -72, -108, -125, 60, -35,
                31, -77, -42, -18, 0, 13, -119, -56, -55, -73, 95, 35, 73, -7, -81, 46, 34, 113, -97, -110, 45, -22,
                -68, 11, 21, 69, -68, -1, 39, 118, -53, 63, 112, -41, -65, -31, 92, 107, 90, -52, -115, -3, -3, -85,
                -55, -6, -110, -20, 1, -40, -100, 108, -74, -42, -103, 93, -59, -75, -74, -35, -4, 126, -99, -104, 69,
                -82, -42, 11, -4, -36, -35, -55, 49, -14, -102, -75, 108, -88, 23, -65}}};

        // This holds the last SignatureException seen, if any, so it can become the cause of the
        // abort.
        Exception exception = null;
        // read classes
        int i = 0;
        // The index i is declared outside the loop because a check after the loop reads it. If i
        // reaches classes.length, every class was verified.
        for (; classes.length>i; i++) {
            InputStream cls = getClass().getClassLoader().getResourceAsStream(classes[i]);
            // read out the stream
            BufferedInputStream buf = new BufferedInputStream(cls);
            byte[] clazz;
            try {
                // The whole class file is read into one array sized from available().
                clazz = new byte[buf.available()];
                buf.read(clazz);
            } catch (IOException ioe) {
                String msg = "Could not read from stream containing important class to be verified. "
                        + "Aborting, since the class cannot be verified.";
                throw new AbortServiceException(msg, ioe);
            } finally {
                try {
                    buf.close();
                } catch (IOException ioe) {
                    if (logger.isLoggable(Level.FINEST)) {
                        String msg = "Could not close stream containing important class to be verified. This can be ignored, the stream remains unclosed.";
                        logger.log(Level.FINEST, msg, ioe);
                    }
                }
            }
            // verify the class' signatures
            try {
                // A fresh Signature instance is used for each class, initialised with the class
                // key.
                Signature sign = SecurityTools.getCommonSignatureInstance();
                sign.initVerify(key);
                boolean verified = false;
                // A class is accepted as soon as any one of its signatures verifies.
                for (int j=0; signatures[i].length>j; j++) {
                    try {
                        // A successful verify call resets the Signature object to its state just
                        // after initVerify, so the class bytes must be fed in again before each
                        // attempt.
                        sign.update(clazz);
                        if (sign.verify(signatures[i][j])) {
                            verified = true;
                            break;
                        }
                    } catch (SignatureException se) {
                        if (logger.isLoggable(Level.FINER)) {
                            String msg = "Could not verify signature for important class. Trying the next signature.";
                            logger.log(Level.FINER, msg, se);
                        }
                        // A signature that throws is treated like one that does not match, and the
                        // next one is tried.
                        exception = se;
                    }
                }
                // The first class that matches none of its signatures ends the loop, leaving i
                // below classes.length.
                if (!verified) {
                    break;
                }
            } catch (NoSuchAlgorithmException nsae) {
                String msg = "Could not load algorithm for verifying important class. Aborting.";
                throw new AbortServiceException(msg, nsae);
            } catch (InvalidKeyException ike) {
                String msg = "Could not load key for verifying important class. Aborting.";
                throw new AbortServiceException(msg, ike);
            }
        }
        // The check passes only if the loop ran through all classes.
        if (classes.length <= i) {
            return;
        }
        String msg = "An important class for loading the licence could not be verified. Aborting start.";
        // If a SignatureException occurred, it is attached as the cause. Otherwise the abort has
        // no cause.
        if (null != exception) {
            throw new AbortServiceException(msg, exception);
        }
        throw new AbortServiceException(msg);
    }

    @Override
    public synchronized void init(URI[] localExportedUris, URI[] globalExportedUris) throws AbortServiceException {
        // This service must authenticate at the security manager before it can create the sessions
        // used later to look up the storage data source and the mail service.
        super.init( localExportedUris, globalExportedUris );
        try {
            authenticateService();
        } catch( AuthenticationException ae ) {
            String msg = "Failed to authenticate at the local security manager due to wrong authentication data. "
                    + "Check the configuration of the service '%s'";
            msg = String.format( msg, Arrays.toString( getURIs() ) );
            throw new AbortServiceException( msg, ae );
        }

        // The activation handler must exist before any setLicence call, because setLicence
        // verifies activations with it.
        activationHandler = new DefaultActivationHandler( logger );

        // Get the storage manager
        storage = createStorage();
        // These keep the failure from each source so that init can report a cause if no licence
        // could be set at all.
        InvalidLicenceException violRead = null;
        InvalidLicenceException ileConfLicence = null;
        InvalidLicenceException ileCpLicence = null;
        // Each step adds its own offset to this base to give unique error codes. For example,
        // violation data is read with the base 1000100, so its codes run from 1000101 to 1000110.
        int baseCode = 1000000;

        // Set violation information from database
        InputStream violationData = null;
        try {
            // Violations are read before any licence. Reading the database licence and calling
            // setLicence both depend on gracePeriodEnd.
            violationData = storage.initDatabaseAndGetViolations();
            // A null stream means no violation data is stored. That counts as newly created data,
            // which logViolation later treats as having been deleted by hand.
            violationDataCreated = null == violationData;
            // The update flag tells writeData whether a stored violation row already exists. It
            // becomes true after the first successful write.
            updateViolationData = !violationDataCreated;
            if (violationDataCreated) {
                // Reset anyway
                resetViolations( true );
            } else {
                // read out the violation data
                try {
                    // Corrupt violation data does not abort here. It aborts later, but only if no
                    // new licence is set, since setting one rewrites the violations.
                    readViolations( violationData, baseCode + 100 );
                } catch( InvalidLicenceException ile ) {
                    violRead = ile;
                }
            }
        } finally {
            FileTools.closeQuietly( violationData );
        }

        // The database licence is tried first, then the configuration licence, then the classpath
        // licence. Each of the later two replaces the current licence only if it differs from it
        // and passes its checks.
        currentLicence = null;
        // LicenceProvider from the configuration
        Object confProvider = new ConfigurationLicenceProvider( configuration );
        // LicenceProvider from the class path
        Object cpProvider = null;
        // If the classpath provider cannot be loaded, cpProvider stays null, and the activation
        // lookup skips the classpath.
        try {
            cpProvider = getCpProviderInstance( baseCode + 10 );
        } catch( InvalidLicenceException ile ) {
            ileCpLicence = ile;
            if (logger.isLoggable(Level.FINE)) {
                String msg = "Cannot retrieve provider for licence from classpath.";
                logger.log(Level.FINE, msg, ile);
            }
        }

        // Read activated licence from the database
        readActivatedLicenceFromDb( confProvider, cpProvider, baseCode + 100000 );

        // After the database step, currentLicence is set only if the database licence was
        // activated or needs no activation.
        SignedLicenceInformation newLicence;

        // The origin and reread texts are used only in log and error messages.
        String origin = "configuration";
        String reread = "Trying to read a new licence from the classpath.";
        try {
            newLicence = LicenceLoader.loadAndVerifyLicence( confProvider, origin, baseCode + 200000, logger );
            // A licence equal to the current one is skipped, so the same licence found in both the
            // database and the configuration is not stored a second time.
            if( newLicence != null && !newLicence.equals( currentLicence ) ) {
                // If the pre-check fails, the licence is dropped, and the failure is kept as the
                // reason for the configuration source.
                Pair<String, Integer> preCheck = preCheckNewLicence( newLicence, baseCode + 20 );
                if( null != preCheck ) {
                    ileConfLicence = new InvalidLicenceException(preCheck.getFirst(), preCheck.getSecond());
                    newLicence = null;
                    if (logger.isLoggable(Level.FINE)) {
                        String msg = "The licence from the %s is invalid: %s (%d). Ignoring it.";
                        msg = String.format(msg, origin, preCheck.getFirst(),
                            preCheck.getSecond());
                        logger.fine(msg);
                    }
                } else {
                    // The configuration and classpath paths use different error code ranges
                    // (300000 and 500000 above the base) so that failures can be told apart.
                    Pair<Boolean, InvalidLicenceException> boolePair = setLicReadAct( newLicence, confProvider, cpProvider, origin, reread,
                        baseCode + 300000 );
                    // A licence was set and setLicence rewrote the violations, so an earlier
                    // failure to read the violation data no longer matters.
                    if( boolePair.getFirst() ) {
                        violRead = null;
                    }
                    if( null != boolePair.getSecond() ) {
                        ileConfLicence = boolePair.getSecond();
                    }
                }
            }
        } catch( InvalidLicenceException ile ) {
            ileConfLicence = ile;
            if (logger.isLoggable(Level.FINE)) {
                String msg = "The licence from the %s cannot be loaded or is invalid. Ignoring it.";
                msg = String.format(msg, origin);
                logger.log(Level.FINE, msg, ile);
            }
        }

        // A valid classpath licence that differs from the one already taken replaces it, including
        // one just taken from the configuration.
        origin = "classpath";
        // Nothing further is tried after the classpath, so the reread hint is empty.
        reread = "";
        try {
            newLicence = LicenceLoader.loadAndVerifyLicence( cpProvider, origin, baseCode + 400000, logger );
            if( newLicence != null && !newLicence.equals( currentLicence ) ) {
                Pair<String, Integer> preCheck = preCheckNewLicence( newLicence, baseCode + 30 );
                if( null != preCheck ) {
                    ileCpLicence = new InvalidLicenceException(preCheck.getFirst(), preCheck.getSecond());
                    newLicence = null;
                    if (logger.isLoggable(Level.FINE)) {
                        String msg = "The licence from the %s is invalid: %s (%d). Ignoring it.";
                        msg = String.format(msg, origin, preCheck.getFirst(),
                            preCheck.getSecond());
                        logger.fine(msg);
                    }
                } else {
                    Pair<Boolean, InvalidLicenceException> boolePair = setLicReadAct( newLicence, confProvider, cpProvider, origin, reread,
                        baseCode + 500000 );
                    if( boolePair.getFirst() ) {
                        violRead = null;
                    }
                    if( null != boolePair.getSecond() ) {
                        ileCpLicence = boolePair.getSecond();
                    }
                }
            }
        } catch( InvalidLicenceException ile ) {
            ileCpLicence = ile;
            if (logger.isLoggable(Level.FINE)) {
                String msg = "The licence from the %s cannot be loaded or is invalid. Ignoring it.";
                msg = String.format(msg, origin);
                logger.log(Level.FINE, msg, ile);
            }
        }

        // Without a current licence, the service cannot run, so start fails here.
        if( null == currentLicence ) {
            String msg = "The licence could neither be read from the database nor from the "
                    + "configuration nor from classpath. Aborting.";
            // The configuration failure is preferred as the cause. The classpath failure is used
            // only if the classpath provider itself could be loaded.
            InvalidLicenceException cause = ileConfLicence;
            if( null == cause ) {
                if (null != cpProvider) {
                    cause = ileCpLicence;
                }
            }
            if( cause == null ) {
                cause = new InvalidLicenceException( msg );
            }
            throw new AbortServiceException( msg, cause );
        }

        // The requirements are checked again on the licence finally taken, because a database
        // licence never passes through preCheckNewLicence.
        String check = checkRequirements( currentLicence );
        if( null != check ) {
            InvalidLicenceException ile = new InvalidLicenceException( check, baseCode + 1 );
            String msg = "The licence does not fulfil needed requirements. Aborting.";
            throw new AbortServiceException( msg, ile );
        }

        // This check runs after the licence loading so that setting a new licence can clear a read
        // failure first.
        if( null != violRead ) {
            String msg = "The violation data could not be read from the database since it is corrupted. "
                    + "Aborting. Deleting the data helps but this will require a reactivation.";
            throw new AbortServiceException( msg, violRead );
        }

        // Check the violation and advance in the grace period if needed
        checkAndAdvance();
        // With no restrictions requested, this call only answers the question. The abort below
        // stops the service.
        if (endOfGracePeriod(false)) {
            String msg = "";
            // Licences that do not allow a grace period get no elapsed-date line, since their
            // grace end equals the moment of the violation.
            if (!gracePeriodDeclined()) {
                msg = " Your grace period of 1 month has elapsed at %1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS.";
                msg = String.format(msg, gracePeriodEnd);
            }
            msg = String.format(
                    "You have violated your licence.%s The licence manager will not start any more. Replace the licence and the activation (if needed) in the file system.",
                    msg);
            throw new AbortServiceException(msg);
        }
    }

    /**
     * <p>
     * Creates the storage manager for the data backup.
     * </p>
     * <p>
     * This method is called during the initializing phase of the licence manager. The default implementation takes a JDBC data source as needed service
     * type and builds a {@link DefaultLicenceStorage} using the database. If a different storage manager is needed, this method must be overridden.
     * </p>
     *
     * @return                               the created storage
     *
     * @throws ServiceNotKnownException      if the service is not known
     * @throws AbortServiceException         if the storage cannot be created
     */
    protected DefaultLicenceStorage createStorage() throws ServiceNotKnownException, AbortServiceException {
        // Subclasses that need a different storage override this method. The default requires the
        // JDBCDataSource dependency declared in the constructor.
        JDBCDataSource dataSource = registry.getServiceOfType( createSession(), "JDBCDataSource", JDBCDataSource.class );

        return new DefaultLicenceStorage( logger, dataSource );
    }

    /**
     * Gets an instance of the licence provider class from the classpath.
     *
     * @param   baseCode                the start of the codes for all {@code InvalidLicenceException}s that may be thrown
     *
     * @return  One instance of {@code XmlFileLicenceProvider}.
     *
     * @throws  InvalidLicenceException if no instance of the provider could be obtained
     */
    private Object getCpProviderInstance( int baseCode ) throws InvalidLicenceException {
        // The provider is loaded by name, so the licence manager does not need this class at
        // compile time. It is handled as a plain Object.
        String provClass = "de.bellero.adept2.licence.XmlFileLicenceProvider";
        try {
            // Both a missing class and a linkage error map to code base+1. Instantiation and
            // access failures map to base+2.
            Class<?> provider = DefaultLicenceManager.class.getClassLoader().loadClass( provClass );
            Object ret = provider.newInstance();

            return ret;
        } catch( ClassNotFoundException | LinkageError e ) {
            if (logger.isLoggable(Level.FINE)) {
                String msg = "The class '%s' providing licence and activation data cannot be loaded from a separate plugin by the classloader.";
                msg = String.format(msg, provClass);
                logger.log(Level.FINE, msg, e);
            }
            throw new InvalidLicenceException( baseCode + 1 );
        } catch( InstantiationException | IllegalAccessException e ) {
            if (logger.isLoggable(Level.FINE)) {
                String msg = "The class '%s' providing licence and activation data from a separate plugin cannot be instantiated.";
                msg = String.format(msg, provClass);
                logger.log(Level.FINE, msg, e);
            }
            throw new InvalidLicenceException( baseCode + 2 );
        }
    }


    /**
     * Reads the licences found in the database.
     *
     * @param  confProvider  the provider for activations from the configuration
     * @param  cpProvider    the provider for activations from the classpath
     * @param  baseCode      the start of the codes for all {@code InvalidLicenceException}s that may be thrown
     */
    private void readActivatedLicenceFromDb( Object confProvider, Object cpProvider, int baseCode ) {
        // Read activated licence from the database
        SignedLicenceInformation licence = null; // null == currentLicence
        // Read errors and invalid data are only logged, so that the configuration and classpath
        // sources can still be tried.
        try {
            InputStream is = null;
            try {
                is = storage.readLatestData( DB_LICENCE );
                if( null != is ) {
                    // A licence stored in the database is verified again each time it is loaded.
                    licence = LicenceLoader.verifyLicence( is, baseCode + 10000, logger );
                } else if (logger.isLoggable(Level.FINE)) {
                    String msg = "There is no licence in the database. Trying to read a valid licence from the configuration or the classpath.";
                    logger.fine(msg);
                }
            } finally {
                FileTools.closeQuietly (is);
            }
        } catch( SQLException sqle ) {
            // no log at severe level since other sources may be used
            if (logger.isLoggable(Level.FINE)) {
                String msg = "The licence from the database could not be read. Trying to read a valid licence from the configuration or the classpath.";
                logger.log(Level.FINE, msg, sqle);
            }
        } catch( InvalidLicenceException ile ) {
            // no log at severe level since other sources may be used
            if (logger.isLoggable(Level.FINE)) {
                String msg = "The licence from the database is invalid. Trying to read a valid licence from the configuration or the classpath.";
                logger.log(Level.FINE, msg, ile);
            }
        }

        if( null != licence ) {
            // Activation is needed when the licence has a positive activation interval or when a
            // grace period is running.
            boolean activated = false;
            // check activation
            if( 0 < licence.getActivationInterval() || null != gracePeriodEnd ) {
                try {
                    InputStream activation = null;
                    try {
                        // A valid stored activation counts as a fresh activation, so
                        // lastActivation moves to today and the violation data is rewritten with
                        // it.
                        activation = storage.readLatestData( DB_ACTIVATION_DATA );
                        if( null != activation ) {
                            LicenceLoader.verifyAndGetActivation( activation, licence, baseCode + 100, logger );
                            LocalDateTime now = LocalDateTime.now();
                            lastActivation = now.toLocalDate();
                            try {
                                // A failure to encode the violations is only logged. The licence
                                // is still taken.
                                storage.writeData( DB_VIOLATIONS, now, getViolationXML(), updateViolationData );
                                updateViolationData = true;
                            } catch( XMLSignatureException xmlse ) {
                                if (logger.isLoggable(Level.FINER)) {
                                    String msg = "Encoding violations to XML when logging new violation failed. Not writing violations.";
                                    logger.log(Level.FINER, msg, xmlse.getCause());
                                }
                            }
                            // The stored licence is taken directly, without setLicence, so the
                            // violations are not reset on this path.
                            currentLicence = new DefaultLicenceInformation( licence );
                            activated = true;
                        } else if (logger.isLoggable(Level.FINE)) {
                            String msg = "There is no activation in the database. Trying to read valid activation data from the configuration or the classpath.";
                            logger.fine(msg);
                        }
                    } finally {
                        FileTools.closeQuietly( activation );
                    }
                } catch( SQLException sqle ) {
                    if (logger.isLoggable(Level.FINE)) {
                        String msg = "The activation data from the database could not be read. Trying to read valid activation data from the configuration or the classpath.";
                        logger.log(Level.FINE, msg, sqle);
                    }
                } catch( InvalidLicenceException ile ) {
                    if (logger.isLoggable(Level.FINE)) {
                        String msg = "The activation data from the database is invalid. Trying to read valid activation data from the configuration or the classpath.";
                        logger.log(Level.FINE, msg, ile);
                    }
                }

                // If the database has no usable activation, an activation from the configuration
                // or the classpath is tried for the database licence.
                if( !activated ) {
                    String reread = "Trying to read a new licence from the configuration or the classpath.";
                    activated = readActivation( licence, confProvider, cpProvider, "database", reread, baseCode + 20000 );
                }
            }
            // activation not needed (also after the grace period) or not valid
            if( !activated && 0 >= licence.getActivationInterval() ) {
                // A licence with no activation interval is used even without an activation. A
                // licence that needs activation but has none leaves currentLicence null.
                currentLicence = new DefaultLicenceInformation( licence );
            }
        }
    }

    @Override
    public synchronized void start() throws AbortServiceException {
        super.start();
        // log the licence information with the mail addresses separated by semicolons
        StringBuilder mails = new StringBuilder( "" );
        // The addresses are joined with semicolons. For example, "a" and "b" give "a;b" and the
        // text " (a;b)". With no addresses, the text is " ()".
        for( String address : currentLicence.getMailAddresses() ) {
            mails.append( ";" );
            mails.append( address );
        }
        if( mails.length() > 0 ) {
            mails.deleteCharAt( 0 );
        }
        String mailAddrs = String.format( " (%s)", mails.toString() );
        String msg = "Using licence (ID: %d) of type %s for %s%s.";
        logger.info( String.format( msg, currentLicence.getLicenceID(), currentLicence.getLicenceType(), currentLicence.getLicensee(), mailAddrs ) );

        // start the licence checking and advancing thread
        licenceChecker = new LicenceChecker( this, LocalDate.now().atStartOfDay(), Duration.ofDays( 1L ) );
        // The periodic checker is anchored at local midnight of the start day and runs with a
        // period of one day.
        licenceChecker.start();
    }

    @Override
    public void shutdown(boolean emergency) {
        // Active sessions are awaited before the checker thread is stopped, so that running calls
        // can still use the storage.
        super.awaitActiveSessions(emergency);
        terminate();

        super.shutdown(emergency);
    }

    /**
     * Terminates the DefaultLicenceManager. The terminate method performs the final clean-up operations on the DefaultLicenceManager, but does not yet
     * kill it. The DefaultLicenceManager is able to clean-up after himself.
     */
    protected void terminate() {
        // An interrupt during the join is remembered, the join is retried until the checker has
        // ended, and the interrupt flag is then restored.
        boolean interrupted = false;
        boolean terminated = false;
        licenceChecker.terminate();
        // The storage reference is dropped before waiting for the checker thread to end.
        storage = null;
        while( !terminated ) {
            try {
                licenceChecker.join();
                terminated = true;
            } catch( InterruptedException ie ) {
                interrupted = true;
            }
        }
        if( interrupted ) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Validates a licence against the current licence and activates it if it is valid.
     *
     * @param   newLicence     the new licence
     * @param   confProvider   the provider for activations from the configuration
     * @param   cpProvider     the provider for activations from the classpath
     * @param   origin         the origin of the licence
     * @param   rereadLic      a message indicating that the licence will be reread
     * @param   baseCode       the start of the codes for all {@code InvalidLicenceException}s that may be thrown
     *
     * @return  a pair of a flag indicating whether a valid licence was set and maybe an exception if the licence is valid but could not be activated
     */
    private Pair<Boolean, InvalidLicenceException> setLicReadAct( SignedLicenceInformation newLicence, Object confProvider, Object cpProvider,
        String origin, String rereadLic, int baseCode ) {
        // The Boolean reports whether a licence was set. The exception is filled only when the
        // licence passed the checks but could not be set or activated.
        Boolean ret = Boolean.FALSE;
        InvalidLicenceException excpt = null;
        // This repeats the caller's check, so an unchanged licence is never set twice.
        if( null != newLicence && !newLicence.equals( currentLicence ) ) {
            // Licences with a positive activation interval can only be set together with an
            // activation.
            if( 0 < newLicence.getActivationInterval() ) {
                // read activation
                ret = readActivation( newLicence, confProvider, cpProvider, origin, rereadLic, baseCode + 10000 );
                if (!ret) {
                    String msg = "The licence with ID %s could not be activated.";
                    msg = String.format(msg, newLicence.getLicenceID());
                    excpt = new InvalidLicenceException(msg);
                }
            } else {
                try {
                    // The session is created here because setLicence registers it as active for
                    // the duration of the call.
                    if( setLicence( createSession(), newLicence, null, baseCode + 10 ) ) {
                        ret = Boolean.TRUE;
                    }
                } catch( InvalidLicenceException ile ) {
                    String msg = "The licence from the classpath is valid and does not "
                            + "require activation but setting it failed.";
                    excpt = new InvalidLicenceException( msg, baseCode + 1 );
                    if (logger.isLoggable(Level.FINE)) {
                        msg = String.format("%s Ignoring licence from %s.", msg, origin);
                        logger.log(Level.FINE, msg, ile);
                    }
                }
            }
        }

        return Pair.pair(ret, excpt);
    }

    /**
     * Reads an activation for a given licence from the configuration or the classpath.
     *
     * @param   lic         the licence to activate
     * @param   confProvider   the provider for activations from the configuration
     * @param   cpProvider     the provider for activations from the classpath
     * @param   origin         the origin of the licence
     * @param   rereadLic      a message indicating that the licence will be reread
     * @param   baseCode       the start of the codes for all {@code InvalidLicenceException}s that may be thrown
     *
     * @return  whether the licence has been activated
     */
    private boolean readActivation( SignedLicenceInformation lic, Object confProvider, Object cpProvider, String origin, String rereadLic, int baseCode ) {
        boolean ret = false;

        ActivationData activation = null;

        // read the activation
        try {
            // The configuration activation is tried first. The classpath activation is tried only
            // if that did not set the licence.
            activation = LicenceLoader.loadAndVerifyActivation( confProvider, lic, baseCode + 1000, logger );
            if( null != activation ) {
                try {
                    // activate licence (and log violations)
                    setLicence( createSession(), lic, activation, baseCode + 10 );
                    ret = true;
                } catch( InvalidLicenceException ile ) {
                    // no log at severe level since other sources may be used
                    if (logger.isLoggable(Level.FINE)) {
                        String msg = "The licence from the %s and the activation from the "
                                + "configuration are valid but setting them failed. Trying to read the activation from the classpath.";
                        msg = String.format(msg, origin);
                        logger.log(Level.FINE, msg, ile);
                    }
                }
            } else if (logger.isLoggable(Level.FINE)) {
                String msg = "No activation found in the configuration for the licence from the %s. Trying to read activation from the classpath.";
                msg = String.format(msg, origin);
                logger.log(Level.FINE, msg);
            }
        } catch( InvalidLicenceException ile ) {
            // no log at severe level since other sources may be used
            if (logger.isLoggable(Level.FINE)) {
                String msg = "The activation from the configuration found for the "
                        + "licence from the %s is not valid. Trying to read the activation from the classpath.";
                msg = String.format(msg, origin);
                logger.log(Level.FINE, msg, ile);
            }
        }

        // read the activation from classpath
        if( !ret && null != cpProvider ) {
            // If cpProvider is null, the classpath activation is skipped.
            try {
                activation = LicenceLoader.loadAndVerifyActivation( cpProvider, lic, baseCode + 2000, logger );
                if( null != activation ) {
                    try {
                        // activate licence (and log violations)
                        setLicence( createSession(), lic, activation, baseCode + 20 );
                        ret = true;
                    } catch( InvalidLicenceException ile ) {
                        // no log at severe level since other sources may be used
                        if (logger.isLoggable(Level.FINE)) {
                            String msg = "The licence from the %s and the activation from "
                                    + "the classpath are valid but setting them failed.%s";
                            msg = String.format(msg, origin, rereadLic);
                            logger.log(Level.FINE, msg, ile);
                        }
                    }
                } else if (logger.isLoggable(Level.FINE)) {
                    String msg = "No activation found from the classpath for the licence from the %s.%s";
                    msg = String.format(msg, origin, rereadLic);
                    logger.log(Level.FINE, msg);
                }
            } catch( InvalidLicenceException ile ) {
                // no log at severe level since other sources may be used
                if (logger.isLoggable(Level.FINE)) {
                    String msg = "The activation from the classpath found for the licence "
                            + "from the %s is not valid.%s";
                    msg = String.format(msg, "classpath", rereadLic);
                    logger.log(Level.FINE, msg, ile);
                }
            }
        }

        // The result is true only if setLicence succeeded with one of the two activations.
        return ret;
    }

    @Override
    public String getSymbolicReleaseName() {
        // preCheckNewLicence rejects any licence whose release name differs from this value.
        return "Chronos";
    }

    @Override
    public LicenceInformation getLicenceInformation() {
        // This returns null until init has set a licence.
        return currentLicence;
    }

    @Override
    public LicenceInformation getLicenceInformation(SessionToken session) {
        // The session is marked active around the read, so that shutdown can wait for it.
        super.sessionActive( session );
        try {
            return getLicenceInformation();
        } finally {
            super.sessionFinished( session );
        }
    }

    protected synchronized boolean setLicence(SessionToken session, SignedLicenceInformation licence, ActivationData activation, int baseCode)
            throws InvalidLicenceException {
        super.sessionActive( session );
        try {
            // The licence must not be null. The activation may be null only when no activation is
            // needed.
            ArgChecks.notNull( licence, "licence" );

            // One timestamp is used for all writes of this call, so the violation, licence and
            // activation rows share the same time.
            LocalDateTime now = LocalDateTime.now();
            // check already set licence
            if( licence.equals( currentLicence ) && null == gracePeriodEnd ) {
                String msg = "The licence with ID '%s' is already used, "
                        + "it can not be set again unless it needs a re-activation which is not the case yet.";
                throw new InvalidLicenceException( String.format( msg, licence.getLicenceID() ), baseCode + 1 );
            }

            // check for activation
            if( 0 < licence.getActivationInterval() || ( licence.equals( currentLicence ) && null != gracePeriodEnd ) ) {
                // Re-setting the current licence while a grace period runs counts as a
                // re-activation and needs activation data even if the interval is zero or less.
                if( null == activation ) {
                    String msg = "The licence with ID '%s' requires an activation but no activation data is provided.";
                    msg = String.format( msg, licence.getLicenceID() );
                    throw new InvalidLicenceException( msg, baseCode + 2 );
                }

                // check activation for given licence
                if( !activationHandler.verifyActivation( activation, licence ) ) {
                    String msg = "The activation of ID '%s' does not match to the licence with ID '%s'.";
                    msg = String.format( msg, activation.getActivationID(), licence.getLicenceID() );
                    throw new InvalidLicenceException( msg, baseCode + 3 );
                }

                // The activation date is updated and stored before the licence is written.
                lastActivation = now.toLocalDate();
                try {
                    storage.writeData( DB_VIOLATIONS, now, getViolationXML(), updateViolationData );
                    updateViolationData = true;
                } catch( XMLSignatureException xmlse ) {
                    if (logger.isLoggable(Level.FINER)) {
                        String msg = "Encoding violations to XML when logging new violation failed. Not writing violations.";
                        logger.log(Level.FINER, msg, xmlse.getCause());
                    }
                }
            }

            // write licence to DB
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try {
                // The licence XML is parsed and serialised again through the storage, so the
                // stored bytes come from the storage's own document writer.
                Document doc = XMLHelperTools.getDocumentFromString( licence.getXMLDocument(), null );
                storage.writeDocumentToStream( doc, baos );
            } catch( XMLFormatException xfe ) {
                String msg = "Could not create a document from the string-representation of the licence "
                        + "due to invalid XML. This should not happen at all. Aborting.";
                throw new InternalServiceException( msg, xfe );
            } catch( IOException ioe ) {
                String msg = "Could not create a document from the string-representation of the "
                        + "licence due to problems with the string-encoding/-conversion. Aborting.";
                throw new InternalServiceException( msg, ioe );
            } catch( TransformerException te ) {
                String msg = "Could not create a document from the string-representation of the "
                        + "licence due to problems when transforming DOM. Aborting.";
                throw new InternalServiceException( msg, te );
            } finally {
                try {
                    baos.close();
                } catch( IOException ioe ) {
                    if( logger.isLoggable( Level.FINEST ) ) {
                        String msg = "IOException when closing the byte stream to transform the XML"
                                + " of a new licence to a byte array. This can be ignored.";
                        logger.log( Level.FINEST, msg, ioe );
                    }
                }
            }
            // The licence is written as a new row, never as an update.
            if( !storage.writeData( DB_LICENCE, now, baos.toByteArray(), false ) ) {
                String msg = "The licence could not be stored.";
                throw new InternalServiceException( msg );
            }

            // write activation to DB
            if( 0 < licence.getActivationInterval() || ( licence.equals( currentLicence ) && null != gracePeriodEnd ) ) {
                // This runs under the same condition as the activation check above, so activation
                // is never null here.
                baos = new ByteArrayOutputStream();
                try {
                    Document doc = XMLHelperTools.getDocumentFromString( activation.getXMLDocument(), null );
                    storage.writeDocumentToStream( doc, baos );
                } catch( XMLFormatException xfe ) {
                    String msg = "Could not create a document from the string-representation of the "
                            + "activation due to invalid XML. This should not happen at all. Aborting.";
                    throw new InternalServiceException( msg, xfe );
                } catch( IOException ioe ) {
                    String msg = "Could not create a document from the string-representation of the "
                            + "licence due to problems with the string-encoding/-conversion. Aborting.";
                    throw new InternalServiceException( msg, ioe );
                } catch( TransformerException te ) {
                    String msg = "Could not create a document from the string-representation of the "
                            + "licence due to problems when transforming DOM. Aborting.";
                    throw new InternalServiceException( msg, te );
                } finally {
                    try {
                        baos.close();
                    } catch( IOException ioe ) {
                        if( logger.isLoggable( Level.FINEST ) ) {
                            String msg = "IOException when closing the byte stream to "
                                    + "transform the XML of a new activation data to a byte array. This can be ignored.";
                            logger.log( Level.FINEST, msg, ioe );
                        }
                    }
                }
                // Activation data is also always written as a new row.
                if( !storage.writeData( DB_ACTIVATION_DATA, now, baos.toByteArray(), false ) ) {
                    String msg = "The activation data could not be stored.";
                    throw new InternalServiceException( msg );
                }
            }

            // take over the licence
            currentLicence = new DefaultLicenceInformation( licence );

            // A newly set licence clears all violations and any grace period, and the cleared
            // state is stored. resetViolations always returns true.
            boolean ret = resetViolations( true );
            if( logger.isLoggable( Level.INFO ) ) {
                String msg = "A new licence has been set, all violations have been reset on %1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS";
                msg = String.format( msg, now );
                logger.info( msg );
            }
            return ret;
        } finally {
            super.sessionFinished( session );
        }
    }

    @Override
    public synchronized void setViolationShutdown(SessionToken session, ADEPT2Service shutdownService) {
        super.sessionActive( session );
        try {
            // The service may be null, in which case a violation past its grace period shuts down
            // the licence manager itself.
            this.shutdownService = shutdownService;
        } finally {
            super.sessionFinished( session );
        }
    }

    @Override
    public boolean logViolation(SessionToken session, String violationType, long violationValue) {
        super.sessionActive( session );
        try {
            boolean ret = false;
            // send notification outside the synchronization
            String mail = null;
            // The state is changed under the lock, but the mail is sent after the lock is
            // released, so slow mail delivery does not block other licence calls.
            synchronized( this ) {
                LocalDateTime now = LocalDateTime.now();
                // Every violation is logged to the storage, whatever its type.
                storage.logViolation( now, violationType, violationValue );
                // For a time inconsistency, the value is the last time the system saw running, in
                // epoch milliseconds. Zero or less is ignored.
                if( "TimeInconsistency".equals( violationType) && 0 < violationValue ) {
                    // The milliseconds are converted in the system default time zone, so they
                    // compare with LocalDateTime.now().
                    LocalDateTime violTime = LocalDateTime.ofInstant( Instant.ofEpochMilli( violationValue ), ZoneId.systemDefault() );
                    // The violation counts only if the recorded time lies later than now by more
                    // than the allowed adjustment, and only for licences with a time limit.
                    if( MAXIMUM_ALLOWED_TIME_ADJUSTMENT.compareTo( Duration.between( now, violTime ) ) < 0 && null != currentLicence.getTimeLimit() ) {
                        // If the violation data had to be created at startup, a clock that went
                        // back gets only the short grace period of
                        // INVALID_ACTIVATION_GRACE_MINUTES.
                        if( violationDataCreated ) {
                            if( logger.isLoggable( Level.WARNING ) ) {
                                String msg = "The violation data has been deleted manually. This is a severe violation.";
                                logger.warning( msg );
                            }
                            mail = startShortGracePeriod( now );
                        } else {
                            if( logger.isLoggable( Level.INFO ) ) {
                                String msg = "A time inconsistency occurred. The system has been running on %1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS "
                                        + "but the current time is %2$tY-%2$tm-%2$td %2$tH:%2$tM:%2$tS. This is a severe violation.";
                                msg = String.format( msg, violationValue, now );
                                logger.info( msg );
                            }
                            // In other cases, a time inconsistency starts the normal grace period,
                            // or continues the one already running.
                            mail = setAndPrintCountDown( now );
                        }
                    }
                } else if( "KnownUserLimitViolationStart".equals( violationType ) ) {
                    if( logger.isLoggable( Level.INFO ) ) {
                        String msg = "A known user limit violation has been detected at %1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS. This is a severe violation.";
                        msg = String.format( msg, now );
                        logger.info( msg );
                    }
                    mail = setAndPrintCountDown( now );
                } else if( "UsingUserLimitViolationStart".equals( violationType ) ) {
                    if( logger.isLoggable( Level.INFO ) ) {
                        String msg = "A using user limit violation has been detected at %1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS. This is a severe violation.";
                        msg = String.format( msg, now );
                        logger.info( msg );
                    }
                    mail = setAndPrintCountDown( now );
                } else if( "TransactionViolation".equals( violationType ) ) {
                    // The first transaction violation is only recorded and stored. A later one,
                    // while the first is still recorded, starts the grace period.
                    if( null == lastTransactionLimitViolation ) {
                        lastTransactionLimitViolation = now;
                        if( logger.isLoggable( Level.INFO ) ) {
                            String msg = "First transaction count violation detected at %1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS.";
                            msg = String.format( msg, now );
                            logger.info( msg );
                        }
                        try {
                            storage.writeData( DB_VIOLATIONS, now, getViolationXML(), updateViolationData );
                            updateViolationData = true;
                        } catch( XMLSignatureException xmlse ) {
                            if (logger.isLoggable(Level.FINER)) {
                                String msg = "Encoding violations to XML when logging new violation failed. Not writing violations.";
                                logger.log(Level.FINER, msg, xmlse.getCause());
                            }
                        }
                    } else {
                        if( logger.isLoggable( Level.INFO ) ) {
                            String msg = "Second transaction count violation detected at %1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS. This is a severe violation.";
                            msg = String.format( msg, now );
                            logger.info( msg );
                        }
                        // The recorded first violation is cleared only by resetViolations.
                        mail = setAndPrintCountDown( now );
                    }
                }
                // The result reports whether the grace period is over. It does not trigger any
                // shutdown.
                ret = endOfGracePeriod( false );
            }
            // mail is non-null only when one of the branches above produced a notification text.
            if( mail != null ) {
                sendMailNotification( mail );
            }

            return ret;
        } finally {
            super.sessionFinished( session );
        }
    }

    @Override
    public long getUTCMidnight(long now) {
        // The calendar fields are cleared in the UTC_TZ zone. For example, 90,000,000 ms (25 hours
        // after the epoch) gives 86,400,000.
        Calendar calendar = Calendar.getInstance( UTC_TZ, DEF_LOCALE );
        calendar.setTimeInMillis( now );

        calendar.set( Calendar.HOUR_OF_DAY, 0 );
        calendar.set( Calendar.MINUTE, 0 );
        calendar.set( Calendar.SECOND, 0 );
        calendar.set( Calendar.MILLISECOND, 0 );

        return calendar.getTimeInMillis();
    }

    /**
     * Checks all defined requirements from the configuration.
     *
     * @param   licence  the licence that may fulfil the requirements
     *
     * @return  an error message when not all requirements are met - or {@code null} if there are no requirements or all requirements are met
     */
    private String checkRequirements(LicenceInformation licence) {
        // Null means that all required features and additions are present.
        String ret = null;
        // check all requested features and additions
        Iterator<String> keys = configuration.getKeys( "Feature" );
        // Only feature keys set to true are required. Keys that are missing or false are skipped.
        while( keys.hasNext() ) {
            String key = keys.next();
            if( !configuration.getBoolean( key, false ) ) {
                continue;
            }
            // The prefix and one separator character are cut off, so "Feature.X" becomes "X".
            key = key.substring( "Feature".length() + 1 );
            if( !LicenceConstants.isLicensed( key, licence ) ) {
                ret = "Your licence does not include required feature '%s'. Please contact BelleRo.";
                ret = String.format( ret, key );
                break;
            }
        }

        // The additions loop runs even after a feature failed, and a failing addition replaces the
        // feature message.
        keys = configuration.getKeys( "Addition" );
        Map<String, String> additions = licence.getAdditions();
        while( keys.hasNext() ) {
            String key = keys.next();
            String value = configuration.getString( key );
            key = key.substring( "Addition".length() + 1 );
            // A configured addition must equal the licence's value for the same key. An addition
            // missing from the licence never matches. A null configured value imposes no
            // requirement.
            if( null != value && !value.equals( additions.get( key ) ) ) {
                ret = "Your licence does not include required addition '%s'. Please contact BelleRo.";
                ret = String.format( ret, key );
                break;
            }
        }

        return ret;
    }

    /**
     * Checks all violations and advances in the grace period if violations have occurred.
     */
    void checkAndAdvance() {
        // Checking and mailing are split, so the mail is sent after the lock of checkViolations is
        // released.
        String mail = checkViolations();
        if( null != mail ) {
            sendMailNotification( mail );
        }
    }

    /**
     * Validates a given licence against baseline rules.
     *
     * @param   newLicence   new licence to check
     * @param   baseCode     the base for the error codes
     *
     * @return  a pair with the error message and a code for the pre-check
     */
    private Pair<String, Integer> preCheckNewLicence( LicenceInformation newLicence, int baseCode ) {
        String ret1 = null;
        int ret2 = 0;

        // The checks run in order: time limit, then release name, then configured requirements.
        // The first failure wins. The time limit is compared by date only, so a licence stays
        // valid through its last day.
        LocalDate now = LocalDate.now();
        // check the basis of a licence: time, release, requirements
        if( null != newLicence.getTimeLimit() && newLicence.getTimeLimit().isBefore( now ) ) {
            ret1 = "The licence is not valid due to time constraints.";
            ret2 = baseCode + 1;
        } else if( !getSymbolicReleaseName().equals( newLicence.getRelaseName() ) ) {
            ret1 = "The licence is not valid for this release '%s'.";
            ret1 = String.format( ret1, getSymbolicReleaseName() );
            ret2 = baseCode + 2;
        } else {
            // This code is returned only if checkRequirements reports a failure. Otherwise the
            // whole result is null.
            ret1 = checkRequirements( newLicence );
            ret2 = baseCode + 3;
        }

        // Null means that the licence passed all pre-checks.
        return null == ret1 ? null : new Pair<>( ret1, ret2 );
    }

    /**
     * Checks all violations and sets the grace period end if a violation occurred.
     *
     * @return  a text to send as notification mail or {@code null} if no mail is needed
     *
     * @see     #gracePeriodEnd
     */
    private synchronized String checkViolations() {
        LocalDateTime now = LocalDateTime.now();
        LocalDate today = LocalDate.from( now );

        String ret = null;
        // check time limit
        LocalDate timeLimit = currentLicence.getTimeLimit();
        // When the activation interval is positive, lastActivation must already be set, since the
        // next activation check date is computed from it.
        LocalDate nextActCheck = null;
        if( 0 < currentLicence.getActivationInterval() ) {
            nextActCheck = lastActivation.plus( currentLicence.getActivationInterval(), ChronoUnit.DAYS );
        }

        // A grace period starts only if none is running, and only if the time limit or the
        // activation interval was exceeded before today.
        if( null == gracePeriodEnd && ( null != timeLimit && timeLimit.isBefore( today ) || null != nextActCheck && nextActCheck.isBefore( today ) ) ) {
            ret = setAndPrintCountDown( now );
        }

        if( null != gracePeriodEnd ) {
            // this may occur if the grace period has started but date has been reset
            if( gracePeriodEnd.minus( 1, ChronoUnit.MONTHS ).isAfter( now ) && null == ret ) {
                // The grace start is the end minus one month. If now lies before it, the clock was
                // set back. For the 60-minute grace period, this check fires only if the clock is
                // more than about a month behind.
                if( logger.isLoggable( Level.WARNING ) ) {
                    String msg = "The grace period has started "
                            + "but the time has been reset. This is a severe violation. The grace period will end now and the system will halt.";
                    msg = String.format( msg );
                    logger.warning( msg );
                }
                // Setting the end to now ends the grace period at once, and the new end is stored.
                gracePeriodEnd = now;
                ret = createNotificationMailText( now );
                try {
                    storage.writeData( DB_VIOLATIONS, now, getViolationXML(), updateViolationData );
                    updateViolationData = true;
                } catch( XMLSignatureException xmlse ) {
                    if (logger.isLoggable(Level.FINER)) {
                        String msg = "Encoding violations to XML when logging new violation failed. Not writing violations.";
                        logger.log(Level.FINER, msg, xmlse.getCause());
                    }
                }
            } else if( null == ret ) {
                // A running grace period without a new violation still produces a countdown mail
                // on every check.
                if (logger.isLoggable(Level.WARNING)) {
                    Duration left = Duration.between(now, gracePeriodEnd);
                    Triple<Long, Long, Long> triple = getDuration(left);
                    String msg = "You have %1$d days, %2$d hours and %3$d minutes left";
                    msg = String.format(msg, triple.getFirst(), triple.getSecond(),
                        triple.getThird());
                    logger.warning(msg);
                }
                ret = createNotificationMailText( now );
            }
        }

        return ret;
    }

    /**
     * Resets all violations and the grace period end to <em>null</em>.
     *
     * @param   store   whether or not to store the violations
     *
     * @return  the flag that should be returned by {@link #logViolation(SessionToken, String, long)}
     *
     * @see     #gracePeriodEnd
     */
    private synchronized boolean resetViolations( boolean store ) {
        // The result is always true.
        boolean ret = true;

        LocalDateTime now = LocalDateTime.now();

        // The last activation date is kept. Only the violations and the grace period are cleared.
        lastTransactionLimitViolation = null;
        gracePeriodEnd = null;

        // When store is true, the storage must already exist, which is not the case during
        // construction.
        if( store ) {
            try {
                storage.writeData( DB_VIOLATIONS, now, getViolationXML(), updateViolationData );
                updateViolationData = true;
            } catch( XMLSignatureException xmlse ) {
                if (logger.isLoggable(Level.FINER)) {
                    String msg = "Encoding violations to XML when resetting violations. Not writing violations.";
                    logger.log(Level.FINER, msg, xmlse.getCause());
                }
            }
        }

        return ret;
    }

    /**
     * <p>
     * Sets the grace period end and prints a count down for all remaining time of a running grace period. In particular, if the grace period is not
     * running at the time of this call, this method sets the end of the grace period to one month after the given date (or to the given date if the
     * licence does not allow a grace period).
     * </p>
     *
     * @param   now  the current time
     *
     * @return  a text to send as notification mail
     */
    private synchronized String setAndPrintCountDown( LocalDateTime now ) {
        // An end that is already set is kept, so repeated violations do not extend the grace
        // period.
        if( null == gracePeriodEnd ) {
            // Licences that do not allow a grace period get an end equal to now. endOfGracePeriod
            // then reports the grace period as over at once.
            if( !gracePeriodDeclined() ) {
                gracePeriodEnd = now.plus( 1L, ChronoUnit.MONTHS );
            } else {
                gracePeriodEnd = now;
            }
            try {
                storage.writeData( DB_VIOLATIONS, now, getViolationXML(), updateViolationData );
                updateViolationData = true;
            } catch( XMLSignatureException xmlse ) {
                if (logger.isLoggable(Level.FINER)) {
                    String msg = "Encoding violations to XML when logging new violation failed. Not writing violations.";
                    logger.log(Level.FINER, msg, xmlse.getCause());
                }
            }
        }
        // The countdown is logged even when the grace period was already running.
        if (logger.isLoggable(Level.WARNING)) {
            Duration left = Duration.between(now, gracePeriodEnd);
            Triple<Long, Long, Long> triple = getDuration(left);
            String msg = "You have %1$d days, %2$d hours and %3$d minutes left for reactivation.";
            msg = String.format(msg, triple.getFirst(), triple.getSecond(), triple.getThird());
            logger.warning(msg);
        }

        return createNotificationMailText( now );
    }

    /**
     * <p>
     * Splits the given Duration into days, hours and minutes. The method returns the total Duration as Triple containing the
     * following infoemation: First entry is days, second hours and third is minutes
     * </p>
     *
     * @param   d  the Duration
     *
     * @return  A Triple containing days, hours and minutes
     */
    protected Triple<Long, Long, Long> getDuration( Duration d ) {
        // The result is whole days, then the remaining whole hours, then the remaining whole
        // minutes. Seconds are dropped. For example, 30 days, 5 hours, 7 minutes and 42 seconds
        // give (30, 5, 7).
        Duration calc = Duration.from( d );
        long days = calc.toDays();
        calc = calc.minusDays( days );

        long hours = calc.toHours();
        calc = calc.minusHours( hours );

        long minutes = calc.toMinutes();

        return new Triple<>( days, hours, minutes );
    }

    /**
     * <p>
     * Starts a grace period and prints a count down for the remaining minutes. The end of the grace period will be set to the defined grace period for
     * invalid activations counting from the given date:
     * </p>
     *
     * @param   now  the current time
     *
     * @return  a text to send as mail
     *
     * @see     #INVALID_ACTIVATION_GRACE_MINUTES
     */
    private synchronized String startShortGracePeriod( LocalDateTime now ) {
        // The short grace period replaces any running end, even a later one.
        gracePeriodEnd = now.plus( INVALID_ACTIVATION_GRACE_MINUTES );

        if( logger.isLoggable( Level.WARNING ) ) {
            String msg = String.format( "You have %d minutes left for reactivation.", INVALID_ACTIVATION_GRACE_MINUTES.toMinutes() );
            logger.warning( msg );
        }

        String msg = createNotificationMailText( now );

        // A separate daemon checker is started for the short grace end, in addition to the daily
        // checker started by start().
        Thread checker = new LicenceChecker( this, gracePeriodEnd );
        // As a daemon, this checker does not keep the JVM alive.
        checker.setDaemon( true );
        checker.start();

        try {
            storage.writeData( DB_VIOLATIONS, now, getViolationXML(), updateViolationData );
            updateViolationData = true;
        } catch( XMLSignatureException xmlse ) {
            if (logger.isLoggable(Level.FINER)) {
                msg = "Encoding violations to XML when logging new violation failed. Not writing violations.";
                logger.log(Level.FINER, msg, xmlse.getCause());
            }
        }

        return msg;
    }

    /**
     * Checks whether a grace period is running and whether the currently set date is after the end of the grace period.
     *
     * @param   restrictionsRequired  flag indicating whether licence violations must lead to severe restrictions of the system capabilities like halting
     *                                the service or shutting down the service completely
     *
     * @return  if the grace period has been exceeded
     */
    synchronized boolean endOfGracePeriod( boolean restrictionsRequired ) {
        // determine whether the grace period is over
        boolean ret = null != gracePeriodEnd && ( gracePeriodEnd.isBefore( LocalDateTime.now() ) || gracePeriodDeclined() );
        // The grace period is over when its end has passed, or at once when the licence allows no
        // grace period. Shutdown is started only when the caller asks for restrictions.
        if( ret && restrictionsRequired) {
            if (shutdownService != null) {
                logger.severe( "Found a severe licence violation and the additional time has past! "
                        + "Shutting down appropriate service." );
                // The shutdown runs on a new thread that synchronises on the manager, so it waits
                // until the caller releases the lock.
                new Thread( new Runnable() {

                    @Override
                    public void run() {
                        synchronized (DefaultLicenceManager.this) {
                            shutdownService.shutdown( false );
                        }
                    }
                } ).start();
            } else {
                logger.severe( "Found a severe licence violation and the additional time has past! "
                        + "Shutting down licence manager." );
                new Thread( new Runnable() {

                    @Override
                    public void run() {
                        // shutdown joins the licence checker in terminate. Running it on a fresh
                        // thread keeps a caller on the checker thread from waiting on itself.
                        synchronized (DefaultLicenceManager.this) {
                            // runs in an extra thread
                            shutdown( false );
                        }
                    }
                } ).start();
            }
        }
        return ret;
    }

    /**
     * Checks whether no grace period is given for the current licence.
     *
     * @return  <em>true</em> if the licence does not allow a grace period
     */
    private synchronized boolean gracePeriodDeclined() {
        // The locale is fixed to English so that lower-casing does not depend on the default
        // locale.
        String type = currentLicence.getLicenceType().toLowerCase( Locale.ENGLISH );
        // Any type containing one of these words allows no grace period.
        return type.contains( "evaluation" ) || type.contains( "test" ) || type.contains( "handson" );
    }

    /**
     * Creates a mail text for notification of a licence violation.
     *
     * @param   now the current time
     *
     * @return  the text for the mail
     */
    protected synchronized String createNotificationMailText( Temporal now ) {
        StringBuilder content = new StringBuilder();
        // gracePeriodEnd must be set before this method is called, because the remaining time is
        // computed from it.
        Duration left = Duration.between( now, gracePeriodEnd );

        // violation information
        content.append( "There has been a severe violation of your BelleRo licence." );
        content.append( "\nPlease check the log of the licence manager " );
        content.append( Arrays.toString( getURIs() ) ).append( " (" );
        content.append( Arrays.toString( getLocalUris() ) ).append( ").\n" );

        // host information
        try {
            // If the local host cannot be resolved, the host and service section is left out of
            // the mail.
            InetAddress address = InetAddress.getLocalHost();
            content.append( "The licence manager '/" );
            SerialisableTriple<String, String, String> triple = getServiceInstanceName();
            if( null != triple.getFirst() ) {
                content.append( triple.getFirst() ).append( '/' );
            }
            content.append( triple.getSecond() ).append( triple.getThird() ).append( "' runs on host '" );
            content.append( address.getCanonicalHostName() ).append( "' (" );
            content.append( address.getHostAddress() ).append( ").\n\n" );
        } catch( UnknownHostException uhe ) {
            if( logger.isLoggable( Level.INFO ) ) {
                String msg = "Could not determine IP address for licence notification mail. Not using an IP address.";
                logger.log( Level.INFO, msg, uhe );
            }
        }

        // Zero or negative time left means the grace period has elapsed or was never granted.
        if( left.isZero() || left.isNegative() ) {
            // grace period elapsed or not granted
            content.append( "The BelleRo will not start any more. Replace the licence and the " );
            content.append( "activation (if needed) in the file system." );
        } else {
            Triple<Long, Long, Long> triple = getDuration( left );
            content.append( "You have " ).append( triple.getFirst() ).append( " days, " );
            content.append( triple.getSecond() ).append( " hours and " ).append( triple.getThird() );
            content.append( " minutes left for reactivation. Afterwards the BelleRo BPM Suite will shut" );
            content.append( " down and not start any more." );
        }
        content.append( "\n\nDetailed licence information:\n" );
        content.append( currentLicence.toString() );

        return content.toString();
    }

    /**
     * Sends an email to all email address in the given mail address collection.
     *
     * @param content the mail content
     */
    protected void sendMailNotification( String content ) {
        Collection<String> mailAddrs = currentLicence.getMailAddresses();
        // Without addresses, the text is only logged at severe level.
        if( 0 < mailAddrs.size() ) {
            for( String mailAddr : mailAddrs ) {
                try {
                    // A session and a service lookup are made for each recipient, so a failure for
                    // one address does not stop mail to the others.
                    SessionToken session = createSession();
                    MailService mailService = registry.getServiceOfType( session, "BaseMailService", MailService.class );
                    List<String> recipient = Collections.singletonList( mailAddr );
                    String subject = "BelleRo Licence status information";
                    EmailResult res = mailService.sendMail( session, recipient, subject, content, false );
                    Throwable t = res.getThrowable();
                    if( null != t ) {
                        if( logger.isLoggable( Level.WARNING ) ) {
                            String msg = "Problems mailing licence status information. "
                                    + "Just logging the information.";
                            logger.log( Level.WARNING, msg, t );
                        }
                        // When sending fails, the full text is logged so the notification is not
                        // lost.
                        logger.severe(content);
                    }
                } catch( ServiceNotKnownException snke ) {
                    if( logger.isLoggable( Level.WARNING ) ) {
                        String msg = "Problems retrieving mail service for mailing licence status information. "
                                + "Just logging the information";
                        logger.log( Level.WARNING, msg, snke );
                    }
                    logger.severe(content);
                } catch( RuntimeException re ) { // e.g., services already shut down
                    // Runtime errors are caught here too, so a mail failure never reaches the
                    // violation logic that called this method.
                    logger.log( Level.WARNING, "Problems mailing licence status information. Just logging the information", re );
                    logger.severe(content);
                }
            }
        } else {
            logger.severe(content);
        }
    }

    /**
     * <p>
     * Parses and verifies violations from the Stream and set these in the verification environment.
     * </p>
     * <p>
     * Note that the XML format must correspond to the XML format defined by the XML schema file "violations.xsd".
     * </p>
     *
     * @param   violations             the violations from the database
     * @param   baseCode               constant for this method for different exceptions
     *
     * @throws  InvalidLicenceException in case the xml data or signature is invalid
     */
    private synchronized void readViolations( InputStream violations, int baseCode ) throws InvalidLicenceException {
        // A missing stream counts as invalid data with code base+1. The codes run up to base+10.
        if (null == violations) {
            throw new InvalidLicenceException("No violations have been found!", baseCode + 1);
        }

        // load basic DOM, validate the violations data against the xsd specification and get the XML signature
        // validation of signature is done below
        SchemaFactory schemaFactory = SchemaFactory.newInstance( "http://www.w3.org/2001/XMLSchema" );
        Document doc;
        try {
            // The violation XML is first validated against the schema beside this class. Only then
            // is its signature checked.
            Schema schema = schemaFactory.newSchema( DefaultLicenceManager.class.getResource( "violations.xsd" ) );
            doc = XMLHelperTools.getDocumentFromStream( violations, schema, null, true );
        } catch( SAXException saxe ) {
            throw new InvalidLicenceException( saxe.getMessage(), baseCode + 2 );
        } catch( XMLFormatException xmlfe ) {
            throw new InvalidLicenceException( xmlfe.getMessage(), baseCode + 3 );
        } catch( IOException ioe ) {
            throw new InvalidLicenceException( ioe.getMessage(), baseCode + 4 );
        }

        // Verify signature
        XMLSignatureFactory fac = SecurityTools.getDOMXMLSignatureFactory();
        // The first XML-DSig Signature element in the document is the one checked.
        Element sigElement = (Element)doc.getElementsByTagNameNS( XMLSignature.XMLNS, "Signature" ).item( 0 );
        DOMValidateContext valContext = new DOMValidateContext( publicXMLKey, sigElement );
        XMLSignature sig;
        try {
            sig = fac.unmarshalXMLSignature( valContext);
        } catch( MarshalException me ) {
            throw new InvalidLicenceException( me.getMessage(), baseCode + 5 );
        }

        boolean valid;
        try {
            // The signature is checked with the public XML key built in the constructor.
            valid = sig.validate( valContext );
        } catch( XMLSignatureException xmlse ) {
            throw new InvalidLicenceException( xmlse.getMessage(), baseCode + 6 );
        }
        if( !valid ) {
            throw new InvalidLicenceException( "The signature of the violations-XML is invalid!", baseCode + 7 );
        }

        // The last activation element is optional and, if present, must be the first child of the
        // root element.
        Element e = XMLHelperTools.getElement( doc.getDocumentElement().getFirstChild() );

        if( XMLHelperTools.hasTagName( e, LAST_ACTIVATION ) ) {
            lastActivation = LicenceTools.getLocaleDateFromElement( e, baseCode + 8 );
        }
        // Both date and time values are read from the whole document, so their position in it does
        // not matter.
        lastTransactionLimitViolation = LicenceTools.getLocaleDateTimeFromViolationXml( doc, LAST_TRANSACTION_LIMIT_VIOLATION, baseCode + 9 );
        gracePeriodEnd = LicenceTools.getLocaleDateTimeFromViolationXml( doc, GRACE_PERIOD_END, baseCode + 10 );
    }

    /**
     * Creates the signed XML representation of all violations.
     *
     * @return      the XML document representation as byte array
     *
     * @throws      XMLSignatureException if creating or signing the XML document fails
     */
    private synchronized byte[] getViolationXML() throws XMLSignatureException {
        Document doc = XMLHelperTools.createDocument();

        // The element names and the namespace must match what readViolations and its schema
        // expect.
        Element violations = doc.createElementNS( "http://www.bellero.de/adept2/violations", VIOLATIONS );
        // The last activation date is written only when it is set. The other two elements are
        // always written, even when their values are null.
        if( null != lastActivation ) {
            violations.appendChild( LicenceTools.createViolationDateElement( doc, LAST_ACTIVATION, lastActivation ) );
        }
        violations.appendChild( LicenceTools.createViolationDateTimeElement( doc, LAST_TRANSACTION_LIMIT_VIOLATION, lastTransactionLimitViolation ) );
        violations.appendChild( LicenceTools.createViolationDateTimeElement( doc, GRACE_PERIOD_END, gracePeriodEnd ) );
        doc.appendChild( violations );
        try {
            // The document is serialised and parsed again before signing, so the signed DOM
            // matches what parsing the stored text produces when it is read back.
            String stringDoc = XMLHelperTools.getXMLStringForDocument( doc );
            doc = XMLHelperTools.getDocumentFromString( stringDoc, null );

            // The storage signs the document and returns the bytes to store.
            return storage.sign( doc );
        } catch( IOException ioe ) {
            throw new XMLSignatureException( ioe.getMessage(), ioe );
        } catch( XMLFormatException xmlfe ) {
            throw new XMLSignatureException( xmlfe.getMessage(), xmlfe );
        } catch( GeneralSecurityException gse ) {
            throw new XMLSignatureException( gse.getMessage(), gse );
        } catch( XMLSignatureException xmlse ) {
            // All failures are wrapped in XMLSignatureException, which callers log through
            // getCause().
            throw new XMLSignatureException( xmlse.getMessage(), xmlse );
        } catch( MarshalException me ) {
            throw new XMLSignatureException( me.getMessage(), me );
        } catch( TransformerException te ) {
            throw new XMLSignatureException( te.getMessage(), te );
        }
    }

    /**
     * The RSA modulus of the public key for verifying XML signatures (placeholder).
     */
    private static final byte[] MODULUS_XML = { 0 };

    /**
     * The RSA modulus of the public key for verifying class signatures (placeholder).
     */
    private static final byte[] MODULUS_CLASS = { 0 };

    private static final byte[] PUBLIC_EXPONENT = { 1, 0, 1 };
}
