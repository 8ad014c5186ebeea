package de.bellero.adept2.model.processmodel.defaultimplementation;

import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.processmodel.DataEdge;

import java.util.Map;

/**
 * A data edge of the in-memory model; the template changes its values.
 */
public class DefaultDataEdge
extends AbstractModelElement
implements DataEdge {

	private static final long serialVersionUID = 1L;

	AccessType type;

	boolean optional;

	/**
	 * @param type the access type
	 * @param optional whether the access is optional
	 * @param userAttributes the user attributes, may be {@code null}
	 */
	public DefaultDataEdge(final AccessType type, final boolean optional, final Map<String, String> userAttributes) {
		super(null, null, userAttributes);
		this.type = type;
		this.optional = optional;
	}

	@Override
	public AccessType getType() {
		return this.type;
	}

	@Override
	public boolean isOptional() {
		return this.optional;
	}
}
