/*
 * Gets the runtime environment factory from the test registry and checks the contexts applications
 * see, all built over SerialisableDataContainers. It covers a serialisable data context over a
 * writable and over a read-only container, and a SettableDataContext whose parameters are added
 * one by one. It also covers the live data context, which writes straight into its container;
 * initial and wrapped session contexts; and a SimpleSessionContext read from XML by
 * RTMUnmarshaller. activity() and container() declare the same parameters: inputs days and reason,
 * outputs ok and note.
 */
package de.bellero.adept2.model.runtimeenvironment;

import static de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType.BOOLEAN;
import static de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType.INTEGER;
import static de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType.STRING;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.base.sessionmanagement.ClientSessionFactory;
import de.bellero.adept2.base.sessionmanagement.RichAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.ModelRegistryConstants;
import de.bellero.adept2.model.TestModelFactories;
import de.bellero.adept2.model.datamanagement.DataContainer;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.NoSuchParameterException;
import de.bellero.adept2.model.datamanagement.defaultimplementation.SerialisableDataContainer;
import de.bellero.adept2.model.execution.Enquiry;
import de.bellero.adept2.model.execution.ExecutableBusinessProcessInstance;
import de.bellero.adept2.model.execution.ExecutionFactory;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.globals.ProcessConstants.ExecutionMode;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.util.xml.XMLHelperTools;
import de.bellero.adept2.xml1.model.runtimeenvironment.RTMUnmarshaller;

import java.net.URI;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** Data and session contexts of applications, made by the runtime environment factory of the model factory registry. */
class DataContextsTest {

	/**
	 * The factory is fetched by instance name, model factory kind and expected interface.
	 */
	private static RuntimeEnvironmentFactory ref() throws Exception {
		return TestModelFactories.registry().getUsedObjectForInstance("Test", ModelRegistryConstants.MODEL_FACTORY_RUNTIME,
			RuntimeEnvironmentFactory.class);
	}

	/**
	 * Builds a mandatory parameter with the universal identifier and no UDT name.
	 */
	private static ProcessModelParameter param(final String name, final AdeptDataType type) throws Exception {
		return TestModelFactories.registry().getProcessModelFactory("Test").createProcessModelParameter(name, "", type, null,
			ProcessConstants.UNIVERSAL_IDENTIFIER_ID, false, false, false, null, null, null, null);
	}

	/** @return an activity reading days and reason, writing ok and note */
	private static ExecutableBusinessProcessInstance activity() throws Exception {
		return TestModelFactories.registry().getExecutionFactory("Test").createTopLevelProcessInstance(null, "Leave", "1",
			"Leave", "Leave of Ann", "Approve", "", null, null, null, Set.of(param("days", INTEGER), param("reason", STRING)),
			Set.of(param("ok", BOOLEAN), param("note", STRING)), null, null, null, null, null);
	}

	/**
	 * The flag decides whether writes are allowed. days = 5 and note = "old" are the only values
	 * set; reason and ok have none.
	 */
	private static DataContainer container(final boolean readOnly) {
		return new SerialisableDataContainer(readOnly, null, 3, 1, Map.of("days", INTEGER, "reason", STRING), Map.of("days", 5L),
			Map.of("ok", BOOLEAN, "note", STRING), Map.of("note", "old"), null, null, null, null, null);
	}

	@Test
	void applicationReadsAndWritesMemoryBasedContext() throws Exception {
		final SerialisableDataContext dc = ref().createSerialisableDataContext(null, container(false), activity());
		assertEquals(5, dc.retrieveIntegerParameterValue("days"));
		// A declared input with no value reads as null rather than throwing.
		assertTrue(dc.isNull("reason"));
		assertNull(dc.retrieveStringParameterValue("reason"));
		assertEquals(Map.of("days", INTEGER, "reason", STRING), dc.getParameters());
		assertEquals(Map.of("ok", BOOLEAN, "note", STRING), dc.getOutputParameters());

		assertEquals("old", dc.storedStringParameterValue("note"));
		// An output with no value starts ignored.
		assertTrue(dc.ignoredValue("ok"));
		dc.storeBooleanParameterValue("ok", true);
		assertTrue(dc.storedBooleanParameterValue("ok"));
		dc.ignoreValue("note");
		assertTrue(dc.ignoredValue("note"));
		// The typed accessor must match the declared type. Inputs cannot be written, and
		// undeclared names fail with NoSuchParameterException.
		assertThrows(InvalidDataTypeException.class, () -> dc.storeIntegerParameterValue("ok", 1));
		assertThrows(InvalidDataTypeException.class, () -> dc.retrieveStringParameterValue("days"));
		assertThrows(NoSuchParameterException.class, () -> dc.storeStringParameterValue("days", "an input is not written"));
		assertThrows(NoSuchParameterException.class, () -> dc.retrieveStringParameterValue("undeclared"));

		// Over a read-only container, both storing and ignoring throw
		// UnsupportedOperationException.
		final SerialisableDataContext view = ref().createSerialisableDataContext(null, container(true), activity());
		assertTrue(view.isReadOnly());
		assertThrows(UnsupportedOperationException.class, () -> view.storeBooleanParameterValue("ok", false));
		assertThrows(UnsupportedOperationException.class, () -> view.ignoreValue("note"));
	}

	@Test
	void settableContextDeclaresItsParameters() throws Exception {
		final SettableDataContext dc = new SettableDataContext();
		// The initial value must match the declared type: a Long for INTEGER. Passing 3L for a
		// STRING parameter throws ClassCastException, so reason is never added.
		dc.addInputParameter(param("days", INTEGER), 2L);
		dc.addOutputParameter(param("ok", BOOLEAN));
		assertThrows(ClassCastException.class, () -> dc.addInputParameter(param("reason", STRING), 3L));

		assertEquals(2, dc.retrieveIntegerParameterValue("days"));
		// An output added without a value reads as false.
		assertFalse(dc.storedBooleanParameterValue("ok"));
		dc.storeBooleanParameterValue("ok", true);
		assertTrue(dc.storedBooleanParameterValue("ok"));
		// reason was never added, and days is an input, so neither can be read or written here.
		assertThrows(NoSuchParameterException.class, () -> dc.retrieveStringParameterValue("reason"));
		assertThrows(NoSuchParameterException.class, () -> dc.storeIntegerParameterValue("days", 1));
	}

	@Test
	void sessionContextsOfAnActivity() throws Exception {
		// This stub returns no agent and no session token, and ignores client URIs.
		final ClientSessionFactory sessions = new ClientSessionFactory() {

			@Override
			public RichAgent getAuthenticatedAgent() {
				return null;
			}

			@Override
			public SessionToken getSessionToken(final URI[] callingComponent) {
				return null;
			}

			@Override
			public void setClientURIs(final URI[] clientURIs) {
				// no client
			}
		};
		final DataContainer container = container(false);
		// The live context writes straight into the container passed in, as the storedString check
		// confirms.
		final DataContext live = ref().getDataContext(sessions, container, Thread.currentThread());
		live.storeStringParameterValue("note", "new");
		assertEquals("new", container.storedString("note"));
		assertEquals(5, live.retrieveIntegerParameterValue("days"));

		final ExecutionFactory ef = TestModelFactories.registry().getExecutionFactory("Test");
		// The execution context runs in VIEW_ONLY mode and carries the enquiry, which the initial
		// session context passes on unchanged along with the live data context.
		final Enquiry enquiry = ef.createEnquiry(null, null, "May I?", null, null);
		final SessionContext initial = ref().getInitialSessionContext(sessions, "1", null, live,
			ef.getExecutionContext(null, activity(), container, ExecutionMode.VIEW_ONLY, false, enquiry, null, null, null, null),
			null, null, Thread.currentThread());
		assertTrue(initial.isViewOnly());
		assertSame(enquiry, initial.getCurrentEnquiry());
		assertSame(live, initial.getDataContext());

		final SerialisableDataContext copy = ref().createSerialisableDataContext(null, container, activity());
		// The wrapped context takes PRODUCTION mode and the new data context. It keeps the client
		// session factory and the enquiry of the context it wraps.
		final SessionContext wrapped = ref().getWrappedSessionContext(initial, copy, ExecutionMode.PRODUCTION, null, null, null);
		assertFalse(wrapped.isViewOnly());
		assertSame(sessions, wrapped.getClientSessionFactory());
		assertSame(enquiry, wrapped.getCurrentEnquiry());
		assertSame(copy, wrapped.getDataContext());

		final ProcessModelFactory pmf = TestModelFactories.registry().getProcessModelFactory("Test");
		// The document carries a savepoint, so the unmarshalled context reports itself as resumed.
		// The output ok, marked isNull="true", reads back as ignored.
		final SimpleSessionContext simple = RTMUnmarshaller.unmarshalSimpleSessionContext(ref(), pmf, ef, XMLHelperTools
			.getDocumentFromString("""
				<rt:simpleSessionContext xmlns:rt="http://bellero.de/adept2/xml1/model/runtimeenvironment">
				  <rt:sessionID>s-1</rt:sessionID><rt:savepoint>SUSPENDED</rt:savepoint>
				  <rt:dataContext><rt:readOnly>false</rt:readOnly>
				    <rt:inputParameters><rt:p name="days" type="INTEGER">4</rt:p></rt:inputParameters>
				    <rt:outputParameters><rt:p name="ok" type="BOOLEAN" isNull="true"/></rt:outputParameters>
				  </rt:dataContext>
				  <rt:testMode>true</rt:testMode><rt:userAttributes><rt:e key="lang">en</rt:e></rt:userAttributes>
				</rt:simpleSessionContext>""", null).getDocumentElement());
		assertEquals("s-1", simple.getSessionID());
		assertTrue(simple.isResumed());
		assertEquals("SUSPENDED", simple.getSavepoint());
		assertTrue(simple.isTestMode());
		assertFalse(simple.isViewOnly());
		assertEquals(4, simple.getDataContext().retrieveIntegerParameterValue("days"));
		assertTrue(simple.getDataContext().ignoredValue("ok"));
		assertEquals(Map.of("lang", "en"), simple.getUserAttributes());
	}
}
