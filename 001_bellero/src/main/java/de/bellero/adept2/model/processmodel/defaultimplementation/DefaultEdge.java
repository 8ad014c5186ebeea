package de.bellero.adept2.model.processmodel.defaultimplementation;

import de.bellero.adept2.model.globals.ProcessConstants.EdgeType;
import de.bellero.adept2.model.processmodel.Edge;

import java.util.Map;

/**
 * An edge of the in-memory model.
 */
public class DefaultEdge
extends AbstractModelElement
implements Edge {

	private static final long serialVersionUID = 1L;

	private final EdgeType type;

	private final long edgeCode;

	/**
	 * @param type the edge type
	 * @param edgeCode the edge code
	 * @param userAttributes the user attributes, may be {@code null}
	 */
	public DefaultEdge(final EdgeType type, final long edgeCode, final Map<String, String> userAttributes) {
		super(null, null, userAttributes);
		this.type = type;
		this.edgeCode = edgeCode;
	}

	@Override
	public EdgeType getType() {
		return this.type;
	}

	@Override
	public long getEdgeCode() {
		return this.edgeCode;
	}
}
