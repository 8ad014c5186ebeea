/*
 * Checks that every XOR split and end-loop node in a template has an executable business process
 * attached to serve as its decision activity. It walks all nodes and looks up each node's type in
 * the template. For each offending node it adds a localised FAILURE entry when a report is given,
 * then logs the message either way. It returns false if any such node has nothing attached.
 */
package de.bellero.adept2.core.processmanager.checks;

import de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheck;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.NodeRelations;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Checks whether defined decision activities exist for all nodes of the following node types
 * <ul>
 * <li>NT_XOR_SPLIT</li>
 * <li>NT_ENDLOOP</li>
 * </ul>
 */
public class DecisionActivityCheck implements ProcessTemplateCheck
{
  /**
   * Check name written into each report entry.
   */
  private static final String CHECK_ID = "Decision Activity Check";
  /**
   * The logger is named after ProcessTemplateCheck, not this class, so several checks share one
   * logger.
   */
  protected final Logger logger = LoggerTools.getLogger( ProcessTemplateCheck.class );
  /**
   * Resource bundle in which message keys such as "DecisionActivityAttached" are resolved.
   */
  private static final String BUNDLE = "de.bellero.adept2.core.processmanager.checks.PTCBundle";

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean performCheck( Template template, NodeRelations nodeRelations, CheckReport checkReport )
  {
    boolean allOK = true;
    // Without a report the log is the only output, so the message goes out at WARNING. With a
    // report it is logged at FINE.
    Level l = (checkReport == null) ? Level.WARNING : Level.FINE;
    for ( Node node : template.getNodes() ) {
      ProcessConstants.NodeType type = template.getNodeType( node.getID() );
      switch ( type )
      {
        case NT_XOR_SPLIT:
        case NT_ENDLOOP:
        {
          if ( node.getExecutableBusinessProcess() == null ) {
            // The loop continues after a failure, so every offending node is reported, not just
            // the first.
            allOK = false;
            String msg = "DecisionActivityAttached";
            if ( checkReport != null ) {
              URI affectedElements[] = { ProcessElementIdentifierTools.getNodeIdentifier( checkReport.getBase(),
                                                                                          node ) };
              LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements, msg, BUNDLE, DecisionActivityCheck.class, node );
            }
            // The message is localised with Locale.ROOT for the log, whether or not checkReport is
            // null.
            msg = LocalisedCheckReport.getLocalisedMessage( msg, BUNDLE, Locale.ROOT, DecisionActivityCheck.class, checkReport, node );
            logger.log( l, msg );
          }
          break;
        }
        // All other node types pass without inspection.
        default: // do nothing
      }
    }
    return allOK;
  }
}
