package de.bellero.adept2.core.changeoperations;

import de.bellero.adept2.model.common.paramref.ParameterRef;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.systemdata.Dependency;
import de.bellero.adept2.model.processmodel.systemdata.SystemDataProducer;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells what the system parameters read by a node depend on: the data element connected to the
 * parameter, or the system data producer whose parameter writes that element.
 */
public class NodeDependencyProvider {

	private final Template template;

	private final Node node;

	/**
	 * @param template the template
	 * @param nodeID the node ID
	 */
	public NodeDependencyProvider(final Template template, final int nodeID) {
		this.template = template;
		this.node = template.getNode(nodeID);
	}

	/** @return the system parameters the node reads */
	public ParameterRef[] getParameters() {
		final List<ParameterRef> ret = new ArrayList<>();
		for (final ProcessModelParameter parameter : this.node.getSystemParameters(AccessType.SYSTEM_READ)) {
			final String name = parameter.getName();
			ret.add(() -> name);
		}
		return ret.toArray(new ParameterRef[ret.size()]);
	}

	/**
	 * @param parameterName the name of a system parameter the node reads
	 * @return its dependency, or {@code null} if no data element is connected to it
	 */
	public Dependency getDependencyOf(final String parameterName) {
		final int connector = this.node.getConnector(parameterName, AccessType.SYSTEM_READ);
		final DataElement dataElement = this.template.getDataElement(this.node.getID(), connector);
		if (dataElement == null) {
			return null;
		}
		for (final int writerID : this.template.getNodesForDataElement(dataElement.getID(), AccessType.SYSTEM_WRITE)) {
			final Node writer = this.template.getNode(writerID);
			final String writerParameter =
				writer.getParameterName(this.template.getConnector(writerID, dataElement.getID(), AccessType.SYSTEM_WRITE));
			for (final SystemDataProducer producer : SystemDataProducer.values()) {
				if (producer.getParameterProperties().getName().equals(writerParameter)) {
					return () -> producer;
				}
			}
		}
		return () -> dataElement;
	}
}
