package de.bellero.adept2.core.changeoperations;

import de.bellero.adept2.base.service.RTServiceNotKnownException;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.core.updatemanager.UpdateManager.DataElementProperties;
import de.bellero.adept2.core.updatemanager.UpdateManager.NodeProperties;
import de.bellero.adept2.model.ModelFactoryRegistry;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.i18n.NonLocalisedString;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.globals.ProcessConstants.DataElementProperty;
import de.bellero.adept2.model.globals.ProcessConstants.InstanceProperty;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.globals.ProcessConstants.NodeType;
import de.bellero.adept2.model.globals.ProcessConstants.TemplateProperty;
import de.bellero.adept2.model.processmodel.ChangePrimitives;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.CheckReport.ResultType;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Implements the ADEPT2 change operation 'delete data edge'. <br>
 * For a given activity node there is removed a data edge to a given data
 * element.
 *
 */
public class DeleteDataEdge
{

  /**
   * Name under which the process model factory is requested from the registry when a data
   * element's identifier is reset.
   */
  private static final String MY_INSTANCE_NAME = "DeleteDataEdge";

  /* LOGGING */
  /** the logger object */
  protected static final Logger logger = LoggerTools.getLogger(DeleteDataEdge.class);

  /**
   * The template check appends the access type to this ID; the instance node-state check and the
   * parameter checks use it as is.
   */
  private static final String CHECK_ID = "Delete Data Edge. Type: ";

  /**
   * Resource bundle that holds the localised texts for the report keys used below.
   */
  private static final String BUNDLE = "de.bellero.adept2.core.changeoperations.COBundle";

  /**
   * Tells if the 'delete data edge'-operation is possible.
   *
   * @param template
   *          the {@link Template} of which some data should be deleted
   * @param node
   *          the {@link Node}, from which a data edge should be deleted
   * @param dataElement
   *          the {@link DataElement}, to which a data edge should be deleted
   * @param type
   *          the type {@link AccessType} of the data edge that should be
   *          deleted
   * @return false if the operation is impossible
   */
  public static boolean isPossible(Template template, Node node, DataElement dataElement,
      AccessType type)
  {
    // A null report means failures are only signalled by the return value.
    return isPossible(template, node, dataElement, type, null);
  }

  /**
   * Tells if the 'delete data edge'-operation is possible.
   *
   * @param template
   *          the {@link Template} of which some data should be deleted
   * @param node
   *          the {@link Node}, from which a data edge should be deleted.
   * @param dataElement
   *          the {@link DataElement}, to which a data edge should be deleted
   * @param type
   *          the type {@link AccessType} of the data edge that should be
   *          deleted
   * @param report
   *          the {@link CheckReport} of this method
   * @return false if the operation is impossible
   */
  public static boolean isPossible(Template template, Node node, DataElement dataElement,
      AccessType type, CheckReport report)
  {
    // Appending the type lets report entries for different access types of the same node and
    // element be told apart.
    final String check_ID = CHECK_ID + type;

    // Rejects null arguments and elements missing from the template before anything below
    // dereferences them.
    if (!enoughParameter(node, dataElement, type, template, report))
    {
      return false;
    }

    // does the template contain the given data edge ?
    for (int dataElementID : template.getDataElementsForNode(node.getID(), type))
    {
      // The edge exists only if this element is among those the node accesses with exactly the
      // given type; an edge of another type does not count.
      if (dataElementID == dataElement.getID())
      {
        boolean ret = true;
        // An edge at the end node defines a process output parameter, so deleting it also needs
        // the template's output parameters to be updatable.
        if (template.getNodeType(node.getID()).equals(NodeType.NT_ENDFLOW))
        {
          ret = UpdateTemplate.isPossible(template.getID(), report,
              TemplateProperty.OUTPUT_PARAMETER);
        }
        return ret;
      }
    }

    // Reached only when no edge of this type exists; every branch reports a failure and the method
    // returns false.
    switch (type)
    {
      case SYSTEM_READ:
        if (report != null)
        {
          URI[] affectedElements =
          {
              ProcessElementIdentifierTools.getNodeIdentifier(report.getBase(), node),
              ProcessElementIdentifierTools.getDataElementIdentifier(report.getBase(), dataElement) };
          LocalisedCheckReport.addLocalisedReportEntry(report, check_ID, ResultType.FAILURE,
              affectedElements, "NoReadingSystemDataEdge", BUNDLE, DeleteDataEdge.class, node,
              dataElement);
        }
        break;
      case READ:
        if (report != null)
        {
          URI[] affectedElements =
          {
              ProcessElementIdentifierTools.getNodeIdentifier(report.getBase(), node),
              ProcessElementIdentifierTools.getDataElementIdentifier(report.getBase(), dataElement) };
          LocalisedCheckReport.addLocalisedReportEntry(report, check_ID, ResultType.FAILURE,
              affectedElements, "NoReadingDataEdge", BUNDLE, DeleteDataEdge.class, node,
              dataElement);
        }
        break;
      case SYSTEM_WRITE:
        if (report != null)
        {
          URI[] affectedElements =
          {
              ProcessElementIdentifierTools.getNodeIdentifier(report.getBase(), node),
              ProcessElementIdentifierTools.getDataElementIdentifier(report.getBase(), dataElement) };
          LocalisedCheckReport.addLocalisedReportEntry(report, check_ID, ResultType.FAILURE,
              affectedElements, "NoWritingSystemDataEdge", BUNDLE, DeleteDataEdge.class, node,
              dataElement);
        }
        break;
      case WRITE:
        if (report != null)
        {
          URI[] affectedElements =
          {
              ProcessElementIdentifierTools.getNodeIdentifier(report.getBase(), node),
              ProcessElementIdentifierTools.getDataElementIdentifier(report.getBase(), dataElement) };
          LocalisedCheckReport.addLocalisedReportEntry(report, check_ID, ResultType.FAILURE,
              affectedElements, "NoWritingDataEdge", BUNDLE, DeleteDataEdge.class, node,
              dataElement);
        }
        break;
      default:
        if (report != null)
        {
          URI[] affectedElements =
          {
              ProcessElementIdentifierTools.getNodeIdentifier(report.getBase(), node),
              ProcessElementIdentifierTools.getDataElementIdentifier(report.getBase(), dataElement) };
          // Unlike the other branches, this entry passes no node or data element as message
          // arguments.
          LocalisedCheckReport.addLocalisedReportEntry(report, check_ID, ResultType.FAILURE,
              affectedElements, "An unknown access type was found!", BUNDLE,
              DeleteDataEdge.class);
        }
        break;
    }
    return false;
  }

  /**
   * Tells if the 'delete data edge'-operation is possible.
   *
   * @param instance
   *          the {@link ChangeableInstance} of which some data should be
   *          deleted
   * @param node
   *          the {@link Node}, from which a data edge should be deleted.
   * @param dataElement
   *          the {@link DataElement}, to which a data edge should be deleted
   * @param type
   *          the type {@link AccessType} of the data edge that should be
   *          deleted
   * @return false if the operation is impossible
   */
  public static boolean isPossible(ChangeableInstance instance, Node node, DataElement dataElement,
      AccessType type)
  {
    return isPossible(instance, node, dataElement, type, null);
  }

  /**
   * Tells if the 'delete data edge'-operation is possible.
   *
   * @param instance
   *          the {@link ChangeableInstance} of which some data should be
   *          deleted
   * @param node
   *          the {@link Node}, from which a data edge should be deleted.
   * @param dataElement
   *          the {@link DataElement}, to which a data edge should be deleted
   * @param type
   *          the type {@link AccessType} of the data edge that should be
   *          deleted
   * @param report
   *          the {@link CheckReport} of this method
   * @return false if the operation is impossible
   */
  public static boolean isPossible(ChangeableInstance instance, Node node, DataElement dataElement,
      AccessType type, CheckReport report)
  {
    // Membership is checked against the instance's template, not the instance itself.
    if (!enoughParameter(node, dataElement, type, instance.getTemplate(), report))
    {
      return false;
    }

    // is the possibility of this instance to do the operation considering the
    // node state of the given node?
    if (((instance.getNodeState(node.getID()) == NodeState.NS_ACTIVATED)
        || (instance.getNodeState(node.getID()) == NodeState.NS_ACTIVATED_SUPPR)
        || (instance.getNodeState(node.getID()) == NodeState.NS_NOT_ACTIVATED)) == false)
    {
      if (report != null)
      {
        URI[] affectedElements =
        {
            ProcessElementIdentifierTools.getNodeIdentifier(report.getBase(), node, "NodeState") };
        // Node-state failures use the plain check ID, without the access type.
        LocalisedCheckReport.addLocalisedReportEntry(report, CHECK_ID, ResultType.FAILURE,
            affectedElements, "NodeFalseState", BUNDLE, DeleteDataEdge.class, node,
            NonLocalisedString.nonLoc(instance.getNodeState(node.getID())));
      }

      return false;
    }

    // check the template, whether the delete data edge is possible
    Template template = instance.getTemplate();
    // Once the node state allows it, the same conditions as for a template must hold.
    return isPossible(template, node, dataElement, type, report);
  }

  /**
   * Performs the 'delete data edge'-operation.
   *
   * @param session
   *          the {@link SessionToken} of the caller
   * @param template
   *          the {@link ChangeableTemplate} of which some data should be
   *          deleted
   * @param node
   *          the {@link Node}, from which a data edge should be deleted.
   * @param dataElement
   *          the {@link DataElement}, to which a data edge should be deleted
   * @param type
   *          the type {@link AccessType} of the data edge that should be
   *          deleted
   */
  public static void performOperation(SessionToken session, ChangeableTemplate template, Node node, DataElement dataElement,
      AccessType type)
  {
    performOperation(session, template, node, dataElement, type, null);
  }

  /**
   * Performs the 'delete data edge'-operation.
   *
   * @param session
   *          the {@link SessionToken} of the caller
   * @param template
   *          the {@link ChangeableTemplate} of which some data should be
   *          deleted
   * @param node
   *          the {@link Node}, from which a data edge should be deleted.
   * @param dataElement
   *          the {@link DataElement}, to which a data edge should be deleted
   * @param type
   *          the type {@link AccessType} of the data edge that should be
   *          deleted
   * @param updateManager
   *          the {@link UpdateManager} of the {@link ProcessEditor}
   */
  public static void performOperation(SessionToken session, ChangeableTemplate template,
      Node node, DataElement dataElement, AccessType type, UpdateManager updateManager)
  {
    // The cast selects the protected overload; without it this call would resolve to this method
    // again and recurse endlessly.
    performOperation(session, (ChangePrimitives) template, node, dataElement, type, updateManager);
  }

  /**
   * Performs the 'delete data edge'-operation.
   *
   * @param session
   *          the {@link SessionToken} of the caller
   * @param instance
   *          the {@link ChangeableInstance} of which some data should be
   *          deleted
   * @param node
   *          the {@link Node}, from which a data edge should be deleted.
   * @param dataElement
   *          the {@link DataElement}, to which a data edge should be deleted
   * @param type
   *          the type {@link AccessType} of the data edge that should be
   *          deleted
   */
  public static void performOperation(SessionToken session, ChangeableInstance instance, Node node,
      DataElement dataElement, AccessType type)
  {
    performOperation(session, instance, node, dataElement, type, null);
  }

  /**
   * Performs the 'delete data edge'-operation.
   *
   * @param session
   *          the {@link SessionToken} of the caller
   * @param instance
   *          the {@link ChangeableInstance} of which some data should be
   *          deleted
   * @param node
   *          the {@link Node}, from which a data edge should be deleted.
   * @param dataElement
   *          the {@link DataElement}, to which a data edge should be deleted
   * @param type
   *          the type {@link AccessType} of the data edge that should be
   *          deleted
   * @param updateManager
   *          the {@link UpdateManager} of the {@link ProcessEditor}
   */
  public static void performOperation(SessionToken session, ChangeableInstance instance, Node node,
      DataElement dataElement, AccessType type, UpdateManager updateManager)
  {
    // The cast selects the protected overload; without it this call would resolve to this method
    // again and recurse endlessly.
    performOperation(session, (ChangePrimitives) instance, node, dataElement, type, updateManager);
  }

  /**
   * Performs the 'delete data edge'-operation.
   *
   * @param session
   *          the {@link SessionToken} of the caller
   * @param processGraph
   *          the changeable process graph (Template or ChangeableInstance),
   *          of which some data should be deleted
   * @param node
   *          the {@link Node}, from which a data edge should be deleted.
   * @param dataElement
   *          the {@link DataElement}, to which a data edge should be deleted
   * @param type
   *          the type {@link AccessType} of the data edge that should be
   *          deleted
   * @param updateManager
   *          the {@link UpdateManager} of the {@link ProcessEditor}
   */
  protected static void performOperation(SessionToken session, ChangePrimitives processGraph, Node node,
      DataElement dataElement, AccessType type, UpdateManager updateManager)
  {
    // Lookups of node types and accessing nodes always go to a template: for an instance, its
    // template.
    Template template;
    if (processGraph instanceof ChangeableInstance)
    {
      template = ((ChangeableInstance) processGraph).getTemplate();
    }
    else
    {
      template = (ChangeableTemplate) processGraph;
    }

    logger.info("calling ChangePrimitive deleteDataEdge");
    // The edge is removed before the scan below, so on a template that scan no longer sees the
    // deleted edge.
    processGraph.removeDataEdge(node.getID(), dataElement.getID(), type);

    // The identifier is only reconsidered when the node has an executable business process and the
    // element's identifier is not the universal one.
    if ((node.getExecutableBusinessProcess() != null)
        && (!dataElement.getIdentifierID().equals(ProcessConstants.UNIVERSAL_IDENTIFIER_ID)))
    {
      // The identifier stays set if any remaining node accessing the element, with any access
      // type, has an executable business process; once one is found, the remaining access types
      // are skipped.
      boolean resetIdentifier = true;
      for (AccessType accessType : AccessType.values())
      {
        if (resetIdentifier)
        {
          // The same node may still appear here if it accesses the element with another access
          // type.
          for (int accessingNodeID : template.getNodesForDataElement(dataElement.getID(), accessType))
          {
            Node accessingNode = template.getNode(accessingNodeID);
            if (accessingNode.getExecutableBusinessProcess() != null)
            {
              resetIdentifier = false;
              break;
            }
          }
        }
      }
      if (resetIdentifier)
      {
        ProcessModelFactory pmf;
        try
        {
          pmf = ModelFactoryRegistry.getModelFactoryRegistry().getProcessModelFactory(MY_INSTANCE_NAME);
        }
        catch (ServiceNotKnownException snke)
        {
          // Wraps the checked lookup failure so callers need not declare it.
          throw new RTServiceNotKnownException(snke);
        }
        // A copy that keeps every property of the element except the identifier, which is set to
        // IDENTIFIER_NOT_SET.
        DataElement tempDataElement = pmf.createDataElement(dataElement.getID(),
            dataElement.getName(), dataElement.getDataType(), dataElement.getDescription(),
            dataElement.getUDTName(), dataElement.getIconID(), ProcessConstants.IDENTIFIER_NOT_SET,
            dataElement.isPublic(), dataElement.isVirtual(), dataElement.getSupportedPlugins(),
            dataElement.getPluginDatas(), dataElement.getUserAttributes());
        // Only the IDENTIFIER property is applied from the copy.
        processGraph.updateDataElement(tempDataElement, DataElementProperty.IDENTIFIER);
      }
    }

    // fire the property changes
    if (updateManager != null)
    {
      // Read edges change the node's input data and write edges its output data; the element's
      // matching reader or writer list changes as well.
      switch (type)
      {
        case SYSTEM_READ:
          updateManager.firePropertyChange(node, NodeProperties.NODE_IN_DATA);
          updateManager.firePropertyChange(dataElement, DataElementProperties.DE_SYSTEM_READERS);
          break;
        case READ:
          updateManager.firePropertyChange(node, NodeProperties.NODE_IN_DATA);
          updateManager.firePropertyChange(dataElement, DataElementProperties.DE_READERS);
          break;
        case SYSTEM_WRITE:
          updateManager.firePropertyChange(node, NodeProperties.NODE_OUT_DATA);
          updateManager.firePropertyChange(dataElement, DataElementProperties.DE_SYSTEM_WRITERS);
          break;
        case WRITE:
          updateManager.firePropertyChange(node, NodeProperties.NODE_OUT_DATA);
          updateManager.firePropertyChange(dataElement, DataElementProperties.DE_WRITERS);
          break;
        default:
          // Every access type has a branch above, so reaching this means an unexpected enum value.
          throw new AssertionError("An unknown access type was found!");
      }
    }

    // Process parameters are adjusted with or without an update manager, as InsertDataEdge adds
    // them.
    if (template.getNodeType(node.getID()).equals(NodeType.NT_STARTFLOW))
      {
        // An edge at the start node corresponds to a process input parameter with the element's
        // name.
        removeProcessInputParameter(processGraph, dataElement.getName(), updateManager);
      }
      else if (template.getNodeType(node.getID()).equals(NodeType.NT_ENDFLOW))
      {
        // An edge at the end node corresponds to a process output parameter with the element's
        // name.
        removeProcessOutputParameter(processGraph, dataElement.getName(), updateManager);
      }
  }

  /**
   * Returns false and reports why if an argument is null or the node or element is not in the
   * template; the template itself must not be null.
   */
  private static boolean enoughParameter(Node node, DataElement dataElement, AccessType type,
      Template template, CheckReport report)
  {
    if ((node == null) || (dataElement == null) || (type == null))
    {
      if (report != null)
      {
        URI[] affectedElements =
        {};
        LocalisedCheckReport.addLocalisedReportEntry(report, CHECK_ID, ResultType.FAILURE,
            affectedElements, "SingleNodeAndDataElementAreNeeded", BUNDLE,
            DeleteDataEdge.class);
      }

      return false;
    }

    // Node and element are looked up by ID, so objects from another model with matching IDs also
    // pass.
    if ((template.getNode(node.getID()) == null) || (template.getDataElement(dataElement.getID()) == null))
    {
      if (report != null)
      {
        URI[] affectedElements =
        {};
        LocalisedCheckReport.addLocalisedReportEntry(report, CHECK_ID, ResultType.FAILURE,
            affectedElements, "TemplateNotContainsDataElementAndNode", BUNDLE,
            DeleteDataEdge.class, dataElement, node);
      }

      return false;
    }
    return true;
  }

  /**
   * Removes the corresponding {@link ProcessModelParameter} from the list of
   * process input parameter if it was a process input parameter
   */
  private static void removeProcessInputParameter(ChangePrimitives processGraph,
      String inputParameterName, UpdateManager updateManager)
  {
    // Parameters are read from the template even when an instance is changed.
    Template template;
    boolean isInstance;
    if (processGraph instanceof ChangeableInstance)
    {
      template = ((ChangeableInstance) processGraph).getTemplate();
      isInstance = true;
    }
    else
    {
      template = (ChangeableTemplate) processGraph;
      isInstance = false;
    }

    // Rebuilds the set without every parameter of that name; if none matches, the unchanged set is
    // written back.
    Set<ProcessModelParameter> processInputParameters = template.getParameters(AccessType.READ);
    Set<ProcessModelParameter> newProcessInputParameters = new HashSet<ProcessModelParameter>();
    for (ProcessModelParameter processInputParameter : processInputParameters)
    {
      if (processInputParameter.getName().equals(inputParameterName) == false)
      {
        newProcessInputParameters.add(processInputParameter);
      }
    }

    if (isInstance)
    {
      // Only the input parameters are updated; the null arguments leave the other properties
      // alone.
      UpdateInstance.performOperation((ChangeableInstance) processGraph, null, null,
          newProcessInputParameters, null, updateManager, InstanceProperty.INPUT_PARAMETER);
    }
    else
    {
      // The template is the process graph itself here, so this updates the graph being changed.
      UpdateTemplate.performOperation((ChangeableTemplate) template, null, null, null,
          newProcessInputParameters, null, updateManager, TemplateProperty.INPUT_PARAMETER);
    }
  }

  /**
   * Removes the corresponding {@link ProcessModelParameter} from the list of
   * process output parameter if it was a process output parameter
   */
  private static void removeProcessOutputParameter(ChangePrimitives processGraph,
      String outputParameterName, UpdateManager updateManager)
  {
    Template template;
    boolean isInstance;
    if (processGraph instanceof ChangeableInstance)
    {
      template = ((ChangeableInstance) processGraph).getTemplate();
      isInstance = true;
    }
    else
    {
      template = (ChangeableTemplate) processGraph;
      isInstance = false;
    }

    // Rebuilds the set without every parameter of that name; if none matches, the unchanged set is
    // written back.
    Set<ProcessModelParameter> processOutputParameters = template.getParameters(AccessType.WRITE);
    Set<ProcessModelParameter> newProcessOutputParameters = new HashSet<ProcessModelParameter>();
    for (ProcessModelParameter processOutputParameter : processOutputParameters)
    {
      if (processOutputParameter.getName().equals(outputParameterName) == false)
      {
        newProcessOutputParameters.add(processOutputParameter);
      }
    }

    if (isInstance)
    {
      // Only the output parameters are updated; the null arguments leave the other properties
      // alone.
      UpdateInstance.performOperation((ChangeableInstance) processGraph, null, null, null,
          newProcessOutputParameters, updateManager, InstanceProperty.OUTPUT_PARAMETER);
    }
    else
    {
      // The template is the process graph itself here, so this updates the graph being changed.
      UpdateTemplate.performOperation((ChangeableTemplate) template, null, null, null, null,
          newProcessOutputParameters, updateManager, TemplateProperty.OUTPUT_PARAMETER);
    }
  }
}
