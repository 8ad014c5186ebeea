package de.bellero.adept2.core.changeoperations;

import de.bellero.adept2.base.service.RTServiceNotKnownException;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.model.ModelFactoryRegistry;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.i18n.NonLocalisedString;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants.NodeProperty;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.processmodel.ChangePrimitives;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.CheckReport.ResultType;
import de.bellero.adept2.util.LoggerTools;

import java.lang.reflect.Method;
import java.net.URI;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Removes a given system parameter from a given activity (node). Thereby, it has to be
 * checked that the system parameter to be deleted is not referenced by some
 * properties (e.g., in splitProperties) of the specified node. Otherwise, the
 * change operation cannot be performed. For each affected process instance the
 * change operation can only be applied if the node to be changed is in state
 * 'activated' or 'not activated' because otherwise the system parameter has
 * already been assigned.
 */
public class RemoveNodeSystemParameter
{
   private static final String            MY_INSTANCE_NAME = "RemoveNodeSystemParameter";                  //$NON-NLS-1$

   protected static final Logger          logger           = LoggerTools.getLogger( RemoveNodeSystemParameter.class );

   private static final String            CHECK_ID         = "Remove Node System Parameter";                //$NON-NLS-1$

   private static final String            BUNDLE           = "de.bellero.adept2.core.changeoperations.COBundle"; //$NON-NLS-1$

   /**
    * @see #isPossible(Template, int, ActivityConstants.AccessType, String, CheckReport)
    */
   public static boolean isPossible( Template template, int nodeID, ActivityConstants.AccessType accessType, String systemParameterName )
   {
      return isPossible( template, nodeID, accessType, systemParameterName, null );
   }

   /**
    * Checks if the change operations can be applied on the template regarding
    * process correctness and returns the result of the check in
    * <code>checkReport</code> to which error messages can be added.
    * 
    * @param template the template
    * @param nodeID ID of the element for which to remove the parameter
    * @param accessType type of the system parameter to be removed (system read
    *           or system write)
    * @param systemParameterName name of the system parameter to be removed
    * @param checkReport containing the report of the check run which can have
    *           the result success or failure
    * @return true if the operation can be performed, and false otherwise
    */
   public static boolean isPossible( Template template, int nodeID, ActivityConstants.AccessType accessType, String systemParameterName, CheckReport checkReport )
   {

      boolean possible = true;

      // A failed precondition does not end the check here; the reference check below still runs
      // and can add its own report entry.
      if( !enoughParameter( template, accessType, nodeID, systemParameterName, checkReport ) )
      {
         possible = false;
      }

      Node node = template.getNode( nodeID );

      // Every public Node method goes to the reference check, so a reference from any node
      // property, such as split properties, blocks the removal.
      Method[] methods = Node.class.getMethods();

      boolean parameterReferenceExists = AddNodeSystemParameter.parameterReferenceExists( node, methods, systemParameterName );

      if( parameterReferenceExists )
      {
         if( checkReport != null )
         {
            URI[] affectedElements = { ProcessElementIdentifierTools.getNodeIdentifier( checkReport.getBase(), node ) };
            LocalisedCheckReport.addLocalisedReportEntry( checkReport, CHECK_ID, ResultType.FAILURE, affectedElements, "ParameterCannotBeRemoved", BUNDLE, RemoveNodeSystemParameter.class, //$NON-NLS-1$
                  NonLocalisedString.nonLoc( systemParameterName ) );
         }
         // A remaining reference always makes the result false, whatever the preconditions gave.
         return false;
      }

      return possible;
   }

   /**
    * @see #isPossible(Instance, int, AccessType, String, CheckReport)
    */
   public static boolean isPossible( Instance instance, int nodeID, ActivityConstants.AccessType accessType, String systemParameterName )
   {
      return isPossible( instance, nodeID, accessType, systemParameterName, null );
   }

   /**
    * Checks if the change operations can be applied on the instance regarding
    * process correctness and returns the result of the check in
    * <code>checkReport</code> to which error messages can be added.
    * 
    * @param instance the process instance
    * @param nodeID ID of the element for which to remove the parameter
    * @param accessType type of the system parameter to be removed (system read
    *           or system write)
    * @param systemParameterName name of the system parameter to be removed
    * @param checkReport containing the report of the check run which can have
    *           the result success or failure
    * @return true if the operation can be performed, and false otherwise
    */
   public static boolean isPossible( Instance instance, int nodeID, ActivityConstants.AccessType accessType, String systemParameterName, CheckReport checkReport )
   {

      // Only a ChangeableInstance can be changed; any other instance is rejected before the
      // template is read, and its runtime class is named in the report.
      if( !( instance instanceof ChangeableInstance ) )
      {
         if( checkReport != null )
         {
            URI[] affectedElements = { checkReport.getBase() };
            LocalisedCheckReport.addLocalisedReportEntry( checkReport, CHECK_ID, ResultType.FAILURE, affectedElements, "InstanceNotOfTypeChangeableInstance", BUNDLE, //$NON-NLS-1$
                  RemoveNodeSystemParameter.class, NonLocalisedString.nonLoc( instance.getClass() ) );
         }
         return false;
      }

      Template template = instance.getTemplate();
      if( !enoughParameter( template, accessType, nodeID, systemParameterName, checkReport ) )
      {
         return false;
      }

      // Only activated, activated-suppressed or not-activated nodes pass; in any later state the
      // system parameter has already been assigned for this instance. The state is read once per
      // comparison, so it is assumed not to change during the check.
      if( instance.getNodeState( nodeID ) != NodeState.NS_ACTIVATED && instance.getNodeState( nodeID ) != NodeState.NS_ACTIVATED_SUPPR && instance.getNodeState( nodeID ) != NodeState.NS_NOT_ACTIVATED )
      {

         if( checkReport != null )
         {
            URI[] affectedElements = { ProcessElementIdentifierTools.getNodeIdentifier( checkReport.getBase(), template.getNode( nodeID ), "NodeState" ) }; //$NON-NLS-1$
            LocalisedCheckReport.addLocalisedReportEntry( checkReport, CHECK_ID, ResultType.FAILURE, affectedElements, "FalseStateOfNodeWithRemovedSystemParameter", BUNDLE, //$NON-NLS-1$
                  RemoveNodeSystemParameter.class, template.getNode( nodeID ), NonLocalisedString.nonLoc( instance.getNodeState( nodeID ) ) );
         }

         return false;
      }

      // The template checks run again. enoughParameter already passed above, so this call only
      // adds the reference check and cannot add a duplicate precondition entry.
      return isPossible( template, nodeID, accessType, systemParameterName, checkReport );
   }

   /**
    * @see #performOperation(SessionToken, ChangePrimitives, int, AccessType, String, UpdateManager)
    */
   public static void performOperation( SessionToken session, ChangeableTemplate template, int nodeID, ActivityConstants.AccessType accessType, String systemParameterName )
   {
      performOperation( session, template, nodeID, accessType, systemParameterName, null );
   }

   /**
    * Performs the operation. The operation must be possible.
    * 
    * @param session the current session
    * @param template the template to change
    * @param nodeID ID of the element for which to remove the parameter
    * @param accessType type of the system parameter to be removed (system read
    *           or system write)
    * @param systemParameterName name of the system parameter to be removed
    * @param updateManager the update manager
    */
   public static void performOperation( SessionToken session, ChangeableTemplate template, int nodeID, ActivityConstants.AccessType accessType, String systemParameterName, UpdateManager updateManager )
   {
      // The cast picks the protected ChangePrimitives overload; without it the call would resolve
      // to this same method again.
      performOperation( session, (ChangePrimitives)template, nodeID, accessType, systemParameterName, updateManager );
   }

   /**
    * @see #performOperation(SessionToken, ChangePrimitives, int, AccessType, String, UpdateManager)
    */
   public static void performOperation( SessionToken session, ChangeableInstance instance, int nodeID, ActivityConstants.AccessType accessType, String systemParameterName )
   {
      performOperation( session, instance, nodeID, accessType, systemParameterName, null );
   }

   /**
    * Performs the operation. The operation must be possible.
    * 
    * @param session the current session
    * @param instance the instance to change
    * @param nodeID ID of the element for which to remove the parameter
    * @param accessType type of the system parameter to be removed (system read
    *           or system write)
    * @param systemParameterName name of the system parameter to be removed
    * @param updateManager the update manager
    */
   public static void performOperation( SessionToken session, ChangeableInstance instance, int nodeID, ActivityConstants.AccessType accessType, String systemParameterName, UpdateManager updateManager )
   {
      // The cast picks the protected ChangePrimitives overload; without it the call would resolve
      // to this same method again.
      performOperation( session, (ChangePrimitives)instance, nodeID, accessType, systemParameterName, updateManager );
   }

   /**
    * Shared by templates and instances. The node is always read from a template (the instance's
    * own template for an instance), while the change itself is applied to processGraph. The caller
    * must have checked isPossible first.
    */
   protected static void performOperation( SessionToken session, ChangePrimitives processGraph, int nodeID, ActivityConstants.AccessType accessType, String systemParameterName, UpdateManager updateManager )
   {

      Template template;
      if( processGraph instanceof ChangeableInstance )
      {
         template = ( (ChangeableInstance)processGraph ).getTemplate();
      }
      else
      {
         template = (ChangeableTemplate)processGraph;
      }

      ProcessModelFactory pmf;
      try
      {
         // A missing factory is rethrown unchecked, so this method declares no checked exception.
         pmf = ModelFactoryRegistry.getModelFactoryRegistry().getProcessModelFactory( MY_INSTANCE_NAME );
      }
      catch( ServiceNotKnownException snke )
      {
         throw new RTServiceNotKnownException( snke );
      }

      Map<AccessType, Set<ProcessModelParameter>> systemParams = new HashMap<>();
      Node node = template.getNode( nodeID );
      // A copy, so removing the parameter below leaves the node's own parameter set untouched.
      Set<ProcessModelParameter> params = new HashSet<>( node.getSystemParameters( accessType ) );
      ProcessModelParameter parameter = node.getSystemParameter( systemParameterName, accessType );
      // The parameter was checked to exist; the set passed on holds all remaining parameters of
      // this access type, not just the removed one.
      params.remove( parameter );

      // changeable node where nodeID is the only information which matters
      // (defines that this is the changeable node)
      systemParams.put( accessType, params );
      Node dummyNode = pmf.createNode( nodeID, "", "", "", null, false, null, null, null, null, systemParams, null, null, null ); //$NON-NLS-1$ //$NON-NLS-2$

      // NodeProperty
      NodeProperty property;
      // accessType is SYSTEM_READ or SYSTEM_WRITE, as enoughParameter requires, so every other
      // value lands in the write branch.
      if( accessType == ActivityConstants.AccessType.SYSTEM_READ )
      {
         property = NodeProperty.SYSTEM_READ_PARAMS;
      }
      else
      {
         property = NodeProperty.SYSTEM_WRITE_PARAMS;
      }

      // update node
      UpdateNode.performOperation( processGraph, dummyNode, updateManager, property );

      // Listeners are told only after UpdateNode has applied the change, and only when an update
      // manager was given. The event names the node object read before the update.
      if( updateManager != null )
      {
         if( property == NodeProperty.SYSTEM_READ_PARAMS )
         {
            updateManager.firePropertyChange( node, UpdateManager.NodeProperties.NODE_SYSTEM_READ_PARAMS );
         }
         else
         {
            updateManager.firePropertyChange( node, UpdateManager.NodeProperties.NODE_SYSTEM_WRITE_PARAMS );
         }
      }
   }

   /**
    * Checks the preconditions shared by template and instance in this order. Node existence comes
    * first because the later checks dereference the node. The first failure stops and reports one
    * entry with no affected elements.
    */
   private static boolean enoughParameter( Template template, ActivityConstants.AccessType accessType, int nodeID, String systemParameterName, CheckReport checkReport )
   {
      if( template.getNode( nodeID ) == null )
      {
         if( checkReport != null )
         {
            LocalisedCheckReport.addLocalisedReportEntry( checkReport, CHECK_ID, ResultType.FAILURE, new URI[0], "GivenTemplateNotContainNode", BUNDLE, //$NON-NLS-1$
                  RemoveNodeSystemParameter.class, NonLocalisedString.nonLoc( nodeID ) );
         }
         return false;

      }

      // Only system parameters can be removed here; plain read or write access types are rejected.
      if( accessType != AccessType.SYSTEM_READ && accessType != AccessType.SYSTEM_WRITE )
      {
         if( checkReport != null )
         {
            LocalisedCheckReport.addLocalisedReportEntry( checkReport, CHECK_ID, ResultType.FAILURE, new URI[0], "AccessType", BUNDLE, //$NON-NLS-1$
                  RemoveNodeSystemParameter.class );
         }
         return false;

      }

      // Lookup is by name within the given access type, so a parameter of the same name under the
      // other access type does not count.
      if( template.getNode( nodeID ).getSystemParameter( systemParameterName, accessType ) == null )
      {
         if( checkReport != null )
         {
            LocalisedCheckReport.addLocalisedReportEntry( checkReport, CHECK_ID, ResultType.FAILURE, new URI[0], "GivenSystemParameterNotExist", BUNDLE, RemoveNodeSystemParameter.class ); //$NON-NLS-1$
         }
         return false;
      }

      return true;
   }
}
