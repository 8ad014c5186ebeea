/*
 * Checks that executable business processes are assigned consistently with node types: a null node
 * must have none, and every other node should have one. A null node that has one gives a FAILURE
 * entry, while any other node that lacks one gives only a WARNING entry. Both cases make the
 * method return false. Each finding is also logged, at a level that depends on whether a report
 * was given.
 */
package de.bellero.adept2.core.processmanager.checks;

import de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheck;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.NodeRelations;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.model.processmodel.tools.ProcessModelTools;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Checks whether executable business processes are assigned properly: null nodes must not have one assigned, all other nodes
 * should have one assigned.
 */
public class NullNodeCheck implements ProcessTemplateCheck
{
  /**
   * Check name written into each report entry.
   */
  private static final String CHECK_ID = "Null Node Check";
  protected final Logger logger = LoggerTools.getLogger( ProcessTemplateCheck.class );
  private static final String BUNDLE = "de.bellero.adept2.core.processmanager.checks.PTCBundle";

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean performCheck( Template template, NodeRelations nodeRelations, CheckReport checkReport )
  {
    boolean allOK = true;

    for ( Node node : template.getNodes() ) {
      ProcessConstants.NodeType type = template.getNodeType( node.getID() );
      // The node type comes from the template by node ID and is classified with
      // ProcessModelTools.isNullNode.
      if ( ProcessModelTools.isNullNode( type ) ) {
        if ( node.getExecutableBusinessProcess() != null ) {
          allOK = false;
          Level l;
          // Both branches use this same message key and differ only in result type and log level.
          String msg = "NoEBPAssigned";
          if ( checkReport != null ) {
            // With a report the log is secondary, so FINE is used. Without one, WARNING at 1049
            // makes the failure visible.
            l = Level.FINE ;
            URI affectedElements[] = { ProcessElementIdentifierTools.getNodeIdentifier( checkReport.getBase(), node ) };
            LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements, msg, BUNDLE, NullNodeCheck.class, node );
          } else {
            l = Level.WARNING;
          }
          msg = LocalisedCheckReport.getLocalisedMessage( msg, BUNDLE, Locale.ROOT, NullNodeCheck.class, checkReport, node );
          logger.log( l, msg );
        }
      } else if ( node.getExecutableBusinessProcess() == null ) {
        // A missing EBP also clears allOK, so a caller using only the boolean cannot tell a
        // warning from a failure.
        allOK = false;
        Level l;
        String msg = "NoEBPAssigned";
        if ( checkReport != null ) {
          // Levels here (FINER with a report, INFO without) are one step below the failure branch,
          // matching the milder WARNING result type.
          l = Level.FINER;
          URI affectedElements[] = { ProcessElementIdentifierTools.getNodeIdentifier( checkReport.getBase(), node ) };
          LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.WARNING, affectedElements, msg, BUNDLE, NullNodeCheck.class, node );
        } else {
          l = Level.INFO;
        }
        msg = LocalisedCheckReport.getLocalisedMessage( msg, BUNDLE, Locale.ROOT, NullNodeCheck.class, checkReport, node );
        logger.log( l, msg );
      }
    }
    // The method returns true only if no node broke either rule.
    return allOK;
  }
}
