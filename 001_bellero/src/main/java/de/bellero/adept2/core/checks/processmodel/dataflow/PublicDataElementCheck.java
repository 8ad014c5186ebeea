/*
 * Fails for every data element of the template that is public and of USERDEFINED type. Each such
 * element makes the result false, adds one FAILURE entry for that data element when a report is
 * given, and is logged either way. An empty template or one without such elements returns true.
 */
package de.bellero.adept2.core.checks.processmodel.dataflow;

import de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheck;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.i18n.NonLocalisedString;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.DataElement;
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
 * This {@link ProcessTemplateCheck} checks, if a template has public data elements
 * of a user-defined data type.
 * 
 */
public class PublicDataElementCheck implements ProcessTemplateCheck {

	private static final String ID = "Public Data Element Check";

	private static final String BUNDLE = "de.bellero.adept2.core.checks.processmodel.dataflow.PMDBundle";

	protected final Logger logger = LoggerTools.getLogger(ProcessTemplateCheck.class);

	@Override
	public boolean performCheck(Template template, NodeRelations relations, CheckReport checkReport) {

		boolean allOK = true;
		// Without a report the log is the only output, so it is logged at WARNING; with a report
		// it drops to FINE.
		Level l = (null == checkReport) ? Level.WARNING : Level.FINE;

		for (DataElement dataElement : template.getDataElements()) {
			// Both conditions must hold: public elements of other types and non-public USERDEFINED
			// elements pass.
			if (dataElement.isPublic() && dataElement.getDataType() == ProcessConstants.AdeptDataType.USERDEFINED) {
				allOK = false;
				String msg = "PublicDataElement";
				if (null != checkReport) {
					URI[] affectedElements = new URI[]{ProcessElementIdentifierTools.getDataElementIdentifier(checkReport.getBase(), dataElement)};
					// The type is passed as a non-localised argument, so its constant text appears
					// in the message unchanged.
					LocalisedCheckReport.addLocalisedReportEntry(checkReport, ID, CheckReport.ResultType.FAILURE, affectedElements, msg, BUNDLE,
							PublicDataElementCheck.class, dataElement, NonLocalisedString.nonLoc(ProcessConstants.AdeptDataType.USERDEFINED));
				}
				// The report entry uses the raw key, while the log line uses the text localised at
				// Locale.ROOT with the same arguments.
				msg = LocalisedCheckReport.getLocalisedMessage(msg, BUNDLE, Locale.ROOT, PublicDataElementCheck.class, checkReport, dataElement,
						NonLocalisedString.nonLoc(ProcessConstants.AdeptDataType.USERDEFINED));
				logger.log(l, msg);
			}
		}

		return allOK;
	}

}
