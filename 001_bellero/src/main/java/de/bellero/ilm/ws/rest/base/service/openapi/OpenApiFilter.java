/*
 * Rewrites the generated OpenAPI document in place with deployment values: filterOpenAPI covers
 * the info, the top-level external documentation and each tag, and filterOperation covers each
 * operation. Titles and descriptions use variousRepl, and external-documentation URLs use
 * extDocRepl.
 */
package de.bellero.ilm.ws.rest.base.service.openapi;

import de.bellero.adept2.base.communication.rest.OpenApiVariables;

import io.swagger.v3.core.filter.AbstractSpecFilter;
import io.swagger.v3.core.model.ApiDescription;
import io.swagger.v3.oas.models.ExternalDocumentation;
import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.Operation;
import io.swagger.v3.oas.models.info.Info;
import io.swagger.v3.oas.models.tags.Tag;

import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Puts the values of the deployment into the OpenAPI documents: the texts get those of
 * {@link OpenApiVariables#variousRepl} (e.g. <code>{servletName}</code>), the URLs of the external documentation those
 * of {@link OpenApiVariables#extDocRepl} (e.g. <code>{javadocServlet}</code>).
 */
public class OpenApiFilter extends AbstractSpecFilter {

	@Override
	public Optional<OpenAPI> filterOpenAPI(OpenAPI openAPI, Map<String, List<String>> params, Map<String, String> cookies,
			Map<String, List<String>> headers) {
		Info info = openAPI.getInfo();
		if (null != info) {
			info.setTitle(replace(info.getTitle(), OpenApiVariables.variousRepl));
			info.setDescription(replace(info.getDescription(), OpenApiVariables.variousRepl));
		}
		replace(openAPI.getExternalDocs());
		if (null != openAPI.getTags()) {
			for (Tag tag : openAPI.getTags()) {
				tag.setDescription(replace(tag.getDescription(), OpenApiVariables.variousRepl));
				replace(tag.getExternalDocs());
			}
		}
		// The document was changed in place; returning it wrapped keeps it in the output.
		return Optional.of(openAPI);
	}

	@Override
	public Optional<Operation> filterOperation(Operation operation, ApiDescription api, Map<String, List<String>> params,
			Map<String, String> cookies, Map<String, List<String>> headers) {
		operation.setDescription(replace(operation.getDescription(), OpenApiVariables.variousRepl));
		replace(operation.getExternalDocs());
		return Optional.of(operation);
	}

	/**
	 * A missing external documentation is skipped, and only its URL is rewritten.
	 */
	private static void replace(ExternalDocumentation extDoc) {
		if (null != extDoc) {
			extDoc.setUrl(replace(extDoc.getUrl(), OpenApiVariables.extDocRepl));
		}
	}

	/**
	 * Applies each entry as a literal replacement of every occurrence, in the map's iteration
	 * order, so later entries also see text that earlier ones produced; e.g. with only "{a}" →
	 * "x", "see {a}/{a}" becomes "see x/x". Null text or a null map leaves the text unchanged.
	 */
	private static String replace(String text, Map<String, String> replacements) {
		String ret = text;
		if (null != ret && null != replacements) {
			for (Map.Entry<String, String> entry : replacements.entrySet()) {
				ret = ret.replace(entry.getKey(), entry.getValue());
			}
		}
		return ret;
	}
}
