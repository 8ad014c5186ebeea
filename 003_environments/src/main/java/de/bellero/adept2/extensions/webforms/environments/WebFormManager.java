/*
 * Builds the HTML page for a web form from an XML form definition, using the managers, bundle,
 * agent and session data held by the RuntimeContext. initForm parses the definition and fills this
 * object's state: button visibility, the form locale, the form and system message maps, the
 * subforms, the control scripts and the FormContext JSON. buildForm then serialises that state
 * into an interactive page, so initForm must run first; otherwise the subformManager field is
 * still null. initPrintableForm is a separate single-call path that parses a definition itself and
 * returns a read-only page with CSS and scripts inlined.
 */
package de.bellero.adept2.extensions.webforms.environments;

import de.bellero.adept2.base.sessionmanagement.RichAgent;
import de.bellero.adept2.extensions.webforms.environments.controls.Checkbox;
import de.bellero.adept2.extensions.webforms.environments.controls.Control;
import de.bellero.adept2.extensions.webforms.environments.controls.Radiobutton;
import de.bellero.adept2.extensions.webforms.environments.xmlelements.ControlManager;
import de.bellero.adept2.extensions.webforms.environments.xmlelements.DataManager;
import de.bellero.adept2.extensions.webforms.environments.xmlelements.PrintableSubformManager;
import de.bellero.adept2.extensions.webforms.environments.xmlelements.ScriptManager;
import de.bellero.adept2.extensions.webforms.environments.xmlelements.SubformManager;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.runtimeenvironment.ActivityData;
import de.bellero.adept2.util.FileTools;
import de.bellero.adept2.util.LocaleTools;
import de.bellero.adept2.util.StringTools;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class WebFormManager {

	// configuration
	public static final String CONF_SHOW_SEND_BUTTON = "ShowSendButton";
	/**
	 * Keys looked up in the activity configuration by initForm; send, suspend and close default to
	 * shown, abort defaults to hidden.
	 */
	public static final String CONF_SHOW_SUSPEND_BUTTON = "ShowSuspendButton";
	public static final String CONF_SHOW_CLOSE_BUTTON = "ShowCloseButton";
	public static final String CONF_SHOW_ABORT_BUTTON = "ShowAbortButton";
	
	// variables
	protected final List<String> extScripts;
	/**
	 * External script and CSS names are iterated without a null check in buildForm and
	 * initPrintableForm, so both lists must be non-null by then.
	 */
	protected final List<String> extCssFiles;
	private String onLoadScript;
	private String onSuspendScript;
	private String onSubmitScript;
	private boolean showSendButton;
	private boolean showSuspendButton;
	private boolean showCloseButton;
	private boolean showAbortButton;
	/**
	 * formContext, messages and systemMessages are filled by initForm and written into the page as
	 * the JavaScript variables FormContext, __messages and __systemMessages by buildForm.
	 */
	private JSONObject formContext = new JSONObject();
	private JSONObject messages = new JSONObject();
	private JSONObject systemMessages = new JSONObject();
	/**
	 * Becomes true only in initPrintableForm and is never reset.
	 */
	private boolean isInPrintMode = false;
	private String versionString;	
	
	// Runtime context
	private RuntimeContext runtimeContext;
	// Subform Generator
	private SubformManager subformManager;
	
	
	/**
	 * The lists are stored as given, not copied; the subform manager used by buildForm is created
	 * later by initForm.
	 */
	public WebFormManager( RuntimeContext runtimeContext, List< String> extScripts, List< String> extCssFiles) {
		this.runtimeContext = runtimeContext;
		this.extScripts = extScripts;
		this.extCssFiles = extCssFiles;
	}

	
	private RuntimeContext getRuntimeContext() {
		return runtimeContext;
	}
	
	
	

	/**
	 * Configures the form from the XML bytes and RuntimeContext without producing HTML; later
	 * steps rely on earlier ones, such as the form locale being set before the localised messages
	 * are read.
	 */
	public void initForm( byte[] xmlForm) throws Exception {
		// read version string of the webforms library
		readVersion();
		
		// An open enquiry takes precedence over view-only mode; only the third branch consults the
		// activity configuration.
		if ( getRuntimeContext().getSessionContext().getCurrentEnquiry() != null) {
			// enquiry -> only the suspend button is shown
			showAbortButton = false;
			showCloseButton = false;
			showSendButton = false;
			showSuspendButton = true;
		} else if ( getRuntimeContext().getSessionContext().isViewOnly() ) {
			// view only -> only the send button is shown
			showAbortButton = false;
			// The view-only page draws its own Close button in buildForm, which checks the runtime
			// context's view-only flag rather than these fields.
			showSuspendButton = false;
			showCloseButton = false;
			showSendButton = true;
		} else {
			// button visibility is taken from the activity configuration
			ActivityData activityData = getRuntimeContext().getActivityData();
			// Each value falls back to the given default when the key is absent, matching the
			// defaults listed with the CONF_ keys.
			showSendButton = activityData.getConfBoolean( CONF_SHOW_SEND_BUTTON,true);
			showSuspendButton = activityData.getConfBoolean( CONF_SHOW_SUSPEND_BUTTON, true);
			showCloseButton = activityData.getConfBoolean( CONF_SHOW_CLOSE_BUTTON, true);
			showAbortButton = activityData.getConfBoolean( CONF_SHOW_ABORT_BUTTON, false);
		}
		
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// no external entities or DTDs
		dbf.setFeature( "http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature( "http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		dbf.setExpandEntityReferences( false);
		DocumentBuilder db = dbf.newDocumentBuilder();
		// The byte array is handed to the parser as is, so the declared or detected XML encoding
		// decides how it is decoded.
		Element docElement = db.parse( new ByteArrayInputStream( xmlForm)).getDocumentElement();
		
		Element scriptsElement = XMLTools.getChildElementByTagName( docElement, "Scripts");
		onLoadScript = getRuntimeContext().getScriptManager().getOnLoadScripts( scriptsElement);
		onSuspendScript = getRuntimeContext().getScriptManager().getOnSuspendScripts( scriptsElement);
		onSubmitScript = getRuntimeContext().getScriptManager().getOnSubmitScripts( scriptsElement);
		
		
		// A locale is chosen in three tiers: a supported localisation matching the agent, else the
		// DefaultLocale element, else the agent's own locale.
		Locale selectedLocale = null;
		
		// Without a SupportedLocalisations element the matching step is skipped and the
		// DefaultLocale element is consulted directly.
		Element supportedLocalisationsElement = XMLTools.getChildElementByTagName( docElement, "SupportedLocalisations");
		if ( supportedLocalisationsElement != null){
			Set<Locale> supportedLocalisations = new HashSet< Locale>();
			for( Element localeElement : XMLTools.getChildElementsByTagName( supportedLocalisationsElement, "Locale")){
				Locale locale = LocaleTools.parseLocaleString( localeElement.getTextContent());
				supportedLocalisations.add( locale);
			}
			
			Locale preferredLocale = getRuntimeContext().getAgent().getLocale();
			
			// first try full locale
			if ( supportedLocalisations.contains( preferredLocale)){
				selectedLocale = preferredLocale;
			} else {
				// try locale without variant part
				preferredLocale = new Locale( preferredLocale.getLanguage(), preferredLocale.getCountry());
				// Example: the agent locale de_DE_POSIX with supported {de} misses on de_DE_POSIX
				// and on de_DE, then matches de, so de is selected.
				if ( supportedLocalisations.contains( preferredLocale)){
					selectedLocale = preferredLocale;
				} else {
					// try locale without country part
					preferredLocale = new Locale( preferredLocale.getLanguage());
					if ( supportedLocalisations.contains( preferredLocale)){
						selectedLocale = preferredLocale;
					}
				}
			}
		}
		
		if ( selectedLocale == null){
			// no fitting locale found -> take default locale
			Element defaultLocaleElement = XMLTools.getChildElementByTagName( docElement, "DefaultLocale");
			if ( defaultLocaleElement != null){
				// The text is trimmed, so a DefaultLocale element holding only whitespace is
				// treated as absent.
				String localeString = defaultLocaleElement.getTextContent().trim();
				if ( localeString != null && localeString.length() > 0){
					selectedLocale = LocaleTools.parseLocaleString( localeString);
				}
			}
		}
		
		if ( selectedLocale == null){
			selectedLocale = getRuntimeContext().getAgent().getLocale();
		}
		
		// The chosen locale is stored in the runtime context so the localised message lookup below
		// and the Form.locale entry of FormContext use it.
		getRuntimeContext().setFormLocale( selectedLocale);
		
		Element messagesElement = XMLTools.getChildElementByTagName( docElement, "Messages");
		// Without a Messages element the map stays empty, and the localised lookup is skipped as
		// well.
		if ( messagesElement != null) {
			Element[] messageElements = XMLTools.getChildElementsByTagName( messagesElement, "Message");
			// Messages sharing a key overwrite each other, so the last one in document order wins.
			for ( Element messageElement : messageElements)
				messages.put( messageElement.getAttribute( "key"), messageElement.getTextContent());
			// get messages for the current locale
			if ( getRuntimeContext().getFormLocale() != null) {
				// Entries for the form locale are written after the base messages, so for any
				// shared key the localised text replaces the base text.
				Map< String, String> localisedMessages = XMLTools.getLocalisedMap( docElement, getRuntimeContext().getFormLocale(), "Messages");
				for ( Map.Entry< String, String> entry : localisedMessages.entrySet()) {
					messages.put( entry.getKey(), entry.getValue());
				}
			}
		}
		
		// Every key reported by the bundle is copied, which for a ResourceBundle includes keys
		// inherited from parent bundles.
		ResourceBundle bundle = getRuntimeContext().getBundle();
		Enumeration< String> enu = bundle.getKeys();
		while ( enu.hasMoreElements()) {
			String key = enu.nextElement();
			systemMessages.put( key, bundle.getString( key));
		}
		
		// create webform elements
		Element[] subforms = XMLTools.getChildElementsByTagName( docElement, "Layout");
		// The subforms, and with them the controls, are created before the data node is processed
		// and queries are run; the printable path processes the data node first.
		subformManager = new SubformManager( getRuntimeContext());
		for ( int i = 0; i < subforms.length; i++) {
			subformManager.createSubform( subforms[i]);
		}
		
		// process the data node and execute its queries
		Element dataElement = XMLTools.getChildElementByTagName( docElement, "Data");
		getRuntimeContext().getDataManager().processDataNode( dataElement);
		
		// Control data types are initialised before queries run, and only on this path;
		// initPrintableForm never calls this.
		getRuntimeContext().getControlManager().initControlDataTypes();
		getRuntimeContext().getDataManager().executeAllQueries();
		
		// Each entry maps a control name to its script node; the control must exist in the control
		// manager, since getControl's result is used without a check.
		Map< String, Node> controlScripts = getRuntimeContext().getScriptManager().getControlScripts();
		for ( String controlName : controlScripts.keySet()) {
			Node scriptNode = controlScripts.get( controlName);
			Map< String, String> scripts = getRuntimeContext().getScriptManager().getJavaScripts( scriptNode);
			// In view-only mode the onchange handler is dropped, so changes to a read-only form
			// run no script.
			if ( getRuntimeContext().isViewOnly())
				scripts.remove( "onchange");
			getRuntimeContext().getControlManager().getControl( controlName).setScripts( scripts);
		}
		
		// if form is read-only, set all control to readonly or disabled
		if ( getRuntimeContext().isViewOnly()) {
			for ( Control control : getRuntimeContext().getControlManager().getControls().values()) {
				// The HTML readonly attribute has no effect on checkboxes and radio buttons, so
				// those get disabled instead.
				if (( control instanceof Checkbox) || ( control instanceof Radiobutton))
					control.setAttribute( "disabled", "disabled");
				else
					control.setAttribute( "readonly", "readonly");
			}
		}
		
		
		// java scripts
		Element javaScriptNode = XMLTools.getChildElementByTagName( docElement, "JavaScript");
		// getTextContent is called without a null check, so the definition must contain a
		// JavaScript element, and a VBScript element for the next step.
		getRuntimeContext().getScriptManager().setMainJavaScripts( javaScriptNode.getTextContent());
		// vb scripts
		Element vbScriptNode = XMLTools.getChildElementByTagName( docElement, "VBScript");
		getRuntimeContext().getScriptManager().setMainVBScripts( vbScriptNode.getTextContent());
		
		
		// create form context info
		EBPInstanceReference ebpInstRef = getRuntimeContext().getSessionContext().getEBPInstanceReference();
		
		// isViewOnly appears both at the top level and inside Form, so scripts can read either
		// FormContext.isViewOnly or FormContext.Form.isViewOnly.
		formContext.put( "isViewOnly", getRuntimeContext().isViewOnly());
		
		JSONObject formContextForm = new JSONObject();
		formContext.put( "Form", formContextForm);
		formContextForm.put( "isViewOnly", getRuntimeContext().isViewOnly());
		formContextForm.put( "isResumed", getRuntimeContext().isResumed());
		formContextForm.put( "savepoint", getRuntimeContext().getSavepoint());
		// JSONObject.NULL keeps the key present with a JSON null; a plain Java null would leave
		// the key out.
		if ( getRuntimeContext().getFormLocale() != null)
			formContextForm.put( "locale", getRuntimeContext().getFormLocale().toString());
		else
			formContextForm.put( "locale", JSONObject.NULL);

		JSONObject formContextInstance = new JSONObject();
		formContext.put( "Instance", formContextInstance);
		// Instance and log ids are stored as strings via toString rather than as their own types.
		formContextInstance.put( "id", ebpInstRef.getInstanceID().toString());
		formContextInstance.put( "logId", getRuntimeContext().getSessionContext().getEBPInstanceReference().getInstanceLogId().toString());
		formContextInstance.put( "name", getRuntimeContext().getActivityInstance().getProcessInstanceName());
		
		JSONObject formContextNode = new JSONObject();
		formContext.put( "Node", formContextNode);
		formContextNode.put( "id", ebpInstRef.getNodeID());
		formContextNode.put( "name", getRuntimeContext().getActivityInstance().getName());
		formContextNode.put( "iteration", ebpInstRef.getNodeIteration());
		
		// The agent block describes the logged-in agent, whose locale may differ from the form
		// locale chosen above.
		RichAgent agent = getRuntimeContext().getAgent();
		JSONObject formContextAgent = new JSONObject();
		formContext.put( "Agent", formContextAgent);
		formContextAgent.put( "id", agent.getQualifiedAgent().getAgentID());
		formContextAgent.put( "userName", agent.getQualifiedAgent().getAgentUserName());
		formContextAgent.put( "fullName", agent.getUserReadableName());
		formContextAgent.put( "email", agent.getMailAddress());
		formContextAgent.put( "locale", agent.getLocale().toString());
		formContextAgent.put( "language", agent.getLocale().getLanguage());
		// Putting a Java null removes the key in org.json, so an agent locale without a country
		// yields no country entry at all.
		formContextAgent.put( "country", ( "".equals( agent.getLocale().getCountry())) ? null : agent.getLocale().getCountry());
		formContextAgent.put( "orgPosId", agent.getQualifiedAgent().getOrgPositionID());
		formContextAgent.put( "orgPosName", agent.getQualifiedAgent().getOrgPositionName());
		
		// Additional attributes are written last, so one named like a standard key such as email
		// replaces that key's value.
		for ( Map.Entry< String, String> attr : agent.getAdditionalAttributes().entrySet())
			formContextAgent.put( attr.getKey(), attr.getValue());
		
	}

	
	/**
	 * Loads the whole /version.txt classpath resource as UTF-8 into versionString, including any
	 * trailing newline; a missing resource gives N/A.
	 */
	private void readVersion() {
		InputStream versionStream = WebFormManager.class.getResourceAsStream( "/version.txt");
		if ( versionStream != null) {
			try {
				Reader versionReader = new InputStreamReader( versionStream, Charset.forName( "UTF-8"));
				char[] buffer = new char[1024];
				StringBuilder s = new StringBuilder();
				int charsRead;
				// read returns -1 at the end of the stream, so the loop appends each chunk of up
				// to 1024 characters until the stream is used up.
				while (( charsRead = versionReader.read( buffer)) > -1)
					s.append( buffer, 0, charsRead);
				versionString = s.toString();
			} catch( IOException e) {
			} finally {
				FileTools.closeQuietly( versionStream);
			}
		}
		if ( versionStream == null)
			versionString = "N/A";
	}
	
	
	/**
	 * Serialises the state prepared by initForm into one HTML page, inserting the optional
	 * feedback object as __formFeedback; script bodies and messages are appended unescaped.
	 */
	public String buildForm( JSONObject formFeedback) {
		ResourceBundle bundle = getRuntimeContext().getBundle();
		
		// calculate initial capacity of string builder
		int initCap = 0;
		
		// This is only a capacity hint: with two subforms of 10 and 5 controls the builder starts
		// at 15 times AVERAGE_CONTROL_SIZE and grows beyond that if needed.
		for ( int i = 0; i < subformManager.getNumberOfSubforms(); i++)
			initCap += subformManager.getSubforms().get( i).getAllControls().length * WebFormComponent.AVERAGE_CONTROL_SIZE;
		
		Locale locale = getRuntimeContext().getAgent().getLocale();
		// Uses the agent's locale, not the form locale, for Dojo; en_US gives en-us.
		String localeString = locale.getLanguage().toLowerCase() + "-" + locale.getCountry().toLowerCase();
		
		StringBuilder htmlForm = new StringBuilder( initCap);
		
		htmlForm.append( String.format( "<!-- generated by Web Form (version %s) -->\n", versionString));
		
		htmlForm.append( "<html>");
		
		htmlForm.append( "<head>");
		htmlForm.append( "<meta http-equiv=\"content-type\" content=\"text/html; charset=utf-8\" />\n");
		
		// include javaScripts library
		includeScriptFile( "prototype.js", htmlForm);
		
		htmlForm.append( "<script type=\"text/javascript\" src=\"")
			.append( getRuntimeContext().getResourceLink( "dojo/dojo.js", false))
			.append( "\" djConfig=\"locale:'").append( localeString).append( "', extraLocale:['en-us']\"></script>");
		
		includeScriptFile( "reload.js", htmlForm);
		includeScriptFile( "utility.js", htmlForm);
		includeScriptFile( "keepalive.js", htmlForm);
		includeScriptFile( "CalendarPopup.js", htmlForm);
		
		// include strings for calendar popup
		String monthNames = StringTools.join( ",", StringTools.surround( "\"", "\"", bundle.getString( "Calendar.MonthNames").split( "(\\s)*,(\\s)*")));
		// The bundle text is split on commas with any surrounding whitespace, each part is quoted
		// and the parts are joined again: "Jan , Feb,Mar" becomes "Jan","Feb","Mar", which becomes
		// the argument list of the setter call below.
		String monthAbbreviations = StringTools.join( ",", StringTools.surround( "\"", "\"", bundle.getString( "Calendar.MonthAbbreviations").split( "(\\s)*,(\\s)*")));
		String dayAbbreviations = StringTools.join( ",", StringTools.surround( "\"", "\"", bundle.getString( "Calendar.DayAbbreviations").split( "(\\s)*,(\\s)*")));
		
		// The popup is bound to the element id form-calendar, which is the hidden div appended
		// after the form, and weeks start on day 1.
		htmlForm.append( "<script type=\"text/javascript\">");
		htmlForm.append( "var __calendar = new CalendarPopup('form-calendar');");
		htmlForm.append( "__calendar.showNavigationDropdowns();");
		htmlForm.append( "__calendar.setWeekStartDay(1);");
		htmlForm.append( "__calendar.offsetX = 0; __calendar.offsetY = 25;");
		htmlForm.append( "__calendar.setTodayText(\"").append( bundle.getString( "Calendar.Today")).append( "\");");
		htmlForm.append( "__calendar.setMonthNames(").append( monthNames).append( ");");
		htmlForm.append( "__calendar.setMonthAbbreviations(").append( monthAbbreviations).append( ");");
		htmlForm.append( "__calendar.setDayHeaders(").append( dayAbbreviations).append( ");");
		htmlForm.append( "</script>\n");
		
		ScriptManager scriptManager = getRuntimeContext().getScriptManager();
		
		// include global variables
		htmlForm.append( "<script type=\"text/javascript\">\n")
				.append( scriptManager.getGlobalVariables())
				.append( "\n</script>\n");
		
		// include main JavaScript
		htmlForm.append( "<script type=\"text/javascript\">\n")
				.append( scriptManager.getMainJavaScripts())
				.append( "\n</script>");
		
		// if any, include form feedback object
		if ( formFeedback != null) {
			// formFeedback.toString() produces a JSON literal, so __formFeedback is defined only
			// when feedback was passed.
			htmlForm.append( "<script type=\"text/javascript\">\n")
					.append( "var __formFeedback = ")
					.append( formFeedback.toString())
					.append( ";\n</script>");
		}
		
		// create FormContext object
		htmlForm.append( "<script type=\"text/javascript\">\n")
			.append( "var FormContext = ").append( formContext.toString()).append( ";\n</script>");
		
		// Form messages and system messages go into separate variables, so a form message can't
		// override a bundle key.
		htmlForm.append( "<script type=\"text/javascript\">\n")
			.append( "var __messages = ").append( messages.toString()).append( ";\n</script>");
		
		// set system messages
		htmlForm.append( "<script type=\"text/javascript\">\n")
			.append( "var __systemMessages = ").append( systemMessages.toString()).append( ";\n</script>");
	
		// add external scripts
		for ( String script : extScripts)
			addScriptFile( script, true, false, htmlForm);
		
		// vb scripts
		if ( scriptManager.getMainVBScripts().length() > 0) {
			// The VBScript block is written only when its text is non-empty; the JavaScript block
			// above is always written, even when empty.
			htmlForm.append( "<script type=\"text/vbscript\">\n")
					.append( scriptManager.getMainVBScripts())
					.append( "\n</script>");
		}
		
		// The stored onSubmit and onSuspend texts become the bodies of the functions __appOnSend
		// and __appOnSuspend.
		htmlForm.append( "<script type=\"text/javascript\">\n")
				.append( "function __appOnSend()\n{")
				.append( onSubmitScript)
				.append( "\n}\n</script>");
		
		htmlForm.append( "<script type=\"text/javascript\">\n")
				.append( "function __appOnSuspend()\n{")
				.append( onSuspendScript)
				.append( "\n}\n</script>");
		
		htmlForm.append( "<link rel=\"stylesheet\" type=\"text/css\" href=\"")
				.append( getRuntimeContext().getResourceLink( "default.css", false))
				.append( "\" />");
		htmlForm.append( "<link rel=\"stylesheet\" type=\"text/css\" href=\"")
			.append( getRuntimeContext().getResourceLink( "CalendarPopup.css", false))
			.append( "\" />");
		
        // add external css files
        for (String cssFile : extCssFiles)
        {
            htmlForm.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"");
            htmlForm.append(getRuntimeContext().getResourceLink(cssFile, true)).append("\" />");
        }
		
		htmlForm.append( "</head>");
		
		// __defaultOnLoad runs before the form's own onload script, and the whole sequence sits in
		// one try block, so an exception skips the remaining calls and shows an alert with the
		// stack trace.
		htmlForm.append( "<body onload=\"try { __defaultOnLoad(); ")
				.append( onLoadScript);		
		
		// Read-only conversion is appended after the form's onload script, so it runs only if that
		// script did not throw.
		if ( getRuntimeContext().isViewOnly())
			htmlForm.append( " af_makeFormReadOnly();");
		
		htmlForm.append( " } catch(ex) { alert('JavaScript error encountered:\\n' + af_getStackTraceString(ex)); }\">");
		
		htmlForm.append( "<table width=\"100%\" height=\"100%\" cellpadding=\"0\" cellspacing=\"0\" border=\"0\">");
				
		// header
		if ( getRuntimeContext().isViewOnly() || showSendButton || showSuspendButton || showCloseButton || showAbortButton) {
			// The menu row is left out when no button is to be shown and the form is not
			// view-only.
			htmlForm.append( "<tr><td>");			
				htmlForm.append( "<div id=\"menu\">");
					htmlForm.append( "&nbsp;");
					// View-only mode draws a single button with id ButtonSend and the fixed label
					// Close; it stores Send in the UserSignal field and submits the form directly.
					if ( getRuntimeContext().isViewOnly()) {
						htmlForm.append( "<button type=\"button\" id=\"ButtonSend\" class=\"menuButton\"")
								.append( " onclick=\"$('UserSignal').value='Send'; $('form').submit();\">")
								.append( "<img src=\"")
								.append( getRuntimeContext().getResourceLink( "img/button_send.gif", false))
								.append( "\" />Close</button>");
					} else {
						// The spacing entity separates the send button from the next one and is
						// written only when the send button is.
						if ( showSendButton) {
							htmlForm.append( "<button type=\"button\" id=\"ButtonSend\" class=\"menuButton\"")
									.append( " onclick=\"af_formSend();\">")
									.append( "<img src=\"")
									.append( getRuntimeContext().getResourceLink( "img/button_send.gif", false))
									.append( "\" />")
									.append( bundle.getString( "Button.Send"))
									.append( "</button>");
							htmlForm.append( "&nbsp;&nbsp;&nbsp;");
						}
						if ( showSuspendButton) {
							htmlForm.append( "<button type=\"button\" id=\"ButtonSuspend\" class=\"menuButton\"")
									.append( " onclick=\"af_formSuspend();\">")
									.append( "<img src=\"")
									.append( getRuntimeContext().getResourceLink( "img/button_suspend.gif", false))
									.append( "\" />")
									.append( bundle.getString( "Button.Suspend"))
									.append( "</button>");
						}					
						// Each confirm dialog reads its text from the bundle; cancelling returns
						// false before the af_ call runs.
						if ( showCloseButton) {
							String msg = getRuntimeContext().getBundle().getString( "Confirm.Close");
							// The backslash is doubled first so the backslashes added for single
							// quotes are not doubled again. A double quote becomes &quot; because
							// the onclick attribute is delimited by double quotes, and a single
							// quote is escaped for the JavaScript string literal. Example: It's
							// "done" becomes It\'s &quot;done&quot;.
							msg = msg.replace( "\\", "\\\\").replace( "\"", "&quot;").replace( "'", "\\'");
							htmlForm.append( "<button type=\"button\" id=\"ButtonClose\" class=\"menuButton\"")
									.append( " onclick=\"if (!confirm('").append(msg).append("')) return false; af_formClose();\">")
									.append( "<img src=\"")
									.append( getRuntimeContext().getResourceLink( "img/button_close.gif", false))
									.append( "\" />").append( bundle.getString( "Button.Reset"))
									.append( "</button>");
						}
						if ( showAbortButton) {
							// Same escaping as the close message, for the same reason.
							String msg = getRuntimeContext().getBundle().getString( "Confirm.Abort");
							msg = msg.replace( "\\", "\\\\").replace( "\"", "&quot;").replace( "'", "\\'");
							htmlForm.append( "<button type=\"button\" id=\"ButtonAbort\" class=\"menuButton\"")
									.append( " onclick=\"if (!confirm('").append(msg).append("')) return false; af_formAbort();\">")
									.append( "<img src=\"")
									.append( getRuntimeContext().getResourceLink( "img/button_abort.gif", false))
									.append( "\" />").append( bundle.getString( "Button.Abort"))
									.append( "</button>");
						}
					}					
				htmlForm.append( "</div>");
			htmlForm.append( "</td></tr>");
		}		
		
		htmlForm.append( "<tr><td>");
			// draw tab header
			htmlForm.append( subformManager.createTabHeader());
		htmlForm.append( "</td></tr>");
		
		htmlForm.append( "<tr height=\"100%\"><td>");
			// formular beginning
			htmlForm.append( "<form id=\"form\" name=\"form\" action=\"")
					.append( getRuntimeContext().getURL())
					.append( "\" method=\"post\" enctype=\"multipart/form-data\" accept-charset=\"UTF-8\" accept-encoding=\"UTF-8\">");													
	
				// Hidden field which holds the user signal (e.g. Abort, Suspend, ...)
				htmlForm.append( "<input type=\"hidden\" id=\"UserSignal\" name=\"UserSignal\" value=\"\" />");
				// Draw the subforms
				subformManager.drawSubforms( htmlForm);
				// the tabs browse scripts
				htmlForm.append( subformManager.getJavaScriptForTabBrowsing());
			
			// Subforms and the tab-browsing script are written inside this form element, so their
			// fields are posted to the runtime context URL as multipart data.
			htmlForm.append( "</form>");
				
			// This div is the target the CalendarPopup in the head was created with; it starts
			// hidden.
			htmlForm.append( "<div id=\"form-calendar\" style=\"position:absolute; display:none; z-index:10000000;\"></div>");
		
		htmlForm.append( "</td></tr>");
		
		htmlForm.append( "</table>");
		
		htmlForm.append( "</body></html>");
		
		return htmlForm.toString();
	}
	
	
	/**
	 * Writes a script tag whose src is the resource link, with the name resolved as non-external.
	 */
	private void includeScriptFile( String scriptName, StringBuilder sb) {
		addScriptFile( scriptName, false, false, sb);
	}
	
	/**
	 * Writes the script text itself into the tag instead of a link.
	 */
	private void inlineScriptFile( String scriptName, StringBuilder sb) {
		addScriptFile( scriptName, false, true, sb);
	}
	
	/**
	 * external selects how the name is resolved, both for the link and for loading; inline selects
	 * between embedding the text and linking to it.
	 */
	private void addScriptFile( String scriptName, boolean external, boolean inline, StringBuilder sb) {
		sb.append( "<script type=\"text/javascript\"");
		if ( inline) {
			sb.append( ">");
			
			InputStream scriptIn = null;
			
			try {
				// The logger is fetched before loading so the warning below can be written if the
				// resource fails.
				Logger logger = getRuntimeContext().getLogger();

				String script;
				try {
					// A resource that can't be read does not abort page generation; an empty
					// script body is embedded instead.
					script = getRuntimeContext().getResourceAsString( scriptName, external);
				} catch ( IOException ioe) {
					script = "";
					if ( logger.isLoggable( Level.WARNING)) {
						String msg = "Cannot add %sscript file '%s' since it is not found in or cannot be loaded from the resource path. Inlining an empty script instead.";
						msg = String.format( msg, external ? "external " : "", scriptName);
						logger.log( Level.WARNING, msg, ioe);
					}
				}
				
				sb.append( script);					
			} finally {
				FileTools.closeQuietly( scriptIn);
			}
		} else {
			// In link mode the resource is never read, so a missing file only fails when the
			// browser requests it.
			sb.append( " src=\"");
			sb.append( getRuntimeContext().getResourceLink( scriptName, external));
			sb.append( "\">");
		}
		sb.append( "</script>");
	}
	
	
	/**
	 * Produces a complete read-only page in one call from a UTF-8 definition string; it does not
	 * touch the subformManager or onLoadScript fields and sets no buttons, locale, messages or
	 * FormContext.
	 */
	public String initPrintableForm( String xmlForm) throws Exception {
		
		// read version string of the webforms library
		readVersion();
		
		ScriptManager scriptManager = getRuntimeContext().getScriptManager();
		DataManager dataManager = getRuntimeContext().getDataManager();
		ControlManager controlManager = getRuntimeContext().getControlManager();
		
		// The flag is set before any subform or control is built.
		isInPrintMode = true;
		
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// no external entities or DTDs
		dbf.setFeature( "http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature( "http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		dbf.setExpandEntityReferences( false);
		DocumentBuilder db = dbf.newDocumentBuilder();
		// The string is encoded as UTF-8 bytes before parsing, so a different encoding declared in
		// the XML would not match the bytes.
		InputStream is = new ByteArrayInputStream( xmlForm.getBytes( "UTF-8"));
		Element docElement = db.parse( is).getDocumentElement();

		// onLoad script
		Element scriptsNode = XMLTools.getChildElementByTagName( docElement, "Scripts");
		// This local shadows the onLoadScript field, which keeps whatever initForm set.
		String onLoadScript = scriptManager.getOnLoadScripts( scriptsNode);
		
		// process data node
		Element dataNode = XMLTools.getChildElementByTagName( docElement, "Data");
		// Here the data node is processed before the subforms are created, the reverse of
		// initForm.
		dataManager.processDataNode( dataNode);
		
		// create webform elements
		Element[] subforms = XMLTools.getChildElementsByTagName( docElement, "Layout");
		// The printable manager is kept in a local variable only, so buildForm still sees the
		// subform manager set by initForm.
		SubformManager subformManager = new PrintableSubformManager( getRuntimeContext());
		for ( int i = 0; i < subforms.length; i++) {
			subformManager.createSubform( subforms[i]);
		}
		
		// Queries run after the subforms exist and before control scripts are attached.
		dataManager.executeAllQueries();
		
		Map< String, Node> controlScripts = scriptManager.getControlScripts();
		for ( String controlName : controlScripts.keySet()) {
			Node scriptNode = controlScripts.get( controlName);
			Map< String, String> scripts = scriptManager.getJavaScripts( scriptNode);
			// onchange is dropped unconditionally here, since the printed form is always
			// read-only.
			scripts.remove( "onchange");
			controlManager.getControl( controlName).setScripts( scripts);
		}

		// set all controls to read-only / disabled
		for ( Control control : controlManager.getControls().values()) {
			// Every control is locked regardless of the session's view-only flag.
			if (( control instanceof Checkbox) || ( control instanceof Radiobutton))
				control.setAttribute( "disabled", "disabled");
			else
				control.setAttribute( "readonly", "readonly");
		}
		
		// calculate initial capacity of string builder
		int initCap = 0;
		for ( int i = 0; i < subformManager.getNumberOfSubforms(); i++)
			initCap += subformManager.getSubforms().get( i).getAllControls().length * WebFormComponent.AVERAGE_CONTROL_SIZE;
				
		StringBuilder htmlForm = new StringBuilder( initCap);
		
		htmlForm.append( String.format( "<!-- generated by Web Form (version %s) -->\n", versionString));
		
		// formular beginning
		htmlForm.append( "<html>");
		htmlForm.append( "<head>");		
		htmlForm.append( "<meta http-equiv=\"content-type\" content=\"text/html; charset=utf-8\" />");
		htmlForm.append( "<style type=\"text/css\">");
		// Unlike the inline script loader, a failure to load the stylesheet is not caught and
		// propagates out of this method.
		String css = getRuntimeContext().getResourceAsString("defaultPrint.css", false);
		htmlForm.append( css);
		htmlForm.append( "</style>");
		
		// Scripts are embedded rather than linked, so the page carries its own code without
		// resource links.
		inlineScriptFile( "prototype.js", htmlForm);
		inlineScriptFile( "utilityPrint.js", htmlForm);
		
		// External scripts are inlined too, each falling back to an empty body with a warning if
		// it can't be loaded.
		for ( String script : extScripts)
			addScriptFile( script, true, true, htmlForm);
		
		htmlForm.append( "</head>");		
		// The form's onload script is followed by af_makeFormReadOnly with no try block, so an
		// exception in the first skips the second.
		htmlForm.append( "<body onload=\"").append( onLoadScript).append( "; af_makeFormReadOnly();\">");
		htmlForm.append( "<form id=\"form\" name=\"form\">");			
		
		// java scripts
		Element javaScriptNode = XMLTools.getChildElementByTagName( docElement, "JavaScript");
		// Unlike buildForm, the main JavaScript is written inside the form body after the head,
		// and the JavaScript element must exist because its text is read without a null check.
		getRuntimeContext().getScriptManager().setMainJavaScripts( javaScriptNode.getTextContent());
		htmlForm.append("<script type=\"text/javascript\">\n");
		htmlForm.append(getRuntimeContext().getScriptManager().getMainJavaScripts());
		htmlForm.append("\n</script>");			
			
		// Form has no action or method, so the printed page never submits.
		subformManager.drawSubforms( htmlForm);		
		htmlForm.append( "</form>");		
		htmlForm.append( "</body></html>");
					
		return htmlForm.toString();
	}
	
	
	/**
	 * Reports whether initPrintableForm has run on this instance.
	 */
	public boolean isInPrintMode() {
		return isInPrintMode;
	}
	
}
