package de.bellero.adept2.util.xml;

import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.FileTools;
import de.bellero.adept2.util.LoggerTools;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.Validator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;

/**
 * Helper class with tools for writing and parsing XML files.
 */
public class XMLHelperTools {

	/**
	 * The name of the character encoding that should be used in this class.
	 */
	public static final String ENCODING = "UTF-8";

	/** The logger of this class. */
	protected static final Logger logger = LoggerTools.getLogger(XMLHelperTools.class);

	/**
	 * Mapping from reserved XML characters to their entities.
	 */
	private static final String[][] XML_ENTITIES = {
		{ "&", "&amp;" },
		{ "<", "&lt;" },
		{ ">", "&gt;" },
		{ "'", "&apos;" },
		{ "\"", "&quot;" } };

	/**
	 * Validates the given node corresponding to the given schema and returns
	 * whether it is valid or not. If it is not valid an according message is
	 * printed.
	 * 
	 * @param node
	 *            The node that should be validated.
	 * @param schema
	 *            The schema to use for validation.
	 * @return Whether the node is valid or not.
	 */
	public static boolean isValid(Node node, Schema schema) {
		// Only XMLFormatException yields false. A null schema or an IllegalStateException from
		// validation still propagates.
		try	{
			XMLHelperTools.validateDocument(node, schema);
			return true;
		} catch (XMLFormatException ex) {
			ex.printStackTrace();
			try {
				String msg = "The following XML is not valid:\n%s";
				// If serializing the node fails, that failure is only printed and the result is
				// still false.
				String nodeString = getXMLStringForDocument(node);
				msg = String.format(msg, nodeString);
				System.err.println(msg);
			} catch (IOException ioe){
				ioe.printStackTrace();
			}
			return false;
		}
	}

	/**
	 * Validates the given stream corresponding to the given schema and returns
	 * whether it is valid or not. If it is not valid an according message is
	 * printed.
	 * 
	 * @param is
	 *            The XML that should be validated.
	 * @param schema
	 *            The schema to use for validation.
	 * @return Whether the XML data is valid or not.
	 */
	public static boolean isStreamValid(InputStream is, Schema schema) {
			// The stream is consumed by validation and is not closed here.
			try {
				XMLHelperTools.validateStream(is, schema);
				return true;
			} catch (XMLFormatException ex) {
				ex.printStackTrace();
				return false;
			}
	}

	/**
	 * Validates the given node corresponding to the given schema. If the given
	 * node is not valid the complete xml is printed in the console. Otherwise
	 * nothing is printed.
	 * 
	 * @param node
	 *            The node that should be validated.
	 * @param schema
	 *            The schema to use for validation.
	 * @throws XMLFormatException
	 *             If the schema is invalid or does not match the given doc.
	 * @throws IOException 
	 */
	public static void validateAndPrintDoc(
			Node node, Schema schema) throws XMLFormatException, IOException {
		// The node is printed to standard output before the original exception is rethrown. If
		// printing itself fails, the IOException is thrown instead of the validation error.
		try {
			XMLHelperTools.validateDocument(node, schema);
		} catch (XMLFormatException e) {
			System.out.println("--------------------------------------------------");
			System.out.println(getXMLStringForDocument(node));
			System.out.println("--------------------------------------------------");
			throw e;
		}
	}

	/**
	 * Validates the given node corresponding to the given schema. If the given
	 * node is not valid a {@link XMLFormatException} is thrown. Otherwise
	 * nothing happens.
	 * 
	 * @param node
	 *            The node that should be validated.
	 * @param schema
	 *            The schema to use for validation.
	 * @throws XMLFormatException
	 *             If the schema is invalid or does not match the given doc.
	 */
	public static void validateDocument(Node node, Schema schema)
			throws XMLFormatException {
		// Only the schema is checked here; the node is passed on as given.
		ArgChecks.notNull(schema, "schema");
		try {
			// A new Validator is created per call because a Validator is not thread-safe, while a
			// Schema may be shared.
			Validator xmlValidator = schema.newValidator();
			xmlValidator.validate(new DOMSource(node));
		} catch (SAXException ex) {
			throw new XMLFormatException(ex);
		} catch (IOException ioe){
			// The source is an in-memory DOM tree, so an IOException is treated as a programming
			// error and rethrown unchecked.
			String msg = "IOException encountered where none should have been thrown, "
					+ "since no files or other external sources were involved!";
			logger.log(Level.SEVERE, msg, ioe);
			throw new IllegalStateException(msg, ioe);
		}
	}

	/**
	 * Validates the given stream corresponding to the given schema. If the given
	 * node is not valid a {@link XMLFormatException} is thrown. Otherwise
	 * nothing happens.
	 * 
	 * @param is
	 *            The XML data to be validated.
	 * @param schema
	 *            The schema to use for validation.
	 * @throws XMLFormatException
	 *             If the schema is invalid or does not match the given doc.
	 */
	public static void validateStream(InputStream is, Schema schema)
			throws XMLFormatException {
		ArgChecks.notNull(schema, "schema");
		try {
			Validator xmlValidator = schema.newValidator();
			xmlValidator.validate(new StreamSource(is));
		} catch (SAXException ex) {
			throw new XMLFormatException(ex);
		} catch (IOException ioe){
			// Read errors on the given stream also end up here and become IllegalStateException.
			String msg = "IOException encountered where none should have been thrown, "
					+ "since no files or other external sources were involved!";
			logger.log(Level.SEVERE, msg, ioe);
			throw new IllegalStateException(msg, ioe);
		}
	}

	/**
	 * Replaces all reserved XML characters with their corresponding entities.
	 * 
	 * @param string
	 *            The string to process.
	 * @return The modified string.
	 */
	public static String replaceWithXMLEntities(String string) {
		StringBuilder sb = new StringBuilder(string);
		// The order of XML_ENTITIES matters. "&" is replaced first, otherwise the "&" in the
		// entities inserted later would be escaped again. A null string fails in the StringBuilder
		// constructor.
		for (String[] entPair : XML_ENTITIES) {
			String entity = entPair[0];
			String replacement = entPair[1];
			int index;
			// The next search starts after the inserted replacement, so the "&" inside "&amp;" is
			// not matched again. For "a&b", the match is at index 1 and the search resumes at
			// offset 1 + 5 = 6.
			for (int offset = 0; (index = sb.indexOf(entity, offset)) != -1; offset = index + replacement.length()) {
				sb.replace(index, index + entity.length(), replacement);
			}
		}
		return sb.toString();
	}

	/**
	 * Parses the xml doc from the given string and returns it.
	 * 
	 * @param string
	 *            The String containing the XML document representation.
	 * @param schema
	 *            The schema to use for validation of the resulting document.
	 * @return The XML document of the input string .
	 * @throws XMLFormatException
	 * @throws IOException
	 */
	public static Document getDocumentFromString(String string, Schema schema)
			throws XMLFormatException, IOException {
		// The string is encoded with ENCODING before parsing. A null schema means no validation.
		return getDocumentFromStream(new ByteArrayInputStream(string
				.getBytes(ENCODING)), schema, null, true);
	}

	/**
	 * Parses the xml doc from the given file and returns a document object
	 * containing the XML data.
	 * 
	 * @param file
	 *            The file containing the XML file to parse.
	 * @param schema
	 *            The schema to use for validation of the resulting document.
	 * @param errorHandler
	 *            The {@link ErrorHandler} to be set while parsing.
	 * @return The XML document of the file data.
	 * @throws XMLFormatException
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static Document getDocumentFromFile(File file, Schema schema,
			ErrorHandler errorHandler) throws XMLFormatException,
			FileNotFoundException, IOException {
		ArgChecks.notNull(file, "file");

		InputStream in = null;
		try {
			in = new FileInputStream(file);
			Document document = getDocumentFromStream(in, schema, errorHandler, true);
			in = FileTools.close(in); // null if no exception occurred here
			return document;
		} catch (FileNotFoundException ex) {
			// Only failures to open the file are logged here. Parse and validation errors pass
			// through unchanged.
			logger.log(Level.SEVERE, "File not found: " + file.toString(), ex);
			throw ex;
		} finally {
			// After a successful close, in is null, so this only closes the stream on the
			// exception path.
			FileTools.closeQuietly(in);
		}
	}

	/**
	 * Parses the XML document from the given stream and returns a document
	 * object containing the XML data.
	 * 
	 * @param inputStream
	 *            The input streams to use.
	 * @return The XML document of tthe file data.
	 * @throws XMLFormatException
	 * @throws IOException
	 */
	public static Document getDocumentFromStream(InputStream inputStream)
			throws XMLFormatException, IOException {
		return getDocumentFromStream(inputStream, null, null, true);
	}

	/**
	 * Parses the XML document <tt>inputStream</tt> from the given stream, using
	 * the given error handler and returns a document object containing the XML
	 * data.
	 * 
	 * @param inputStream
	 *            The input stream to parse.
	 * @param schema
	 *            The schema to use for validation of the resulting document.
	 * @param errorHandler
	 *            The ErrorHandler which should be used while parsing the
	 *            document.
	 * @param nsAware
	 *            Whether parsing should be namespace-aware or not.
	 * @return The XML document of the file data.
	 * @throws XMLFormatException
	 */
	public static Document getDocumentFromStream(InputStream inputStream,
			Schema schema, ErrorHandler errorHandler, boolean nsAware)
			throws XMLFormatException, IOException {
		DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
		domFactory.setNamespaceAware(nsAware);
		// DTD validation is off. Schema validation, if any, happens after parsing.
		domFactory.setValidating(false);
		try {
			// These features stop the parser from reading external entities and external DTDs
			// referenced by the document, when the parser supports them.
			domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			domFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (ParserConfigurationException ex) {
			// the parser does not support these features, keep its defaults
		}
		try {
			DocumentBuilder builder = domFactory.newDocumentBuilder();
			// Without a handler, the builder keeps its default error handling.
			if (errorHandler != null) {
				builder.setErrorHandler(errorHandler);
			}
			Document document = builder.parse(inputStream);
			// The schema is checked against the fully parsed document, not during parsing.
			if (schema != null) {
				validateDocument(document, schema);
			}
			return document;
		} catch (IOException ex) {
			logger.log(Level.SEVERE, "An IOException occurred while reading the document!", ex);
			throw ex;
		} catch (ParserConfigurationException ex) {
			String message = "A configuration error occurred while creating the XML parser!";
			logger.log(Level.SEVERE, message, ex);
			// A parser configuration failure is not an input problem, so it is rethrown unchecked.
			throw new RuntimeException(message, ex);
		} catch (SAXException ex) {
			throw new XMLFormatException("An error occurred while parsing the document", ex);
		}
	}

	/**
	 * Creates and returns an XML document.
	 * 
	 * @return The created XML document.
	 */
	public static Document createDocument() {
		DocumentBuilder domBuilder;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Namespace awareness lets getTagName see local names on elements created in this
			// document.
			dbf.setNamespaceAware(true);
			domBuilder = dbf.newDocumentBuilder();
		} catch (ParserConfigurationException pce) {
			String message = "Could not get document builder: " + pce.toString();
			logger.log(Level.SEVERE, message, pce);
			throw new RuntimeException(message, pce);
		}
		return domBuilder.newDocument();
	}

	/**
	 * Creates a string representation for the given node.
	 * 
	 * @param node
	 *            The element.
	 * @return The formatted XML string.
	 * @throws IOException
	 *             If the node cannot be transformed.
	 */
	public static String getXMLStringForDocument(Node node) throws IOException {
		return getXMLStringForDocument(node, true);
	}

	/**
	 * Creates a string representation for the given node.
	 * 
	 * @param node
	 *            The element.
	 * @param intend
	 *            {@code true} if output should be intended, {@code false}
	 *            otherwise.
	 * @return The formatted XML string.
	 * @throws IOException
	 *             If the node cannot be transformed.
	 */
	public static String getXMLStringForDocument(Node node, boolean intend) throws IOException {
		// The node is serialized completely into memory and then decoded again.
		return getXMLStringForInputStream(getInputStreamForDocument(node, intend));
	}

	/**
	 * Reads and closes <code>is</code> and returns the result as a
	 * {@code String} (decoded using "UTF-8").
	 * 
	 * @param is
	 * @return The {@code String} contents of {@code is}
	 * @throws IOException
	 */
	public static String getXMLStringForInputStream(InputStream is) throws IOException {
		// Decoding uses ENCODING, matching the encoding the output methods write.
		InputStreamReader isReader = new InputStreamReader(is, Charset
				.forName(ENCODING));
		StringBuilder s = new StringBuilder();
		try {
			char[] buf = new char[4096]; // 4KiB
			for (int read = isReader.read(buf); read != -1; read = isReader.read(buf)) {
				s.append(buf, 0, read);
			}
		} catch (IOException e) {
			// A read error is only logged; the text read up to that point is returned.
			String message = "IOException while reading our own XML input stream!";
			logger.log(Level.SEVERE, message, e);
		} finally {
			// Closing the reader also closes is, on success and on error.
			isReader.close();
		}
		return s.toString();
	}

	/**
	 * Creates an input stream from the given document.
	 * 
	 * @param node
	 *            The node to be used as input.
	 * @return The stream for the node.
	 * @throws IOException
	 */
	public static InputStream getInputStreamForDocument(Node node) throws IOException {
		return getInputStreamForDocument(node, true);
	}

	/**
	 * Creates an input stream from the given document.
	 * 
	 * @param node
	 *            The node to be used as input.
	 * @param intend
	 *            {@code true} if output should be intended, {@code false}
	 *            otherwise.
	 * @return The stream for the node.
	 * @throws IOException
	 */
	public static InputStream getInputStreamForDocument(Node node, boolean intend)
			throws IOException {
		return new ByteArrayInputStream(getByteArrayForDocument(node, intend));
	}

	/**
	 * Creates a byte array from the given document.
	 * 
	 * @param node
	 *            The node to be used as input.
	 * @return The byte array for the given node.
	 * @throws IOException
	 */
	public static byte[] getByteArrayForDocument(Node node) throws IOException {
		return getByteArrayForDocument(node, true);
	}

	/**
	 * Creates a byte array from the given document.
	 * 
	 * @param node
	 *            The node to be used as input.
	 * @param intend
	 *            {@code true} if output should be intended, {@code false}
	 *            otherwise.
	 * @return The byte array for the given node.
	 * @throws IOException
	 */
	public static byte[] getByteArrayForDocument(Node node, boolean intend)
			throws IOException {
		// toByteArray copies the whole buffer.
		return getOutputStreamForDocument(node, intend).toByteArray(); // expensive copying
	}

	/**
	 * Creates an output stream from the given document using DOM 
	 * ({@code Transformer} class).
	 * 
	 * @param node
	 *            The node to be used as input.
	 * @throws IOException
	 * @return The output stream containing the string representation (e.g. for
	 *         many file writing and similar operations).
	 */
	public static ByteArrayOutputStream getOutputStreamForDocument(Node node)
			throws IOException {
		return getOutputStreamForDocument(node, true);
	}

	/**
	 * Creates an output stream from the given document using DOM.
	 * 
	 * @param node
	 *            The node to be used as input.
	 * @param intend
	 *            {@code true} if output should be intended, {@code false}
	 *            otherwise.
	 * @return The output stream containing the string representation (e.g. for
	 *         many file writing and similar operations).
	 * @throws IOException
	 */
	public static ByteArrayOutputStream getOutputStreamForDocument(Node node, boolean intend)
			throws IOException {
		return getOutputStreamForDocument(node, null, intend);
	}

	/**
	 * Creates an output stream from the given document.
	 * 
	 * @param node
	 *            The node to be used as input.
	 * @param xslt
	 *            Source of some XSLT document that should be used in order to
	 *            transform the document prior to its marshalling.
	 * @return The output stream containing the string representation (e.g. for
	 *         many file writing and similar operations).
	 * @throws IOException
	 */
	public static ByteArrayOutputStream getOutputStreamForDocument(
			Node node, Source xslt) throws IOException {
		return getOutputStreamForDocument(node, xslt, true);
	}

	/**
	 * Creates an output stream from the given document.
	 *
	 * @param node
	 *            The node to be used as input.
	 * @param xslt
	 *            Source of some XSLT document that should be used in order to
	 *            transform the document prior to its marshalling.
	 * @param intend
	 *            {@code true} if output should be intended, {@code false}
	 *            otherwise.
	 * @return The output stream containing the string representation (e.g. for
	 *         many file writing and similar operations).
	 * @throws IOException
	 */
	public static ByteArrayOutputStream getOutputStreamForDocument(Node node,
			Source xslt, boolean intend) throws IOException {
		// 4096 is only the initial capacity; the buffer grows as needed.
		ByteArrayOutputStream xmlOut = new ByteArrayOutputStream(4096);
		OutputStreamWriter writer = new OutputStreamWriter(xmlOut, ENCODING);
		try {
			Transformer transformer;
			if (xslt != null) {
				// Without an XSLT, the identity transformer copies the node unchanged.
				transformer = TransformerFactory.newInstance().newTransformer(xslt);
			} else {
				transformer = TransformerFactory.newInstance().newTransformer();
			}
			transformer.setOutputProperty(OutputKeys.STANDALONE, "no");
			if (intend) {
				transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			} else {
				transformer.setOutputProperty(OutputKeys.INDENT, "no");
			}
			// The declared output encoding equals the writer's encoding, so the declaration
			// matches the bytes.
			transformer.setOutputProperty(OutputKeys.ENCODING, ENCODING);
			transformer.transform(new DOMSource(node), new StreamResult(writer));
			return xmlOut;
		} catch (TransformerException e) {
			// Transformer failures are wrapped so that callers handle only IOException.
			IOException ioe = new IOException();
			ioe.initCause(e);
			throw ioe;
		}
	}



	/**
	 * Writes the given node as XML text to the stream. 
	 * 
	 * @param node
	 *            The node to be used as input.
	 * @param out
	 *            A stream which must not be closed.
	 * @throws IOException
	 */
	private static void writeNode(Node node, StreamResult out, boolean intend)
			throws IOException {
		// The caller owns out; it is neither flushed nor closed here.
		try {
			Source source = new DOMSource(node);
			TransformerFactory factory = TransformerFactory.newInstance();

			Transformer xformer = factory.newTransformer();
			xformer.setOutputProperty(OutputKeys.STANDALONE, "no");
			if (intend){
				xformer.setOutputProperty(OutputKeys.INDENT, "yes");
			} else {
				xformer.setOutputProperty(OutputKeys.INDENT, "no");
			}
			xformer.setOutputProperty(OutputKeys.ENCODING, ENCODING);
			xformer.transform(source, out);
		} catch (TransformerConfigurationException ex) {
			String msg = "there is no transformer matching the configuration";
			logger.log(Level.SEVERE, msg, ex);
			IOException newEx = new IOException(msg);
			newEx.initCause(ex);
			throw newEx;
		} catch (TransformerException ex) {
			Throwable cause = ex.getCause();
			// A write failure inside the transformer is rethrown as the original IOException.
			if (cause instanceof IOException){
				throw (IOException)cause;
			} else {
				IOException newEx = new IOException();
				newEx.initCause(ex);
				throw newEx;
			}
		}
	}

	/**
	 * Writes a document to an output stream. 
	 * 
	 * @param node
	 *            The node to be used as input.
	 * @param out
	 *            The output stream.
	 * @throws IOException
	 */
	public static void writeDocumentToStream(Node node, OutputStream out)
			throws IOException {
		writeDocumentToStream(node, out, true);
	}

	/**
	 * Writes a document to an output stream. 
	 * 
	 * @param node
	 *            The node to be used as input.
	 * @param out
	 *            The output stream which will not be closed by the invoked
	 *            object.
	 * @param intend
	 *            {@code true} if output should be intended, {@code false}
	 *            otherwise.
	 * @throws IOException
	 */
	public static void writeDocumentToStream(Node node, OutputStream out,
			boolean intend) throws IOException {
		writeNode(node, new StreamResult(out), intend);
	}

	/**
	 * Writes an XML document to a file.
	 * 
	 * @param node
	 *            The node to be used as input.
	 * @param file
	 *            The target (typically .xml) file.
	 * @param schema
	 *            Schema used for document validation. Can be null, if no
	 *            validation is desired.
	 * @throws IOException
	 */
	public static void writeDocumentToFile(Node node, File file, Schema schema)
			throws IOException, XMLFormatException {
		writeDocumentToFile(node, file, schema, true);
	}

	/**
	 * Writes an XML document to a file.
	 * 
	 * @param node
	 *            The node to be used as input.
	 * @param file
	 *            The target (typically .xml) file.
	 * @param schema
	 *            Schema used for document validation. Can be null, if no
	 *            validation is desired.
	 * @param intend
	 *            {@code true} if output should be intended, {@code false}
	 *            otherwise.
	 * @throws IOException
	 */
	public static void writeDocumentToFile(Node node, File file, Schema schema, boolean intend)
			throws IOException, XMLFormatException {
		Writer writer = null;
		try {
			// With a null schema the node is written without validation. An invalid node leaves the file as it was.
			if (schema != null) {
				XMLHelperTools.validateDocument(node, schema);
			}
			writer = new OutputStreamWriter(new FileOutputStream(file), ENCODING);
			writeNode(node, new StreamResult(writer), intend);
			// Closing on success lets close errors reach the caller. The finally block only closes
			// after an exception.
			writer = FileTools.close(writer); // null if no exception occurred here
		} finally {
			FileTools.closeQuietly(writer);
		}
	}

	// -------------------------------------------------------------------------
	// Supporting parsing stuff
	// -------------------------------------------------------------------------

	/**
	 * Returns the parsed id from the node's text content.
	 * 
	 * @param node
	 *            The node to parse.
	 * @return The parsed id if successful. Otherwise 0.
	 */
	public static int getParsedID(Node node) {
		return getParsedID(node.getTextContent());
	}

	/**
	 * Returns the parsed id from the given node value.
	 * 
	 * @param nodeValue
	 *            The value of a node in String-representation.
	 * @return The parsed id if successful. Otherwise 0.
	 */
	public static int getParsedID(String nodeValue) {
		// For example, "n42" yields 42. A value that is not a number after the first character
		// gives 0, which cannot be told apart from a parsed 0. Null or empty input throws.
		int id = 0;
		try {
			// The id is preceded by a letter (an XML element's ID must
			// start with a letter). So we skip the first character and parse
			// the substring.
			id = Integer.parseInt(nodeValue.substring(1));
		} catch (NumberFormatException e) {
			logger.log(Level.SEVERE, "Error parsing ID from value: '" + nodeValue + "'!", e);
		}
		return id;
	}

	/**
	 * Checks whether the given node is an Element and returns the result of
	 * {@link #hasTagName(Element, String)} (false otherwise).
	 * 
	 * @param n
	 *            The node to check.
	 * @param name
	 *            The name to check for.
	 * @return {@code true} If the given node is an element and has the given
	 *         tag name. {@code false} otherwise.
	 */
	public static boolean hasTagName(Node n, String name) {
		boolean ret = false;
		// instanceof is false for null, so null yields false.
		if (n instanceof Element) {
			ret = hasTagName((Element) n, name);
		}
		return ret;
	}

	/**
	 * Compares the name returned by {@link #getTagName(Element)} with the
	 * given name. If the element is namespace aware, only the local name will
	 * be compared. If not, the fully qualified one.
	 * 
	 * @param e
	 *            The element to be compared.
	 * @param name
	 *            The local tag name to be compared.
	 * @return {@code true} if the element has the name of the provided string,
	 *         {@code false} otherwise.
	 */
	public static boolean hasTagName(Element e, String name) {
		boolean ret = false;
		if (e != null) {
			ret = getTagName(e).equals(name);
		}
		return ret;
	}

	/**
	 * Tries to get the name local name of an element. If the document has
	 * namespaces, this local name will be used. Otherwise returns the fully
	 * qualified tagname.
	 * 
	 * @param e
	 * @return The local or qualified tag name.
	 */
	protected static String getTagName(Element e) {
		// getLocalName is null for elements without namespace information. The qualified name,
		// including any prefix, is then used.
		String tagName = e.getLocalName();
		if (tagName == null) { // no namespaces
			tagName = e.getTagName();
		}
		return tagName;
	}

	/**
	 * Returns the given node or the next sibling at the same XML level with the specified name.
	 * 
	 * @param node
	 *            The node to start the search with.
	 * @param name
	 *            The name to search for.
	 * @return The first element with the passed name, if any, <tt>null</tt> otherwise.
	 */
	public static Element nextElement(Node node, String name) {
		Node sib = node;
		if (sib == null) {
			return null;
		}
		// The search includes node itself and skips non-element siblings.
		while ( sib != null && (sib.getNodeType() != Node.ELEMENT_NODE || !hasTagName(sib, name))) {
			sib = sib.getNextSibling();
		}
		return (Element)sib;
	}

	/**
	 * Returns the next element sibling at the same XML level (or null if there
	 * is none).
	 * 
	 * @param node
	 *            The node to search.
	 * @return The next sibling, if any, <tt>null</tt> otherwise.
	 */
	public static Element nextElement(Node node) {
		// Unlike nextElement(Node, String), a null node throws here.
		return getElement(node.getNextSibling());
	}

	/**
	 * Returns the given node if it is an element, or the next sibling
	 * that is an element. Returns <code>null</code> if there is no valid
	 * element node.
	 * 
	 * @param node
	 *            The node to check
	 * @return The given node if it is an element, or the next sibling
	 *         that is an element. Returns <code>null</code> if there is no valid
	 *         element node.
	 */
	public static Element getElement(Node node) {
		if (node == null) {
			return null;
		}
		if (node.getNodeType() == Node.ELEMENT_NODE) {
			return (Element) node;
		}
		if (node.getNextSibling() == null) {
			return null;
		}
		// The recursion depth grows with the number of consecutive non-element siblings.
		return getElement(node.getNextSibling());
	}

}
