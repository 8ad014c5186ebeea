package de.bellero.adept2.model.common.viewer;

import de.bellero.adept2.model.common.PluginData;

import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Typed views of plug-in data. A getter {@code getX()} or {@code isX()} of the view interface reads
 * the value under the key {@code X}: a string as it is, a number or a boolean parsed (0 or
 * {@code false} if absent). Nested data lies under keys with the prefix {@code X.}: a nested view, a
 * {@link PluginData} whose ID is the value under {@code X} itself, or a list of views under
 * {@code X.0.}, {@code X.1.}, ... A value holding a parameter reference ({@code ${name}}) is known
 * only at run time: a getter that declares {@link UnresolvedParameterReferenceException} throws it.
 */
public final class ModelViewer {

	private ModelViewer() {
	}

	/**
	 * @param data the plug-in data
	 * @param viewInterface the view interface
	 * @return a view of the data
	 */
	public static <T> T createView(final Map<String, String> data, final Class<T> viewInterface) {
		final Map<String, String> values = data == null ? Map.of() : data;
		return viewInterface.cast(Proxy.newProxyInstance(viewInterface.getClassLoader(), new Class<?>[] { viewInterface },
			(proxy, method, args) -> {
				switch (method.getName()) {
					case "toString":
						return viewInterface.getSimpleName() + values;
					case "hashCode":
						return System.identityHashCode(proxy);
					case "equals":
						return proxy == args[0];
					default:
						return value(values, key(method), method);
				}
			}));
	}

	private static String key(final Method method) {
		final String name = method.getName();
		return name.startsWith("is") ? name.substring(2) : name.startsWith("get") ? name.substring(3) : name;
	}

	private static Object value(final Map<String, String> data, final String key, final Method method)
	throws UnresolvedParameterReferenceException {
		final Class<?> type = method.getReturnType();
		final Map<String, String> nested = below(data, key + ".");
		if (type == PluginData.class) {
			return !data.containsKey(key) && nested.isEmpty() ? null : pluginData(data.get(key), nested);
		}
		if (type == List.class) {
			final Class<?> element = (Class<?>) ((ParameterizedType) method.getGenericReturnType()).getActualTypeArguments()[0];
			final List<Object> ret = new ArrayList<>();
			for (int i = 0; nested.keySet().stream().anyMatch(below(i)); i++) {
				ret.add(createView(below(nested, i + "."), element));
			}
			return ret;
		}
		if (type.isInterface()) {
			return createView(nested, type);
		}
		final String text = data.get(key);
		if (text != null && text.contains("${")) {
			if (Arrays.asList(method.getExceptionTypes()).contains(UnresolvedParameterReferenceException.class)) {
				throw new UnresolvedParameterReferenceException(key + " refers to a parameter: " + text);
			}
			return type == String.class ? text : defaultValue(type);
		}
		if (type == String.class || text == null || text.isEmpty()) {
			return type == String.class ? text : defaultValue(type);
		}
		if (type == long.class || type == Long.class) {
			return Long.valueOf(text.trim());
		}
		if (type == int.class || type == Integer.class) {
			return Integer.valueOf(text.trim());
		}
		if (type == boolean.class || type == Boolean.class) {
			return Boolean.valueOf(text.trim());
		}
		throw new UnsupportedOperationException("No view for " + method);
	}

	private static Predicate<String> below(final int index) {
		return k -> k.startsWith(index + ".");
	}

	private static Object defaultValue(final Class<?> type) {
		if (type == long.class) {
			return 0L;
		}
		if (type == int.class) {
			return 0;
		}
		return type == boolean.class ? Boolean.FALSE : null;
	}

	private static Map<String, String> below(final Map<String, String> data, final String prefix) {
		final Map<String, String> ret = new HashMap<>();
		for (final Map.Entry<String, String> entry : data.entrySet()) {
			if (entry.getKey().startsWith(prefix)) {
				ret.put(entry.getKey().substring(prefix.length()), entry.getValue());
			}
		}
		return ret;
	}

	private static PluginData pluginData(final String pluginID, final Map<String, String> values) {
		return new PluginData() {

			@Override
			public String getPluginID() {
				return pluginID;
			}

			@Override
			public Map<String, String> getPluginData() {
				return values;
			}
		};
	}
}
