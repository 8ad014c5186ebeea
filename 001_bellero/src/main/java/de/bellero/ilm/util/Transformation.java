package de.bellero.ilm.util;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Transforms Java objects of general use to ILM objects for the web services.
 */
public class Transformation
{
	/**
	 * Hands a copy of the attributes to the consumer, unless there are none.
	 */
	public static void toIlm( Map<String, String> attributes, Consumer<Map<String, String>> consumer )
	{
		if ( null != attributes && !attributes.isEmpty() )
		{
			consumer.accept( new HashMap<>( attributes ) );
		}
	}
}
