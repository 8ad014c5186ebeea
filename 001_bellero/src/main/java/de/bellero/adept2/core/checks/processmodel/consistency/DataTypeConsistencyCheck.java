/*
 * Checks that each data connection of an activity node agrees with the parameter it feeds. Only
 * nodes that carry an executable business process are checked, under each access type. For every
 * data element linked to the node, it finds the parameter behind the connector. The base data
 * types must be equal, and for user-defined types the type names must match. The identifier IDs
 * must also agree unless either one is the universal identifier. Each failure adds a report entry
 * when a report is given and is always logged; the result is false if any pair fails.
 */
package de.bellero.adept2.core.checks.processmodel.consistency;

import de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheck;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.NodeRelations;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.model.processmodel.tools.ProcessModelTools;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.Locale;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import static de.bellero.adept2.model.common.LocalisedCheckReport.addLocalisedReportEntry;
import static de.bellero.adept2.model.common.LocalisedCheckReport.getLocalisedMessage;
import static de.bellero.adept2.model.common.i18n.NonLocalisedString.nonLoc;
import static de.bellero.adept2.model.globals.ProcessConstants.UNIVERSAL_IDENTIFIER_ID;

/**
 * Check correctness of data types
 * 
 */
public class DataTypeConsistencyCheck implements ProcessTemplateCheck {
	/**
	 * Identifies this check in report entries.
	 */
	private static final String CHECK_ID = "Data type consistency check";
	
	private static final String BUNDLE = "de.bellero.adept2.core.checks.processmodel.consistency.PMCBundle";
	
	protected final Logger logger = LoggerTools.getLogger(ProcessTemplateCheck.class);
	
	/**
	 * 
	 * @see de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheck#performCheck(de.bellero.adept2.model.processmodel.Template,
	 *      de.bellero.adept2.model.processmodel.tools.NodeRelations, de.bellero.adept2.util.CheckReport)
	 */
	@Override
	public boolean performCheck(Template template, NodeRelations relations, CheckReport checkReport) {
		// Stays true only if every node passes under every access type.
		boolean allOK = true;
		
		for (Node node : template.getNodes()) {
			// check only activity nodes
			if (node.getExecutableBusinessProcess() == null)
				continue;
			
			int nodeID = node.getID();
			// Every AccessType value is checked, so each kind of access a node has to data
			// elements is covered.
			for (AccessType accessType : AccessType.values()) {
				if (!checkTypeCompatibility(checkReport, template, nodeID, accessType))
					allOK = false;
			}
		}
		
		return allOK;
	}
	
	/**
	 * Checks one node's data links for one access type and returns false if any link fails.
	 */
	private boolean checkTypeCompatibility(CheckReport checkReport, Template template, int nodeID, AccessType accessType) {
		boolean allOK = true;
		// Without a report, failures are logged at WARNING; otherwise the report holds them and
		// the log uses FINE.
		Level level = (checkReport == null) ? Level.WARNING : Level.FINE;
		
		Node node = template.getNode(nodeID);
		// These are the data element IDs that the template links to this node under this access
		// type.
		for (int dataElementID : template.getDataElementsForNode(nodeID, accessType)) {
			DataElement dataElement = template.getDataElement(dataElementID);
			// get connector ID
			int connectorID = template.getConnector(nodeID, dataElementID, accessType);
			// get io parameter
			ProcessModelParameter parameter = ProcessModelTools.getProcessModelParameter(connectorID, node, accessType);
			
			// now compare the data types
			if (parameter.getDataType() != dataElement.getDataType()) {
				// Reached when the base types differ, for example an INTEGER parameter fed by a
				// data element of another type.
				allOK = false;
				String msg = "DataTypesNotMatch";
				if (checkReport != null) {
					// Both ends of the mismatch are marked: the data element, and the parameter
					// within the node's activity.
					URI[] affectedElements = new URI[] { ProcessElementIdentifierTools.getDataElementIdentifier(checkReport.getBase(), dataElement),
							ProcessElementIdentifierTools.getParameterIdentifier(checkReport.getBase(), node, node.getExecutableBusinessProcess(), parameter) };
					addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements, msg, BUNDLE,
							DataTypeConsistencyCheck.class, node, dataElement, parameter);
				}
				msg = getLocalisedMessage(msg, BUNDLE, Locale.ROOT, DataTypeConsistencyCheck.class, checkReport, node, dataElement, parameter);
				logger.log(level, msg);
			} else if (parameter.getDataType() == AdeptDataType.USERDEFINED && !parameter.getUDTName().equals(dataElement.getUDTName())) {
				// The base types are equal here, so for user-defined types the names decide; two
				// USERDEFINED types named "Order" and "Invoice" fail.
				allOK = false;
				String msg = "UserDefinedDataTypesNotMatch";
				if (checkReport != null) {
					URI[] affectedElements = new URI[] { ProcessElementIdentifierTools.getDataElementIdentifier(checkReport.getBase(), dataElement),
							ProcessElementIdentifierTools.getParameterIdentifier(checkReport.getBase(), node, node.getExecutableBusinessProcess(), parameter) };
					// Both type names are passed as plain, non-localised arguments to the message.
					addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements, msg, BUNDLE,
							DataTypeConsistencyCheck.class, node, dataElement, parameter, nonLoc(dataElement.getUDTName()), nonLoc(parameter.getUDTName()));
				}
				msg = getLocalisedMessage(msg, BUNDLE, Locale.ROOT, DataTypeConsistencyCheck.class, checkReport, node, dataElement, parameter,
						nonLoc(dataElement.getUDTName()), nonLoc(parameter.getUDTName()));
				logger.log(level, msg);
			}
			
			// further check if data element accessed by parameter is the one expected
			UUID parameterIdentifierID = parameter.getIdentifierID();
			// The identifier check runs whatever the type checks found, so one link can yield two
			// entries.
			UUID dataElementIdentifierID = dataElement.getIdentifierID();
			// neither identifier ID is the universal one and they do not match either
			if (!dataElementIdentifierID.equals(UNIVERSAL_IDENTIFIER_ID) && !parameterIdentifierID.equals(UNIVERSAL_IDENTIFIER_ID)
					&& !parameterIdentifierID.equals(dataElementIdentifierID)) {
				// The universal identifier on either side matches anything; otherwise the two
				// UUIDs must be equal.
				allOK = false;
				String msg = "ParameterWritesOrReadsDataElement";
				if (checkReport != null) {
					// Only the parameter is marked here, since the parameter is the side that
					// names the element it expects.
					URI[] affectedElements = new URI[] {
							ProcessElementIdentifierTools.getParameterIdentifier(checkReport.getBase(), node, node.getExecutableBusinessProcess(), parameter) };
					addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements, msg, BUNDLE,
							DataTypeConsistencyCheck.class, node, dataElement, parameter, nonLoc(dataElementIdentifierID), nonLoc(parameterIdentifierID));
				}
				msg = getLocalisedMessage(msg, BUNDLE, Locale.ROOT, DataTypeConsistencyCheck.class, checkReport, node, dataElement, parameter,
						nonLoc(dataElementIdentifierID), nonLoc(parameterIdentifierID));
				logger.log(level, msg);
			}
		}
		
		// False if any link failed any of the checks.
		return allOK;
	}
}
