/*
 * Finds data elements of a template whose name repeats that of an earlier element. A map from name
 * to the first element's ID is filled in iteration order. Each later element with a name already
 * in the map yields a warning naming both elements and makes the result false. Findings are logged
 * at INFO without a report and at FINER with one.
 */
package de.bellero.adept2.core.checks.processmodel.consistency;

import de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheck;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.NodeRelations;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NamingConsistencyCheck implements ProcessTemplateCheck {

  private static final String CHECK_ID = "Naming consistency check";

  private static final String BUNDLE = "de.bellero.adept2.core.checks.processmodel.consistency.PMCBundle";

  protected final Logger logger = LoggerTools.getLogger(ProcessTemplateCheck.class);

  @Override
  public boolean performCheck(Template template, NodeRelations relations, CheckReport checkReport) {
    boolean allOK = true;
    // A missing report raises the log level, since the log is then the only record of findings.
    Level l = null == checkReport ? Level.INFO : Level.FINER;
    // checking data element names
    Map<String, Integer> deNames = new HashMap<String, Integer>();
    for (DataElement dataElement : template.getDataElements()) {
      // Only the first occurrence is stored, so with three elements named "x" the second and third
      // are each reported against the first. Two null names would also match, since HashMap
      // accepts a null key.
      if (deNames.containsKey(dataElement.getName())) {
        String msg = "NamingNotUnique";
        if (checkReport != null) {
          URI[] affectedElements = {
            ProcessElementIdentifierTools.getDataElementIdentifier(checkReport.getBase(), dataElement),
            ProcessElementIdentifierTools.getDataElementIdentifier(checkReport.getBase(),
                template.getDataElement(deNames.get(dataElement.getName())))
                                   };
          // The entry is only a WARNING, yet allOK still becomes false below, so the check fails
          // on any duplicate name.
          LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.WARNING,
            affectedElements, msg, BUNDLE, NamingConsistencyCheck.class, dataElement);
        }
        msg = LocalisedCheckReport.getLocalisedMessage(msg, BUNDLE, Locale.ROOT, NamingConsistencyCheck.class,
          checkReport, dataElement);
        logger.log(l, msg);
        allOK = false;
      } else {
        deNames.put(dataElement.getName(), dataElement.getID());
      }
    }
    if (allOK) {
      logger.finer(CHECK_ID + " ok.");
    } else {
      logger.fine(CHECK_ID + " not ok.");
    }
    return allOK;
  }

}
