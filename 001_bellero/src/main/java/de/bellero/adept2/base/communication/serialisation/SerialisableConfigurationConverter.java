/*
 * Converts commons-configuration Configuration objects to and from XStream's hierarchical stream.
 * marshal emits one property element per key and value, and unmarshal adds each such element back
 * with addProperty, so a key written several times regains all its values. The logger and the
 * XStream instance serve only the message logged when the required type cannot be instantiated.
 */
package de.bellero.adept2.base.communication.serialisation;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.Collection;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.configuration2.BaseConfiguration;
import org.apache.commons.configuration2.Configuration;

/**
 * Writes a commons-configuration {@link Configuration} as its keys and raw (not interpolated) values, one
 * <code>property</code> element per value, and reads it back into a configuration of the same class (a
 * {@link BaseConfiguration} if that class cannot be created).
 */
public class SerialisableConfigurationConverter implements Converter
{
	private static final String PROPERTY = "property";

	private static final String KEY = "key";

	private final XStream xStream;

	private final Logger logger;

	/**
	 * @param xStream
	 *            the XStream instance the converter is registered at
	 */
	public SerialisableConfigurationConverter( XStream xStream, Logger logger )
	{
		this.xStream = xStream;
		this.logger = logger;
	}

	@Override
	@SuppressWarnings("rawtypes")
	public boolean canConvert( Class type )
	{
		return type != null && Configuration.class.isAssignableFrom( type );
	}

	@Override
	public void marshal( Object source, HierarchicalStreamWriter writer, MarshallingContext context )
	{
		Configuration conf = (Configuration) source;
		for ( Iterator<String> keys = conf.getKeys(); keys.hasNext(); )
		{
			String key = keys.next();
			Object value = conf.getProperty( key );
			// A collection value yields one element per entry under the same key: key a holding
			// [1, 2] gives two elements with the texts 1 and 2. Any other value is wrapped in a
			// one-element list.
			for ( Object single : value instanceof Collection ? (Collection<?>) value : java.util.List.of( value ) )
			{
				writer.startNode( PROPERTY );
				writer.addAttribute( KEY, key );
				writer.setValue( String.valueOf( single ) );
				writer.endNode();
			}
		}
	}

	@Override
	public Object unmarshal( HierarchicalStreamReader reader, UnmarshallingContext context )
	{
		Configuration conf;
		Class<?> type = context.getRequiredType();
		try
		{
			// This needs a public constructor without arguments; an interface such as
			// Configuration itself, a type lacking that constructor or a constructor that throws
			// leads to the BaseConfiguration fallback.
			conf = (Configuration) type.getConstructor().newInstance();
		}
		catch ( ReflectiveOperationException | RuntimeException e )
		{
			if ( logger.isLoggable( Level.FINE ) )
			{
				logger.fine( String.format( "A configuration of %s cannot be created with %s; it is read as %s.", type, xStream.getClass().getSimpleName(),
						BaseConfiguration.class.getSimpleName() ) );
			}
			conf = new BaseConfiguration();
		}
		while ( reader.hasMoreChildren() )
		{
			reader.moveDown();
			// Values come back as strings whatever their original type, since marshal wrote only
			// their text.
			conf.addProperty( reader.getAttribute( KEY ), reader.getValue() );
			reader.moveUp();
		}
		return conf;
	}
}
