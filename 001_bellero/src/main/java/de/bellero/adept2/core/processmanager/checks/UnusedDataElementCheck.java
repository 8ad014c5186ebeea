package de.bellero.adept2.core.processmanager.checks;

import de.bellero.adept2.core.checks.processmodel.AbstractProcessTemplateCheck;
import de.bellero.adept2.model.common.paramref.ParameterRef;
import de.bellero.adept2.model.common.systemdata.SystemDataTools;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.NodeRelations;
import de.bellero.adept2.model.processmodel.tools.ProcessModelTools;
import de.bellero.adept2.util.ArrayTools;
import de.bellero.adept2.util.CheckReport;

/**
 * This check scans for data elements in the process template that are not
 * attached to any nodes and not used in the instance name template. If such
 * unused data elements are found, a corresponding failure report entry is
 * created.
 * <p>
 * There will be a warning if a data element used in the instance name
 * template is never written. There will be an info if a data element is
 * never read, is not used in the instance name template and is not a
 * decision data element.
 */
public class UnusedDataElementCheck extends AbstractProcessTemplateCheck {
	
	// -------------------------------------------------------------------------
	
	private static final String ID = "Unused Data Element Check";
	
	// -------------------------------------------------------------------------
	
	private static final String BUNDLE = "de.bellero.adept2.core.processmanager.checks.PTCBundle";
	
	// -------------------------------------------------------------------------
	
	protected UnusedDataElementCheck() {
		super(ID);
	}
	
	// -------------------------------------------------------------------------
	
	@Override
	public void performCheckSpi(Template t, NodeRelations rel, CheckReport report) {
		
		String instanceNameTemplate = t.getInstanceNameTemplate();
		
		// The empty array means that without an instance name template no data element counts as
		// used by it.
		ParameterRef[] refs = new ParameterRef[0];
		if (instanceNameTemplate != null) {
			refs = SystemDataTools.findParameterReferences(instanceNameTemplate);
		}
		
		for (DataElement dataElement : t.getDataElements()) {
			int dataElementID = dataElement.getID();
			int[] readers = t.getNodesForDataElement(dataElementID, ActivityConstants.AccessType.READ);
			int[] systemReaders = t.getNodesForDataElement(dataElementID, ActivityConstants.AccessType.SYSTEM_READ);
			int[] writers = t.getNodesForDataElement(dataElementID, ActivityConstants.AccessType.WRITE);
			int[] systemWriters = t.getNodesForDataElement(dataElementID, ActivityConstants.AccessType.SYSTEM_WRITE);
			boolean isDecisionDataElement = ProcessModelTools.isDecisionDataElement(t, dataElementID);
			boolean usedForInstanceNameTemplate = usedForInstanceNameTemplate(refs, dataElement);
			
			// System reads and writes count as use just like normal ones. The branches are
			// exclusive, so each data element gets at most one entry: the first condition that
			// matches.
			if (readers.length == 0 && systemReaders.length == 0 && writers.length == 0 && systemWriters.length == 0 && !usedForInstanceNameTemplate) {
				
				// Unused data element
				addReportEntry(CheckReport.ResultType.FAILURE, ArrayTools.toArray(dataElement), "UnusedDataElement", BUNDLE, dataElement);
				
			}
			else if (writers.length == 0 && systemWriters.length == 0 && usedForInstanceNameTemplate) {
				
				// Warns when the instance name template references an element that nothing writes,
				// even if nodes read it. An element that is neither accessed nor referenced is
				// caught above as unused.
				addReportEntry(CheckReport.ResultType.WARNING, ArrayTools.toArray(dataElement), "DataElementNeverWritten", BUNDLE, dataElement);
				
			}
			else if (!isDecisionDataElement && !usedForInstanceNameTemplate && readers.length == 0 && systemReaders.length == 0) {
				
				// Data element is never read
				addReportEntry(CheckReport.ResultType.INFO, ArrayTools.toArray(dataElement), "DataElementNeverRead", BUNDLE, dataElement);
				
			}
		}
	}
	
	// -------------------------------------------------------------------------
	
	private boolean usedForInstanceNameTemplate(ParameterRef[] refs, DataElement dataElement) {
		// Stays false for an empty refs array.
		boolean ret = false;
		
		for (ParameterRef ref : refs) {
			// Matches by data element name, not by ID. The first match is enough.
			if (ref.getName().equals(dataElement.getName())) {
				ret = true;
				break;
			}
		}
		
		return ret;
	}
	
	// -------------------------------------------------------------------------
	
}
