package de.bellero.adept2.ui.htmlgui.executionenvironments;

import de.bellero.adept2.base.configuration.GlobalProperties;
import de.bellero.adept2.core.runtimemanager.executionenvironments.ExecutionEnvironment;
import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.runtimeenvironment.SessionContext;
import de.bellero.adept2.ui.htmlgui.HTMLContext;
import de.bellero.adept2.util.ArrayTools;
import de.bellero.adept2.util.FileSuffixFilter;
import de.bellero.adept2.util.FileTools;
import de.bellero.adept2.util.StringTools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;

/**
 * Base class for web components. This implementation will load external
 * static resources from the appropriate directory.
 * 
 * <p>
 * To allow for easier integration of custom resources (scripts, CSS files and
 * images) this component will look for an external resource directory for each
 * activity.
 * </p>
 * <p>
 * The logic to determine the path to the resource directory is as follows:
 * </p>
 * <ol>
 * <li>check activity configuration for entry with key <code>ResourceDir</code>
 * and non-empty value. If available stop here as the value is the desired path
 * to the resource directory.</li>
 * <li>if not then use the configuration entry <code>DataDir</code>. A '/' (if
 * missing), the name of the execution environment and '/resources/' are
 * appended, giving a path like 'DataDir/ExecEnvName/resources/'.</li>
 * <li>use {@link FileTools#getDir(String, boolean)} to check if the directory
 * denoted by the path exists. If not, no external resource directory is
 * used.</li>
 * </ol>
 * <p>
 * If the resources should be placed at another location then set the
 * <code>ResourceDir</code> inside the activity configuration.
 * </p>
 */
public abstract class AbstractWebResourceComponent extends ExecutionEnvironment {

    /** The activity configuration key for the external resource directory. */
    public static final String CONF_EXT_RESOURCE_DIR = "ResourceDir";

    /** The global resources directory part. */
    public static final String GLOBAL_EXT_RESOURCE_DIR = "/resources/";

    /**
     * The key part in a html request marking it as a file request for an
     * internal resource of the web form component. (file given relative to the
     * html-gui package)
     */
    public static final String USER_SIGNAL_FILE = "File";

    /**
     * The key part in a html request marking it as a file request for an
     * external resource of the web form component. (file given relative to the
     * external resource directory)
     */
    public static final String USER_SIGNAL_EXT_FILE = "ExtFile";

    /**
     * The path on the file system to the external resources or
     * <code>null</code> if there is no valid external resource directory.
     */
    private final String externalResourcePath;

    /**
     * The simple file names of the JavaScript files contained in the external
     * resources directory. Each file is reachable via <br/>
     * <code>web_component_servlet_path?UserSignal=Resource&ExtFile=file_name</code>
     * .
     */
    protected final List<String> extScripts;

    /**
     * The simple file names of the CSS files contained in the external
     * resources directory. Each file is reachable via <br/>
     * <code>web_component_servlet_path?UserSignal=Resource&ExtFile=file_name</code>
     * .
     */
    protected final List<String> extCssFiles;

    /**
     * The class path location of the internal resources of this component.
     */
    private final String internalResourcePath;

    /**
     * The GUI context that manages communication between the two tiers.
     */
    protected HTMLContext htmlContext;

    /**
     * The URL under which this application can be accessed.
     */
    protected String url;

    /**
     * Creates a new web resource component and determines the external
     * resources.
     * 
     * @param ecName name of the execution environment
     * @param activityInstance The activity instance.
     * @param internalResourcePath the path under which this component's classes
     *            are located
     */
    public AbstractWebResourceComponent(String ecName, ActivityInstance activityInstance, String internalResourcePath) {
        // The internal path always ends with "/", so resource names can be appended directly. For
        // example "web/forms" becomes "web/forms/".
        super(activityInstance);
        if (!internalResourcePath.endsWith("/")) {
            internalResourcePath = internalResourcePath + "/";
        }
        this.internalResourcePath = internalResourcePath;

        ActivityConfiguration conf = activityInstance.getConfiguration();
        String extRes = conf.getString(CONF_EXT_RESOURCE_DIR);
        // Without a ResourceDir value the path is built from DataDir. For example, a DataDir of
        // "/data" and ecName "Form" give "/data/Form/resources/".
        if (!StringTools.hasValue(extRes)) {

            /*
             * No value in the activity configuration for the external resource
             * directory. Use the directory for data instead.
             */

            extRes = conf.getString("DataDir");
            if (!extRes.endsWith("/")) {
                extRes = extRes + "/";
            }

            /*
             * Add the name of the execution environment to the path.
             */

            extRes = extRes + ecName;
            extRes = extRes + GLOBAL_EXT_RESOURCE_DIR;
        }

        // If no such directory exists, no external resource path is used and both file lists stay
        // empty.
        File extResDir = FileTools.getDir(extRes, false);
        if (null != extResDir) {
            /*
             * We want to treat a directory path ending with a slash as if the
             * directory was further specified. This enables us to concatenate
             * the value from a file name without the need for additional
             * separators.
             */

            if (!extRes.endsWith("/")) {
                extRes = extRes + "/";
            }
            this.externalResourcePath = extRes;

            /*
             * Valid resource directory. Collect all names of JavaScript and CSS
             * files for later inclusion into the generated site.
             */

            FilenameFilter fileNameFilter = new FileSuffixFilter(".js");
            // File.list returns null if the directory cannot be read; this and an empty result
            // both give an empty list.
            String[] nameArr = extResDir.list(fileNameFilter);
            if (null != nameArr && 0 < nameArr.length) {
                // Names are sorted so that pages include the files in a stable alphabetical order.
                Arrays.sort(nameArr);
                this.extScripts = ArrayTools.toList(nameArr);
            } else {
                this.extScripts = Collections.emptyList();
            }
            fileNameFilter = new FileSuffixFilter(".css");
            nameArr = extResDir.list(fileNameFilter);
            if (null != nameArr && 0 < nameArr.length) {
                Arrays.sort(nameArr);
                this.extCssFiles = ArrayTools.toList(nameArr);
            } else {
                this.extCssFiles = Collections.emptyList();
            }
        } else {
            // No valid external resource directory.
            this.externalResourcePath = null;
            this.extScripts = Collections.emptyList();
            this.extCssFiles = Collections.emptyList();
        }
    }

    /**
     * Initialises the HTML context, the URL and the initial content.
     * 
     * @param sessContext the session context at runtime
     */
    @Override
    public void init(SessionContext sessContext) {
        super.init(sessContext);
        // htmlContext and url are set before the initial content is built, so implementations can
        // already call getResourceLink there.
        htmlContext = (HTMLContext) sessContext.getGUIContext();
        url = htmlContext.getURL().toString();
        htmlContext.setInitialContent(this.initialiseAndGetInitialContent());
    }

    /**
     * Initialise the component to create a custom initial content that will be
     * sent to the user, as opposed to the default (empty) page.
     * 
     * @return final html content
     */
    protected abstract String initialiseAndGetInitialContent();

    /**
     * @param name the path to the resource (relative to the internal or
     *            external resource path)
     * @param external whether the file is an external resource (as opposed to
     *            an internal one)
     * @return the contents of the file
     * @throws FileNotFoundException If the file could not be found.
     * @throws IOException If the file could not be read.
     */
    protected String getResourceAsString(String name, boolean external) throws FileNotFoundException, IOException {
        // The resource is always decoded as UTF-8.
        try (InputStream in = this.getResourceAsStream(name, external)) {
            return StringTools.fromStream(in, GlobalProperties.getUtf8Charset());
        }
    }

    /**
     * @param name the path to the resource (relative to the internal or
     *            external resource path)
     * @param external whether the file is an external resource (as opposed to
     *            an internal one)
     * @return The stream containing the resource contents.
     * @throws FileNotFoundException If an external file could not be found.
     */
    protected InputStream getResourceAsStream(String name, boolean external) throws FileNotFoundException {
        InputStream ret;
        StringBuilder resPath = new StringBuilder();

        // An external request falls back to the internal path when no external directory exists.
        // It is then opened from the class path like an internal resource.
        if (external && (null != externalResourcePath)) {
            // Loading an external file, i.e. custom scripts for an activity.
            resPath.append(externalResourcePath);
        } else {
            if (external && (null == externalResourcePath) && logger.isLoggable(Level.WARNING)) {
                String msg = "Referring to an external resource but no corresponding path has been set." + " Using the internal resource path '%s'."
                        + " To fix this either set an external resource directory via the activity"
                        + " configuration. Use '%s' as key and the path to the resource directory as value."
                        + " Or remove the configuration entry to use the directory '%s' below the global data directory"
                        + " ('%s').";
                msg = String.format(msg, internalResourcePath, CONF_EXT_RESOURCE_DIR, GLOBAL_EXT_RESOURCE_DIR,
                        activityInstance.getConfiguration().getString("DataDir"));

                logger.warning(msg);
            }
            // if not external or external resource not set up: use internal.
            resPath.append(internalResourcePath);
        }
        // Names are appended directly after the directory, which ends with "/", so name should not
        // start with a separator.
        resPath.append(name);
        if (external && (null != externalResourcePath)) {
            // A missing external file throws FileNotFoundException, and run answers it with 404.
            ret = new FileInputStream(resPath.toString());
        } else {
            // A missing internal resource returns null instead of throwing. The path is resolved
            // against the runtime subclass's package unless it starts with "/".
            ret = this.getClass().getResourceAsStream(resPath.toString());
        }
        return ret;
    }

    /**
     * Generate the URL for requesting a given resource file.
     * 
     * @param simpleName
     * @param external
     * @return the URL for accessing the given resource
     */
    protected String getResourceLink(String simpleName, boolean external) {
        // For an external "form.js" the result is url followed by
        // "?UserSignal=Resource&ExtFile=form.js". These are the keys that run reads back.
        // simpleName is appended as given.
        StringBuilder ret = new StringBuilder(url);
        ret.append("?UserSignal=Resource&");
        if (external) {
            ret.append(USER_SIGNAL_EXT_FILE);
        } else {
            ret.append(USER_SIGNAL_FILE);
        }
        ret.append("=").append(simpleName);
        return ret.toString();
    }

    /**
     * Determine the mime type for a file, in order to notify the web browser of
     * the appropriate type when encountering a resource request.
     * 
     * @param fileName
     * @return the mime type for the given file name
     */
    protected String getMimeType(String fileName) {
        // Suffixes are matched case-sensitively, so "a.JS" is served as application/octet-stream.
        if (fileName.endsWith(".css")) {
            return "text/css";
        }
        if (fileName.endsWith(".js")) {
            return "text/javascript";
        }
        if (fileName.endsWith(".png")) {
            return "image/png";
        }
        if (fileName.endsWith(".jpg") || fileName.endsWith(".jpeg")) {
            return "image/jpeg";
        }
        if (fileName.endsWith(".gif")) {
            return "image/gif";
        }
        if (fileName.endsWith(".html") || fileName.endsWith(".htm")) {
            return "text/html";
        }
        return "application/octet-stream";
    }

}
