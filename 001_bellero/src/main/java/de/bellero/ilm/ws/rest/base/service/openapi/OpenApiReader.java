package de.bellero.ilm.ws.rest.base.service.openapi;

import com.fasterxml.jackson.annotation.JsonView;
import com.fasterxml.jackson.databind.introspect.AnnotatedMethod;

import de.bellero.adept2.model.communication.webservice.ApiLevel;
import de.bellero.adept2.model.communication.webservice.OperationResponse;
import de.bellero.adept2.model.communication.webservice.Resource;
import de.bellero.adept2.model.communication.webservice.SessionHeader;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.reflection.ReflectionTools;

import io.swagger.v3.core.converter.ModelConverters;
import io.swagger.v3.jaxrs2.Reader;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.integration.api.OpenAPIConfiguration;
import io.swagger.v3.oas.models.Components;
import io.swagger.v3.oas.models.ExternalDocumentation;
import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.Operation;
import io.swagger.v3.oas.models.PathItem;
import io.swagger.v3.oas.models.Paths;
import io.swagger.v3.oas.models.media.ComposedSchema;
import io.swagger.v3.oas.models.media.Schema;
import io.swagger.v3.oas.models.parameters.Parameter;
import io.swagger.v3.oas.models.parameters.RequestBody;
import io.swagger.v3.oas.models.responses.ApiResponses;
import io.swagger.v3.oas.models.security.SecurityRequirement;
import io.swagger.v3.oas.models.servers.Server;
import io.swagger.v3.oas.models.tags.Tag;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Application;

/**
 * Our own extension of the {@linkplain Reader OpenAPI reader} class.
 *
 */
public class OpenApiReader extends Reader {
	/**
	 * Whether our model converter has already been registered
	 */
	protected final static AtomicBoolean MODEL_CONVERTER_REGISTERED = new AtomicBoolean();
	/**
	 * The API level requested by the clients of this web application
	 */
	protected int apiLevel;
	/**
	 * Flag for sorting the OpenAPI descriptor
	 */
	protected boolean sorted;
	/**
	 * The base URL to the servlet that provides the JavaDocs which explain the resources
	 */
	protected String javadocServletBaseUrl;
	/**
	 * The model converter we register with the model converters
	 */
	protected Enricher enricher;
	/**
	 * A little helper to be able to add descriptions to the tags
	 */
	protected final Map<String, String> subResTags = new HashMap<>();

	public OpenApiReader() {
		super();
	}

	public OpenApiReader(OpenAPI openAPI) {
		super(openAPI);
	}

	public OpenApiReader(OpenAPIConfiguration openApiConfiguration) {
		super(openApiConfiguration);
	}

	@Override
	public void setApplication(Application app) {
		super.setApplication(app);
		Map<String, Object> props = app.getProperties();
		// Deliberately do not cast attribute "OA_RequestedApiLevel" to ThreadLocal<Integer>, which
		// would lose generic type information due to type erasure. I.e., it is not possible to check if
		// the inner value really is an Integer on runtime.
		apiLevel = Optional.ofNullable(props.get("OA_RequestedApiLevel")).map(o -> (ThreadLocal<?>) o).map(tl -> tl.get()).
				map(Integer.class::cast).orElse(ApiLevel.DEFAULT_API_LEVEL);
		// Deliberately do not cast to ThreadLocal<Boolean> (see above)
		sorted = Optional.ofNullable(props.get("OA_RequestedSorted")).map(o -> (ThreadLocal<?>) o).map(tl -> tl.get()).map(Boolean.class::cast).orElse(Boolean.FALSE);
		// Without a base URL, setExtDocUrl never adds documentation URLs.
		javadocServletBaseUrl = Optional.ofNullable(props.get("OA_JavadocServletBaseUrl")).map(String.class::cast).orElse(null);
		@SuppressWarnings("unchecked")
		Map<String, String> defValueRepl = Optional.ofNullable(props.get("OA_DefValueRepl")).map(Map.class::cast).orElse(Collections.emptyMap());
		enricher = new Enricher(defValueRepl);
		// ModelConverters is a process-wide singleton, so only the enricher of the first reader
		// that gets here is added. Later readers keep their own enricher only for
		// addDeclaredResponses.
		synchronized (MODEL_CONVERTER_REGISTERED) {
			if (MODEL_CONVERTER_REGISTERED.compareAndSet(false, true)) {
				ModelConverters.getInstance().addConverter(enricher);
			}
		}
	}

	@Override
	public OpenAPI read(Set<Class<?>> classes, Map<String, Object> resources) {
		OpenAPI ret = super.read(classes, resources);
		if (sorted && null != ret) {
			List<Tag> tags = ret.getTags();
			if (null != tags) {
				// Tags are sorted by name and servers by URL, and only when sorting was requested.
				Collections.sort(tags, new StringTools.GenericStringComparator<Tag>(t -> t.getName()));
			}
			List<Server> servers = ret.getServers();
			if (null != servers) {
				Collections.sort(servers, new StringTools.GenericStringComparator<Server>(s -> s.getUrl()));
			}
			// The returned map is not used here, so only maps that are LinkedHashMaps end up
			// reordered.
			sort(ret.getPaths());
			Components comp = ret.getComponents();
			if (null != comp) {
				sort(comp.getSchemas());
				sort(comp.getResponses());
				sort(comp.getParameters());
				sort(comp.getExamples());
				sort(comp.getRequestBodies());
				sort(comp.getHeaders());
				sort(comp.getSecuritySchemes());
				sort(comp.getLinks());
				sort(comp.getCallbacks());
				sort(comp.getExtensions());
			}
		}
		return ret;
	}

	@Override
	public OpenAPI read(Class<?> cls, String parentPath, String parentMethod, boolean isSubresource,
			RequestBody parentRequestBody, ApiResponses parentResponses, Set<String> parentTags,
			List<Parameter> parentParameters, Set<Class<?>> scannedResources) {
		OpenAPI ret = super.read(cls, parentPath, parentMethod, isSubresource,
				parentRequestBody, parentResponses, parentTags, parentParameters, scannedResources);
		setExtDocUrl(ret::getExternalDocs, ret::setExternalDocs, () -> ReflectionTools.getJavadocRefString(cls));
		// Remove unnecessary schemas & tags
		Components comps = ret.getComponents();
		if (null != comps) {
			Map<String, Schema> schemas = comps.getSchemas();
			if (null != schemas && 0 < schemas.size()) {
				// The placeholder response type is removed from the components.
				schemas.remove(OperationResponse.DefaultResponsePlaceholder.class.getSimpleName());
				// Resolve composed schemas defining inline schema as element of 'allOf' array
				Map<String, Schema> replaced = new HashMap<>(schemas.size());
				// Replacements are collected in a separate map and put back afterwards, so the
				// schema map is not changed while its entries are being iterated.
				for (Map.Entry<String, Schema> entry : schemas.entrySet()) {
					Schema<?> current = entry.getValue();
					if (current instanceof ComposedSchema) {
						replaced.put(entry.getKey(), fixComposedSchema((ComposedSchema) current));
					}
				}
				schemas.putAll(replaced);
			}
		}
		// Clean up tag description helper map
		List<Tag> tags = ret.getTags();
		// Names that are already tags are dropped from the helper map so they are not added a
		// second time below. The map is an instance field and keeps its entries between calls.
		if (null != tags && !tags.isEmpty()) {
			for (Tag tag : tags) {
				subResTags.remove(tag.getName());
			}
		}
		// Add a tag for each sub-resource class
		for (Map.Entry<String, String> entry : subResTags.entrySet()) {
			Tag tag = new Tag();
			tag.name(entry.getKey()).description(entry.getValue());
			ret.addTagsItem(tag);
		}
		return ret;
	}

	@Override
	protected Operation parseMethod(Class<?> cls, Method method, List<Parameter> globalParameters,
			Produces methodProduces, Produces classProduces, Consumes methodConsumes, Consumes classConsumes,
			List<SecurityRequirement> classSecurityRequirements, Optional<ExternalDocumentation> classExternalDocs,
			Set<String> classTags, List<Server> classServers, boolean isSubresource, RequestBody parentRequestBody,
			ApiResponses parentResponses, JsonView jsonViewAnnotation, ApiResponse[] classResponses,
			AnnotatedMethod annotatedMethod) {
		Operation ret = null;
		// Operations above the requested API level yield null instead of being parsed.
		if (requiredApiLevel(method)) {
			ret = super.parseMethod(cls, method, globalParameters, methodProduces, classProduces,
					methodConsumes, classConsumes, classSecurityRequirements, classExternalDocs,
					classTags, classServers, isSubresource, parentRequestBody, parentResponses,
					jsonViewAnnotation, classResponses, annotatedMethod);
			// The "header-data" operation is the one the header descriptions point to, so it is
			// not enriched itself.
			if (!"header-data".equals(ret.getOperationId())) {
				// The enricher gets a function that parses the method again with a replacement
				// response array. In that call methodProduces is passed as well.
				ret = enricher.addDeclaredResponses(ret, method, classResponses,
						responses -> super.parseMethod(cls, method, globalParameters, methodProduces, classProduces,
								methodConsumes, classConsumes, classSecurityRequirements, classExternalDocs,
								classTags, classServers, isSubresource, parentRequestBody, parentResponses,
								jsonViewAnnotation, responses, annotatedMethod));
				adaptOperation(method, ret);
			}
		}
		return ret;
	}

	/**
	 * Returns {@code true} if this operation is enabled for the currently requested API level. Otherwise returns {@code false}.
	 *
	 * @param method is the method defining the operation
	 * @return {@code true} if this operation is enabled. Otherwise returns {@code false}.
	 */
	protected boolean requiredApiLevel(Method method) {
		// We consider the level of any annotation directly at the method, then the return type, and then the enclosing class.
		// If there is none, we use the DEFAULT_API_LEVEL.
		ApiLevel apiLevelAnnot = method.getAnnotation(ApiLevel.class);
		if (null == apiLevelAnnot) {
			apiLevelAnnot = method.getReturnType().getAnnotation(ApiLevel.class);
		}
		if (null == apiLevelAnnot) {
			apiLevelAnnot = method.getDeclaringClass().getAnnotation(ApiLevel.class);
		}
		// The first annotation found on the method, then on its return type, then on the declaring
		// class decides. For example, requested level 2 and annotation value 3 hide the operation.
		return apiLevel >= Optional.ofNullable(apiLevelAnnot).map(a -> a.value()).orElse(ApiLevel.DEFAULT_API_LEVEL);
	}

	/**
	 * Performs our own enhancements on the given operation.
	 *
	 * @param method is the Java method being analyzed
	 * @param operation is the OpenAPI operation resulting from analyzing the given Java method
	 */
	protected void adaptOperation(Method method, Operation operation) {
		// Add tag
		setTag(method, operation);
		setExtDocUrl(operation::getExternalDocs, operation::setExternalDocs, () -> ReflectionTools.getJavadocRefString(method));
		setHeaderDataDescription(method, operation);
		removeStringTypeFromCompSchema(operation.getResponses());
		addCallbacks(method, operation);
	}

	/**
	 * Sets the {@link Tag} for the {@link Operation} being processed from the {@link Resource} annotation of the declaring class, if any.
	 *
	 * @param method is the method for which the REST resource method is processed
	 * @param operation is the OpenAPI operation being processed
	 */
	protected void setTag(Method method, Operation operation) {
		Resource resource = method.getDeclaringClass().getAnnotation(Resource.class);
		if (null != resource) {
			String tagName = resource.value();
			String tagDesc = resource.description();
			operation.addTagsItem(tagName);
			// The tag description is kept so read can add a tag for this resource class if no tag
			// with that name exists yet.
			subResTags.put(tagName, tagDesc);
		}
	}

	/**
	 * Sets the URL of the javadoc web page to the external docs of the given element (method or class)
	 *
	 * @param extDocSupp is the supplier of the external docs for the given element
	 * @param extDocCons is the consumer setting the external docs of the given element
	 * @param refString is the supplier of the generated part of the docs URL
	 */
	protected void setExtDocUrl(Supplier<ExternalDocumentation> extDocSupp, Consumer<ExternalDocumentation> extDocCons, Supplier<String> refString) {
		if (null != javadocServletBaseUrl) {
			ExternalDocumentation extDoc = extDocSupp.get();
			// Existing external docs with an explicit URL are left as they are. Missing docs are created,
			// and a missing or generated URL is set to the base URL followed by the reference
			// string.
			if (null == extDoc || null == extDoc.getUrl() || extDoc.getUrl().startsWith(javadocServletBaseUrl)) {
				// Create new external docs, or set URL of existing
				if (null == extDoc) {
					extDoc = new ExternalDocumentation();
					extDocCons.accept(extDoc);
				}
				StringBuilder sb = new StringBuilder(javadocServletBaseUrl);
				sb.append(refString.get());
				extDoc.setUrl(sb.toString());
			}
		}
	}

	/**
	 * Explains which additional header fields can or must be provided when calling the given operation.
	 *
	 * @param method is the method for which the REST resource method is processed
	 * @param operation is the OpenAPI operation being processed
	 */
	protected void setHeaderDataDescription(Method method, Operation operation) {
		// A missing method or missing @Resource annotation counts as explicit headers, so the
		// description is left unchanged.
		boolean explicitHeaders = Optional.ofNullable(method).map(m -> m.getDeclaringClass()).
				map(c -> c.getAnnotation(Resource.class)).map(r -> r.explicitHeaderParameters()).orElse(true);
		if (!explicitHeaders) {
			StringBuilder sb = new StringBuilder(Optional.ofNullable(operation.getDescription()).orElse(""));
			// The space separates the added text from an existing description.
			if (0 < sb.length()) {
				sb.append(' ');
			}
			sb.append("This operation has additional header data: ");
			sb.append("x-AF-Accept-Version").append(" (optional)");
			// Session headers are listed only for methods annotated with @SessionHeader.
			if (method.isAnnotationPresent(SessionHeader.class)) {
				sb.append(", ").append("x-AF-Caller-URI").append(" (required, may be a cookie)");
				sb.append(", ").append("x-AF-Security-Token").append(" (required, may be a cookie)");
				sb.append(", ").append("x-AF-Add-UrlEnc-Attr").append(" (optional)");
			}
			sb.append(". See operation /").append("header-data");
			sb.append(" for the corresponding data structures.");
			operation.setDescription(sb.toString());
		}
	}

	/**
	 * Removes the type of composed schemas used in the JSON content of the given responses.
	 *
	 * @param responses are the declared responses of a method
	 */
	protected void removeStringTypeFromCompSchema(ApiResponses responses) {
		if (null != responses && !responses.isEmpty()) {
			for (Map.Entry<String, io.swagger.v3.oas.models.responses.ApiResponse> entry : responses.entrySet()) {
				Optional<Schema<?>> schema = Optional.ofNullable(entry.getValue()).map(r -> r.getContent()).
						map(c -> c.get("application/json")).map(m -> m.getSchema());
				// Only composed schemas under "application/json" lose their type. Other media
				// types and plain schemas are not touched.
				schema.filter(s -> (s instanceof ComposedSchema) && null != s.getType()).ifPresent(s -> s.setType(null));
			}
		}
	}

	/**
	 * Adds the callbacks registered at the parameters of the given method to the given operation.
	 *
	 * @param method is the method for which the REST resource method is processed
	 * @param operation is the OpenAPI operation being processed
	 */
	protected void addCallbacks(Method method, Operation operation) {
		Callback cbAnnot = null;
		// Detect the first registered callback annotation
		for (Annotation[] parAnnotations : method.getParameterAnnotations()) {
			for (Annotation annotation : parAnnotations) {
				if (Callback.class.equals(annotation.annotationType())) {
					cbAnnot = (Callback) annotation;
					break;
				}
			}
			if (null != cbAnnot) {
				break;
			}
		}
		if (null != cbAnnot) {
			// The callback interface is read into the same OpenAPI, so its paths are the ones
			// missing from this snapshot taken before the read.
			Paths paths = getOpenAPI().getPaths();
			Set<String> prevPaths;
			if (null != paths) {
				prevPaths = new HashSet<>(paths.keySet());
			} else {
				prevPaths = Collections.emptySet();
			}
			// Process callback class
			OpenAPI apiWCallback = read(cbAnnot.iFace(), "", null, false, null, null, new LinkedHashSet<>(), new ArrayList<>(), new HashSet<>());
			paths = apiWCallback.getPaths();
			// Get the difference between the current paths and the paths of the operation with callback
			Set<String> callbackPaths = new HashSet<>(paths.keySet());
			callbackPaths.removeAll(prevPaths);
			// Now create callbacks for the callback interface from the resulting path items
			Map<String, io.swagger.v3.oas.models.callbacks.Callback> callbackMap = new HashMap<>(callbackPaths.size());
			for (String path : callbackPaths) {
				// Callback paths are taken out of the regular paths, so they appear only as
				// callbacks of this operation. A callback path that already existed before the
				// read is not in the difference and stays a regular path.
				PathItem pathItem = paths.remove(path);
				// Use the operation ID as name of the callback
				StringBuilder sb = new StringBuilder(pathItem.readOperations().get(0).getOperationId());
				char firstChar = sb.charAt(0);
				if (Character.isUpperCase(firstChar)) {
					sb.setCharAt(0, Character.toLowerCase(firstChar));
				}
				String cbName = sb.toString();
				// Construct the URL expression of the callback
				sb = new StringBuilder(cbAnnot.callbackUrlExpression());
				sb.append(path);
				String url = sb.toString();
				// Create the callback object
				io.swagger.v3.oas.models.callbacks.Callback cb = new io.swagger.v3.oas.models.callbacks.Callback();
				cb.addPathItem(url, pathItem);
				callbackMap.put(cbName, cb);
			}
			operation.setCallbacks(callbackMap);
		}
	}

	/**
	 * Replaces the given composed schema by one whose 'allOf' array contains the former 'allOf' elements followed by a copy of
	 * the remaining (inline) schema. Composed schemas that have already been fixed are returned unchanged.
	 *
	 * @param composed is the composed schema being processed
	 * @return the fixed composed schema
	 */
	private Schema<?> fixComposedSchema(ComposedSchema composed) {
		Schema<?> ret = composed;
		if (!(composed instanceof FixedComposedSchema)) {
			List<Schema> allOf = composed.getAllOf();
			// Composed schemas with a null or empty allOf are returned unchanged.
			if (null != allOf && 0 < allOf.size()) {
				// The marker subclass keeps a later read of the same components from wrapping an
				// already fixed schema a second time.
				ComposedSchema newComposed = new FixedComposedSchema();
				for (Schema<?> allOfItem : allOf) {
					newComposed.addAllOfItem(allOfItem);
				}
				// allOf(null) clears the allOf list on the original schema before cloning, so the
				// clone holds only the inline part. It is appended after the former allOf
				// elements.
				newComposed.addAllOfItem(cloneSchema(composed.allOf(null)));
				ret = newComposed;
			}
		}
		return ret;
	}

	/**
	 * Copies the properties of the given schema into a new plain schema.
	 *
	 * @param schema is the schema to be cloned
	 * @return the clone of the given schema
	 */
	@SuppressWarnings("unchecked")
	private Schema<?> cloneSchema(Schema schema) {
		// Only the fields set below are carried over. Anything else on the source schema is
		// missing from the clone.
		Schema<Object> ret = new Schema<>();

		ret.setDefault(schema.getDefault());
		ret.setName(schema.getName());
		ret.setTitle(schema.getTitle());
		ret.setMultipleOf(schema.getMultipleOf());
		ret.setMaximum(schema.getMaximum());
		ret.setExclusiveMaximum(schema.getExclusiveMaximum());
		ret.setMinimum(schema.getMinimum());
		ret.setExclusiveMinimum(schema.getExclusiveMinimum());
		ret.setMaxLength(schema.getMaxLength());
		ret.setMinLength(schema.getMinLength());
		ret.setPattern(schema.getPattern());
		ret.setMaxItems(schema.getMaxItems());
		ret.setMinItems(schema.getMinItems());
		ret.setUniqueItems(schema.getUniqueItems());
		ret.setMaxProperties(schema.getMaxProperties());
		ret.setMinProperties(schema.getMinProperties());
		ret.setRequired(schema.getRequired());
		ret.setType(schema.getType());
		ret.setNot(schema.getNot());
		ret.setProperties(schema.getProperties());
		ret.setAdditionalProperties(schema.getAdditionalProperties());
		ret.setDescription(schema.getDescription());
		ret.setFormat(schema.getFormat());
		ret.set$ref(schema.get$ref());
		ret.setNullable(schema.getNullable());
		ret.setReadOnly(schema.getReadOnly());
		ret.setWriteOnly(schema.getWriteOnly());
		ret.setExample(schema.getExample());
		ret.setExternalDocs(schema.getExternalDocs());
		ret.setDeprecated(schema.getDeprecated());
		ret.setXml(schema.getXml());
		ret.setExtensions(schema.getExtensions());
		ret.setEnum(schema.getEnum());
		ret.setDiscriminator(schema.getDiscriminator());
		return ret;
	}

	/**
	 * Returns the given map sorted by the keys. A {@link LinkedHashMap} is reordered in place, any other map is copied
	 * into a new sorted {@link LinkedHashMap}.
	 *
	 * @param map is the map to be sorted
	 * @return the sorted map
	 */
	protected static <T> Map<String, T> sort(Map<String, T> map) {
		Map<String, T> ret = null;
		if (null != map) {
			boolean change = map instanceof LinkedHashMap;
			if (change) {
				ret = map;
			} else {
				ret = new LinkedHashMap<>();
			}
			// The keys are copied into a TreeSet first because the loop below changes the map
			// while walking them.
			Set<String> sorted = new TreeSet<>(map.keySet());
			for (String key : sorted) {
				// Removing the key and putting it back moves it to the end of a LinkedHashMap, so
				// walking the keys in TreeSet order leaves the map sorted in place. For keys
				// "b","a": moving "a" gives b,a, then moving "b" gives a,b.
				ret.put(key, change ? map.remove(key) : map.get(key));
			}
		}
		return ret;
	}

	/**
	 * Marks composed schemas that have already been fixed.
	 */
	private static class FixedComposedSchema extends ComposedSchema {}
}
