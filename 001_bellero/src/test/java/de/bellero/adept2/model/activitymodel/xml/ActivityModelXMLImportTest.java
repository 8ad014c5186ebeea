/*
 * Reads two XML resources that sit beside this class through ActivityModelXMLImport, each time
 * passing the "Test" activity model factory from the shared test registry. The first test parses a
 * plain activity template and checks its component, operation, parameters by access type,
 * configuration and user attributes. The second parses a stored template definition and checks
 * which of its fields are marked as inherited and which are set in the document.
 */
package de.bellero.adept2.model.activitymodel.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.model.TestModelFactories;
import de.bellero.adept2.model.activitymodel.ActivityModelFactory;
import de.bellero.adept2.model.activitymodel.ActivityTemplate;
import de.bellero.adept2.model.activitymodel.StorageActivityModelParameter;
import de.bellero.adept2.model.activitymodel.StorageActivityTemplateDefinition;
import de.bellero.adept2.model.common.Parameter;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;

import java.io.InputStream;

import org.junit.jupiter.api.Test;

/** Imports activity templates and stored template definitions through the registered activity model factory. */
class ActivityModelXMLImportTest {

	/**
	 * Each call goes through TestModelFactories.registry(), so the registry is built by whichever
	 * test runs first.
	 */
	private static ActivityModelFactory amf() throws Exception {
		return TestModelFactories.registry().getActivityModelFactory("Test");
	}

	@Test
	void importsActivityTemplate() throws Exception {
		final ActivityTemplate at;
		// getResourceAsStream resolves the name against this class's package. Try-with-resources
		// closes the stream as soon as the import has returned.
		try (InputStream in = getClass().getResourceAsStream("activityTemplate.xml")) {
			at = ActivityModelXMLImport.getActivityTemplate(amf(), in);
		}
		assertEquals("FormComponent", at.getExecutableComponentName());
		assertEquals("showForm", at.getOperationName());
		// Parameters are looked up by name together with access type: "customer" is a read
		// parameter, while "approved" is a write parameter.
		final Parameter customer = at.getParameter("customer", AccessType.READ);
		assertEquals(AdeptDataType.STRING, customer.getDataType());
		assertEquals(ProcessConstants.UNIVERSAL_IDENTIFIER_ID, customer.getIdentifierID());
		assertFalse(customer.isOptional());
		assertTrue(at.getParameter("approved", AccessType.WRITE).isOptional());
		// "customer" is the only read parameter the template declares.
		assertEquals(1, at.getParameters(AccessType.READ).size());
		assertEquals("Order", at.getConfiguration().getString("title"));
		assertEquals("customer", at.getConfiguration().fromInputParameter("recipient"));
		assertEquals("sales", at.getUserAttributes().get("owner"));
	}

	@Test
	void definitionInheritsWhatItDoesNotSet() throws Exception {
		final StorageActivityTemplateDefinition atd;
		try (InputStream in = getClass().getResourceAsStream("templateDefinition.xml")) {
			atd = ActivityModelXMLImport.getStorageActivityTemplateDefinition(amf(), in);
		}
		assertEquals("FormComponent", atd.getExecutableComponentName());
		// The description, implementation class, execution control properties and test-execution
		// support are inherited. Only the view-only flag is set in the definition itself.
		assertTrue(atd.isDescriptionInherited());
		assertTrue(atd.isImplementationClassInherited());
		assertTrue(atd.areExecutionControlPropertiesInherited());
		assertFalse(atd.isSupportsViewOnlyInherited());
		assertTrue(atd.isSupportsTestExecutionInherited());
		// A parameter of the definition can override one property while inheriting another. Here
		// "customer" sets optional to true, so that flag is not inherited, but its data type stays
		// inherited.
		final StorageActivityModelParameter customer = atd.getParameters(AccessType.READ).get("customer");
		assertTrue(customer.isOptional());
		assertFalse(customer.isOptionalInherited());
		assertTrue(customer.isDataTypeInherited());
		// The definition declares no write parameters and no parameter templates of its own.
		assertTrue(atd.getParameters(AccessType.WRITE).isEmpty());
		assertTrue(atd.getParameterTemplates().isEmpty());
	}
}
