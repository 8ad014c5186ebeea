package de.bellero.adept2.util.reflection;

import java.lang.reflect.Method;

/**
 * Helpers for classes and methods found by reflection.
 */
public final class ReflectionTools
{
	private ReflectionTools()
	{
	}

	/**
	 * @return the path of the class's Javadoc page relative to the Javadoc root, e.g.
	 *         <code>java/util/Map.Entry.html</code>
	 */
	public static String getJavadocRefString( Class<?> clazz )
	{
		Class<?> top = clazz;
		StringBuilder name = new StringBuilder( clazz.getSimpleName() );
		while ( top.getEnclosingClass() != null )
		{
			top = top.getEnclosingClass();
			name.insert( 0, top.getSimpleName() + "." );
		}
		String pkg = top.getPackage() == null ? "" : top.getPackage().getName().replace( '.', '/' ) + "/";
		return pkg + name + ".html";
	}

	/**
	 * @return the path of the method's anchor on its class's Javadoc page, e.g.
	 *         <code>java/util/Map.html#get(java.lang.Object)</code>
	 */
	public static String getJavadocRefString( Method method )
	{
		StringBuilder sb = new StringBuilder( getJavadocRefString( method.getDeclaringClass() ) );
		sb.append( '#' ).append( method.getName() ).append( '(' );
		Class<?>[] params = method.getParameterTypes();
		for ( int i = 0; i < params.length; i++ )
		{
			sb.append( i == 0 ? "" : "," ).append( params[ i ].getTypeName() );
		}
		return sb.append( ')' ).toString();
	}
}
