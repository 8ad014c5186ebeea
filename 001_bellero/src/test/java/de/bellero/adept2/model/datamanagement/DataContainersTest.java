/*
 * Exercises the data containers the engine and the applications work on. It covers a
 * DefaultInstanceDataContainer built from a changeable template; a SerialisableDataContainer with
 * savepoints and session states; an ExtendableDataContainer that adds virtual parameters over a
 * parent; and a DefaultIndexedAccessDataContainer that splits list parameters into one element per
 * parallel branch. It also checks JsonUdtValue as a user-defined value. SAMPLES holds one value
 * per data type, and the helpers set, store, retrieve and stored call the typed method matching an
 * AdeptDataType, so one loop covers every type. Inputs are written with set… and read with
 * retrieve…; outputs are written with store… and read with stored….
 */
package de.bellero.adept2.model.datamanagement;

import static de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType.BOOLEAN;
import static de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType.FLOAT;
import static de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType.INTEGER;
import static de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType.STRING;
import static de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType.USERDEFINED;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.extensions.datatypes.ListUdt;
import de.bellero.adept2.model.TestModelFactories;
import de.bellero.adept2.model.datamanagement.defaultimplementation.DefaultIndexedAccessDataContainer;
import de.bellero.adept2.model.datamanagement.defaultimplementation.DefaultInstanceDataContainer;
import de.bellero.adept2.model.datamanagement.defaultimplementation.ExtendableDataContainer;
import de.bellero.adept2.model.datamanagement.defaultimplementation.SerialisableDataContainer;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The in-memory data containers as the engine and the applications use them. */
class DataContainersTest {

	/**
	 * The boxed types must match the casts in the helpers below: INTEGER takes a Long, FLOAT a
	 * Double, and USERDEFINED a UDTValue. Map.of fixes no iteration order, so the loops visit the
	 * types in an unspecified order; each type is checked on its own.
	 */
	private static final Map<AdeptDataType, Serializable> SAMPLES = Map.of(INTEGER, 7L, FLOAT, 2.5, BOOLEAN, true, STRING, "x",
		AdeptDataType.DATE, new Date(1000), AdeptDataType.URI, URI.create("urn:a"), USERDEFINED,
		new ADEPT2UDTValue("bytes", new byte[] { 1, 2 }));

	/**
	 * Builds a parameter with an empty description, the universal identifier and the given
	 * optional flag; every remaining flag is false and every trailing argument null. udtName is
	 * only filled for list types such as "List<STRING>".
	 */
	static ProcessModelParameter param(final String name, final AdeptDataType type, final String udtName, final boolean optional)
		throws Exception {
		return pmf().createProcessModelParameter(name, "", type, udtName, ProcessConstants.UNIVERSAL_IDENTIFIER_ID, optional, false,
			false, null, null, null, null);
	}

	static ProcessModelFactory pmf() throws Exception {
		return TestModelFactories.registry().getProcessModelFactory("Test");
	}

	@Test
	void instanceContainerOfTemplate() throws Exception {
		final ProcessModelFactory pmf = pmf();
		// Must be set before createNullTemplate so that the template it returns can be cast to
		// ChangeableTemplate on the next line.
		pmf.setCreateChangeable(true);
		final ChangeableTemplate template = (ChangeableTemplate) pmf.createNullTemplate(null);
		// LinkedHashSet keeps the parameters in the order they are added.
		final Set<ProcessModelParameter> in = new LinkedHashSet<>();
		final Set<ProcessModelParameter> out = new LinkedHashSet<>();
		for (final AdeptDataType type : SAMPLES.keySet()) {
			// Names combine the prefix with the type constant, giving for example "inINTEGER" or
			// "outSTRING", the names used by the checks after the loop. Inputs are mandatory;
			// outputs are optional.
			in.add(param("in" + type, type, null, false));
			out.add(param("out" + type, type, null, true));
		}
		template.setInputParameters(in);
		template.setOutputParameters(out);

		final InstanceDataContainer c = new DefaultInstanceDataContainer(template);
		for (final Map.Entry<AdeptDataType, Serializable> sample : SAMPLES.entrySet()) {
			final AdeptDataType type = sample.getKey();
			// Every input starts null, becomes non-null after set, and setNull brings it back to
			// null.
			assertTrue(c.isNull(null, "in" + type));
			set(c, "in" + type, type, sample.getValue());
			assertFalse(c.isNull(null, "in" + type));
			assertEquals(sample.getValue(), retrieve(c, "in" + type, type));
			c.setNull("in" + type);
			assertTrue(c.isNull(null, "in" + type));

			// Every output starts ignored, stops being ignored once a value is stored, and
			// ignoreValue brings it back to ignored.
			assertTrue(c.ignoredValue("out" + type));
			store(c, "out" + type, type, sample.getValue());
			assertFalse(c.ignoredValue("out" + type));
			assertEquals(sample.getValue(), stored(c, "out" + type, type));
			c.ignoreValue(null, "out" + type);
			assertTrue(c.ignoredValue("out" + type));
			// an ignored output of a primitive type reads as its default
			assertEquals(Map.of(INTEGER, 0L, FLOAT, 0.0, BOOLEAN, false).get(type), stored(c, "out" + type, type));
		}
		// A name that was never declared fails. set… works only on inputs and store… only on
		// outputs. A typed accessor that does not match the declared type throws
		// InvalidDataTypeException.
		assertThrows(NoSuchParameterException.class, () -> c.retrieveString(null, "undeclared"));
		assertThrows(NoSuchParameterException.class, () -> c.setString("outSTRING", "an output is not set"));
		assertThrows(NoSuchParameterException.class, () -> c.storeString(null, "inSTRING", "an input is not stored"));
		assertThrows(InvalidDataTypeException.class, () -> c.setString("inINTEGER", "x"));
		assertThrows(InvalidDataTypeException.class, () -> c.storedFloat("outINTEGER"));
	}

	@Test
	void savepointsKeepUnsavedOutputs() throws Exception {
		// The arguments in order are: not read-only; input types; input values (days = 5); and
		// output types (ok and note), neither of which has a value yet.
		final DataContainer c = new SerialisableDataContainer(false, null, 3, 1, Map.of("days", INTEGER), Map.of("days", 5L),
			Map.of("ok", BOOLEAN, "note", STRING), null, null, null, null, null, null);
		c.storeBoolean(null, "ok", true);
		c.storeSessionState(null, new byte[] { 1 });
		// Trace of the steps: savepoint "a" captures ok=true and session state {1}. Savepoint "b"
		// captures ok=true, note="n" and state {2}. Setting "a" again captures ok=false, note="n",
		// and state {2}, because no new session state was stored after "b".
		c.setSavepoint(null, "a");
		c.storeString(null, "note", "n");
		c.storeSessionState(null, new byte[] { 2 });
		c.setSavepoint(null, "b");
		c.storeBoolean(null, "ok", false);
		c.setSavepoint(null, "a");

		// Setting "a" a second time moves it behind "b" instead of listing it twice. Its second
		// snapshot replaces the first, which is why restoring "a" yields the byte 2.
		assertEquals(List.of("b", "a"), c.getSavepoints(null));
		assertEquals("a", c.getLastSavepoint(null));
		assertEquals(Map.of("ok", true, "note", "n"), c.getUnsavedValues("b"));
		assertEquals(Map.of("ok", false, "note", "n"), c.getUnsavedValues("a"));
		assertEquals(2, c.restoreSessionState(null, "a")[0]);
		c.ignoreValue(null, "note");
		// A value ignored after the last savepoint is listed among the unsaved ignored parameters.
		assertEquals(List.of("note"), List.copyOf(c.getUnsavedIgnoredParameters(null)));
		// Marking "b" as saved leaves only "a" among the unsaved savepoints.
		c.savedSavepoints(new String[] { "b" });
		assertEquals(List.of("a"), c.getUnsavedSavepoints());
	}

	@Test
	void extendableContainerHoldsVirtualParameters() throws Exception {
		final DataContainer parent = new SerialisableDataContainer(false, null, 3, 1, Map.of("days", INTEGER), Map.of("days", 4L),
			Map.of("ok", BOOLEAN), null, null, null, null, null, null);
		// The parent declares input days = 4 and output ok. Virtual parameters added through the
		// wrapper exist only in the wrapper.
		final ExtendableDataContainer c = new ExtendableDataContainer(parent);
		// budget is SYSTEM_READ with the value 9.5. comment is a WRITE parameter with no value.
		// mystery has no type at all. hours is a WRITE INTEGER with no value, so it reads as 0.
		c.injectVirtualParameter("budget", FLOAT, AccessType.SYSTEM_READ, 9.5);
		c.injectVirtualParameter("comment", STRING, AccessType.WRITE, null);
		c.injectVirtualParameter("mystery", null, AccessType.READ, null);
		c.injectVirtualParameter("hours", INTEGER, AccessType.WRITE, null);
		assertEquals(0, c.storedInteger("hours"));

		assertEquals(4, c.retrieveInteger(null, "days"));
		assertEquals(9.5, c.retrieveFloat(null, "budget"));
		// A write to an output the parent declares goes through to the parent.
		c.storeBoolean(null, "ok", true);
		assertTrue(parent.storedBoolean("ok"));
		assertTrue(c.ignoredValue("comment"));
		c.storeString(null, "comment", "fine");
		assertEquals("fine", c.storedString("comment"));
		// A virtual output stays in the wrapper, so the parent does not know "comment".
		assertThrows(NoSuchParameterException.class, () -> parent.storedString("comment"));
		// Type checks apply to virtual parameters as well: "comment" is a STRING, so storing an
		// integer into it fails.
		assertThrows(InvalidDataTypeException.class, () -> c.storeInteger(null, "comment", 1));

		// A parameter without a type reads as null, and every typed read of it fails. Injecting a
		// typed-less parameter together with a non-null value is refused with
		// IllegalArgumentException.
		assertTrue(c.isNull(null, "mystery"));
		assertThrows(InvalidDataTypeException.class, () -> c.retrieveString(null, "mystery"));
		assertThrows(NoSuchParameterException.class, () -> c.retrieveString(null, "undeclared"));
		assertThrows(IllegalArgumentException.class, () -> c.injectVirtualParameter("x", null, AccessType.READ, "v"));
	}

	@Test
	void indexedAccessPerParallelBranch() throws Exception {
		// items and skipped are optional List<STRING> parameters; checked is a mandatory
		// List<BOOLEAN>.
		final ProcessModelParameter items = param("items", USERDEFINED, "List<STRING>", true);
		final ProcessModelParameter checked = param("checked", USERDEFINED, "List<BOOLEAN>", false);
		final ProcessModelParameter skipped = param("skipped", USERDEFINED, "List<STRING>", true);
		// The wrapped container has input count = 3 and three user-defined outputs. Of these, only
		// skipped already holds a value: the list ["old"].
		final DataContainer wrapped = new SerialisableDataContainer(false, null, 4, 1, Map.of("count", INTEGER), Map.of("count", 3L),
			Map.of("items", USERDEFINED, "checked", USERDEFINED, "skipped", USERDEFINED),
			Map.of("skipped", new ListUdt(List.of("old"), STRING).saveToUdtValue()), null, null, null, null, null);
		// items receives the input list A, B, C, and all three parameters are read by index. The
		// final 3 sets the number of indices: 0 to 2 are accepted, while index 3 is refused
		// further down.
		final IndexedAccessDataContainer c = new DefaultIndexedAccessDataContainer(wrapped, Map.of(items, List.of("A", "B", "C")),
			List.of(items, checked, skipped), 3);

		assertEquals(3, c.retrieveInteger(null, "count"));
		// A parameter read by index cannot be read without one.
		assertThrows(NoSuchParameterException.class, () -> c.retrieveString(null, "items"));
		assertEquals("C", c.retrieveString(null, "items", 2));
		c.storeString(null, "items", 1, "b");
		c.storeBoolean(null, "checked", 0, true);
		c.storeBoolean(null, "checked", 2, false);
		assertThrows(NoSuchParameterException.class, () -> c.storeBoolean(null, "checked", 3, true));

		// Validation works per index and checks mandatory outputs. Index 0 passes because checked
		// is set there. Index 1 fails until checked is stored for it. validatedAll turns true only
		// once all of 0, 1 and 2 have passed.
		c.validateWrittenValues(null, 0);
		assertThrows(ValidationFailedException.class, () -> c.validateWrittenValues(null, 1));
		c.storeBoolean(null, "checked", 1, true);
		c.validateWrittenValues(null, 1);
		assertFalse(c.validatedAll());
		c.validateWrittenValues(null, 2);
		assertTrue(c.validatedAll());

		// flush writes the per-index values back as lists. items becomes [A, b, C], with index 1
		// replaced, and checked becomes [true, true, false]. skipped, which had no index written,
		// ends up ignored even though it held ["old"] before.
		c.flush(null);
		assertEquals(List.of("A", "b", "C"), new ListUdt(wrapped.storedUDT("items")).getList());
		assertEquals(List.of(true, true, false), new ListUdt(wrapped.storedUDT("checked")).getList());
		assertTrue(wrapped.ignoredValue("skipped"));
	}

	@Test
	void jsonValueAsUserDefinedType() throws Exception {
		// Only one output is declared: "form", a user-defined type.
		final DataContainer c = new SerialisableDataContainer(false, null, 3, 1, null, null, Map.of("form", USERDEFINED), null, null,
			null, null, null, null);
		c.storeUDT(null, "form", new JsonUdtValue(new JSONObject().put("days", 3).put("reason", "rest")));
		// The stored value reports JsonUdtValue.UDT_NAME as its type, and fromUDTValue turns it
		// back into JSON.
		final UDTValue stored = c.storedUDT("form");
		assertEquals(JsonUdtValue.UDT_NAME, stored.getUserDefinedType());
		assertEquals(3, JsonUdtValue.fromUDTValue(stored).getInt("days"));

		final byte[] text = "{\"a\":[1,2]}".getBytes(StandardCharsets.UTF_8);
		// A value built from a stream parses the same text as one built from bytes.
		final JsonUdtValue lazy = new JsonUdtValue(new ByteArrayInputStream(text), false);
		assertEquals(2, lazy.getValueAsJsonObject().getJSONArray("a").getInt(1));
		// The source array is 11 bytes long, so a ByteArrayInputStream asked for 20 bytes from
		// offset 0 yields all 11. Given the exact length, this value equals the one above.
		assertEquals(lazy, new JsonUdtValue(new ByteArrayInputStream(text, 0, 20), text.length));
		// An empty byte array gives a null JSON object rather than an error.
		assertEquals(null, new JsonUdtValue(new byte[0]).getValueAsJsonObject());
		// A UDT value whose type is not the JSON type, here the "bytes" sample, is refused with
		// IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> JsonUdtValue.fromUDTValue((UDTValue) SAMPLES.get(USERDEFINED)));
	}

	/**
	 * Writes an input value. The default branch covers USERDEFINED; each cast relies on the value
	 * having the type listed in SAMPLES.
	 */
	private static void set(final InstanceDataContainer c, final String name, final AdeptDataType type, final Serializable v)
		throws Exception {
		switch (type) {
			case INTEGER -> c.setInteger(name, (Long) v);
			case FLOAT -> c.setFloat(name, (Double) v);
			case BOOLEAN -> c.setBoolean(name, (Boolean) v);
			case STRING -> c.setString(name, (String) v);
			case DATE -> c.setDate(name, (Date) v);
			case URI -> c.setURI(name, (URI) v);
			default -> c.setUDT(name, (UDTValue) v);
		}
	}

	/**
	 * Writes an output value, mirroring set.
	 */
	private static void store(final DataContainer c, final String name, final AdeptDataType type, final Serializable v)
		throws Exception {
		switch (type) {
			case INTEGER -> c.storeInteger(null, name, (Long) v);
			case FLOAT -> c.storeFloat(null, name, (Double) v);
			case BOOLEAN -> c.storeBoolean(null, name, (Boolean) v);
			case STRING -> c.storeString(null, name, (String) v);
			case DATE -> c.storeDate(null, name, (Date) v);
			case URI -> c.storeURI(null, name, (URI) v);
			default -> c.storeUDT(null, name, (UDTValue) v);
		}
	}

	/**
	 * Reads an input through the typed retrieve… call for its type.
	 */
	private static Serializable retrieve(final InputDataContainer c, final String name, final AdeptDataType type) throws Exception {
		return switch (type) {
			case INTEGER -> c.retrieveInteger(null, name);
			case FLOAT -> c.retrieveFloat(null, name);
			case BOOLEAN -> c.retrieveBoolean(null, name);
			case STRING -> c.retrieveString(null, name);
			case DATE -> c.retrieveDate(null, name);
			case URI -> c.retrieveURI(null, name);
			default -> c.retrieveUDT(null, name);
		};
	}

	/**
	 * Reads an output through the typed stored… call for its type.
	 */
	private static Serializable stored(final DataContainer c, final String name, final AdeptDataType type) throws Exception {
		return switch (type) {
			case INTEGER -> c.storedInteger(name);
			case FLOAT -> c.storedFloat(name);
			case BOOLEAN -> c.storedBoolean(name);
			case STRING -> c.storedString(name);
			case DATE -> c.storedDate(name);
			case URI -> c.storedURI(name);
			default -> c.storedUDT(name);
		};
	}
}
