/*
 * Checks each node's connector IDs for data access and the IDs the template marks as disabled, and
 * returns false if any rule fails. performCheck walks every node and every access type and calls
 * checkConnectors with one set of used IDs per node. That set is shared across the node's access
 * types, so an ID reused between, say, its read and write edges also counts as a duplicate. For a
 * node with an executable business process, connected and disabled IDs must occur among the values
 * of its connector mapping, and connected IDs must not be disabled. A node without one may have no
 * disabled connectors at all. Every failure is added to the report when one is given and is always
 * logged.
 */
package de.bellero.adept2.core.checks.processmodel.consistency;

import de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheck;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.i18n.NonLocalisedString;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.NodeRelations;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Checks whether the connector IDs inside a Template are syntactically correct.
 *
 */
public class TemplateInternalConnectorCheck implements ProcessTemplateCheck {

  private static final String CHECK_ID = "Template-internal connector consistency check.";

  private static final String BUNDLE = "de.bellero.adept2.core.checks.processmodel.consistency.PMCBundle";

  protected final Logger logger;

  public TemplateInternalConnectorCheck() {
    // The logger is keyed to the ProcessTemplateCheck interface rather than to this class, as in
    // the topological sorting check, so their messages share one logger.
    logger = LoggerTools.getLogger(ProcessTemplateCheck.class);
  }

  @Override
  public boolean performCheck(Template template, NodeRelations relations, CheckReport checkReport) {
    boolean allOK = true;
    // Without a report the log is the only place a failure shows up, so it is logged at WARNING;
    // with a report it is logged only at FINE.
    Level level = checkReport == null ? Level.WARNING : Level.FINE;
    // Checks the used and the disabled connector IDs of each node
    for (Node node : template.getNodes()) {
      // A new set per node but shared by all its access types. Example: connector 3 used by a READ
      // edge and again by a WRITE edge of the same node is reported as a duplicate on whichever
      // access type values() yields later.
      Set<Integer> usedConnectorIDs = new HashSet<>();
      for (ActivityConstants.AccessType accessType : ActivityConstants.AccessType.values()) {
        // A failure here does not stop the loop, so every problem of the node and of later nodes
        // is still collected.
        if (!checkConnectors(checkReport, template, node, accessType, usedConnectorIDs)) {
          allOK = false;
        }
        int[] disabledConnectors = template.getDisabledConnectors(node.getID(), accessType);
        // Only a node with an executable business process has a connector mapping to check
        // disabled IDs against.
        if (node.getExecutableBusinessProcess() != null) {
          for (int disabledConnectorID : disabledConnectors) {
            Map<String, Integer> connectorMapping = node.getConnectorMapping(accessType);
            // The disabled ID must be one of the mapping's values. Example: mapping {a=1, b=2}
            // with disabled ID 5 fails, while disabled ID 2 passes.
            if (!connectorMapping.containsValue(disabledConnectorID)) {
              allOK = false;
              String msg = "DisabledConnectorID";
              if (checkReport != null) {
                URI[] affectedElements = { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), node) };
                LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements, msg, BUNDLE,
                    TemplateInternalConnectorCheck.class, node, NonLocalisedString.nonLoc(disabledConnectorID));
              }

              msg = LocalisedCheckReport.getLocalisedMessage(msg, BUNDLE, Locale.ROOT,
                  TemplateInternalConnectorCheck.class, checkReport, node, NonLocalisedString.nonLoc(disabledConnectorID));
              logger.log(level, msg);
            }
          }
        } else if (disabledConnectors.length != 0) {
          allOK = false;
            // Message strings are keys into BUNDLE; the report entry is localised for the report,
            // while the logged text uses Locale.ROOT.
            String msg = "DisabledConnectorIDs";
            if (checkReport != null) {
              URI[] affectedElements = { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), node) };
              LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements, msg, BUNDLE,
                  TemplateInternalConnectorCheck.class, node);
            }

            msg = LocalisedCheckReport.getLocalisedMessage(msg, BUNDLE, Locale.ROOT,
                TemplateInternalConnectorCheck.class, checkReport, node);
            logger.log(level, msg);
        }
      }
    }
    return allOK;
  }

  /**
   * For each data element the node accesses with this access type, looks up the connector ID and
   * flags it if already in usedConnectorIDs. It then records the ID in that set, which belongs to
   * the caller and changes here. If the node has an executable business process, it also requires
   * the ID to be in the connector mapping and not disabled. Returns false if any of these fail.
   */
  private boolean checkConnectors(CheckReport checkReport, Template template, Node node, ActivityConstants.AccessType accessType, Set<Integer> usedConnectorIDs) {
    boolean allOK = true;
    Level level = checkReport == null ? Level.WARNING : Level.FINE;
    int nodeId = node.getID();
    int[] disabledConnectors = template.getDisabledConnectors(nodeId, accessType);
    int[] dataElements = template.getDataElementsForNode(nodeId, accessType);
    for (int dataElementID : dataElements) {
      int connectorID = template.getConnector(nodeId, dataElementID, accessType);
      // The test comes before the add below, so the first use of an ID passes and only later uses
      // are reported.
      if (usedConnectorIDs.contains(connectorID)) {
        allOK = false;
          String msg = "DuplicateConnecterID";
          if (checkReport != null) {
              URI[] affectedElements = { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), node) };
              LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements, msg, BUNDLE,
                  TemplateInternalConnectorCheck.class, node, NonLocalisedString.nonLoc(connectorID));
          }

          msg = LocalisedCheckReport.getLocalisedMessage(msg, BUNDLE, Locale.ROOT,
              TemplateInternalConnectorCheck.class, checkReport, node, NonLocalisedString.nonLoc(connectorID));
          logger.log(level, msg);
      }
      // Added even for a duplicate; the set just keeps the one entry.
      usedConnectorIDs.add(connectorID);
      if (node.getExecutableBusinessProcess() != null) {
        Map<String, Integer> connectorMapping = node.getConnectorMapping(accessType);
        if (!connectorMapping.containsValue(connectorID)) {
          allOK = false;
            String msg = "ConnectedNonExistentConnector";
            if (checkReport != null) {
              URI[] affectedElements = { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), node) };
              LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements, msg, BUNDLE,
                  TemplateInternalConnectorCheck.class, node, NonLocalisedString.nonLoc(connectorID));
            }

            msg = LocalisedCheckReport.getLocalisedMessage(msg, BUNDLE, Locale.ROOT,
                TemplateInternalConnectorCheck.class, checkReport, node, NonLocalisedString.nonLoc(connectorID));
            logger.log(level, msg);
        }
        // Each matching element of the disabled array yields its own report entry, so an ID listed
        // twice there is reported twice.
        for (int disabledConnectorID : disabledConnectors) {
          if (connectorID == disabledConnectorID) {
            allOK = false;
              String msg = "ConnectedDisabledConnector";
              if (checkReport != null) {
                URI[] affectedElements = { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), node) };
                LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements, msg, BUNDLE,
                    TemplateInternalConnectorCheck.class, node, NonLocalisedString.nonLoc(connectorID));
              }

              msg = LocalisedCheckReport.getLocalisedMessage(msg, BUNDLE, Locale.ROOT,
                  TemplateInternalConnectorCheck.class, checkReport, node, NonLocalisedString.nonLoc(connectorID));
              logger.log(level, msg);
          }
        }
      }
    }
    return allOK;
  }
}
