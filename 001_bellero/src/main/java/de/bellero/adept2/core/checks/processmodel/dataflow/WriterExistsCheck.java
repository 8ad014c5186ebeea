/*
 * Reports each read of a data element that no mandatory write reaches beforehand. For each data
 * element, read access type and reading node, it scans the element's non-optional writers other
 * than the reader. A writer that the node relations place surely before the reader settles the
 * case. Writers that run only optionally before it are collected, and they are accepted if the
 * relations say at least one of them runs first. An unsupplied mandatory reader clears the result
 * and gets a FAILURE entry, while an unsupplied optional reader gets only an INFO entry.
 */
package de.bellero.adept2.core.checks.processmodel.dataflow;

import de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheck;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.processmodel.DataEdge;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.NodeRelations;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.HashSet;
import java.util.logging.Logger;

/**
 * Check that for each read access, there is a non-optional write access executed before the reader.
 */
public class WriterExistsCheck implements ProcessTemplateCheck {

    /** Identifier for this ProcessModelCheck */
    private static final String REPORT_ENTRY_TYPE = "WriterExistsCheck";

    /** Bundle where the localisation messages are stored */
    private static final String BUNDLE = "de.bellero.adept2.core.checks.processmodel.dataflow.PMDBundle";

    /**
     * The logger.
     */
    protected final Logger logger;

    /**
     * Constructor
     */
    public WriterExistsCheck() {
        super();
        logger = LoggerTools.getLogger(ProcessTemplateCheck.class);
    }

    @Override
    public boolean performCheck(Template template, NodeRelations relations, CheckReport checkReport) {
        // This turns false only for an unsupplied non-optional reader, so optional readers never
        // affect the returned value.
        boolean allOK = true;

        for (DataElement dataElement : template.getDataElements()) {
            for (ActivityConstants.AccessType readAccessType : ActivityConstants.AccessType.dataFlowReadAccess()) {

                for (int readerID : template.getNodesForDataElement(dataElement.getID(),
                        readAccessType)) {

                    // The optionality of the reader's own edge decides the severity later:
                    // optional gives INFO and mandatory gives FAILURE.
                    boolean optionalReader = template.getDataEdge(readerID, dataElement.getID(),
                            readAccessType).isOptional();
                    boolean writerBeforeReader = false;

                    // A fresh set is made for each reader, because which writers count as
                    // optional-before depends on the reader.
                    HashSet<Integer> optionalWriters = new HashSet<Integer>(); // IDs of writers only optionally executed before the reader

                    for (ActivityConstants.AccessType writeAccessType : ActivityConstants.AccessType.dataFlowWriteAccess()) {
                        for (int writerID : template.getNodesForDataElement(dataElement.getID(),
                                writeAccessType)) {

                            // A node that both reads and writes the element does not supply its
                            // own read.
                            if (writerID == readerID) {
                                continue;
                            }

                            DataEdge dataEdge = template.getDataEdge(writerID, dataElement.getID(),
                                    writeAccessType);
                            // An optional write edge neither settles the read nor joins the
                            // optional-writer set.
                            if (dataEdge.isOptional()) {
                                logger.finest(
                                        String.format("Ignoring writing node %s because of optional write access",
                                                writerID));
                                continue;
                            }

                            // The writer is passed as node one and the reader as node two,
                            // matching the ONE/TWO order in the case names below.
                            NodeRelations.NodeRelation relation = relations.getNodeRelation(writerID, readerID);

                            switch (relation) {
                                // The writer certainly runs before the reader, and whether the
                                // reader itself is optional does not matter here.
                                case ONE_BEFORE_TWO:
                                case ONE_BEFORE_TWO_OPTIONAL:
                                    writerBeforeReader = true;
                                    break;
                                // The writer runs only optionally before the reader, so it is not
                                // enough alone and is kept for the combined test below.
                                case ONE_OPTIONAL_BEFORE_TWO:
                                case ONE_OPTIONAL_BEFORE_TWO_OPTIONAL:
                                    logger.finer("Adding optional writer " + writerID);
                                    optionalWriters.add(writerID);
                                    break;
                                // Irrelevant relations:
                                default:
                                    // Other relations, such as the reader running first, neither
                                    // supply the read nor join the set.
                                    String msg = String.format(
                                            "Nonrelevant relation '%s' found!", relation);
                                    logger.finest(msg);
                                    break;
                            }

                            // This break leaves only the writer-ID loop; the outer loop still runs
                            // its remaining write access types, but the flag stays true.
                            if (writerBeforeReader) {
                                break;
                            }

                        }
                    }

                    // Example: writers 4 and 7 are each only optionally before reader 9, so
                    // neither sets the flag, but the read counts as supplied when
                    // atLeastOneIsExecutedBefore({4, 7}, 9) returns true.
                    if (relations.atLeastOneIsExecutedBefore(optionalWriters, readerID)) {
                        logger.finer("supplied by optional writers.");
                        writerBeforeReader = true;
                    }

                    if (!writerBeforeReader) {

                        if (!optionalReader) {
                            allOK = false;
                        }

                        // Without a report the unsupplied read only affects the return value.
                        if (checkReport != null) {
                            Node reader = template.getNode(readerID);
                            URI base = checkReport.getBase();
                            // Without a base URI no identifiers can be built, so the entry carries
                            // an empty affected-elements array.
                            URI[] affectedElements = new URI[0];
                            if (base != null) {
                                affectedElements = new URI[2];

                                affectedElements[0] = ProcessElementIdentifierTools.getNodeIdentifier(base, reader);
                                affectedElements[1] = ProcessElementIdentifierTools.getDataElementIdentifier(base, dataElement);
                            }

                            String msg;
                            CheckReport.ResultType resultType;

                            if (!optionalReader) {
                                msg = "DataElementNotSuppliedReadAccess";
                                resultType = CheckReport.ResultType.FAILURE;
                            } else {
                                msg = "DataElementNotSuppliedReadAccessNodeID";
                                resultType = CheckReport.ResultType.INFO; // optional read access not supplied
                            }

                            // The reader node and the data element are the message arguments for
                            // both message keys.
                            LocalisedCheckReport.addLocalisedReportEntry(checkReport, REPORT_ENTRY_TYPE,
                                    resultType, affectedElements, msg, BUNDLE,
                                    WriterExistsCheck.class, reader, dataElement);
                        }
                    }
                }
            }

        }

        return allOK;

    }

}
