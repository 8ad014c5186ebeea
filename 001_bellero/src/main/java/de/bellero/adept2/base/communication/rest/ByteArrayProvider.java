/*
 * Lets a JAX-RS runtime carry byte arrays in JSON bodies. The writer hands the array to the
 * Jackson mapper, which renders it as a quoted Base64 string, and the reader asks the mapper to
 * turn such a string back into bytes. The isReadable and isWriteable checks limit both directions
 * to the exact type byte[] and to media types compatible with JSON, so any other body is left to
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
 * Reads and writes a byte array entity of type JSON as a JSON string of its Base64 form, not as raw bytes.
 */
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class ByteArrayProvider implements MessageBodyReader<byte[]>, MessageBodyWriter<byte[]>
{
	private final ObjectMapper mapper;

	public ByteArrayProvider( ObjectMapper mapper )
	{
		this.mapper = mapper;
	}

	@Override
	public boolean isReadable( Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType )
	{
		// isCompatible, not equality, so a wildcard media type matches as well.
		return type == byte[].class && MediaType.APPLICATION_JSON_TYPE.isCompatible( mediaType );
	}

	@Override
	public byte[] readFrom( Class<byte[]> type, Type genericType, Annotation[] annotations, MediaType mediaType,
			MultivaluedMap<String, String> httpHeaders, InputStream entityStream ) throws IOException
	{
		// The mapper decodes the Base64 text of the JSON string back into the original bytes.
		return mapper.readValue( entityStream, byte[].class );
	}

	@Override
	public boolean isWriteable( Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType )
	{
		return type == byte[].class && MediaType.APPLICATION_JSON_TYPE.isCompatible( mediaType );
	}

	@Override
	public void writeTo( byte[] t, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType,
			MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream ) throws IOException
	{
		// The whole encoded value is built in memory and written at once; the bytes 1, 2, 3 become
		// the six bytes "AQID", quotes included.
		entityStream.write( mapper.writeValueAsBytes( t ) );
	}
}
