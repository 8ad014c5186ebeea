package de.bellero.adept2.extensions.webforms.environments;

import de.bellero.adept2.base.sessionmanagement.RichAgent;
import de.bellero.adept2.extensions.webforms.environments.udts.UDTManager;
import de.bellero.adept2.extensions.webforms.environments.xmlelements.ControlManager;
import de.bellero.adept2.extensions.webforms.environments.xmlelements.DBConnectionManager;
import de.bellero.adept2.extensions.webforms.environments.xmlelements.DataManager;
import de.bellero.adept2.extensions.webforms.environments.xmlelements.DateManager;
import de.bellero.adept2.extensions.webforms.environments.xmlelements.ScriptManager;
import de.bellero.adept2.extensions.webforms.environments.xmlelements.ValueConverter;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.runtimeenvironment.ActivityData;
import de.bellero.adept2.model.runtimeenvironment.SessionContext;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.logging.Logger;

/**
 * What the parts of a web form share while it runs: the session and activity, the managers of its
 * controls, data, dates, scripts and user-defined types, its locale, texts and resources.
 * {@link WebFormComponent} is the context of a running form.
 */
public interface RuntimeContext {

	/** @return whether the form is only shown */
	boolean isViewOnly();

	/** @return whether the session resumes a suspended one */
	boolean isResumed();

	/** @return the savepoint the session resumes from, or {@code null} */
	String getSavepoint();

	/** @return the URL of the form's page */
	String getURL();

	/** @return what the form is doing, one of {@link WebFormComponent.Actions} */
	int getAction();

	/** @return the parameters and configuration of the activity */
	ActivityData getActivityData();

	/** @return the activity instance */
	ActivityInstance getActivityInstance();

	/** @return the agent who executes the activity */
	RichAgent getAgent();

	/** @return the controls of the form */
	ControlManager getControlManager();

	/** @return the connections to outside databases */
	DBConnectionManager getDBConnectionManager();

	/** @return the values of the form */
	DataManager getDataManager();

	/** @return the date formats and input dates */
	DateManager getDateManager();

	/** @return the conversion between control texts and values */
	ValueConverter getValueConverter();

	/** @return the builder of the form's page */
	WebFormManager getFormManager();

	/** @return the input parameters */
	InputParameterManager getInputParameterManager();

	/** @return the output parameters */
	OutputParameterManager getOutputParameterManager();

	/** @return the scripts of the form */
	ScriptManager getScriptManager();

	/** @return the containers and sub-tables */
	UDTManager getUDTManager();

	/** @return the logger */
	Logger getLogger();

	/** @return the session context */
	SessionContext getSessionContext();

	/** @return whether the printable page is built */
	boolean isInPrintMode();

	/** @return the locale of the form, or {@code null} while none is chosen */
	Locale getFormLocale();

	/** @param locale the locale of the form */
	void setFormLocale(Locale locale);

	/** @return the texts of the component */
	ResourceBundle getBundle();

	/**
	 * @param simpleName the path of a resource below the component's or the activity's resource directory
	 * @param external whether it is one of the activity's
	 * @return its content
	 * @throws FileNotFoundException if there is no such resource
	 * @throws IOException if it cannot be read
	 */
	String getResourceAsString(String simpleName, boolean external) throws FileNotFoundException, IOException;

	/**
	 * @param simpleName the path of a resource below the component's or the activity's resource directory
	 * @param external whether it is one of the activity's
	 * @return the URL under which the page requests it
	 */
	String getResourceLink(String simpleName, boolean external);
}
