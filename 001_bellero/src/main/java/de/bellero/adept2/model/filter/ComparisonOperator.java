package de.bellero.adept2.model.filter;

/**
 * The operators that compare the value of an attribute with a given value; {@link #toString()} gives
 * the operator's symbol.
 */
public enum ComparisonOperator {

	/** The value equals the given one. */
	EQUALS("="),

	/** The value does not equal the given one. */
	NOTEQUALS("<>"),

	/**
	 * The text of the value fits the given pattern, in which {@code *} stands for any text and {@code ?}
	 * for one character.
	 */
	LIKE("LIKE"),

	/** The text of the value matches the given regular expression. */
	MATCHES("MATCHES");

	private final String symbol;

	ComparisonOperator(final String symbol) {
		this.symbol = symbol;
	}

	/** @return the symbol of the operator */
	@Override
	public String toString() {
		return this.symbol;
	}
}
