/*
 * Fails whenever a node accesses a data element while a different node writing that same element
 * is parallel to it. For each data element, every accessor from DataFlowTools.getAllAccessors is
 * paired with every WRITE node of that element, and the pair is checked with the given
 * NodeRelations. Each PARALLEL pair makes the result false. When a report is given, each pair also
 * adds one FAILURE entry that points at the data element, the writer and the accessor; nothing is
 * logged.
 */
package de.bellero.adept2.core.checks.processmodel.dataflow;

import de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheck;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.NodeRelations;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.util.CheckReport;

import java.net.URI;

/**
 * This check detects activities accessing a data element in parallel to another
 * activity that writes the same data element.
 */
public class NoParallelWriterExistsCheck implements ProcessTemplateCheck {

	/**
	 * This public constant is used as the type of the report entries.
	 */
	public static final String REPORT_ENTRY_TYPE = "NoParallelWriterExistsCheck"; //$NON-NLS-1$

	private static final String BUNDLE = "de.bellero.adept2.core.checks.processmodel.dataflow.PMDBundle"; //$NON-NLS-1$
	
	@Override
	public boolean performCheck(Template template, NodeRelations relations, CheckReport checkReport) {
		boolean allOK = true;

		for (DataElement dataElement : template.getDataElements()) {
			// The writers are looked up once per data element and reused for every accessor.
			int[] writingNodes = template.getNodesForDataElement(dataElement.getID(), ActivityConstants.AccessType.WRITE);
			for (int accessorID : DataFlowTools.getAllAccessors(template, dataElement.getID())) {
				for (int writerID : writingNodes) {
					// A node does not conflict with itself
					if (accessorID == writerID) {
						continue;
					}

					// The relation is looked up with the accessor first and the writer second.
					NodeRelations.NodeRelation relation = relations.getNodeRelation(accessorID,writerID);

					if (relation.equals(NodeRelations.NodeRelation.PARALLEL)) {
						allOK = false;
						Node accessor = null;
						Node writer = null;
						if (null != checkReport) {
							// The nodes are fetched only when a report entry will be written,
							// since only the entry needs them.
							accessor = template.getNode(accessorID);
							writer = template.getNode(writerID);
							URI[] affectedElements = new URI[]{ProcessElementIdentifierTools.getDataElementIdentifier(checkReport.getBase(), dataElement),
									ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), writer),
									ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), accessor)};
							final String msg = "NoParallelWritten"; //$NON-NLS-1$
							// The message arguments are passed in the order writer, accessor, data
							// element.
							LocalisedCheckReport.addLocalisedReportEntry(checkReport, REPORT_ENTRY_TYPE, CheckReport.ResultType.FAILURE, affectedElements, msg, BUNDLE,
									NoParallelWriterExistsCheck.class, writer, accessor, dataElement);
						}
					}
				}
			}
		}
		
		return allOK;
	}
}
