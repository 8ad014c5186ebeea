package de.bellero.ilm.ws.rest.base.service.openapi;

import de.bellero.adept2.model.communication.webservice.Default;
import de.bellero.adept2.model.communication.webservice.OperationResponse;
import de.bellero.ilm.util.IlmException;

import io.swagger.v3.core.converter.AnnotatedType;
import io.swagger.v3.core.converter.ModelConverter;
import io.swagger.v3.core.converter.ModelConverterContext;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.models.Operation;
import io.swagger.v3.oas.models.media.Schema;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.ws.rs.core.MediaType;

/**
 * Adds to the OpenAPI document what the annotations of this product declare: the default values of parameters
 * ({@link Default}, with the settings named in braces replaced by their values) and the responses of operations
 * ({@link OperationResponse}). As model converter it sees the parameters' annotations when their schemas are
 * resolved.
 */
public class Enricher implements ModelConverter {

	/** The values of the settings a {@link Default} names, by name in braces. */
	protected final Map<String, String> defValueRepl;

	/**
	 * @param defValueRepl
	 *            the values of the settings a {@link Default} names, by name in braces
	 */
	public Enricher(Map<String, String> defValueRepl) {
		this.defValueRepl = defValueRepl;
	}

	@Override
	@SuppressWarnings("rawtypes")
	public Schema resolve(AnnotatedType type, ModelConverterContext context, Iterator<ModelConverter> chain) {
		Schema ret = chain.hasNext() ? chain.next().resolve(type, context, chain) : null;
		if (null != ret && null != type.getCtxAnnotations()) {
			for (Annotation annotation : type.getCtxAnnotations()) {
				if (annotation instanceof Default) {
					String value = ((Default) annotation).value();
					ret.setDefault(defValueRepl.getOrDefault(value, value));
				}
			}
		}
		return ret;
	}

	/**
	 * Gives the operation the responses its method declares with {@link OperationResponse}s besides its regular one
	 * (unless a declared response replaces that): the method is parsed again with these responses added to those of
	 * its class. The body of an error response is an {@link IlmException}; a declared type that is none is answered as
	 * one.
	 *
	 * @param operation
	 *            the operation as parsed
	 * @param method
	 *            the method of the operation
	 * @param classResponses
	 *            the responses the class declares
	 * @param reparse
	 *            parses the method again with the given class responses
	 * @return the operation with the declared responses
	 */
	public Operation addDeclaredResponses(Operation operation, Method method, ApiResponse[] classResponses,
			Function<ApiResponse[], Operation> reparse) {
		OperationResponse[] declared = method.getAnnotationsByType(OperationResponse.class);
		if (0 == declared.length) {
			return operation;
		}
		List<ApiResponse> responses = new ArrayList<>();
		if (null != classResponses) {
			responses.addAll(Arrays.asList(classResponses));
		}
		boolean replacesDefault = false;
		for (OperationResponse or : declared) {
			replacesDefault |= or.replacesDefault();
			if (Arrays.asList(or.value()).contains(OperationResponse.DefaultResponsePlaceholder.class)) {
				responses.add(response(Integer.toString(or.statusCode()), or.description()));
			} else {
				responses.add(errorResponse(or));
			}
		}
		if (!replacesDefault) {
			responses.add(response("", "successful operation"));
		}
		return reparse.apply(responses.toArray(new ApiResponse[0]));
	}

	// a response with the operation's regular result
	private static ApiResponse response(String code, String description) {
		Map<String, Object> values = new HashMap<>();
		values.put("responseCode", code);
		values.put("description", description);
		values.put("useReturnTypeSchema", true);
		return annotation(ApiResponse.class, values);
	}

	private static ApiResponse errorResponse(OperationResponse or) {
		Set<Class<?>> types = new LinkedHashSet<>();
		for (Class<?> type : or.value()) {
			types.add(IlmException.class.isAssignableFrom(type) ? type : IlmException.class);
		}
		Map<String, Object> schema = new HashMap<>();
		if (1 == types.size()) {
			schema.put("implementation", types.iterator().next());
		} else {
			schema.put("oneOf", types.toArray(new Class<?>[0]));
		}
		Map<String, Object> content = new HashMap<>();
		content.put("mediaType", MediaType.APPLICATION_JSON);
		content.put("schema", annotation(io.swagger.v3.oas.annotations.media.Schema.class, schema));
		String description = or.description();
		if (description.isEmpty()) {
			description = Arrays.stream(or.value()).map(Class::getName).collect(Collectors.joining(", "));
		}
		Map<String, Object> values = new HashMap<>();
		values.put("responseCode", Integer.toString(or.statusCode()));
		values.put("description", description);
		values.put("content", new Content[] { annotation(Content.class, content) });
		return annotation(ApiResponse.class, values);
	}

	/**
	 * @return an annotation of the type with the given values and the defaults of the others
	 */
	@SuppressWarnings("unchecked")
	static <A extends Annotation> A annotation(Class<A> type, Map<String, Object> values) {
		return (A) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, m, args) -> {
			switch (m.getName()) {
			case "annotationType":
				return type;
			case "equals":
				return proxy == args[0];
			case "hashCode":
				return System.identityHashCode(proxy);
			case "toString":
				return "@" + type.getName() + values;
			default:
				return values.containsKey(m.getName()) ? values.get(m.getName()) : m.getDefaultValue();
			}
		});
	}
}
