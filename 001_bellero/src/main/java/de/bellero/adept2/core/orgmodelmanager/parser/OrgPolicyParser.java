package de.bellero.adept2.core.orgmodelmanager.parser;

import de.bellero.adept2.model.common.paramref.ParameterRef;
import de.bellero.adept2.model.orgmodel.CmpOperator;
import de.bellero.adept2.model.orgmodel.EntityType;
import de.bellero.adept2.model.orgmodel.OrgPolicyReport;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

/**
 * Parses staff assignment rules:
 *
 * <pre>
 * rule      := path (('AND' | 'OR' | 'WITHOUT') path)*
 * path      := step ('.' step)*
 * step      := name ['(' [selection] ')']
 * selection := attribute ('=' | '!=') value
 * value     := '${' parameter '}' | 'text' | "text" | word
 * </pre>
 *
 * A step whose name is an {@link EntityType} (case and underscores ignored, as in {@code Agent} or
 * {@code OrgPosition}) selects entities; any other step is a function. A rule of one path is an
 * {@link AtomicEntityExpression}.
 */
public final class OrgPolicyParser {

	private final Logger logger;

	private OrgPolicyParser(final Logger logger) {
		this.logger = logger;
	}

	/**
	 * @param logger the logger for parse problems
	 * @return a parser
	 */
	public static OrgPolicyParser getInstance(final Logger logger) {
		return new OrgPolicyParser(logger);
	}

	/**
	 * @param rule the staff assignment rule
	 * @param report the report that receives parse errors
	 * @param context the context of the rule; the syntax does not depend on it, may be {@code null}
	 * @return the parsed rule, or {@code null} if it is empty or does not parse
	 */
	public EntityExpression parse(final String rule, final OrgPolicyReport report, final Object context) {
		if (rule == null || rule.trim().isEmpty()) {
			report.addMessage(OrgPolicyReport.ResultType.ERROR, "The staff assignment rule is empty.");
			return null;
		}
		try {
			return new Scanner(rule).rule();
		} catch (final IllegalArgumentException e) {
			report.addMessage(OrgPolicyReport.ResultType.ERROR, e.getMessage());
			this.logger.fine(e.getMessage());
			return null;
		}
	}

	/** A rule of several paths joined by set operators; only its syntax is checked. */
	private static final class CompositeExpression
	implements EntityExpression {
	}

	/** One path of steps. */
	private static final class Path
	implements AtomicEntityExpression {

		final List<EntityType> entityTypes = new ArrayList<>();

		final List<Object> selections = new ArrayList<>();

		int functionCount;

		@Override
		public int getEntityCount() {
			return this.entityTypes.size();
		}

		@Override
		public EntityType getEntityTypeAt(final int index) {
			return this.entityTypes.get(index);
		}

		@Override
		public Object getSelectionAt(final int index) {
			return this.selections.get(index);
		}

		@Override
		public int getFunctionCount() {
			return this.functionCount;
		}
	}

	/** A selection of a step. */
	private record Selection(String attributeName, CmpOperator cmpOperator, Object value)
	implements AtomicSelection {

		@Override
		public String getAttributeName() {
			return this.attributeName;
		}

		@Override
		public CmpOperator getCmpOperator() {
			return this.cmpOperator;
		}

		@Override
		public Object getValue() {
			return this.value;
		}
	}

	/** Reads one rule. */
	private static final class Scanner {

		private final String text;

		private int pos;

		Scanner(final String text) {
			this.text = text;
		}

		EntityExpression rule() {
			final EntityExpression first = path();
			skipBlanks();
			if (this.pos == this.text.length()) {
				return first;
			}
			while (this.pos < this.text.length()) {
				final String operator = name().toUpperCase(Locale.ROOT);
				if (!operator.equals("AND") && !operator.equals("OR") && !operator.equals("WITHOUT")) {
					throw error("AND, OR or WITHOUT expected");
				}
				path();
				skipBlanks();
			}
			return new CompositeExpression();
		}

		private Path path() {
			final Path path = new Path();
			do {
				final String stepName = name();
				final EntityType type = entityType(stepName);
				Object selection = null;
				if (accept('(')) {
					if (!accept(')')) {
						selection = selection();
						expect(')');
					}
				}
				if (type != null) {
					path.entityTypes.add(type);
					path.selections.add(selection);
				} else if (selection != null) {
					throw error("The function " + stepName + " takes no selection");
				} else {
					path.functionCount++;
				}
			} while (accept('.'));
			return path;
		}

		private Selection selection() {
			final String attribute = name();
			final CmpOperator operator;
			if (accept('=')) {
				operator = CmpOperator.EQUAL;
			} else if (accept('!')) {
				expect('=');
				operator = CmpOperator.NOT_EQUAL;
			} else {
				throw error("= or != expected");
			}
			skipBlanks();
			final Object value;
			if (this.text.startsWith("${", this.pos)) {
				final int end = this.text.indexOf('}', this.pos);
				if (end < 0) {
					throw error("} expected");
				}
				final String parameter = this.text.substring(this.pos + 2, end).trim();
				value = (ParameterRef) () -> parameter;
				this.pos = end + 1;
			} else if (this.pos < this.text.length() && (this.text.charAt(this.pos) == '\'' || this.text.charAt(this.pos) == '"')) {
				final char quote = this.text.charAt(this.pos);
				final int end = this.text.indexOf(quote, this.pos + 1);
				if (end < 0) {
					throw error(quote + " expected");
				}
				value = this.text.substring(this.pos + 1, end);
				this.pos = end + 1;
			} else {
				value = name();
			}
			return new Selection(attribute, operator, value);
		}

		private static EntityType entityType(final String stepName) {
			final String normalised = stepName.replace("_", "").toUpperCase(Locale.ROOT);
			for (final EntityType type : EntityType.values()) {
				if (type.name().replace("_", "").equals(normalised)) {
					return type;
				}
			}
			return null;
		}

		private String name() {
			skipBlanks();
			final int start = this.pos;
			while (this.pos < this.text.length()
				&& (Character.isLetterOrDigit(this.text.charAt(this.pos)) || this.text.charAt(this.pos) == '_')) {
				this.pos++;
			}
			if (start == this.pos) {
				throw error("A name expected");
			}
			return this.text.substring(start, this.pos);
		}

		private boolean accept(final char c) {
			skipBlanks();
			if (this.pos < this.text.length() && this.text.charAt(this.pos) == c) {
				this.pos++;
				return true;
			}
			return false;
		}

		private void expect(final char c) {
			if (!accept(c)) {
				throw error(c + " expected");
			}
		}

		private void skipBlanks() {
			while (this.pos < this.text.length() && Character.isWhitespace(this.text.charAt(this.pos))) {
				this.pos++;
			}
		}

		private IllegalArgumentException error(final String message) {
			return new IllegalArgumentException(
				String.format("Staff assignment rule '%s', position %d: %s", this.text, this.pos, message));
		}
	}
}
