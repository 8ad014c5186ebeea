/*
 * Lets a JAX-RS runtime carry plain strings in JSON bodies as JSON string literals. The writer
 * hands the string to the Jackson mapper, which quotes and escapes it, and the reader has the
 * mapper parse such a literal back into its text. The isReadable and isWriteable checks limit both
 * directions to the exact type String and to JSON-compatible media types, so other bodies go to
 * other providers.
 */
package de.bellero.adept2.base.communication.rest;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.MessageBodyWriter;

/**
 * Reads and writes a string entity of type JSON as a JSON string (quoted and escaped), not as raw text.
 */
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class StringProvider implements MessageBodyReader<String>, MessageBodyWriter<String>
{
	private final ObjectMapper mapper;

	public StringProvider( ObjectMapper mapper )
	{
		this.mapper = mapper;
	}

	@Override
	public boolean isReadable( Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType )
	{
		// isCompatible, not equality, so a wildcard media type matches too.
		return type == String.class && MediaType.APPLICATION_JSON_TYPE.isCompatible( mediaType );
	}

	@Override
	public String readFrom( Class<String> type, Type genericType, Annotation[] annotations, MediaType mediaType,
			MultivaluedMap<String, String> httpHeaders, InputStream entityStream ) throws IOException
	{
		// The body must be a JSON literal: "a\"b" reads as the four-character text a"b.
		return mapper.readValue( entityStream, String.class );
	}

	@Override
	public boolean isWriteable( Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType )
	{
		return type == String.class && MediaType.APPLICATION_JSON_TYPE.isCompatible( mediaType );
	}

	@Override
	public void writeTo( String t, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType,
			MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream ) throws IOException
	{
		// Writing the text a"b yields "a\"b", with the quotes and the backslash added by the
		// mapper.
		entityStream.write( mapper.writeValueAsBytes( t ) );
	}
}
