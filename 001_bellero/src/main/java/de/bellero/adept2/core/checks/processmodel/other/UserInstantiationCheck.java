/*
 * Checks whether a user can start a process template and reports INFO hints about it. It scans the
 * data elements whose identifier is the instance-initiator agent or org position. For each node
 * that system-reads one of them and whose staff assignment rule holds at least one INTEGER
 * parameter reference, it keeps the node with the lowest topological ID and notes whether any such
 * node can auto-start. It then picks a message from the template's read parameters and those two
 * findings. All entries go through the inherited addReportEntry.
 */
package de.bellero.adept2.core.checks.processmodel.other;

import de.bellero.adept2.core.checks.processmodel.AbstractProcessTemplateCheck;
import de.bellero.adept2.model.common.paramref.ParameterRef;
import de.bellero.adept2.model.common.paramref.ParameterRefTools;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.globals.SystemDataConstants;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.NodeRelations;
import de.bellero.adept2.util.CheckReport;

import java.util.EnumSet;
import java.util.UUID;

public class UserInstantiationCheck extends AbstractProcessTemplateCheck
{
      private static final String CHECK_ID = "User Instantiation Check";
      /**
       * Resource bundle base name passed with each message key to addReportEntry.
       */
      private static final String BUNDLE = "de.bellero.adept2.core.checks.processmodel.other.PMOBundle";

      public UserInstantiationCheck()
      {
            super(CHECK_ID);
      }


      @Override
      public void performCheckSpi(Template template, NodeRelations nodeRels, CheckReport checkRep)
      {
            // With no report there is nowhere to put the INFO entries, so the scan is skipped
            // entirely.
            if (checkRep == null)
                  return;

            // canBeStartedAuto turns true once any qualifying node has auto start enabled. asNode
            // stays null when no node qualifies.
            boolean canBeStartedAuto = false;
            Node asNode = null;
            // find the topologically first node whose staff assignment rule refers to the instance initiator
            for (DataElement de : template.getDataElements())
            {
                  UUID identifier = de.getIdentifierID();
                  if (identifier.equals(SystemDataConstants.IDENTIFIER_ID_INSTANCE_INITIATOR_AGENT) || identifier.equals(SystemDataConstants.IDENTIFIER_ID_INSTANCE_INITIATOR_ORGPOSITION))
                  {
                        // Only nodes that read this data element with SYSTEM_READ access are
                        // examined.
                        int[] nodeIDs = template.getNodesForDataElement(de.getID(), ActivityConstants.AccessType.SYSTEM_READ);
                        for (int nodeID : nodeIDs)
                        {
                              Node sysDeNode = template.getNode(nodeID);
                              String sar = sysDeNode.getStaffAssignmentRule();

                              // Only INTEGER-typed references are looked for; a rule without any
                              // is ignored for both asNode and auto start.
                              ParameterRef[] pRefs = ParameterRefTools.findParameterReferences(sar, EnumSet.of(ProcessConstants.AdeptDataType.INTEGER));
                              if (pRefs.length > 0)
                              {
                                    // Strict less-than keeps the first node seen on a tie. For
                                    // example, qualifying nodes with topological IDs 5 and then 3
                                    // leave asNode at the node with ID 3.
                                    if (asNode == null || template.getNodeTopologicalID(nodeID) < template.getNodeTopologicalID(asNode.getID()))
                                          asNode = sysDeNode;

                                    // Tested on every qualifying node, not only on asNode, so any
                                    // one of them can set the flag.
                                    if (sysDeNode.isAutoStartEnabled())
                                          canBeStartedAuto = true;
                              }
                        }
                  }
            }

            // When read parameters exist, asNode and canBeStartedAuto are not used at all.
            if (template.getParameters(ActivityConstants.AccessType.READ).size() > 0)
            {
                  // Ends false if any read parameter is mandatory. For example, three parameters
                  // with one mandatory give false, and the && keeps it false for the rest of the
                  // loop.
                  boolean allOptional = true;
                  for (ProcessModelParameter pmp : template.getParameters(ActivityConstants.AccessType.READ))
                        allOptional = allOptional && pmp.isOptional();

                  if (!allOptional)
                  {
                        addReportEntry(CheckReport.ResultType.INFO, null, "BelleRoClientNotStart", BUNDLE);
                  }
            }
            else
            {
                  // Reached only when the template has no read parameters. Nothing is reported if
                  // some qualifying node can auto-start.
                  if (!canBeStartedAuto)
                  {
                        // A null asNode yields the generic message. Otherwise the node is passed
                        // both as the message argument and as the final argument.
                        if (asNode == null)
                              addReportEntry(CheckReport.ResultType.INFO, null, "NoInputParameters", BUNDLE);
                        else
                              addReportEntry(CheckReport.ResultType.INFO, new Object[] { asNode }, "NoInputParametersOnNode", BUNDLE, asNode);
                  }
            }

      }

}
