package de.bellero.adept2.model.processmodel.defaultimplementation;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.common.Configuration;
import de.bellero.adept2.model.common.ConfigurationDescription;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.UserAttributeContainer;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants.DataEdgeProperty;
import de.bellero.adept2.model.globals.ProcessConstants.DataElementProperty;
import de.bellero.adept2.model.globals.ProcessConstants.EdgeType;
import de.bellero.adept2.model.globals.ProcessConstants.NodeProperty;
import de.bellero.adept2.model.globals.ProcessConstants.NodeType;
import de.bellero.adept2.model.processmodel.DataEdge;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.Edge;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.StructuredEdge;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.ProcessGraphPredicates;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

/**
 * The in-memory process template. It holds the nodes with their block structure, the edges, the data
 * elements, the data edges (each at a connector of its node), the disabled connectors and the
 * process parameters. Its public change methods are the {@code ChangePrimitives}; they are offered
 * as such by {@link DefaultChangeableTemplate}. Topological IDs are kept as given until a change of
 * the control flow; they are then numbered again in reverse post-order of the control edges from the
 * start node, which keeps the nodes of each block together.
 */
public class DefaultTemplate
extends AbstractModelElement
implements Template {

	private static final long serialVersionUID = 1L;

	private static final int NONE = Integer.MIN_VALUE;

	/** The block structure of one node. */
	static final class NodeStructure
	implements Serializable {

		private static final long serialVersionUID = 1L;

		NodeType type;

		int topologicalID;

		int branchID;

		int splitNodeID;

		int correspondingBlockNodeID;

		NodeStructure(final NodeType type, final int topologicalID, final int branchID, final int splitNodeID,
			final int correspondingBlockNodeID) {
			this.type = type;
			this.topologicalID = topologicalID;
			this.branchID = branchID;
			this.splitNodeID = splitNodeID;
			this.correspondingBlockNodeID = correspondingBlockNodeID;
		}
	}

	/** Identifies an edge. */
	record EdgeKey(int source, int destination, EdgeType type) implements Serializable {
	}

	/** Identifies a data edge. */
	record DataEdgeKey(int node, int dataElement, AccessType type) implements Serializable {
	}

	/** A data edge with the connector of its node. */
	static final class DataEdgeEntry
	implements Serializable {

		private static final long serialVersionUID = 1L;

		int connector;

		final DefaultDataEdge edge;

		DataEdgeEntry(final int connector, final DefaultDataEdge edge) {
			this.connector = connector;
			this.edge = edge;
		}
	}

	private final UUID id;

	private String name;

	private String description;

	private QualifiedAgent supervisorAgent;

	/** The process type. */
	protected String processType = "";

	/** The version within the process type. */
	protected String version = "";

	/** The nodes by ID. */
	protected final Map<Integer, DefaultNode> nodes = new TreeMap<>();

	/** The block structure by node ID. */
	protected final Map<Integer, NodeStructure> structure = new HashMap<>();

	/** The edges. */
	protected final Map<EdgeKey, DefaultEdge> edges = new LinkedHashMap<>();

	/** The data elements by ID. */
	protected final Map<Integer, DefaultDataElement> dataElements = new TreeMap<>();

	/** The data edges. */
	protected final Map<DataEdgeKey, DataEdgeEntry> dataEdges = new LinkedHashMap<>();

	/** The disabled connectors by node ID. */
	protected final Map<Integer, Set<Integer>> disabledConnectors = new HashMap<>();

	/** The process input parameters. */
	protected final Set<ProcessModelParameter> inputParameters = new LinkedHashSet<>();

	/** The process output parameters. */
	protected final Set<ProcessModelParameter> outputParameters = new LinkedHashSet<>();

	/** The start node ID. */
	protected int startNodeID = NONE;

	/** The end node ID. */
	protected int endNodeID = NONE;

	/** Whether the control flow changed since the topological IDs were set. */
	protected boolean topologyChanged;

	/** The configuration description, or {@code null}. */
	protected ConfigurationDescription configurationDescription;

	/** The configuration, or {@code null}. */
	protected Configuration configuration;

	/** The test configuration, or {@code null}. */
	protected Configuration testConfiguration;

	/** The pattern of the names of the instances, or {@code null}. */
	protected String instanceNameTemplate;

	/**
	 * Creates a template without nodes.
	 *
	 * @param id the template ID
	 * @param name the name
	 * @param description the description
	 * @param supervisorAgent the supervisor agent
	 * @param supportedPlugins the supported plug-ins, may be {@code null}
	 * @param pluginDatas the plug-in data, may be {@code null}
	 * @param userAttributes the user attributes, may be {@code null}
	 */
	public DefaultTemplate(final UUID id, final String name, final String description, final QualifiedAgent supervisorAgent,
		final Map<String, Set<String>> supportedPlugins, final Map<String, PluginData> pluginDatas,
		final Map<String, String> userAttributes) {
		super(supportedPlugins, pluginDatas, userAttributes);
		this.id = id;
		this.name = name;
		this.description = description;
		this.supervisorAgent = supervisorAgent;
	}

	/**
	 * Creates a copy of a template that can be changed on its own, such as the template of an
	 * instance: its elements are copies, and only its executable business processes and process
	 * parameters are shared.
	 *
	 * @param source the template to copy
	 */
	public DefaultTemplate(final DefaultTemplate source) {
		this(source.id, source.name, source.description, source.supervisorAgent, source.getSupportedPlugins(),
			source.getPluginDatas(), source.getUserAttributes());
		this.processType = source.processType;
		this.version = source.version;
		this.configurationDescription = source.configurationDescription;
		this.configuration = source.configuration;
		this.testConfiguration = source.testConfiguration;
		this.instanceNameTemplate = source.instanceNameTemplate;
		source.nodes.forEach((nodeID, node) -> this.nodes.put(nodeID, new DefaultNode(nodeID, node)));
		source.structure.forEach((nodeID, s) -> this.structure.put(nodeID,
			new NodeStructure(s.type, s.topologicalID, s.branchID, s.splitNodeID, s.correspondingBlockNodeID)));
		source.edges.forEach((key, edge) -> addEdge(key.source(), key.destination(), edge));
		source.dataElements.forEach((deID, de) -> this.dataElements.put(deID, new DefaultDataElement(deID, de)));
		source.dataEdges.forEach((key, entry) -> addDataEdge(key.node(), entry.connector, key.dataElement(), entry.edge));
		source.disabledConnectors.forEach((nodeID, connectors) -> this.disabledConnectors.put(nodeID,
			new LinkedHashSet<>(connectors)));
		this.inputParameters.addAll(source.inputParameters);
		this.outputParameters.addAll(source.outputParameters);
		this.startNodeID = source.startNodeID;
		this.endNodeID = source.endNodeID;
		this.topologyChanged = source.topologyChanged;
	}

	//// identity

	@Override
	public UUID getID() {
		return this.id;
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public String getDescription() {
		return this.description;
	}

	@Override
	public QualifiedAgent getSupervisorAgent() {
		return this.supervisorAgent;
	}

	/** @param name the new name */
	public void setName(final String name) {
		this.name = name;
	}

	/** @param description the new description */
	public void setDescription(final String description) {
		this.description = description;
	}

	/** @param supervisorAgent the new supervisor agent */
	public void setSupervisorAgent(final QualifiedAgent supervisorAgent) {
		this.supervisorAgent = supervisorAgent;
	}

	@Override
	public String getProcessType() {
		return this.processType;
	}

	/** @param processType the new process type */
	public void setProcessType(final String processType) {
		this.processType = processType;
	}

	@Override
	public String getVersion() {
		return this.version;
	}

	/** @param version the new version */
	public void setVersion(final String version) {
		this.version = version;
	}

	/** @param parameters the new process input parameters */
	public void setInputParameters(final Set<ProcessModelParameter> parameters) {
		this.inputParameters.clear();
		this.inputParameters.addAll(parameters);
	}

	/** @param parameters the new process output parameters */
	public void setOutputParameters(final Set<ProcessModelParameter> parameters) {
		this.outputParameters.clear();
		this.outputParameters.addAll(parameters);
	}

	/** @return the configuration description, or {@code null} */
	public ConfigurationDescription getConfigurationDescription() {
		return this.configurationDescription;
	}

	/** @return the configuration, or {@code null} */
	public Configuration getConfiguration() {
		return this.configuration;
	}

	/** @return the test configuration, or {@code null} */
	public Configuration getTestConfiguration() {
		return this.testConfiguration;
	}

	/** @return the pattern of the names of the instances, or {@code null} */
	@Override
	public String getInstanceNameTemplate() {
		return this.instanceNameTemplate;
	}

	//// nodes and block structure

	@Override
	public Node getNode(final int nodeID) {
		return this.nodes.get(nodeID);
	}

	@Override
	public Set<Node> getNodes() {
		return Collections.unmodifiableSet(new LinkedHashSet<>(this.nodes.values()));
	}

	@Override
	public Node getStartNode() {
		return this.nodes.get(this.startNodeID);
	}

	@Override
	public Node getEndNode() {
		return this.nodes.get(this.endNodeID);
	}

	@Override
	public NodeType getNodeType(final int nodeID) {
		final NodeStructure s = this.structure.get(nodeID);
		return s == null ? null : s.type;
	}

	@Override
	public int getNodeBranchID(final int nodeID) {
		final NodeStructure s = this.structure.get(nodeID);
		return s == null ? NONE : s.branchID;
	}

	@Override
	public int getNodeSplitNodeID(final int nodeID) {
		final NodeStructure s = this.structure.get(nodeID);
		return s == null ? NONE : s.splitNodeID;
	}

	@Override
	public int getNodeCorrespondingBlockNodeID(final int nodeID) {
		final NodeStructure s = this.structure.get(nodeID);
		return s == null ? NONE : s.correspondingBlockNodeID;
	}

	@Override
	public int getNodeTopologicalID(final int nodeID) {
		if (this.topologyChanged) {
			numberTopologically();
		}
		final NodeStructure s = this.structure.get(nodeID);
		return s == null ? NONE : s.topologicalID;
	}

	/** Numbers the nodes in reverse post-order of a depth-first walk over the control edges. */
	private void numberTopologically() {
		final List<Integer> order = new ArrayList<>();
		final Set<Integer> visited = new HashSet<>();
		if (this.nodes.containsKey(this.startNodeID)) {
			order.addAll(reversePostOrder(this.startNodeID, visited));
		}
		for (final Integer nodeID : this.nodes.keySet()) {
			if (!visited.contains(nodeID)) {
				order.addAll(reversePostOrder(nodeID, visited));
			}
		}
		for (int i = 0; i < order.size(); i++) {
			this.structure.get(order.get(i)).topologicalID = i;
		}
		this.topologyChanged = false;
	}

	private List<Integer> reversePostOrder(final int rootID, final Set<Integer> visited) {
		final List<Integer> postOrder = new ArrayList<>();
		final Deque<Iterator<Integer>> stack = new ArrayDeque<>();
		final Deque<Integer> path = new ArrayDeque<>();
		visited.add(rootID);
		path.push(rootID);
		stack.push(neighbours(rootID, true, EdgeType.ET_CONTROL).iterator());
		while (!stack.isEmpty()) {
			final Iterator<Integer> it = stack.peek();
			if (it.hasNext()) {
				final Integer next = it.next();
				if (visited.add(next)) {
					path.push(next);
					stack.push(neighbours(next, true, EdgeType.ET_CONTROL).iterator());
				}
			} else {
				stack.pop();
				postOrder.add(path.pop());
			}
		}
		Collections.reverse(postOrder);
		return postOrder;
	}

	//// edges

	@Override
	public Edge getEdge(final int sourceNodeID, final int destinationNodeID, final EdgeType type) {
		return this.edges.get(new EdgeKey(sourceNodeID, destinationNodeID, type));
	}

	@Override
	public Set<StructuredEdge> getEdgeStructure() {
		return getEdgeStructure((EdgeType) null);
	}

	@Override
	public Set<StructuredEdge> getEdgeStructure(final EdgeType type) {
		final Set<StructuredEdge> ret = new LinkedHashSet<>();
		for (final Map.Entry<EdgeKey, DefaultEdge> entry : this.edges.entrySet()) {
			if (type == null || entry.getKey().type() == type) {
				ret.add(new DefaultStructuredEdge(entry.getValue(), entry.getKey().source(), entry.getKey().destination()));
			}
		}
		return ret;
	}

	/** @return the successors ({@code forward}) or predecessors of the node over edges of the types, of any type if none */
	private List<Integer> neighbours(final int nodeID, final boolean forward, final EdgeType... types) {
		final Set<EdgeType> typeSet = types.length == 0 ? EnumSet.allOf(EdgeType.class) : EnumSet.copyOf(Arrays.asList(types));
		final Set<Integer> ret = new LinkedHashSet<>();
		for (final EdgeKey key : this.edges.keySet()) {
			if ((forward ? key.source() : key.destination()) == nodeID && typeSet.contains(key.type())) {
				ret.add(forward ? key.destination() : key.source());
			}
		}
		return new ArrayList<>(ret);
	}

	private static int[] toArray(final Collection<Integer> ids) {
		final int[] ret = new int[ids.size()];
		int i = 0;
		for (final Integer nodeID : ids) {
			ret[i++] = nodeID.intValue();
		}
		return ret;
	}

	@Override
	public int[] getPredByEdgeType(final int nodeID, final EdgeType... types) {
		return toArray(neighbours(nodeID, false, types));
	}

	@Override
	public int[] getSuccByEdgeType(final int nodeID, final EdgeType... types) {
		return toArray(neighbours(nodeID, true, types));
	}

	@Override
	public boolean isTransPredOf(final int nodeID, final int predID, final EdgeType... types) {
		final Set<Integer> seen = new HashSet<>();
		final Deque<Integer> todo = new ArrayDeque<>(neighbours(predID, true, types));
		while (!todo.isEmpty()) {
			final int current = todo.pop();
			if (current == nodeID) {
				return true;
			}
			if (seen.add(current)) {
				todo.addAll(neighbours(current, true, types));
			}
		}
		return false;
	}

	@Override
	public int[] getMinBlock(final Set<Node> blockNodes) {
		if (blockNodes.isEmpty()) {
			throw new IllegalArgumentException("No nodes given");
		}
		final int firstNodeID = blockNodes.iterator().next().getID();
		// Try the branches on the way from the first node outwards; the innermost one that holds all
		// nodes (the nodes themselves or the blocks around them) is the branch of the block.
		for (int level = firstNodeID; this.structure.containsKey(level); level = getNodeSplitNodeID(level)) {
			final int split = getNodeSplitNodeID(level);
			final int branch = getNodeBranchID(level);
			int first = NONE;
			int last = NONE;
			boolean all = true;
			for (final Node node : blockNodes) {
				final int lifted = liftTo(node.getID(), split, branch);
				if (lifted == NONE) {
					all = false;
					break;
				}
				final int from = lifted == node.getID() && ProcessGraphPredicates.isBlockEnd(this, lifted)
					? getNodeCorrespondingBlockNodeID(lifted) : lifted;
				final int to = ProcessGraphPredicates.isBlockStart(this, lifted)
					? getNodeCorrespondingBlockNodeID(lifted) : lifted;
				if (first == NONE || getNodeTopologicalID(from) < getNodeTopologicalID(first)) {
					first = from;
				}
				if (last == NONE || getNodeTopologicalID(to) > getNodeTopologicalID(last)) {
					last = to;
				}
			}
			if (all) {
				return new int[] { first, last };
			}
		}
		throw new IllegalArgumentException("The nodes have no common block");
	}

	/** @return the node on the way from the node outwards that lies in the given branch, or NONE */
	private int liftTo(final int nodeID, final int split, final int branch) {
		for (int current = nodeID; this.structure.containsKey(current); current = getNodeSplitNodeID(current)) {
			if (getNodeSplitNodeID(current) == split && getNodeBranchID(current) == branch) {
				return current;
			}
		}
		return NONE;
	}

	//// data

	@Override
	public DataElement getDataElement(final int dataElementID) {
		return this.dataElements.get(dataElementID);
	}

	@Override
	public DataElement getDataElement(final int nodeID, final int connectorID) {
		for (final Map.Entry<DataEdgeKey, DataEdgeEntry> entry : this.dataEdges.entrySet()) {
			if (entry.getKey().node() == nodeID && entry.getValue().connector == connectorID) {
				return this.dataElements.get(entry.getKey().dataElement());
			}
		}
		return null;
	}

	@Override
	public Set<DataElement> getDataElements() {
		return Collections.unmodifiableSet(new LinkedHashSet<>(this.dataElements.values()));
	}

	@Override
	public int[] getDataElementsForNode(final int nodeID, final AccessType type) {
		final List<Integer> ret = new ArrayList<>();
		for (final DataEdgeKey key : this.dataEdges.keySet()) {
			if (key.node() == nodeID && key.type() == type) {
				ret.add(key.dataElement());
			}
		}
		return toArray(ret);
	}

	@Override
	public int[] getNodesForDataElement(final int dataElementID, final AccessType type) {
		final List<Integer> ret = new ArrayList<>();
		for (final DataEdgeKey key : this.dataEdges.keySet()) {
			if (key.dataElement() == dataElementID && key.type() == type) {
				ret.add(key.node());
			}
		}
		return toArray(ret);
	}

	@Override
	public DataEdge getDataEdge(final int nodeID, final int dataElementID, final AccessType type) {
		final DataEdgeEntry entry = this.dataEdges.get(new DataEdgeKey(nodeID, dataElementID, type));
		return entry == null ? null : entry.edge;
	}

	@Override
	public int getConnector(final int nodeID, final int dataElementID, final AccessType type) {
		final DataEdgeEntry entry = this.dataEdges.get(new DataEdgeKey(nodeID, dataElementID, type));
		return entry == null ? NONE : entry.connector;
	}

	private Set<Integer> connectedConnectors(final int nodeID) {
		final Set<Integer> ret = new HashSet<>();
		for (final Map.Entry<DataEdgeKey, DataEdgeEntry> entry : this.dataEdges.entrySet()) {
			if (entry.getKey().node() == nodeID) {
				ret.add(entry.getValue().connector);
			}
		}
		return ret;
	}

	@Override
	public int[] getUnconnectedConnectors(final int nodeID, final AccessType type) {
		final DefaultNode node = this.nodes.get(nodeID);
		if (node == null) {
			return new int[0];
		}
		final List<Integer> ret = new ArrayList<>(node.connectors.get(type).values());
		ret.removeAll(connectedConnectors(nodeID));
		return toArray(ret);
	}

	@Override
	public int[] getDisabledConnectors(final int nodeID, final AccessType type) {
		final DefaultNode node = this.nodes.get(nodeID);
		final Set<Integer> disabled = this.disabledConnectors.get(nodeID);
		if (node == null || disabled == null) {
			return new int[0];
		}
		final List<Integer> ret = new ArrayList<>(disabled);
		ret.retainAll(node.connectors.get(type).values());
		return toArray(ret);
	}

	@Override
	public Set<ProcessModelParameter> getParameters(final AccessType type) {
		return new LinkedHashSet<>(parametersOf(type, this.inputParameters, this.outputParameters));
	}

	//// change primitives

	/**
	 * Adds a copy of the node under the next free ID, as a normal node outside any branch.
	 *
	 * @param node the node to copy
	 * @return the stored node
	 */
	public Node addNode(final Node node) {
		final int nodeID = this.nodes.isEmpty() ? 0 : ((TreeMap<Integer, DefaultNode>) this.nodes).lastKey() + 1;
		final DefaultNode copy = new DefaultNode(nodeID, node);
		this.nodes.put(nodeID, copy);
		this.structure.put(nodeID, new NodeStructure(NodeType.NT_NORMAL, NONE, NONE, NONE, NONE));
		this.topologyChanged = true;
		return copy;
	}

	/** @param nodeID the node to remove with its edges, data edges and disabled connectors */
	public void removeNode(final int nodeID) {
		this.nodes.remove(nodeID);
		this.structure.remove(nodeID);
		this.edges.keySet().removeIf(key -> key.source() == nodeID || key.destination() == nodeID);
		this.dataEdges.keySet().removeIf(key -> key.node() == nodeID);
		this.disabledConnectors.remove(nodeID);
		this.topologyChanged = true;
	}

	/**
	 * @param nodeID a node ID
	 * @param type the new type
	 */
	public void setNodeType(final int nodeID, final NodeType type) {
		this.structure.get(nodeID).type = type;
	}

	/**
	 * @param sourceNodeID the source node ID
	 * @param destinationNodeID the destination node ID
	 * @param edge the edge, of which a copy is stored
	 */
	public void addEdge(final int sourceNodeID, final int destinationNodeID, final Edge edge) {
		this.edges.put(new EdgeKey(sourceNodeID, destinationNodeID, edge.getType()),
			new DefaultEdge(edge.getType(), edge.getEdgeCode(), edge.getUserAttributes()));
		this.topologyChanged |= edge.getType() == EdgeType.ET_CONTROL;
	}

	/**
	 * @param sourceNodeID the source node ID
	 * @param destinationNodeID the destination node ID
	 * @param type the edge type
	 */
	public void removeEdge(final int sourceNodeID, final int destinationNodeID, final EdgeType type) {
		this.edges.remove(new EdgeKey(sourceNodeID, destinationNodeID, type));
		this.topologyChanged |= type == EdgeType.ET_CONTROL;
	}

	/**
	 * @return the IDs of the sequence from one node to another, stepping over the inner nodes of the
	 *         blocks in it
	 */
	private List<Integer> sequence(final int fromNodeID, final int toNodeID) {
		final List<Integer> ret = new ArrayList<>();
		int current = fromNodeID;
		while (this.structure.containsKey(current) && !ret.contains(current)) {
			ret.add(current);
			if (current == toNodeID) {
				break;
			}
			final int blockEnd = getNodeCorrespondingBlockNodeID(current);
			if (ProcessGraphPredicates.isBlockStart(this, current) && this.structure.containsKey(blockEnd)) {
				current = blockEnd;
			} else {
				final List<Integer> succs = neighbours(current, true, EdgeType.ET_CONTROL);
				if (succs.isEmpty()) {
					break;
				}
				current = succs.get(0);
			}
		}
		return ret;
	}

	/**
	 * @param fromNodeID the first node of the sequence
	 * @param toNodeID the last node of the sequence
	 * @param splitNodeID the split node ID
	 */
	public void setSplitNodeID(final int fromNodeID, final int toNodeID, final int splitNodeID) {
		for (final int nodeID : sequence(fromNodeID, toNodeID)) {
			this.structure.get(nodeID).splitNodeID = splitNodeID;
		}
	}

	/**
	 * @param fromNodeID the first node of the sequence
	 * @param toNodeID the last node of the sequence
	 * @param newID whether a new, unused branch ID is taken instead of {@code branchID}
	 * @param branchID the branch ID
	 */
	public void setBranchID(final int fromNodeID, final int toNodeID, final boolean newID, final int branchID) {
		int value = branchID;
		if (newID) {
			value = 0;
			for (final NodeStructure s : this.structure.values()) {
				value = Math.max(value, s.branchID + 1);
			}
		}
		for (final int nodeID : sequence(fromNodeID, toNodeID)) {
			this.structure.get(nodeID).branchID = value;
		}
	}

	/**
	 * @param splitNodeID the split node ID
	 * @param joinNodeID the join node ID
	 */
	public void setCorrespondingBlockNode(final int splitNodeID, final int joinNodeID) {
		this.structure.get(splitNodeID).correspondingBlockNodeID = joinNodeID;
		this.structure.get(joinNodeID).correspondingBlockNodeID = splitNodeID;
	}

	/** @return a connector ID the node does not use yet */
	private int newConnector(final int nodeID) {
		int max = -1;
		final DefaultNode node = this.nodes.get(nodeID);
		for (final Map<String, Integer> mapping : node.connectors.values()) {
			for (final Integer connector : mapping.values()) {
				max = Math.max(max, connector);
			}
		}
		for (final Integer connector : connectedConnectors(nodeID)) {
			max = Math.max(max, connector);
		}
		for (final Integer connector : this.disabledConnectors.getOrDefault(nodeID, Collections.emptySet())) {
			max = Math.max(max, connector);
		}
		return max + 1;
	}

	/**
	 * @param nodeID the node ID
	 * @param dataElementID the data element ID
	 * @param dataEdge the data edge, stored at a new connector
	 */
	public void addDataEdge(final int nodeID, final int dataElementID, final DataEdge dataEdge) {
		addDataEdge(nodeID, newConnector(nodeID), dataElementID, dataEdge);
	}

	/**
	 * @param nodeID the node ID
	 * @param connectorID the connector
	 * @param dataElementID the data element ID
	 * @param dataEdge the data edge, of which a copy is stored
	 */
	public void addDataEdge(final int nodeID, final int connectorID, final int dataElementID, final DataEdge dataEdge) {
		this.dataEdges.put(new DataEdgeKey(nodeID, dataElementID, dataEdge.getType()), new DataEdgeEntry(connectorID,
			new DefaultDataEdge(dataEdge.getType(), dataEdge.isOptional(), dataEdge.getUserAttributes())));
	}

	/**
	 * @param nodeID the node ID
	 * @param dataElementID the data element ID
	 * @param type the access type
	 */
	public void removeDataEdge(final int nodeID, final int dataElementID, final AccessType type) {
		this.dataEdges.remove(new DataEdgeKey(nodeID, dataElementID, type));
	}

	/**
	 * @param nodeID the node ID
	 * @param dataElementID the data element ID
	 * @param type the access type
	 * @param values the data edge carrying the new values
	 * @param properties the properties to copy
	 */
	public void updateDataEdge(final int nodeID, final int dataElementID, final AccessType type, final DataEdge values,
		final DataEdgeProperty... properties) {
		final DataEdgeKey key = new DataEdgeKey(nodeID, dataElementID, type);
		final DataEdgeEntry entry = this.dataEdges.get(key);
		for (final DataEdgeProperty property : properties) {
			switch (property) {
				case OPTIONAL:
					entry.edge.optional = values.isOptional();
					break;
				case USER_ATTRIBUTE:
					entry.edge.getUserAttributes().clear();
					entry.edge.getUserAttributes().putAll(values.getUserAttributes());
					break;
				case TYPE:
					entry.edge.type = values.getType();
					this.dataEdges.remove(key);
					this.dataEdges.put(new DataEdgeKey(nodeID, dataElementID, values.getType()), entry);
					break;
				default:
					throw new IllegalArgumentException("Unknown data edge property " + property);
			}
		}
	}

	/**
	 * @param dataElementID the data element ID
	 * @param nodeID the node ID
	 * @param type the access type
	 * @param parameterName the parameter whose connector the data edge moves to
	 */
	public void reMapDataElement(final int dataElementID, final int nodeID, final AccessType type, final String parameterName) {
		this.dataEdges.get(new DataEdgeKey(nodeID, dataElementID, type)).connector =
			this.nodes.get(nodeID).getConnector(parameterName, type);
	}

	/**
	 * @param nodeID the node ID
	 * @param connectorID the connector to disable
	 */
	public void addDisabledConnector(final int nodeID, final int connectorID) {
		this.disabledConnectors.computeIfAbsent(nodeID, key -> new LinkedHashSet<>()).add(connectorID);
	}

	/**
	 * @param nodeID the node ID
	 * @param connectorID the connector to enable again
	 */
	public void removeDisabledConnector(final int nodeID, final int connectorID) {
		final Set<Integer> disabled = this.disabledConnectors.get(nodeID);
		if (disabled != null) {
			disabled.remove(connectorID);
		}
	}

	/**
	 * @param dataElement the data element to copy under the next free ID
	 * @return the stored data element
	 */
	public DataElement addDataElement(final DataElement dataElement) {
		final int dataElementID = this.dataElements.isEmpty() ? 0
			: ((TreeMap<Integer, DefaultDataElement>) this.dataElements).lastKey() + 1;
		final DefaultDataElement copy = new DefaultDataElement(dataElementID, dataElement);
		this.dataElements.put(dataElementID, copy);
		return copy;
	}

	/** @param dataElementID the data element to remove with its data edges */
	public void removeDataElement(final int dataElementID) {
		this.dataElements.remove(dataElementID);
		this.dataEdges.keySet().removeIf(key -> key.dataElement() == dataElementID);
	}

	/**
	 * @param values the data element carrying the ID and the new values
	 * @param properties the properties to copy
	 */
	public void updateDataElement(final DataElement values, final DataElementProperty... properties) {
		final DefaultDataElement stored = this.dataElements.get(values.getID());
		for (final DataElementProperty property : properties) {
			if (property == DataElementProperty.IDENTIFIER) {
				stored.identifierID = values.getIdentifierID();
			}
		}
	}

	/**
	 * @param values the node carrying the ID and the new values
	 * @param properties the properties to copy
	 */
	public void updateNode(final Node values, final NodeProperty... properties) {
		final DefaultNode node = this.nodes.get(values.getID());
		for (final NodeProperty property : properties) {
			switch (property) {
				case ID:
					throw new IllegalArgumentException("The ID of a node cannot be changed");
				case NAME:
					node.name = values.getName();
					break;
				case DESCRIPTION:
					node.description = values.getDescription();
					break;
				case STAFF_ASSIGNMENT_RULE:
					node.staffAssignmentRule = values.getStaffAssignmentRule();
					break;
				case AUTO_START:
					node.autoStart = values.isAutoStartEnabled();
					break;
				case GROUP_NAME:
					node.groupName = values.getGroupName();
					break;
				case GROUP_EXECUTION_CONTEXT:
					node.groupExecutionContext = values.getGroupExecutionContext();
					break;
				case USER_ATTRIBUTE:
					node.getUserAttributes().clear();
					node.getUserAttributes().putAll(values.getUserAttributes());
					break;
				case EXECUTABLE_BUSINESS_PROCESS:
					node.executableBusinessProcess = values.getExecutableBusinessProcess();
					break;
				case CONNECTOR_PARAMETER_MAPPING:
					for (final AccessType type : AccessType.values()) {
						node.connectors.get(type).clear();
						node.connectors.get(type).putAll(values.getConnectorMapping(type));
					}
					break;
				case SYSTEM_READ_PARAMS:
					updateSystemParameters(node, AccessType.SYSTEM_READ, values.getSystemParameters(AccessType.SYSTEM_READ));
					break;
				case SYSTEM_WRITE_PARAMS:
					updateSystemParameters(node, AccessType.SYSTEM_WRITE, values.getSystemParameters(AccessType.SYSTEM_WRITE));
					break;
				default:
					throw new IllegalArgumentException("Unknown node property " + property);
			}
		}
	}

	/** Sets the system parameters of a type; kept parameters keep their connectors, new ones get new. */
	private void updateSystemParameters(final DefaultNode node, final AccessType type,
		final Set<ProcessModelParameter> parameters) {
		node.systemParameters.get(type).clear();
		node.systemParameters.get(type).addAll(parameters);
		final Map<String, Integer> mapping = node.connectors.get(type);
		final Set<String> names = new HashSet<>();
		for (final ProcessModelParameter parameter : parameters) {
			names.add(parameter.getName());
		}
		mapping.keySet().retainAll(names);
		for (final String parameterName : names) {
			if (!mapping.containsKey(parameterName)) {
				mapping.put(parameterName, newConnector(node.id));
			}
		}
	}

	/** @return the stored element that the container stands for */
	private AbstractModelElement resolve(final Object container) {
		if (container instanceof Node) {
			return this.nodes.get(((Node) container).getID());
		} else if (container instanceof DataElement) {
			return this.dataElements.get(((DataElement) container).getID());
		} else if (container instanceof Template) {
			return this;
		} else if (container instanceof AbstractModelElement) {
			return (AbstractModelElement) container;
		}
		throw new IllegalArgumentException("Not an element of this template: " + container);
	}

	/**
	 * @param container an element of this template, or the template
	 * @param attributeName the attribute name
	 * @param value the new value
	 */
	public void updateUserAttribute(final UserAttributeContainer container, final String attributeName, final String value) {
		resolve(container).getUserAttributes().put(attributeName, value);
	}

	/**
	 * @param container an element of this template, or the template
	 * @param attributeName the attribute name
	 */
	public void removeUserAttribute(final UserAttributeContainer container, final String attributeName) {
		resolve(container).getUserAttributes().remove(attributeName);
	}

	/**
	 * @param container an element of this template, or the template
	 * @param extensionPointID the extension point
	 * @param pluginDataID the plug-in data ID
	 * @param pluginData the plug-in data, {@code null} to remove it
	 */
	public void updatePluginDataContainer(final PluginDataContainer container, final String extensionPointID,
		final String pluginDataID, final PluginData pluginData) {
		final AbstractModelElement element = resolve(container);
		if (pluginData == null) {
			element.getPluginDatas().remove(pluginDataID);
			final Set<String> ids = element.getSupportedPlugins().get(extensionPointID);
			if (ids != null) {
				ids.remove(pluginDataID);
			}
		} else {
			element.getPluginDatas().put(pluginDataID, pluginData);
			element.getSupportedPlugins().computeIfAbsent(extensionPointID, key -> new HashSet<>()).add(pluginDataID);
		}
	}

	/** @return the name, the text of the template in messages */
	@Override
	public String toString() {
		return "'" + this.name + "'";
	}
}
