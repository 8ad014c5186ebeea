/*
 * Checks that every system-written parameter in the template maps to a system data producer of the
 * right kind, adding a FAILURE entry for each mismatch. Start-node parameters need a producer
 * whose name starts with TEMPLATE or INSTANCE, unless a process input parameter has the same name.
 * Every node other than start and end needs producers whose names start with NODE. Every entry
 * names the start node as the affected element.
 */
package de.bellero.adept2.core.checks.processmodel.dataflow;

import de.bellero.adept2.core.checks.processmodel.AbstractProcessTemplateCheck;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.systemdata.SystemDataProducer;
import de.bellero.adept2.model.processmodel.tools.NodeRelations;
import de.bellero.adept2.util.CheckReport;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Check if System Data Producers are set on the template level and that system data producers have values for all
 * system data consumers
 */
public class SystemDataProducerCheck extends AbstractProcessTemplateCheck {

    /** Identifier for this ProcessModelCheck */
    private static final String ID = "System Data Producer check";

    /** Bundle where the localisation messages are stored */
    private static final String BUNDLE = "de.bellero.adept2.core.checks.processmodel.dataflow.PMDBundle";


    /**
     * Constructor.
     */
    public SystemDataProducerCheck() {
        super(ID);
    }

    @Override
    public void performCheckSpi(Template template, NodeRelations relations, CheckReport checkReport) {
        // Only the names are kept, so a start-node system parameter is matched to a process input
        // by name alone.
        Set<ProcessModelParameter> processInput = template.getParameters(ActivityConstants.AccessType.READ);
        Set<String> processInputNames = new HashSet<>();
        for (ProcessModelParameter p : processInput) {
            processInputNames.add(p.getName());
        }

        // The parameters are copied into a new HashSet so that the filtering below removes entries
        // from this local set and not from the collection the start node returned.
        Set<ProcessModelParameter> systemParameters =
                new HashSet<>(template.getStartNode().getSystemParameters(ActivityConstants.AccessType.SYSTEM_WRITE));

        // ignore system parameters of the start node that have the name of a process input parameter
        Iterator<ProcessModelParameter> iterator = systemParameters.iterator();
        // Removal goes through the iterator, because removing inside a for-each loop would throw
        // ConcurrentModificationException. For example, with input "orderId", the start-node
        // parameters "orderId" and "startTime" leave only "startTime".
        while (iterator.hasNext()) {
            ProcessModelParameter parameter = iterator.next();
            if (processInputNames.contains(parameter.getName())) {
                iterator.remove();
            }
        }

        for (ProcessModelParameter p : systemParameters) {
            SystemDataProducer producer =
                    SystemDataProducer.getProducerForIdentifierID(p.getIdentifierID());

            // No producer exists for this identifier ID, and same-named process inputs were
            // already removed, so the parameter has neither source.
            if (producer == null) {
                Object[] affectedElements = { template.getStartNode() };
                addReportEntry(CheckReport.ResultType.FAILURE, affectedElements, "NoPIPAndSDP", BUNDLE, p);
            } else if (!(producer.name().startsWith("TEMPLATE") || producer.name().startsWith("INSTANCE"))) {
                Object[] affectedElements = { template.getStartNode() };
                addReportEntry(CheckReport.ResultType.FAILURE, affectedElements, "SDPParameterNoSDP", BUNDLE, p,
                        producer);
            }

        }

        for (Node node : template.getNodes()) {
            // The start and end nodes are skipped by comparing IDs, because the start node was
            // already checked above under its own prefix rule.
            if ((node.getID() != template.getEndNode().getID()) && (node.getID() != template.getStartNode().getID())) {
                for (ProcessModelParameter p : node.getSystemParameters(ActivityConstants.AccessType.SYSTEM_WRITE)) {
                    SystemDataProducer producer = SystemDataProducer
                            .getProducerForIdentifierID(p.getIdentifierID());
                    if (producer == null) {
                        Object[] affectedElements = { template.getStartNode() };
                        addReportEntry(CheckReport.ResultType.FAILURE, affectedElements, "SOPNoSDP", BUNDLE,
                                node, p);
                    } else if (!producer.name().startsWith("NODE")) {
                        // A producer exists but its name lacks the NODE prefix, such as a
                        // TEMPLATE-prefixed producer on an inner node.
                        Object[] affectedElements = { template.getStartNode() };
                        addReportEntry(CheckReport.ResultType.FAILURE, affectedElements, "SOPNoSDPOfNode", BUNDLE, node, p,
                                producer);
                    }
                }
            }
        }

    }

}
