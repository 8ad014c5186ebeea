package de.bellero.adept2.core.changeoperations;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.i18n.NonLocalisedString;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.processmodel.ChangePrimitives;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.model.processmodel.tools.ProcessModelTools;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.CheckReport.ResultType;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.logging.Logger;

/**
 * Removes the system data flow of a system input parameter of a node. The data element itself is
 * deleted as well if it is a system data element which is not read by any other node; otherwise
 * only the data edge is deleted.
 * 
 */
public class RemoveSystemDataFlow
{
   protected static final Logger logger = LoggerTools.getLogger( RemoveSystemDataFlow.class );

   private static final String   CHECK_ID = "Remove System Data Flow";                           //$NON-NLS-1$

   private static final String   BUNDLE   = "de.bellero.adept2.core.changeoperations.COBundle"; //$NON-NLS-1$

   /**
    * @see #isPossible(Template, int, String, CheckReport)
    */
   public static boolean isPossible( Template template, int nodeID, String inputParameterName )
   {
      return isPossible( template, nodeID, inputParameterName, null );
   }

   /**
    * Checks if the change operations can be applied on the template regarding process correctness
    * and returns the result of the check in <code>checkReport</code> to which error messages can be
    * added.
    * 
    * @param template the template
    * @param nodeID the node ID
    * @param inputParameterName the parameter name
    * @param checkReport the check report
    * @return true if the operation can be performed, and false otherwise
    */
   public static boolean isPossible( Template template, int nodeID, String inputParameterName, CheckReport checkReport )
   {

      boolean possible = true;

      // A failed precondition is remembered but the check goes on, so the data-element check below
      // can still report.
      if( !enoughParameter( template, nodeID, inputParameterName, checkReport ) )
         possible = false;

      Node node = template.getNode( nodeID );
      // unknown node has already been reported
      if( node == null )
         return false;
      // The connector of the system-read parameter identifies the data edge between the node and
      // its data element.
      int connectorID = node.getConnector( inputParameterName, AccessType.SYSTEM_READ );

      // No data element on this connector means there is no system data flow to remove.
      if( template.getDataElement( nodeID, connectorID ) == null )
      {

         if( checkReport != null )
         {
            URI[] affectedElements = { ProcessElementIdentifierTools.getNodeIdentifier( checkReport.getBase(), node ) };
            LocalisedCheckReport.addLocalisedReportEntry( checkReport, CHECK_ID, ResultType.FAILURE, affectedElements, "SystemDataFlowCanNotRemoved", BUNDLE, RemoveSystemDataFlow.class, node ); //$NON-NLS-1$
         }

         return false;
      }

      return possible;
   }

   /**
    * @see #isPossible(Instance, int, String, CheckReport)
    */
   public static boolean isPossible( Instance instance, int nodeID, String inputParameterName )
   {
      return isPossible( instance, nodeID, inputParameterName, null );
   }

   /**
    * Checks if the change operations can be applied on the instance regarding process correctness
    * and returns the result of the check in <code>checkReport</code> to which error messages can be
    * added.
    * 
    * @param instance the instance
    * @param nodeID the node ID
    * @param inputParameterName the parameter name
    * @param checkReport the check report
    * @return true if the operation can be performed, and false otherwise
    */
   public static boolean isPossible( Instance instance, int nodeID, String inputParameterName, CheckReport checkReport )
   {

      // Only a ChangeableInstance can be changed; any other instance is rejected and its runtime
      // class is named in the report.
      if( !( instance instanceof ChangeableInstance ) )
      {
         if( checkReport != null )
         {
            URI[] affectedElements = { checkReport.getBase() };
            LocalisedCheckReport.addLocalisedReportEntry( checkReport, CHECK_ID, ResultType.FAILURE, affectedElements, "InstanceNotOfTypeChangeableInstance", BUNDLE, RemoveSystemDataFlow.class, //$NON-NLS-1$
                  NonLocalisedString.nonLoc( instance.getClass() ) );
         }

         return false;
      }

      Template template = instance.getTemplate();
      if( !enoughParameter( template, nodeID, inputParameterName, checkReport ) )
         return false;

      // Only activated, activated-suppressed or not-activated nodes pass; in any other state the
      // node has already gone past reading its input.
      if( instance.getNodeState( nodeID ) != NodeState.NS_ACTIVATED && instance.getNodeState( nodeID ) != NodeState.NS_ACTIVATED_SUPPR && instance.getNodeState( nodeID ) != NodeState.NS_NOT_ACTIVATED )
      {

         if( checkReport != null )
         {
            URI[] affectedElements = { ProcessElementIdentifierTools.getNodeIdentifier( checkReport.getBase(), template.getNode( nodeID ), "NodeState" ) }; //$NON-NLS-1$
            LocalisedCheckReport.addLocalisedReportEntry( checkReport, CHECK_ID, ResultType.FAILURE, affectedElements, "FalseStateOfNodeWithParameter", BUNDLE, RemoveSystemDataFlow.class, //$NON-NLS-1$
                  template.getNode( nodeID ), NonLocalisedString.nonLoc( instance.getNodeState( nodeID ) ) );
         }

         return false;
      }

      // enoughParameter already passed above, so this call only adds the data-element check.
      return isPossible( template, nodeID, inputParameterName, checkReport );
   }

   /**
    * @see #performOperation(SessionToken, ChangePrimitives, int, String, UpdateManager)
    */
   public static void performOperation( SessionToken session, ChangeableTemplate template, int nodeID, String inputParameterName )
   {
      performOperation( session, template, nodeID, inputParameterName, null );
   }

   /**
    * Performs the operation. The operation must be possible.
    * 
    * @param session the current session
    * @param template the template to be changed
    * @param nodeID ID of the node from which the connector is removed
    * @param inputParameterName the name of the input parameter to be deleted
    * @param updateManager the update manager
    */
   public static void performOperation( SessionToken session, ChangeableTemplate template, int nodeID, String inputParameterName, UpdateManager updateManager )
   {

      // The cast picks the protected ChangePrimitives overload; without it the call would resolve
      // to this same method again.
      performOperation( session, (ChangePrimitives)template, nodeID, inputParameterName, updateManager );
   }

   /**
    * @see #performOperation(SessionToken, ChangePrimitives, int, String, UpdateManager)
    */
   public static void performOperation( SessionToken session, ChangeableInstance instance, int nodeID, String inputParameterName )
   {
      performOperation( session, instance, nodeID, inputParameterName, null );
   }

   /**
    * Performs the operation. The operation must be possible.
    * 
    * @param session the current session
    * @param instance the instance to be changed
    * @param nodeID ID of the node from which the connector is removed
    * @param inputParameterName the name of the input parameter to be deleted
    * @param updateManager the update manager
    */
   public static void performOperation( SessionToken session, ChangeableInstance instance, int nodeID, String inputParameterName, UpdateManager updateManager )
   {

      // The cast picks the protected ChangePrimitives overload; without it the call would resolve
      // to this same method again.
      performOperation( session, (ChangePrimitives)instance, nodeID, inputParameterName, updateManager );
   }

   /**
    * Decides between deleting the whole data element and deleting only the edge. The caller must
    * have checked isPossible, so node and data element exist.
    */
   protected static void performOperation( SessionToken session, ChangePrimitives processGraph, int nodeID, String inputParameterName, UpdateManager updateManager )
   {

      boolean isInstance = false;
      Template template;
      if( processGraph instanceof ChangeableInstance )
      {
         template = ( (ChangeableInstance)processGraph ).getTemplate();
         isInstance = true;
      }
      else
      {
         template = (ChangeableTemplate)processGraph;
      }

      Node node = template.getNode( nodeID );
      int connectorID = node.getConnector( inputParameterName, AccessType.SYSTEM_READ );
      DataElement dataElement = template.getDataElement( nodeID, connectorID );

      // The element is deleted only if all checks below hold. Example: a second node system-reads
      // it, so systemReadNodeIDs has length 2 and only the edge is removed.
      boolean deleteDataElement = true;
      int[] readNodeIDs = template.getNodesForDataElement( dataElement.getID(), AccessType.READ );
      // Any ordinary reader keeps the element.
      if( readNodeIDs.length != 0 )
         deleteDataElement = false;

      int[] systemReadNodeIDs = template.getNodesForDataElement( dataElement.getID(), AccessType.SYSTEM_READ );
      // Exactly one system reader is expected: the node itself.
      if( systemReadNodeIDs.length != 1 )
         deleteDataElement = false;

      // Only system data elements may be deleted as a whole; other elements keep existing without
      // this edge.
      if( !ProcessModelTools.isSystemDataElement( template, dataElement.getID() ) )
         deleteDataElement = false;

      // For an instance, DeleteDataElement must also agree; if it refuses, only the edge is
      // deleted.
      if( deleteDataElement && isInstance )
         deleteDataElement = DeleteDataElement.isPossible( (ChangeableInstance)processGraph, dataElement );

      if( deleteDataElement )
      {
         int[] writeNodeIDs = template.getNodesForDataElement( dataElement.getID(), AccessType.SYSTEM_WRITE );
         // At most one system writer may remain; the assertion only runs with assertions enabled
         // and does not stop the deletion otherwise.
         assert writeNodeIDs.length == 1 || writeNodeIDs.length == 0;

         logger.info( "Calling change operation Delete Data Element" ); //$NON-NLS-1$
         // Deleting the element also removes its edges, so no separate edge deletion follows.
         DeleteDataElement.performOperation( session, processGraph, dataElement, updateManager );
      }

      else
      {
         logger.info( "Calling change operation Delete Data Edge" ); //$NON-NLS-1$

         // Removes only the system-read edge of this node; the data element stays.
         DeleteDataEdge.performOperation( session, processGraph, node, dataElement, AccessType.SYSTEM_READ, updateManager );
      }

   }

   /**
    * Node existence comes first because the parameter lookup dereferences the node. The first
    * failure stops and reports one entry with no affected elements.
    */
   private static boolean enoughParameter( Template template, int nodeID, String inputParameterName, CheckReport checkReport )
   {
      if( template.getNode( nodeID ) == null )
      {
         if( checkReport != null )
         {
            LocalisedCheckReport.addLocalisedReportEntry( checkReport, CHECK_ID, ResultType.FAILURE, new URI[0], "GivenTemplateNotContainGivenIDNode", BUNDLE, RemoveSystemDataFlow.class, //$NON-NLS-1$
                  NonLocalisedString.nonLoc( nodeID ) );
         }
         return false;

      }

      // Only a system-read parameter of that name counts; a write parameter with the same name is
      // not considered.
      if( template.getNode( nodeID ).getSystemParameter( inputParameterName, AccessType.SYSTEM_READ ) == null )
      {
         if( checkReport != null )
         {
            LocalisedCheckReport.addLocalisedReportEntry( checkReport, CHECK_ID, ResultType.FAILURE, new URI[0], "NodeMustHaveParameterWithGivenName", BUNDLE, RemoveSystemDataFlow.class, //$NON-NLS-1$
                  NonLocalisedString.nonLoc( inputParameterName ) );
         }
         return false;

      }
      return true;
   }

}
