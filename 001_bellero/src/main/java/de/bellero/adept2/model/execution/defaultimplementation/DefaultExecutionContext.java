package de.bellero.adept2.model.execution.defaultimplementation;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.datamanagement.DataContainer;
import de.bellero.adept2.model.execution.Enquiry;
import de.bellero.adept2.model.execution.ExecutableBusinessProcessInstance;
import de.bellero.adept2.model.execution.ExecutionContext;
import de.bellero.adept2.model.globals.ProcessConstants.ExecutionMode;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

/**
 * What an application is given to execute an activity.
 *
 * @param agent the agent executing the activity
 * @param ebpInstance the executable business process instance
 * @param dataContainer its data
 * @param executionMode how it is executed
 * @param resume whether an interrupted execution is resumed
 * @param currentEnquiry the open enquiry, or {@code null}
 * @param repliedEnquiry the replied enquiry, or {@code null}
 * @param supportedPlugins the supported plug-ins, may be {@code null}
 * @param pluginDatas the plug-in data, may be {@code null}
 * @param userAttributes the user attributes, may be {@code null}
 */
public record DefaultExecutionContext(QualifiedAgent agent, ExecutableBusinessProcessInstance ebpInstance,
	DataContainer dataContainer, ExecutionMode executionMode, boolean resume, Enquiry currentEnquiry, Enquiry repliedEnquiry,
	Map<String, Set<String>> supportedPlugins, Map<String, PluginData> pluginDatas, Map<String, String> userAttributes)
implements ExecutionContext, Serializable {
}
