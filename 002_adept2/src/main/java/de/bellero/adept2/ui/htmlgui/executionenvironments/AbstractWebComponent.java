package de.bellero.adept2.ui.htmlgui.executionenvironments;

import de.bellero.adept2.base.sessionmanagement.RichAgent;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.runtimeenvironment.ApplicationFailedException;
import de.bellero.adept2.model.runtimeenvironment.SessionContext;
import de.bellero.adept2.ui.htmlgui.HTMLContext.HTTPReply;
import de.bellero.adept2.ui.htmlgui.HTMLContext.Response;
import de.bellero.adept2.util.StringTools;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;

/**
 * Runs one user interaction as a request loop. Each HTTP request carries a UserSignal that decides
 * whether the loop answers and continues or records a completion signal and ends. The recorded
 * signal then picks how the activity finishes.
 */
public abstract class AbstractWebComponent extends AbstractWebResourceComponent {

    /** The amount of ms after a user times out. */
    private static final int USER_TIMEOUT_AFTER = 1 * 60 * 1000;

    /**
     * <code>true</code> if and only if the component was initialised via
     * {@link #initResume(String, SessionContext)}.
     */
    protected boolean resumed;

    /** The savepoint id that was used for resuming. */
    protected String savepoint;

    /**
     * Replaces a completion signal. Its value is set by the current action.
     */
    private int signal;

    /**
     * Flag to indicate that the run method should stop after this iteration.
     */
    private boolean shuttingDown = false;

    /**
     * Flag to indicate that a suspension has been requested. The frontend is
     * told to suspend on its next KeepAlive request.
     */
    private boolean requestUserSuspend = false;

    /**
     * Flag indicating whether the user has timed out. In this case a suspend
     * request does not ask the frontend to suspend anymore.
     */
    private boolean userTimedOut = false;

    /**
     * Creates a new web component.
     * 
     * @param ecName name of the execution environment
     * @param activityInstance The activity instance.
     * @param internalResourcePath the path under which this component's classes
     *            are located
     */
    public AbstractWebComponent(String ecName, ActivityInstance activityInstance, String internalResourcePath) {
        super(ecName, activityInstance, internalResourcePath);
    }

    /**
     * Instead of calling
     * {@link de.bellero.adept2.model.componentmodel.ModelLevelExecutionEnvironment#init(SessionContext)}
     * , when in <em>resume</em> mode we need to get the state from somewhere
     * else!
     * 
     * @param savepointId the id of the save point to load
     * @param sessionContext the session context at runtime
     */
    public void initResume(String savepointId, SessionContext sessionContext) {
        this.resumed = true;
        this.savepoint = savepointId;
        // State saved under the "SUSPENDED" savepoint by a suspend in run is preferred. State
        // under "1" is only the fallback.
        byte[] state = sessionContext.getRuntimeEnvironment().getApplicationState("SUSPENDED");
        if (null == state) {
            state = sessionContext.getRuntimeEnvironment().getApplicationState("1");
        }
        // The state must be restored before init, because init builds the initial content from it.
        this.deserialiseState(state);
        this.init(sessionContext);
    }

    public void run() {
        try {
            String agentUserName = this.getAgent().getQualifiedAgent().getAgentUserName();
            String userSignal = null;
            // The loop keeps going after shutdown has started while a suspension is still pending,
            // so that the frontend's next KeepAlive can be answered with SystemSignal=Suspend.
            // A Suspend, Close, Abort or accepted Send signal, or a timeout, clears that request and
            // lets the loop end.
            while (!shuttingDown || requestUserSuspend) {
                try {
                    userSignal = null;
                    Response response = null;
                    HTTPReply httpReply = null;

                    httpReply = htmlContext.waitForHTTPReply(USER_TIMEOUT_AFTER);
                    if (null == httpReply) {
                        String msg = "user timed out: %s";
                        msg = String.format(msg, agentUserName);
                        logger.log(Level.INFO, msg);
                        // Mark that we are timing out.
                        userTimedOut = true;

                        // We can't suspend as the user is not there anymore!
                        requestUserSuspend = false;
                        setSignal(14);
                        shuttingDown = true;

                        // This is caught below, so a timeout also lets the runtime environment
                        // dispatch its pending signals.
                        throw new TimeoutException();
                    }
                    Map<String, String> parameters = httpReply.getParameters();
                    logger.log(Level.INFO, "HTTPReply: " + parameters.toString());

                    userSignal = parameters.get("UserSignal");
                    boolean userSignalUnknown = false;

                    if (null != userSignal) {
                        logger.log(Level.INFO, "UserSignal: " + userSignal);
                        // User signals.
                        if (userSignal.equalsIgnoreCase("Suspend")) {
                            if (!sessionContext.isViewOnly()) {
                                // View-only sessions never take over submitted values, but they
                                // still end with the suspend signal.
                                handleSuspendParameters(httpReply);
                            }
                            setSignal(14);
                            shuttingDown = true;
                            requestUserSuspend = false;
                        } else if (userSignal.equalsIgnoreCase("Close")) {
                            setSignal(28);
                            shuttingDown = true;
                            requestUserSuspend = false;
                        } else if (userSignal.equalsIgnoreCase("Abort")) {
                            setSignal(7168);
                            shuttingDown = true;
                            requestUserSuspend = false;
                        } else if (userSignal.equalsIgnoreCase("Send")) {
                            if (!sessionContext.isViewOnly()) {
                                handleSendParameters(httpReply);
                            }
                            // Accept the content only if is has no
                            // inconsistencies.
                            if (sessionContext.isViewOnly() || isConsistent()) {
                                setSignal(7);
                                shuttingDown = true;
                                requestUserSuspend = false;
                            } else {
                                logger.log(Level.SEVERE, "The form could not be accepted because its values contained inconsistencies.");
                            }
                            // This is reached only when an inconsistent form was rejected. The
                            // form is sent back and the loop goes on. An accepted Send gets no
                            // reply here; its reply is the final response set after the loop.
                            if (!shuttingDown) {
                                response = createResponseForInconsistentSend(httpReply);
                                htmlContext.setResponse(httpReply, response);
                            }
                        } else if (userSignal.equalsIgnoreCase("KeepAlive")) {
                            if (requestUserSuspend) {
                                // Send signal for the frontend.
                                response = new Response(200, "text/plain", "SystemSignal=Suspend");
                            } else if ((parameters.size() > 1) || (null != httpReply.getBody())) {
                                // Encountered parameters, so treat it as an
                                // AutoSave request.
                                if (!sessionContext.isViewOnly()) {
                                    handleKeepAliveParameters(httpReply);
                                }
                                response = new Response(200, "text/plain", "AutoSave complete");
                            } else {
                                // Ignore the KeepAlive signal.
                                response = new Response(200, "text/plain", "KeepAlive ftw!");
                            }
                            htmlContext.setResponse(httpReply, response);
                        } else if (userSignal.equalsIgnoreCase("Reload")) {
                            response = handleReload(httpReply);
                            htmlContext.setResponse(httpReply, response);
                        } else if (userSignal.equalsIgnoreCase("Resource")) {
                            // Request for one of the components resources.
                            if (parameters.containsKey(AbstractWebResourceComponent.USER_SIGNAL_FILE)
                                    || parameters.containsKey(AbstractWebResourceComponent.USER_SIGNAL_EXT_FILE)) {
                                // One of our assets (scripts, CSS file, images,
                                // etc.).
                                String fileName = null;
                                boolean external = false;
                                if (parameters.containsKey(AbstractWebResourceComponent.USER_SIGNAL_FILE)) {
                                    // Internal file.
                                    fileName = parameters.get(AbstractWebResourceComponent.USER_SIGNAL_FILE);
                                    external = false;
                                } else {
                                    // External file (not part of the web gui
                                    // component).
                                    fileName = parameters.get(AbstractWebResourceComponent.USER_SIGNAL_EXT_FILE);
                                    external = true;
                                }
                                // The path is split into segments. A ".." segment anywhere rejects
                                // the request, and "." segments are dropped. For example
                                // "js/./form.js" becomes "js/form.js", while "js/../x.js" is left
                                // without content and answered with 404.
                                String[] segsArray = fileName.split("\\/");
                                List<String> segs = new ArrayList<>();
                                for (String seg : segsArray) {
                                    segs.add(seg);
                                }
                                InputStream resourceContent = null;

                                if (segs.contains("..")) {
                                    logger.warning("'..' not allowed in path of file resource, rejecting request");
                                } else {
                                    segs.removeAll(Collections.singleton("."));
                                    fileName = StringTools.join("/", segs);

                                    try {
                                        resourceContent = this.getResourceAsStream(fileName, external);
                                    } catch (FileNotFoundException fnfe) {
                                        // Leaving resource content at null will
                                        // cause to return 404.
                                    }
                                }
                                // If the request was rejected, the type comes from the unchanged
                                // name; it only matters for a 200 reply.
                                String mimeType = this.getMimeType(fileName);

                                if (null != resourceContent) {
                                    htmlContext.setResponse(httpReply, new Response(200, mimeType, resourceContent));
                                } else {
                                    htmlContext.setResponse(httpReply, new Response(404, "text/plain", "file not found"));
                                }
                            } else {
                                response = this.handleCustomResourceSignal(httpReply);
                                htmlContext.setResponse(httpReply, response);
                            }
                        } else {
                            userSignalUnknown = true;
                            // This clears shuttingDown so that the request is answered below and
                            // the loop continues.
                            shuttingDown = false;
                        }
                    }

                    // A request without a UserSignal is the first page request. It and unknown
                    // signals both get the content from handleUnknownUserSignal. No reply is sent
                    // once shutdown has begun.
                    if (!shuttingDown && ((null == userSignal) || userSignalUnknown)) {
                        if (null == userSignal) {
                            logger.log(Level.INFO, "empty request (no UserSignal) encountered, sending initial content");
                        } else {
                            logger.log(Level.WARNING, "Unknown UserSignal: " + userSignal);
                        }
                        response = handleUnknownUserSignal(httpReply);
                        htmlContext.setResponse(httpReply, response);
                    }
                } catch (TimeoutException ex) {
                    logger.log(Level.INFO, "Dispatch (Environment Signal)", ex);
                    // A dispatch that returns true ends the loop. A pending suspension still keeps
                    // it running.
                    shuttingDown |= sessionContext.getRuntimeEnvironment().dispatch();
                } catch (InterruptedException ie) {
                    logger.log(Level.INFO, "Dispatch (Environment Signal)", ie);
                    shuttingDown |= sessionContext.getRuntimeEnvironment().dispatch();
                }
            }
            String closeMessage = createCloseMessage();

            Response response;
            // signal starts at 0. If the loop ends without any setSignal call, the default branch
            // replies 500 and fails.
            switch (signal) {
                case 28:
                    response = new Response(200, "text/html", closeMessage);
                    sessionContext.getRuntimeEnvironment().applicationReset();
                    break;

                case 7:
                    // The output, the state serialised for viewing, and the
                    // "AdditionalViewOnlyData" savepoint are written only by sessions that may
                    // write.
                    if (!sessionContext.isViewOnly()) {
                        // Only write output variables if the agent is allowed
                        // to do so, i.e. is not view-only.
                        writeOutput();
                        sessionContext.getRuntimeEnvironment().setApplicationState(serialiseState(true));
                        sessionContext.getRuntimeEnvironment().setSavepoint("AdditionalViewOnlyData", false);
                    }
                    response = new Response(200, "text/html", closeMessage);
                    sessionContext.getRuntimeEnvironment().applicationClosed();
                    break;

                case 14:
                    response = new Response(200, "text/html", closeMessage);
                    // if there was no user activity, we don't suspend but reset
                    if (isDirty()) {
                        sessionContext.getRuntimeEnvironment().setApplicationState(serialiseState(false));
                        // This is the savepoint name that initResume reads first.
                        sessionContext.getRuntimeEnvironment().setSavepoint("SUSPENDED", false);
                        sessionContext.getRuntimeEnvironment().applicationSuspended();
                    } else {
                        sessionContext.getRuntimeEnvironment().applicationReset();
                    }
                    break;
                case 7168:
                    response = new Response(200, "text/html", closeMessage);
                    ApplicationFailedException failException = new ApplicationFailedException("The user aborted the form.",
                            "WebForm:FormComponent:Runtime:ApplicationFailed", 30 * 60 * 1000);
                    // The final response is set before throwing, so the user still sees the close
                    // message when the application fails.
                    htmlContext.setFinalResponse(response);
                    throw failException;
                case 14336:
                    response = new Response(200, "text/html", closeMessage);
                    ApplicationFailedException killedException = new ApplicationFailedException("Runtime signalled KILL.",
                            "WebForm:FormComponent:Runtime:ApplicationKilled", 1400000L);
                    htmlContext.setFinalResponse(response);
                    throw killedException;
                default:
                    String msg = "Unknown signal: " + signal;
                    response = new Response(500, "text/plain", msg);
                    htmlContext.setFinalResponse(response);
                    // The 500 response goes out before the exception, so the frontend is not left
                    // waiting.
                    throw new ApplicationFailedException(msg, "", 0);
            }
            htmlContext.setFinalResponse(response);
        } finally {
            cleanup();
        }
    }

    /**
     * Allow a derived class to specify its own operations which should take
     * place when the application completes.
     */
    protected void cleanup() {}

    /**
     * Allow derived class to create a customised reponse, if the data that was
     * sent by the user is inconsistent.
     * 
     * @param httpRequest The data sent by the user.
     * @return The response sent to the user.
     */
    protected abstract Response createResponseForInconsistentSend(HTTPReply httpRequest);

    /**
     * Create the response for a request without a UserSignal or with an
     * unknown UserSignal.
     * 
     * @param httpRequest The http request.
     * @return The response sent to the user.
     */
    protected abstract Response handleUnknownUserSignal(HTTPReply httpRequest);

    /**
     * Determine if the form was interacted with.
     * 
     * @return <code>true</code> if the form was interacted with,
     *         <code>false</code> if it is still the default page.
     */
    protected abstract boolean isDirty();

    /**
     * Determine if the form contains consistent values or not.
     * <p>
     * The implementation should check any data that should be sent to the
     * subsequent activity for consistency. If data is inconsistent, it must be
     * reported to the user in the
     * {@link #createResponseForInconsistentSend(HTTPReply)} method.
     * </p>
     * 
     * @return <code>true</code> if the form is consistent, otherwise
     *         <code>false</code>.
     */
    protected abstract boolean isConsistent();

    /**
     * Handle reload requests by the user.
     * 
     * @param httpRequest The request by the user.
     * @return The html content response.
     */
    protected abstract Response handleReload(HTTPReply httpRequest);

    /**
     * Handle a KeepAlive signal, which has parameters.
     * 
     * @param httpRequest The request by the user.
     */
    protected abstract void handleKeepAliveParameters(HTTPReply httpRequest);

    /**
     * Handle a Suspend signal.
     * 
     * @param httpRequest The request by the user.
     */
    protected abstract void handleSuspendParameters(HTTPReply httpRequest);

    /**
     * Handle a Send signal.
     * 
     * @param httpRequest The request by the user.
     */
    protected abstract void handleSendParameters(HTTPReply httpRequest);

    /**
     * Handle custom signals (not implemented in this base class).
     * 
     * @param httpRequest The request by the user.
     * @return The html content response.
     */
    protected abstract Response handleCustomResourceSignal(HTTPReply httpRequest);

    /**
     * Serialises the state.
     * 
     * @param viewOnly determines if the serialised state is only to be used for
     *            viewing
     * @return The serialised state.
     */
    protected abstract byte[] serialiseState(boolean viewOnly);

    /**
     * Deserialises the state.
     * 
     * @param state the serialised state
     */
    protected abstract void deserialiseState(byte[] state);

    /**
     * Write out the state.
     */
    protected abstract void writeOutput();

    /**
     * Allow the implementation to specify the user-visible content that
     * indicates that the component is closing down.
     * 
     * @return The final content that will be shown to the user.
     */
    protected abstract String createCloseMessage();

    /**
     * Set the completion signal.
     * 
     * @param signal the new signal, must be one of 7 (send), 14 (suspend), 28
     *            (close), 7168 (user abort), 14336 (kill); Integer.MIN_VALUE
     *            is ignored
     */
    private void setSignal(int signal) {
        // Only the five known signals are stored, and a later call overwrites an earlier one.
        // Integer.MIN_VALUE leaves the current signal unchanged; any other value throws
        // IllegalArgumentException.
        switch (signal) {
            case Integer.MIN_VALUE:
                break;
            case 28:
            case 7:
            case 14:
            case 7168:
            case 14336:
                this.signal = signal;
                break;
            default:
                throw new IllegalArgumentException("unknown signal: " + signal);
        }
    }

    @Override
    public boolean suspend() {
        // Once the user has timed out there is no frontend to ask, so only the suspend signal is
        // recorded.
        if (!userTimedOut) {
            requestUserSuspend = true;
        }
        this.setSignal(14);
        // This always reports success.
        return true;
    }

    @Override
    public boolean close() {
        // Only view-only sessions are closed on request.
        if (this.sessionContext.isViewOnly()) {
            this.setSignal(7);
            return true;
        }
        return false;
    }

    @Override
    public boolean reset() {
        // Reset is refused while a suspension is under way. A pending frontend suspend request is
        // dropped so the loop can end on its own shutdown.
        if (signal == 14) {
            requestUserSuspend = false;
            return false;
        }
        // While an enquiry is open, the component suspends instead of resetting, so the user's
        // input is kept.
        if (sessionContext.getCurrentEnquiry() != null) {
            return this.suspend();
        }
        this.setSignal(28);
        return true;
    }

    @Override
    public boolean kill() {
        // This uses the same rules as reset: it is refused during a suspension and becomes a
        // suspend while an enquiry is open.
        if (signal == 14) {
            requestUserSuspend = false;
            return false;
        }

        if (sessionContext.getCurrentEnquiry() != null) {
            return this.suspend();
        }

        this.setSignal(14336);
        return true;
    }

    /**
     * Retrieve the information about the agent that performed the login for the
     * current application instance.
     * 
     * @return The information about the current agent.
     */
    public RichAgent getAgent() {
        // run reads the user name from this for its timeout log message.
        return this.sessionContext.getClientSessionFactory().getAuthenticatedAgent();
    }

}
