/*
 * Parses XML into model objects. DtmUnmarshaller reads a data container from a DOM document, and
 * reads an indexed-access container from bytes on top of a parent container. PersActTermXMLImport
 * reads an activity-termination record, building its data container with the "Test" process model
 * factory. The documents are inline text blocks, and String.format fills their placeholders with
 * Base64 payloads built in the test.
 */
package de.bellero.adept2.model.datamanagement.defaultimplementation.xml;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SignedSecurityToken;
import de.bellero.adept2.core.executionmanager.persistence.xml.PersActTermXMLConstants.ActTerminationPersistence;
import de.bellero.adept2.core.executionmanager.persistence.xml.PersActTermXMLImport;
import de.bellero.adept2.extensions.datatypes.ListUdt;
import de.bellero.adept2.model.TestModelFactories;
import de.bellero.adept2.model.datamanagement.DataContainer;
import de.bellero.adept2.model.datamanagement.IndexedAccessDataContainer;
import de.bellero.adept2.model.datamanagement.defaultimplementation.SerialisableDataContainer;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.util.StreamTools;
import de.bellero.adept2.util.xml.XMLFormatException;
import de.bellero.adept2.util.xml.XMLHelperTools;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Reads data containers and an activity-termination record from their XML documents. */
class ContainerXMLImportTest {

	@Test
	void containerOfTheFormerNamespace() throws Exception {
		// Five outputs are declared, but only ok has a current value, so note, done, rate and
		// count all start ignored. Two savepoints are still unsaved: "a" holds an output value,
		// and "b" holds a session state.
		final DataContainer dc = DtmUnmarshaller.getDataContainerFromDocument(XMLHelperTools.getDocumentFromString("""
			<dm:dataContainer xmlns:dm="http://www.bellero.de/adept2/datamanagement"
			    instanceID="0f9e8d7c-6b5a-4938-8271-605f4e3d2c1b" nodeID="3" nodeIteration="2">
			  <dm:parameterTypes><dm:t name="ok" type="BOOLEAN"/><dm:t name="note" type="STRING"/><dm:t name="done" type="BOOLEAN"/>
			    <dm:t name="rate" type="FLOAT"/><dm:t name="count" type="INTEGER"/></dm:parameterTypes>
			  <dm:currentParameterValues><dm:p name="ok" type="BOOLEAN">true</dm:p></dm:currentParameterValues>
			  <dm:currentSessionState>AQI=</dm:currentSessionState>
			  <dm:unsavedSavepoints>
			    <dm:savepoint><dm:name>a</dm:name>
			      <dm:outputParameters><dm:p name="ok" type="BOOLEAN">false</dm:p></dm:outputParameters></dm:savepoint>
			    <dm:savepoint><dm:name>b</dm:name><dm:sessionState>Aw==</dm:sessionState></dm:savepoint>
			  </dm:unsavedSavepoints>
			  <dm:userAttributes><dm:userAttribute name="owner">sales</dm:userAttribute></dm:userAttributes>
			</dm:dataContainer>""", null));
		// The nodeIteration attribute is what getNodeIteration reads.
		assertEquals(2, dc.getNodeIteration());
		assertTrue(dc.storedBoolean("ok"));
		assertTrue(dc.ignoredValue("note"));
		// ignored outputs of a primitive type read as its default
		assertFalse(dc.storedBoolean("done"));
		assertEquals(0.0, dc.storedFloat("rate"));
		assertEquals(0, dc.storedInteger("count"));
		// Unsaved savepoints keep the order in which they appear in the document.
		assertEquals(List.of("a", "b"), dc.getSavepoints(null));
		// Savepoint "a" holds ok=false, while the current value of ok is true.
		assertEquals(Map.of("ok", false), dc.getUnsavedValues("a"));
		// Passing a savepoint name returns that savepoint's session state. Passing null returns
		// the current session state.
		assertArrayEquals(new byte[] { 3 }, dc.restoreSessionState(null, "b"));
		assertArrayEquals(new byte[] { 1, 2 }, dc.restoreSessionState(null, null));
		assertEquals("sales", dc.getUserAttributes().get("owner"));
	}

	@Test
	void indexedAccessContainerValidatedBySchema() throws Exception {
		// The parent provides the input items as the list [A, B] and declares checked as a
		// user-defined output.
		final DataContainer parent = new SerialisableDataContainer(false, null, 4, 1, Map.of("items", AdeptDataType.USERDEFINED),
			Map.of("items", new ListUdt(List.of("A", "B"), AdeptDataType.STRING).saveToUdtValue()),
			Map.of("checked", AdeptDataType.USERDEFINED), null, null, null, null, null, null);
		// Arrays.asList is used because List.of rejects null elements. The null at index 1 becomes
		// an ignored element once imported.
		final String checked = Base64.getEncoder().encodeToString(
			new ListUdt(java.util.Arrays.asList(true, null), AdeptDataType.BOOLEAN).saveToUdtValue().getValueAsArray());
		// The first %s receives the encoded checked list. The second receives the validated
		// element, or nothing at all.
		final String doc = """
			<dm:indexedAccessDataContainer xmlns:dm="http://www.bellero.de/adept2/datamanagement">
			  <indexedInParams><name>items</name></indexedInParams>
			  <outParamUdtNames><udt key="checked">List&lt;BOOLEAN&gt;</udt></outParamUdtNames>
			  <mandatoryOutParams><name>checked</name></mandatoryOutParams>
			  <outputParams><p name="checked" type="USERDEFINED" udtName="List&lt;BOOLEAN&gt;">%s</p></outputParams>
			  %s
			</dm:indexedAccessDataContainer>""";

		// The validated list [true, false] marks only index 0 as validated, so validatedAll is
		// false.
		final IndexedAccessDataContainer c = DtmUnmarshaller.getIndexedAccessDataContainerFromBytes(
			String.format(doc, checked, "<validated><v>true</v><v>false</v></validated>").getBytes(StandardCharsets.UTF_8), null,
			null, parent);
		assertEquals("B", c.retrieveString(null, "items", 1));
		assertTrue(c.storedBoolean("checked", 0));
		assertTrue(c.ignoredValue("checked", 1));
		assertFalse(c.validatedAll());

		// Once the validated element is left out, the import throws XMLFormatException.
		assertThrows(XMLFormatException.class, () -> DtmUnmarshaller.getIndexedAccessDataContainerFromBytes(
			String.format(doc, checked, "").getBytes(StandardCharsets.UTF_8), null, null, parent));
	}

	@Test
	void activityTerminationRecord() throws Exception {
		// A fresh 1024-bit RSA key pair is made on each run. The token is signed with the private
		// key, and the agent is read back with the public key below.
		final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		final KeyPair keys = generator.generateKeyPair();
		final SignedSecurityToken token = SignedSecurityToken.sign(QualifiedAgent.create(5, "ann", 6, "Clerk"), List.of(),
			keys.getPrivate());
		// The token is serialised with StreamTools.toByteArray and Base64-encoded into the
		// securityToken element.
		final ActTerminationPersistence record = PersActTermXMLImport.getActTerminationPersistenceFromDocument(
			XMLHelperTools.getDocumentFromString(String.format("""
				<activityTermination type="4">
				  <securityToken>%s</securityToken>
				  <ebpInstanceReference><type>ACTIVITY</type><parentInstanceID>0f9e8d7c-6b5a-4938-8271-605f4e3d2c1b</parentInstanceID>
				    <baseTemplateID>3c1f8f0e-2b6a-4d3e-9a53-7f0c1d2e4b01</baseTemplateID><nodeID>3</nodeID><nodeIteration>1</nodeIteration>
				    <executionManager><uri>urn:em</uri></executionManager></ebpInstanceReference>
				  <clusterName>main</clusterName>
				  <dataContainer><inputParameters><p name="days" type="INTEGER">4</p></inputParameters></dataContainer>
				  <errorMessage>Form not found</errorMessage><state>NOT_FOUND</state><errorCode>404</errorCode>
				  <terminationTime>1000</terminationTime>
				</activityTermination>""", Base64.getEncoder().encodeToString(StreamTools.toByteArray(token))), null),
			TestModelFactories.registry().getProcessModelFactory("Test"));
		// The type attribute becomes endState. The text of the state element comes back from
		// errorCode(), while the number in the errorCode element comes back from errorId().
		assertEquals(4, record.endState());
		assertEquals("ann", record.securityToken().getQualifiedAgent(keys.getPublic()).getAgentUserName());
		assertEquals(3, record.ebpInstanceReference().getNodeID());
		assertEquals("main", record.clusterName());
		assertEquals(4, record.dataContainer().retrieveInteger(null, "days"));
		assertEquals("NOT_FOUND", record.errorCode());
		assertEquals(404, record.errorId());
		assertEquals(1000, record.terminationTime());
	}
}
