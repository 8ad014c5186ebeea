package de.bellero.adept2.core.checks.processmodel.consistency;

import de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheck;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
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
 * Checks whether the input and output data elements are consistent with the input and output parameters of a
 * Template.
 *
 */
public class TemplateInputOutputCheck implements ProcessTemplateCheck {

  private static final String CHECK_ID = "Input / output parameter check for templates.";

  private static final String BUNDLE = "de.bellero.adept2.core.checks.processmodel.consistency.PMCBundle";

  protected final Logger logger;

  public TemplateInputOutputCheck() {
    // All checks of this kind share the logger named after ProcessTemplateCheck, not one per check
    // class.
    logger = LoggerTools.getLogger(ProcessTemplateCheck.class);
  }

  @Override
  public boolean performCheck(Template template, NodeRelations relations, CheckReport checkReport) {
    boolean allOK = true;
    // Without a report, failures are logged at WARNING because the log is the only output. With a
    // report they are recorded there, so logging drops to FINE.
    Level level = checkReport == null ? Level.WARNING : Level.FINE;
    Node startNode = template.getStartNode(); // TODO: Compare input / output parameters and data elements
    int startNodeID = startNode.getID();
    // Checks whether all input parameters are written by the start node.
    for (ProcessModelParameter inputParameter : template.getParameters(ActivityConstants.AccessType.READ)) {
      // getConnector returns Integer.MIN_VALUE when the start node has no write connector with the
      // input parameter's name.
      int connector = startNode.getConnector(inputParameter.getName(), ActivityConstants.AccessType.WRITE);
      if (connector == Integer.MIN_VALUE) {
        String msg = "InputParameterIsNotWritten";
        if (checkReport != null) {
          URI[] affectedElements = { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), startNode) };
          LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements, msg, BUNDLE,
              TemplateInputOutputCheck.class, inputParameter);
        }

        // The message is also rendered in Locale.ROOT for the log, whether or not a report exists.
        msg = LocalisedCheckReport.getLocalisedMessage(msg, BUNDLE, Locale.ROOT,
            TemplateInputOutputCheck.class, checkReport, inputParameter);
        logger.log(level, msg);
        allOK = false;
      }

      DataElement dataElement = template.getDataElement(startNodeID, connector);
      // A missing data element fails the check silently, with no report entry and no log message.
      if (dataElement == null) {
        allOK = false;
      }
    }
    // TODO: Is this check still needed? Shouldn't this be checked by the getDataElement() call above?
    // or should other kinds of data elements be included too?
    Node endNode = template.getEndNode();
    int endNodeID = endNode.getID();
    // The start node must read no data elements and the end node must write none. Any hit fails
    // the check without a report entry or log message.
    int[] readDataElementsForNode = template.getDataElementsForNode(startNodeID, ActivityConstants.AccessType.READ);
    if (readDataElementsForNode.length > 0) {
      allOK = false;
    }
    int[] writtenDataElementsForNode = template.getDataElementsForNode(endNodeID, ActivityConstants.AccessType.WRITE);
    if (writtenDataElementsForNode.length > 0) {
      allOK = false;
    }
    // TODO: Is this check still needed? Shouldn't this be checked by the getDataElement() call above?
    // Checks whether each data element that is written by the start node also has a corresponding template input parameter.
    int[] startNodeDataElementsRead = template.getDataElementsForNode(startNodeID, ActivityConstants.AccessType.WRITE);
    // Each data element the start node writes must come through a connector whose parameter name
    // matches a template input parameter. A null parameter name also counts as invalid.
    for (int nodeDataElementRead : startNodeDataElementsRead) {
      int connector = template.getConnector(startNodeID, nodeDataElementRead, ActivityConstants.AccessType.WRITE);
      if (connector == Integer.MIN_VALUE) {
        allOK = false;
      }
      String parameterName = startNode.getParameterName(connector);
      boolean invalid = parameterName == null;
      if (parameterName != null) {
        invalid = true;
        // Linear scan of the input parameters for every written data element. The first name match
        // clears invalid.
        for (ProcessModelParameter inParam : template.getParameters(ActivityConstants.AccessType.READ)) {
          if (parameterName.equals(inParam.getName())) {
            invalid = false;
            break;
          }
        }
      }
      if (invalid) {
        String msg = "NoTemplateInputParameter";
        if (checkReport != null) {
          URI[] affectedElements = { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), startNode) };
          LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements, msg, BUNDLE,
              TemplateInputOutputCheck.class);
        }

        msg = LocalisedCheckReport.getLocalisedMessage(msg, BUNDLE, Locale.ROOT,
            TemplateInputOutputCheck.class, checkReport);
        logger.log(level, msg);
        allOK = false;
      }
    }
    return allOK;
  }
}
