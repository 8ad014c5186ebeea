package de.bellero.adept2.xml1.model.scripts;

import de.bellero.adept2.model.scripts.ScriptEnvironmentException;
import de.bellero.adept2.model.scripts.ScriptEvaluationException;

import org.w3c.dom.Element;

/**
 * Reads the script faults of web-service messages: an element named after the exception whose
 * content is its message.
 */
public final class SCMUnmarshaller {

	private SCMUnmarshaller() {
	}

	/**
	 * @param element the fault detail
	 * @return the exception it describes
	 */
	public static ScriptEnvironmentException unmarshalScriptEnvironmentException(final Element element) {
		return new ScriptEnvironmentException(element.getTextContent());
	}

	/**
	 * @param element the fault detail
	 * @return the exception it describes
	 */
	public static ScriptEvaluationException unmarshalScriptEvaluationException(final Element element) {
		return new ScriptEvaluationException(element.getTextContent());
	}
}
