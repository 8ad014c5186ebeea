package de.bellero.adept2.model.filter.defaultimplementation;

import de.bellero.adept2.model.filter.Attribute;
import de.bellero.adept2.model.filter.AttributeFactory;
import de.bellero.adept2.model.filter.ComparisonOperator;
import de.bellero.adept2.model.filter.Filter;
import de.bellero.adept2.model.filter.FilterFactory;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * The filters on model objects: attributes are read through the public getters of the model classes,
 * comparisons test the value of one attribute and the and-filter joins filters.
 */
public class DefaultFilterFactory
implements FilterFactory {

	@Override
	public AttributeFactory createAttributeFactory(final Class<?> type) {
		return new AttributeFactory() {

			@Override
			public Attribute selectAttribute(final String name) {
				return selectAttribute(name, true);
			}

			@Override
			public Attribute selectAttribute(final String name, final boolean required) {
				final GetterAttribute ret = new GetterAttribute(type, name);
				if (required && ret.getter() == null) {
					throw new IllegalArgumentException(String.format("%s has no attribute %s.", type.getName(), name));
				}
				return ret;
			}
		};
	}

	@Override
	public Filter createComparisonFilter(final Attribute attribute, final ComparisonOperator operator, final Object value) {
		return new ComparisonFilter(Objects.requireNonNull(attribute, "attribute"), Objects.requireNonNull(operator, "operator"),
			value);
	}

	@Override
	public Filter createAndFilter(final Filter... filters) {
		return new AndFilter(filters.clone());
	}

	/** An attribute read by a public getter without arguments of a class. */
	record GetterAttribute(Class<?> type, String name)
	implements Attribute {

		private static final long serialVersionUID = 1L;

		/** @return the getter, or {@code null} if the class has none of this name */
		Method getter() {
			try {
				return this.type.getMethod(this.name);
			} catch (final NoSuchMethodException e) {
				return null;
			}
		}

		@Override
		public Object getValue(final Object object) {
			final Method getter = getter();
			if (getter == null) {
				return null;
			}
			try {
				return getter.invoke(object);
			} catch (final IllegalAccessException e) {
				throw new IllegalStateException(e);
			} catch (final InvocationTargetException e) {
				throw new IllegalStateException("Reading " + this.name + " failed.", e.getCause());
			}
		}
	}

	/** Compares the value of an attribute with a given value. */
	record ComparisonFilter(Attribute attribute, ComparisonOperator operator, Object value)
	implements Filter {

		private static final long serialVersionUID = 1L;

		@Override
		public boolean matches(final Object object) {
			final Object actual = this.attribute.getValue(object);
			switch (this.operator) {
				case EQUALS:
					return Objects.equals(actual, this.value);
				case NOTEQUALS:
					return !Objects.equals(actual, this.value);
				case LIKE:
					return actual != null && this.value != null && matchesLike(actual.toString(), this.value.toString());
				case MATCHES:
					return actual != null && this.value != null && actual.toString().matches(this.value.toString());
				default:
					throw new IllegalArgumentException("Unknown operator " + this.operator.name());
			}
		}

		/** @return whether the text fits the pattern, whose {@code *} stands for any text and {@code ?} for one character */
		private static boolean matchesLike(final String text, final String pattern) {
			final StringBuilder regex = new StringBuilder();
			for (final char c : pattern.toCharArray()) {
				regex.append(c == '*' ? ".*" : c == '?' ? "." : Pattern.quote(String.valueOf(c)));
			}
			return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(text).matches();
		}
	}

	/** Fulfilled by the objects that fulfil all its filters. */
	record AndFilter(Filter[] filters)
	implements Filter {

		private static final long serialVersionUID = 1L;

		@Override
		public boolean matches(final Object object) {
			for (final Filter filter : this.filters) {
				if (!filter.matches(object)) {
					return false;
				}
			}
			return true;
		}
	}
}
