package de.bellero.adept2.model.processmodel.tools;

import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants.EdgeType;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.Template;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Builds the URIs of process elements for check reports: the URI of the process with a fragment
 * naming the element, for example {@code #node/3/NodeType}, {@code #edge/1/2/ET_CONTROL} or
 * {@code #dataelement/0}.
 */
public final class ProcessElementIdentifierTools {

	private ProcessElementIdentifierTools() {
	}

	private static URI identifier(final URI base, final Object... path) {
		final StringBuilder fragment = new StringBuilder();
		for (final Object part : path) {
			if (part != null) {
				fragment.append(fragment.length() == 0 ? "" : "/").append(part);
			}
		}
		try {
			return base == null ? new URI(null, null, fragment.toString())
				: new URI(base.getScheme(), base.getSchemeSpecificPart(), fragment.toString());
		} catch (final URISyntaxException e) {
			throw new IllegalArgumentException(e);
		}
	}

	private static Object id(final Node node) {
		return node == null ? "?" : node.getID();
	}

	/**
	 * @param base the URI of the process
	 * @param node the node
	 * @return the URI of the node
	 */
	public static URI getNodeIdentifier(final URI base, final Node node) {
		return identifier(base, "node", id(node));
	}

	/**
	 * @param base the URI of the process
	 * @param node the node
	 * @param attribute the attribute of the node
	 * @return the URI of the attribute of the node
	 */
	public static URI getNodeIdentifier(final URI base, final Node node, final String attribute) {
		return identifier(base, "node", id(node), attribute);
	}

	/**
	 * @param base the URI of the process
	 * @param source the source node
	 * @param destination the destination node
	 * @param type the edge type
	 * @return the URI of the edge
	 */
	public static URI getEdgeIdentifier(final URI base, final Node source, final Node destination, final EdgeType type) {
		return identifier(base, "edge", id(source), id(destination), type);
	}

	/**
	 * @param base the URI of the process
	 * @param first the first node of the block
	 * @param last the last node of the block
	 * @return the URI of the block
	 */
	public static URI getBlockIdentifier(final URI base, final Node first, final Node last) {
		return identifier(base, "block", id(first), id(last));
	}

	/**
	 * @param base the URI of the process
	 * @param split the split node of the branch
	 * @param join the join node of the branch
	 * @return the URI of the branch
	 */
	public static URI getBranchIdentifier(final URI base, final Node split, final Node join) {
		return identifier(base, "branch", id(split), id(join));
	}

	/**
	 * @param base the URI of the process
	 * @param dataElement the data element
	 * @return the URI of the data element
	 */
	public static URI getDataElementIdentifier(final URI base, final DataElement dataElement) {
		return identifier(base, "dataelement", dataElement == null ? "?" : dataElement.getID());
	}

	/**
	 * @param base the URI of the process
	 * @param dataElement the data element
	 * @param attribute the attribute of the data element
	 * @return the URI of the attribute of the data element
	 */
	public static URI getDataElementIdentifier(final URI base, final DataElement dataElement, final String attribute) {
		return identifier(base, "dataelement", dataElement == null ? "?" : dataElement.getID(), attribute);
	}

	/**
	 * @param base the URI of the process
	 * @param node the node
	 * @param dataElement the data element
	 * @param type the access type
	 * @return the URI of the data edge
	 */
	public static URI getDataEdgeIdentifier(final URI base, final Node node, final DataElement dataElement,
		final AccessType type) {
		return identifier(base, "dataedge", id(node), dataElement == null ? "?" : dataElement.getID(), type);
	}

	/**
	 * @param base the URI of the process
	 * @param node the node
	 * @param ebp the executable business process of the node
	 * @return the URI of the executable business process
	 */
	public static URI getEBPIdentifier(final URI base, final Node node, final ExecutableBusinessProcess ebp) {
		return identifier(base, "node", id(node), "ebp");
	}

	/**
	 * @param template the template
	 * @param authority the authority of the URI, may be {@code null}
	 * @return the URI of the template: its ID below the authority
	 */
	public static URI getTemplateIdentifier(final Template template, final String authority) {
		try {
			return identifier(new URI(null, authority, "/" + template.getID(), null, null), "template");
		} catch (final URISyntaxException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * @param base the URI of the process
	 * @param node the node
	 * @param ebp the executable business process of the node
	 * @param parameter the parameter
	 * @return the URI of the parameter
	 */
	public static URI getParameterIdentifier(final URI base, final Node node, final ExecutableBusinessProcess ebp,
		final ProcessModelParameter parameter) {
		return getParameterIdentifier(base, node, ebp, parameter, null);
	}

	/**
	 * @param base the URI of the process
	 * @param node the node
	 * @param ebp the executable business process of the node
	 * @param parameter the parameter
	 * @param attribute the attribute of the parameter
	 * @return the URI of the attribute of the parameter
	 */
	public static URI getParameterIdentifier(final URI base, final Node node, final ExecutableBusinessProcess ebp,
		final ProcessModelParameter parameter, final String attribute) {
		return identifier(base, "node", id(node), "ebp", "parameter", parameter == null ? "?" : parameter.getName(), attribute);
	}
}
