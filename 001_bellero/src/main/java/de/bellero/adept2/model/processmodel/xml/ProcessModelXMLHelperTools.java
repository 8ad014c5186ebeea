package de.bellero.adept2.model.processmodel.xml;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.processmodel.DecisionStatement;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;

import java.io.Serializable;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The values that {@link ProcessModelXMLImportTools} reads besides the model objects: parameters
 * with their indexed flag, decision statements with their edge codes, locks, process types and
 * template information.
 */
public final class ProcessModelXMLHelperTools {

	private ProcessModelXMLHelperTools() {
	}

	/**
	 * A parameter with the flag telling whether it holds one value per index of a subprocess of
	 * variable parallelism.
	 *
	 * @param parameter the parameter
	 * @param indexed whether the parameter is indexed
	 */
	public record XMLParameter(ProcessModelParameter parameter, boolean indexed) {

		/** @return the parameter */
		public ProcessModelParameter getParameter() {
			return this.parameter;
		}

		/** @return whether the parameter is indexed */
		public boolean isIndexed() {
			return this.indexed;
		}
	}

	/**
	 * A decision statement with the edge code it chooses.
	 *
	 * @param statement the statement
	 * @param edgeCode the edge code
	 */
	public record XMLDecisionStatement(DecisionStatement statement, long edgeCode) {

		/** @return the statement */
		public DecisionStatement getStatement() {
			return this.statement;
		}

		/** @return the edge code */
		public Long getEdgeCode() {
			return this.edgeCode;
		}
	}

	/**
	 * A lock on a template or an instance.
	 *
	 * @param agent the agent holding the lock
	 * @param lockCount how often the agent took the lock
	 */
	public record LockDescription(QualifiedAgent agent, int lockCount) implements Serializable {
	}

	/**
	 * A process type with the template its versions derive from.
	 *
	 * @param name the name of the process type
	 * @param rootTemplateID the ID of the first template of the type
	 */
	public record SerialisableProcessType(String name, UUID rootTemplateID) implements Serializable {
	}

	/**
	 * What the template store knows of a template besides its content.
	 */
	public static final class TemplateInformation
	implements Serializable {

		private static final long serialVersionUID = 1L;

		/** The template this one derives from, or {@code null}. */
		public final UUID parentTemplateID;

		/** When the template was created, in milliseconds. */
		public final long creationTime;

		/** When the template was last changed, in milliseconds. */
		public final long modificationTime;

		/** The internal version. */
		public final String internalVersion;

		/** The templates derived from this one. */
		public final List<UUID> childTemplateIDs = new ArrayList<>();

		/** The process managers the template is deployed to, each given by its URIs. */
		public final List<URI[]> deployedProcessManagers = new ArrayList<>();

		/**
		 * @param parentTemplateID the template this one derives from, or {@code null}
		 * @param creationTime when the template was created, in milliseconds
		 * @param modificationTime when the template was last changed, in milliseconds
		 * @param internalVersion the internal version
		 */
		public TemplateInformation(final UUID parentTemplateID, final long creationTime, final long modificationTime,
			final String internalVersion) {
			this.parentTemplateID = parentTemplateID;
			this.creationTime = creationTime;
			this.modificationTime = modificationTime;
			this.internalVersion = internalVersion;
		}
	}
}
