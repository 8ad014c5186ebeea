package de.bellero.adept2.core.changeoperations;

import de.bellero.adept2.base.service.RTServiceNotKnownException;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.model.ModelFactoryRegistry;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.i18n.NonLocalisedString;
import de.bellero.adept2.model.globals.ProcessConstants.EdgeType;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.globals.ProcessConstants.NodeType;
import de.bellero.adept2.model.processmodel.ChangePrimitives;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.Edge;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.CheckReport.ResultType;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.logging.Logger;

/**
 * An {@link InsertNode InsertNode} offers methods to check whether a node can be inserted between two directly
 * connected nodes of a {@link Template} or {@link Instance}, and modifies the underlying process graph via
 * {@link ChangePrimitives}.
 */
public class InsertNode
{

   /**
    * Name under which the process model factory is requested from the registry.
    */
   private static final String MY_INSTANCE_NAME = "InsertNode";

   /**
    * Logger for logging.
    */
   protected static final Logger logger = LoggerTools.getLogger(InsertNode.class);

   /**
    * Identifier of this check in the {@link CheckReport CheckReport}.
    */
   private static final String CHECK_ID = "Insert Node";

   /**
    * Resource bundle holding the localised texts for the report keys used below.
    */
   private static final String BUNDLE = "de.bellero.adept2.core.changeoperations.COBundle";

   /**
    * Checks whether an {@link InsertNode InsertNode} operation is possible for the given template.
    * 
    * @param t
    *           Template to be checked.
    * @param nodeBeforeNewNode
    *           Selected node before the new node if this change is wanted.
    * @param nodeAfterNewNode
    *           Selected node after the new node if this change is wanted.
    * @return true if the change is possible, false otherwise.
    */
   public static boolean isPossible(Template t, Node nodeBeforeNewNode, Node nodeAfterNewNode)
   {
      return isPossible(t, nodeBeforeNewNode, nodeAfterNewNode, null);
   }

   /**
    * Checks whether an {@link InsertNode InsertNode} operation is possible for the given template. When impossible, a
    * report entry is automatically added to the {@link CheckReport CheckReport} rep.
    * 
    * @param t
    *           Template to be checked.
    * @param nodeBeforeNewNode
    *           Selected node before the new node if this change is wanted.
    * @param nodeAfterNewNode
    *           Selected node after the new node if this change is wanted.
    * @param rep
    *           Report for storing information about the check (null if not wanted).
    * @return true if the change is possible, false otherwise.
    */
   public static boolean isPossible(Template t, Node nodeBeforeNewNode, Node nodeAfterNewNode, CheckReport rep)
   {
      // Stays false unless a direct control edge joins the two nodes.
      boolean possible = false;

      // Runs first so both nodes can be dereferenced and found in the template by ID.
      if (!enoughParameter(nodeBeforeNewNode, nodeAfterNewNode, t, rep))
      {
         return false;
      }

      // The new node is placed on an existing control edge, so the two nodes must be directly
      // connected in this direction; a path through other nodes is not enough.
      Edge predSucc = t.getEdge(nodeBeforeNewNode.getID(), nodeAfterNewNode.getID(), EdgeType.ET_CONTROL);
      if (predSucc != null)
      {
         possible = true;
      }
      else
      {
         if (rep != null)
         {
            URI[] affectedElements = { ProcessElementIdentifierTools.getNodeIdentifier(rep.getBase(), nodeBeforeNewNode),
                  ProcessElementIdentifierTools.getNodeIdentifier(rep.getBase(), nodeAfterNewNode) };

            // The message arguments name the successor before the predecessor.
            LocalisedCheckReport.addLocalisedReportEntry(rep, CHECK_ID, ResultType.FAILURE, affectedElements,
                  "InsertionBetwSuccAndPredNodeNotAllowed", BUNDLE, InsertNode.class, nodeAfterNewNode,
                  nodeBeforeNewNode);
         }
      }
      return possible;
   }

   /**
    * Checks whether an {@link InsertNode InsertNode} operation is possible for the given instance.
    * 
    * @param inst
    *           Instance to be checked.
    * @param nodeBeforeNewNode
    *           Selected node before the new node if this change is wanted.
    * @param nodeAfterNewNode
    *           Selected node after the new node if this change is wanted.
    * @return true if the change is possible, false otherwise.
    */
   public static boolean isPossible(Instance inst, Node nodeBeforeNewNode, Node nodeAfterNewNode)
   {
      return isPossible(inst, nodeBeforeNewNode, nodeAfterNewNode, null);
   }

   /**
    * Checks whether an {@link InsertNode InsertNode} operation is possible for the given instance. When impossible, a
    * report entry is automatically added to the {@link CheckReport CheckReport} rep.
    * 
    * @param inst
    *           Instance to be checked.
    * @param nodeBeforeNewNode
    *           Selected node before the new node if this change is wanted.
    * @param nodeAfterNewNode
    *           Selected node after the new node if this change is wanted.
    * @param rep
    *           Report for storing information about the check.
    * @return true if the change is possible, false otherwise.
    */
   public static boolean isPossible(Instance inst, Node nodeBeforeNewNode, Node nodeAfterNewNode, CheckReport rep)
   {
      // Only a ChangeableInstance can be modified; for anything else the report names the runtime
      // class and points at the report base.
      if (!(inst instanceof ChangeableInstance))
      {
         if (rep != null)
         {
            URI[] affectedElements = { rep.getBase() };

            LocalisedCheckReport.addLocalisedReportEntry(rep, CHECK_ID, ResultType.FAILURE, affectedElements,
                  "InstanceNotOfTypeChangeableInstance", BUNDLE, InsertNode.class,
                  NonLocalisedString.nonLoc(inst.getClass()));
         }
         return false;
      }

      // Node presence is checked against the instance's template, which is also used for the edge
      // check at the end.
      if (!enoughParameter(nodeBeforeNewNode, nodeAfterNewNode, inst.getTemplate(), rep))
      {
         return false;
      }

      // The successor must not have started: only the activated, activated-suppressed and
      // not-activated states pass. The predecessor's state is not checked here.
      if (!(inst.getNodeState(nodeAfterNewNode.getID()) == NodeState.NS_ACTIVATED
            || inst.getNodeState(nodeAfterNewNode.getID()) == NodeState.NS_ACTIVATED_SUPPR || inst
            .getNodeState(nodeAfterNewNode.getID()) == NodeState.NS_NOT_ACTIVATED))
      {
         if (rep != null)
         {
            URI[] affectedElements =
               { ProcessElementIdentifierTools.getNodeIdentifier(rep.getBase(), nodeBeforeNewNode),
                  ProcessElementIdentifierTools.getNodeIdentifier(rep.getBase(), nodeAfterNewNode) };

            LocalisedCheckReport.addLocalisedReportEntry(rep, CHECK_ID, ResultType.FAILURE, affectedElements,
                  "SuccessorNodeFalseState", BUNDLE, InsertNode.class, nodeAfterNewNode,
                  NonLocalisedString.nonLoc(inst.getNodeState(nodeAfterNewNode.getID())));
         }
         return false;
      }

      Template t = inst.getTemplate();
      // The edge check runs last, so a started successor is reported by its state even when the
      // two nodes are not connected.
      return isPossible(t, nodeBeforeNewNode, nodeAfterNewNode, rep);
   }

   /**
    * Creates a new Node at user specified position.
    * 
    * @param sessionToken
    *           Session identifier.
    * @param template
    *           The process template to be modified.
    * @param nodeBeforeNewNode
    *           Selected node before the selected node if this change is wanted.
    * @param nodeAfterNewNode
    *           Selected node after the selected node if this change is wanted.
    * @return The Node just inserted to the template. The given parameters cannot be any longer in use. Instead, use the
    *         returned one!
    */
   public static Node performOperation(SessionToken sessionToken, ChangeableTemplate template, Node nodeBeforeNewNode,
         Node nodeAfterNewNode)
   {
      // A null node means a fresh node is created, and a null UpdateManager means no events are
      // fired.
      return performOperation(sessionToken, template, null, nodeBeforeNewNode, nodeAfterNewNode, null);
   }

   /**
    * Inserts a Node at user specified position.
    * 
    * @param sessionToken
    *           Session identifier.
    * @param template
    *           The process template to be modified.
    * @param nodeSelected
    *           The node to be inserted; if <code>null</code>, a new node is created.
    * @param nodeBeforeNewNode
    *           Selected node before the selected node if this change is wanted.
    * @param nodeAfterNewNode
    *           Selected node after the selected node if this change is wanted.
    * @return The Node just inserted to the template. The given parameters cannot be any longer in use. Instead, use the
    *         returned one!
    */
   public static Node performOperation(SessionToken sessionToken, ChangeableTemplate template, Node nodeSelected,
         Node nodeBeforeNewNode, Node nodeAfterNewNode)
   {
      return performOperation(sessionToken, template, nodeSelected, nodeBeforeNewNode, nodeAfterNewNode, null);
   }

   /**
    * Creates a new Node at user specified position.
    * 
    * @param sessionToken
    *           Session identifier.
    * @param template
    *           The process template to be modified.
    * @param nodeBeforeNewNode
    *           Selected node before the selected node if this change is wanted.
    * @param nodeAfterNewNode
    *           Selected node after the selected node if this change is wanted.
    * @param um
    *           May be <code>null</code>.
    * @return The Node just inserted to the template. The given parameters cannot be any longer in use. Instead, use the
    *         returned one!
    */
   public static Node performOperation(SessionToken sessionToken, ChangeableTemplate template, Node nodeBeforeNewNode,
         Node nodeAfterNewNode, UpdateManager um)
   {
      // Nodes inserted through the public overloads are always of type NT_NORMAL.
      return performOperation(sessionToken, template, null, nodeBeforeNewNode, nodeAfterNewNode, NodeType.NT_NORMAL,
            um);
   }

   /**
    * Inserts a Node at user specified position.
    * 
    * @param sessionToken
    *           Session identifier.
    * @param template
    *           The process template to be modified.
    * @param nodeSelected
    *           The node to be inserted; if <code>null</code>, a new node is created.
    * @param nodeBeforeNewNode
    *           Selected node before the selected node if this change is wanted.
    * @param nodeAfterNewNode
    *           Selected node after the selected node if this change is wanted.
    * @param um
    *           May be <code>null</code>.
    * @return The Node just inserted to the template. The given parameters cannot be any longer in use. Instead, use the
    *         returned one!
    */
   public static Node performOperation(SessionToken sessionToken, ChangeableTemplate template, Node nodeSelected,
         Node nodeBeforeNewNode, Node nodeAfterNewNode, UpdateManager um)
   {
      return performOperation(sessionToken, template, nodeSelected, nodeBeforeNewNode, nodeAfterNewNode,
            NodeType.NT_NORMAL, um);
   }

   /**
    * Service method that contains common code to complete the user specified operation on the template
    * 
    * @param sessionToken
    *           the session to be used for the operation
    * @param template
    *           the template which is currently changed
    * @param nodeSelected
    *           the node to be inserted; if <code>null</code>, a new node is created
    * @param nodeBeforeNewNode
    *           this node was selected so that the new node will be inserted behind this one
    * @param nodeAfterNewNode
    *           this node must be the successor of nodeBeforeNewNode
    * @param nType
    *           the type of the new node
    * @param um
    *           May be <code>null</code>.
    */
   protected static Node performOperation(SessionToken sessionToken, ChangeableTemplate template, Node nodeSelected,
         Node nodeBeforeNewNode, Node nodeAfterNewNode, NodeType nType, UpdateManager um)
   {
      // The cast to ChangePrimitives routes to the shared implementation; without it this call
      // would resolve to this very method and recurse endlessly.
      return performOperation(sessionToken, (ChangePrimitives) template, nodeSelected, nodeBeforeNewNode,
            nodeAfterNewNode, nType, um);
   }

   /**
    * Creates a new Node at user specified position.
    * 
    * @param sessionToken
    *           Session identifier.
    * @param changeableInstance
    *           The process instance to be modified.
    * @param nodeBeforeNewNode
    *           Selected node before the selected node if this change is wanted.
    * @param nodeAfterNewNode
    *           Selected node after the selected node if this change is wanted.
    * @return The Node just inserted to the instance. The given parameters cannot be any longer in use. Instead, use the
    *         returned one!
    */
   public static Node performOperation(SessionToken sessionToken, ChangeableInstance changeableInstance,
         Node nodeBeforeNewNode, Node nodeAfterNewNode)
   {
      return performOperation(sessionToken, changeableInstance, null, nodeBeforeNewNode, nodeAfterNewNode, null);
   }

   /**
    * Inserts a Node at user specified position.
    * 
    * @param sessionToken
    *           Session identifier.
    * @param changeableInstance
    *           The process instance to be modified.
    * @param nodeSelected
    *           The node to be inserted; if <code>null</code>, a new node is created.
    * @param nodeBeforeNewNode
    *           Selected node before the selected node if this change is wanted.
    * @param nodeAfterNewNode
    *           Selected node after the selected node if this change is wanted.
    * @return The Node just inserted to the instance. The given parameters cannot be any longer in use. Instead, use the
    *         returned one!
    */
   public static Node performOperation(SessionToken sessionToken, ChangeableInstance changeableInstance, Node nodeSelected,
         Node nodeBeforeNewNode, Node nodeAfterNewNode)
   {
      return performOperation(sessionToken, changeableInstance, nodeSelected, nodeBeforeNewNode, nodeAfterNewNode, null);
   }

   /**
    * Creates a new Node at user specified position.
    * 
    * @param sessionToken
    *           Session identifier.
    * @param changeableInstance
    *           The process instance to be modified.
    * @param nodeBeforeNewNode
    *           Selected node before the selected node if this change is wanted.
    * @param nodeAfterNewNode
    *           Selected node after the selected node if this change is wanted.
    * @param um
    *           May be <code>null</code>.
    * @return The Node just inserted to the instance. The given parameters cannot be any longer in use. Instead, use the
    *         returned one!
    */
   public static Node performOperation(SessionToken sessionToken, ChangeableInstance changeableInstance,
         Node nodeBeforeNewNode, Node nodeAfterNewNode, UpdateManager um)
   {
      return performOperation(sessionToken, changeableInstance, null, nodeBeforeNewNode, nodeAfterNewNode,
            NodeType.NT_NORMAL, um);
   }

   /**
    * Inserts a Node at user specified position.
    * 
    * @param sessionToken
    *           Session identifier.
    * @param changeableInstance
    *           The process instance to be modified.
    * @param nodeSelected
    *           The node to be inserted; if <code>null</code>, a new node is created.
    * @param nodeBeforeNewNode
    *           Selected node before the selected node if this change is wanted.
    * @param nodeAfterNewNode
    *           Selected node after the selected node if this change is wanted.
    * @param um
    *           May be <code>null</code>.
    * @return The Node just inserted to the instance. The given parameters cannot be any longer in use. Instead, use the
    *         returned one!
    */
   public static Node performOperation(SessionToken sessionToken, ChangeableInstance changeableInstance, Node nodeSelected,
         Node nodeBeforeNewNode, Node nodeAfterNewNode, UpdateManager um)
   {
      return performOperation(sessionToken, changeableInstance, nodeSelected, nodeBeforeNewNode, nodeAfterNewNode,
            NodeType.NT_NORMAL, um);
   }

   /**
    * Service method that contains common code to complete the user specified operation on an instance.
    * 
    * @param sessionToken
    *           the session to be used for the operation
    * @param changeableInstance
    *           the instance which is currently changed
    * @param nodeSelected
    *           the node to be inserted; if <code>null</code>, a new node is created
    * @param nodeBeforeNewNode
    *           this node was selected so that the new node will be inserted behind this one
    * @param nodeAfterNewNode
    *           this node must be the successor of nodeBeforeNewNode
    * @param nType
    *           the type of the new node
    * @param um
    *           May be <code>null</code>.
    */
   protected static Node performOperation(SessionToken sessionToken, ChangeableInstance changeableInstance, Node nodeSelected,
         Node nodeBeforeNewNode, Node nodeAfterNewNode, NodeType nType, UpdateManager um)
   {
      // insert the new node
      Node newNode =
         performOperation(sessionToken, (ChangePrimitives) changeableInstance, nodeSelected, nodeBeforeNewNode,
               nodeAfterNewNode, nType, um);

      // if the predecessor has already been completed or enquired, the successor node is reset to not activated
      if (changeableInstance.getNodeState(nodeBeforeNewNode.getID()) == NodeState.NS_COMPLETED
            || changeableInstance.getNodeState(nodeBeforeNewNode.getID()) == NodeState.NS_ENQUIRED)
      {
         // With a completed or enquired predecessor, the successor may already have been activated
         // through the old edge. It now sits behind the new node, so it is put back to not
         // activated.
         changeableInstance.setNodeState(nodeAfterNewNode.getID(), NodeState.NS_NOT_ACTIVATED);
         // Without an UpdateManager the state change is made without any event.
         if (um != null)
         {
            ChangeOperationTools.fireNodeStateChangedEvent(um, changeableInstance, nodeAfterNewNode);
         }
      }

      return newNode;
   }

   /**
    * Inserts a newly created node; see
    * {@link #performOperation(SessionToken, ChangePrimitives, Node, Node, Node, NodeType, UpdateManager)}.
    */
   protected static Node performOperation(SessionToken sessionToken, ChangePrimitives processGraph, Node nodeBeforeNewNode,
         Node nodeAfterNewNode, NodeType nType, UpdateManager um)
   {
      // Same as the full variant with nodeSelected null, so a fresh node is always created.
      return performOperation(sessionToken, processGraph, null, nodeBeforeNewNode, nodeAfterNewNode, nType, um);
   }

   // service method
   /**
    * Service method that contains common code to complete the user specified operation on an {@link Instance} or a
    * {@link Template}.
    * 
    * @param sessionToken
    * @param processGraph
    *           Either a {@link ChangeableInstance} or a {@link ChangeableTemplate}.
    * @param nodeSelected
    *           the node to be inserted; if <code>null</code>, a new node is created
    * @param nodeBeforeNewNode
    *           the node on the instance or template specified by the user to insert the new node behind
    * @param nodeAfterNewNode
    *           the node on the instance or template which should be the successor of the new node
    * @param nType
    *           the type of the new node
    * @param um
    *           May be <code>null</code>.
    */
   protected static Node performOperation(SessionToken sessionToken, ChangePrimitives processGraph, Node nodeSelected,
         Node nodeBeforeNewNode, Node nodeAfterNewNode, NodeType nType, UpdateManager um)
   {

      // in case of an instance the corresponding template is used
      Template t;
      // For an instance, types, edges and branch data are read from its template while all changes
      // go to the instance.
      if (processGraph instanceof ChangeableInstance)
      {
         t = ((ChangeableInstance) processGraph).getTemplate();
      }
      else
      {
         t = (ChangeableTemplate) processGraph;
      }

      // if no node is given, a new one is created
      Node newNode;
      if (nodeSelected != null)
      {
         newNode = nodeSelected;
      }
      else
      {
         newNode = ChangeOperationTools.createSimpleNodeObject(sessionToken);
      }

      // the new node is added to the ChangePrimitive
      logger.info("calling ChangePrimitive addNode");
      // Only the node returned by addNode is used from here on; its ID is the one the edges and
      // branch data refer to.
      newNode = processGraph.addNode(newNode);

      // set the type of the new node
      processGraph.setNodeType(newNode.getID(), nType);

      // the old edge between nodeBeforeNewNode and nodeAfterNewNode is kept for its attributes
      Edge oldEdge = t.getEdge(nodeBeforeNewNode.getID(), nodeAfterNewNode.getID(), EdgeType.ET_CONTROL);
      // the edge between nodeBeforeNewNode and nodeAfterNewNode is deleted
      logger.info("calling ChangePrimitive removeEdge");
      // oldEdge must be read before this removal. The insertion assumes the direct control edge
      // checked by isPossible exists, since its type and code are read below.
      processGraph.removeEdge(nodeBeforeNewNode.getID(), nodeAfterNewNode.getID(), EdgeType.ET_CONTROL);

      // instantiate again the edges between nodeBeforeNewNode, newNode and
      // nodeAfterNewNode

      ProcessModelFactory pmf;
      try {
         // The registry lookup throws a checked exception, which is rethrown unchecked.
         pmf = ModelFactoryRegistry.getModelFactoryRegistry().getProcessModelFactory(MY_INSTANCE_NAME);
      } catch (ServiceNotKnownException snke) {
         throw new RTServiceNotKnownException(snke);
      }
      
      // The edge into the new node keeps the old edge's code and user attributes, so a branch
      // leaving an XOR split keeps its edge code among the split's outgoing edges.
      Edge predEdge = pmf.createEdge(oldEdge.getType(), oldEdge.getEdgeCode(), oldEdge.getUserAttributes());
      Edge succEdge;
      if (NodeType.NT_XOR_SPLIT == nType || NodeType.NT_ENDLOOP == nType)
      {
         // the succEdge gets the edgecode 0 if the new node is a xorsplit or endloop node
         succEdge = pmf.createEdge(oldEdge.getType(), 0, null);
      }
      else
      {
         // Every other node type gets Integer.MIN_VALUE on its outgoing edge; the old edge's code
         // is never moved to this edge.
         succEdge = pmf.createEdge(oldEdge.getType(), Integer.MIN_VALUE, null);
      }

      logger.info("calling ChangePrimitive addEdge (2x)");
      processGraph.addEdge(nodeBeforeNewNode.getID(), newNode.getID(), predEdge);
      // Both edges are added only after the new node exists in the graph, since they refer to its
      // ID.
      processGraph.addEdge(newNode.getID(), nodeAfterNewNode.getID(), succEdge);

      // a new branch id is needed if nodeBeforeNewNode is a split, startloop or startflow node whose corresponding
      // block node is nodeAfterNewNode; otherwise the branch id is copied from a neighbouring node

      boolean newIDNecessary = true;
      if ((NodeType.NT_AND_SPLIT == t.getNodeType(nodeBeforeNewNode.getID()))
            || (NodeType.NT_XOR_SPLIT == t.getNodeType(nodeBeforeNewNode.getID()))
            || (NodeType.NT_DFRD_XOR_SPLIT == t.getNodeType(nodeBeforeNewNode.getID()))
            || (NodeType.NT_STARTLOOP == t.getNodeType(nodeBeforeNewNode.getID()))
            || (NodeType.NT_STARTFLOW == t.getNodeType(nodeBeforeNewNode.getID())))
      {
         // the predecessor becomes the split node of the new node
         processGraph.setSplitNodeID(newNode.getID(), newNode.getID(), nodeBeforeNewNode.getID());
         // A fresh branch ID is assigned only when the split is directly followed by its own block
         // node, that is, when the branch was empty. Integer.MIN_VALUE is then passed in place of
         // an ID.
         if (t.getNodeCorrespondingBlockNodeID(nodeBeforeNewNode.getID()) == nodeAfterNewNode.getID())
         {
            processGraph.setBranchID(newNode.getID(), newNode.getID(), newIDNecessary, Integer.MIN_VALUE);
         }
         else
         {
            // Otherwise the branch already holds nodeAfterNewNode, whose branch ID the new node
            // takes over.
            newIDNecessary = false;
            // while the corresponding block node and the nodeAfterNewNode are not the same the branch code must be copied
            // from nodeAfterNewNode
            processGraph.setBranchID(newNode.getID(), newNode.getID(), newIDNecessary,
                  t.getNodeBranchID(nodeAfterNewNode.getID()));
         }
      }
      else
      {
         // The predecessor is not a block start, so the new node joins the predecessor's block
         // with the same split node ID and branch ID.
         newIDNecessary = false;
         // copies the branch info from the nodeBeforeNewNode because this node should be inside a block
         processGraph.setSplitNodeID(newNode.getID(), newNode.getID(), t.getNodeSplitNodeID(nodeBeforeNewNode.getID()));
         processGraph.setBranchID(newNode.getID(), newNode.getID(), newIDNecessary, t.getNodeBranchID(nodeBeforeNewNode
               .getID()));
      }

      // Listeners learn about the changed out edges of the predecessor and in edges of the
      // successor; the new node itself gets no event here.
      if (um != null)
      {
         um.firePropertyChange(nodeBeforeNewNode, UpdateManager.NodeProperties.NODE_OUT_EDGES);
         um.firePropertyChange(nodeAfterNewNode, UpdateManager.NodeProperties.NODE_IN_EDGES);
      }

      return newNode;
   }

   // checks if there are the predecessor and successor node specified by the user
   /**
    * Checks whether the predecessor and successor nodes are specified and present in the {@link Template Template}.
    * 
    * @param nodeBeforeNewNode
    * @param nodeAfterNewNode
    * @param t
    * @param rep
    *           Report for storing information about the check (optional)
    * @return true if both nodes are given and present in the template
    */
   private static boolean enoughParameter(Node nodeBeforeNewNode, Node nodeAfterNewNode, Template t, CheckReport rep)
   {
      // Both nodes are required; a missing one is reported with no affected elements.
      if (nodeBeforeNewNode == null || nodeAfterNewNode == null)
      {
         if (rep != null)
         {
            LocalisedCheckReport.addLocalisedReportEntry(rep, CHECK_ID, ResultType.FAILURE, new URI[0],
                  "NotEnoughNodesPredAndSuccNodesAreNeeded", BUNDLE, InsertNode.class);
         }
         return false;
      }

      // Nodes are matched by ID only, so node objects from another copy of the graph pass if their
      // IDs exist in the template.
      if (t.getNode(nodeBeforeNewNode.getID()) == null || t.getNode(nodeAfterNewNode.getID()) == null)
      {
         if (rep != null)
         {
            LocalisedCheckReport.addLocalisedReportEntry(rep, CHECK_ID, ResultType.FAILURE, new URI[0],
                  "TemplateNotContainPredSuccNodes", BUNDLE, InsertNode.class, nodeBeforeNewNode, nodeAfterNewNode);
         }
         return false;
      }
      return true;
   }
}
