package de.bellero.adept2.util;

import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.types.Triple;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Internal representation of a specific Java runtime version.
 */
public class JavaVersion implements Comparable<JavaVersion>
{
	/** Pattern for a Java spec version. */
	public static final Pattern SPEC_PATTERN = Pattern.compile( "(\\d+)(\\.(\\d+))?" );

	/** Pattern for a Java version. */
	public static final Pattern VERSION_PATTERN = Pattern.compile( "(\\d+)(\\.(\\d+))?(\\.(\\d+))?(?:\\.\\d+)?(_(\\d+))?(-(\\w+))?" );

	/** Pattern for a Java VM version. */
	public static final Pattern VM_VERSION_PATTERN = Pattern.compile( "(\\d+)(\\.(\\d+))?(\\.(\\d+))?(?:\\.\\d+)?(_(\\d+))?(-(\\D\\w*))?((?:-|\\+)(\\d+))?(-(.)*)?" );


	/** The internal representation of an unset digit. */
	private static final int INT_NOT_SET = Integer.MIN_VALUE / 2;


	/** Vendor part. */
	private final String vendor;

	/** Specification version part. */
	private final int[] spec;

	/** Version part. */
	private final int[] version;

	/** Version append part. */
	private final String versionStringApp;


	/** VM version part. */
	private final int[] vmVersion;

	/** VM version append part. */
	private final String vmVersionStringApp;

	/** VM version integer append part. */
	private final int vmVersionIntApp;


	/** The VM name (null means unknown). */
	private final String vmName;


	/**
	 * Creates the internal representation of the current Java.
	 */
	private JavaVersion()
	{
		// Only reached through the static field current, so this runs during class initialisation.
		// A property that does not match its pattern throws IllegalArgumentException there, and
		// JavaVersion then fails to load with ExceptionInInitializerError.
		this( System.getProperty( "java.vendor" ),
	    		System.getProperty( "java.specification.version" ),
	    		System.getProperty( "java.version" ),
	    		System.getProperty( "java.vm.version" ),
	    		System.getProperty( "java.vm.name" ) );
	}

	/**
	 * Creates the internal representation of the Java version with the specified
	 * characteristics.
	 *
	 * @param vendor
	 *            the vendor part of the version (never <code>null</code> -
	 *            unknown is not supported here)
	 * @param specification
	 *            the specification version part of the version (never
	 *            <code>null</code> - unknown is not supported here)
	 * @param version
	 *            the version part of the version (never <code>null</code> -
	 *            unknown is not supported here)
	 * @param vmVersion
	 *            the VM version part of the version (never <code>null</code> -
	 *            unknown is not supported here)
	 * @param vmName
	 *            the VM name part of the version (never <code>null</code> -
	 *            unknown is not supported here)
	 */
	public JavaVersion( String vendor, String specification, String version, String vmVersion, String vmName )
	{
		ArgChecks.notNull( vendor, "vendor" );
		ArgChecks.notNull( specification, "specification" );
		ArgChecks.notNull( version, "version" );
		ArgChecks.notNull( vmVersion, "vmVersion" );
		ArgChecks.notNull( vmName, "vmName" );

		this.vendor = vendor;
		// Each parse step throws IllegalArgumentException for text its pattern does not fully
		// match. Integer.parseInt throws NumberFormatException for a digit run beyond int range.
		this.spec = parseSpec( specification );
		Pair<int[], String> pair = parseVersion( version );
		this.version = pair.getFirst();
		this.versionStringApp = pair.getSecond();
		Triple<int[], String, Integer> triple = parseVmVersion( vmVersion );
		this.vmVersion = triple.getFirst();
		this.vmVersionStringApp = triple.getSecond();
		this.vmVersionIntApp = triple.getThird();
		this.vmName = vmName;
	}


	/**
	 * Tries to parse the specified string as a specification version.
	 *
	 * @param specification
	 *            a specification version string (such as {@link System#getProperty(String)}
	 *            <code>java.specification.version</code> returns)
	 * @return an array consisting of the major and minor parts of specification
	 *         version
	 */
	private int[] parseSpec( String specification )
	{
		// Always two slots, so every spec array has length 2. '1.8' gives {1, 8}; '11' gives {11,
		// INT_NOT_SET}.
		int[] ret = new int[ 2 ];

		Matcher matcher = SPEC_PATTERN.matcher( specification );
		if ( !matcher.matches() )
		{
			String msg = "The specification version '%s' does not have a legal format!";
			msg = String.format( msg, specification );
			throw new IllegalArgumentException( msg );
		}
		if ( StringTools.hasValue( matcher.group( 1 ) ) )
		{
			ret[ 0 ] = Integer.parseInt( matcher.group( 1 ) );
		}
		else
		{
			ret[ 0 ] = INT_NOT_SET;
		}
		// Group 2 is the optional '.minor' part and group 3 holds its digits.
		if ( StringTools.hasValue( matcher.group( 2 ) ) )
		{
			ret[ 1 ] = Integer.parseInt( matcher.group( 3 ) );
		}
		else
		{
			ret[ 1 ] = INT_NOT_SET;
		}

		return ret;
	}

	/**
	 * Compares the specification versions' digits.
	 *
	 * @param intValues
	 *            the specification versions' digits (never <code>null</code> and
	 *            never has a length of less than 2)
	 * @return less than zero if this specification version is lower than the
	 *         specified version, zero if they are the same or greater than zero
	 *         otherwise
	 */
	private int compareSpecTo( int[] intValues )
	{
		// fails if values are not well-formed
		int ret = 0;
		for ( int i = 0; intValues.length > i; i++ )
		{
			// Unset digits hold Integer.MIN_VALUE / 2, so a missing digit sorts below any set one
			// while the subtraction stays in int range for small digits. For '11' against '11.0',
			// INT_NOT_SET - 0 is negative, so '11' is lower.
			ret = spec[ i ] - intValues[ i ];
			if ( 0 != ret )
			{
				break;
			}
		}
		return ret;
	}

	/**
	 * Tries to parse the specified string as a version.
	 *
	 * @param version
	 *            a version string (such as {@link System#getProperty(String)}
	 *            <code>java.version</code> returns)
	 * @return a pair of an array consisting of the major, minor, patch and update
	 *         parts of the version and the append part of the version if applicable
	 */
	private Pair<int[], String> parseVersion( String version )
	{
		// The slots are major, minor, patch and update. '1.8.0_202' gives {1, 8, 0, 202} with no
		// append; '11-ea' gives {11, unset, unset, unset} with append 'ea'. The pattern has no
		// '+', so a string such as '11.0.2+9' is rejected.
		int[] numbers = new int[ 4 ];

		Matcher matcher = VERSION_PATTERN.matcher( version );
		if ( !matcher.matches() )
		{
			String msg = "The version '%s' does not have a legal format!";
			msg = String.format( msg, version );
			throw new IllegalArgumentException( msg );
		}
		if ( StringTools.hasValue( matcher.group( 1 ) ) )
		{
			numbers[ 0 ] = Integer.parseInt( matcher.group( 1 ) );
		}
		else
		{
			numbers[ 0 ] = INT_NOT_SET;
		}
		// Group 2 * i is the optional separator group and 2 * i + 1 its digits: minor is 2/3,
		// patch 4/5, update 6/7.
		for ( int i = 1; 3 >= i; i++ )
		{
			if ( StringTools.hasValue( matcher.group( 2 * i ) ) )
			{
				numbers[ i ] = Integer.parseInt( matcher.group( 2 * i + 1 ) );
			}
			else
			{
				numbers[ i ] = INT_NOT_SET;
			}
		}
		String appendix = matcher.group( 9 );

		return Pair.pair( numbers, appendix );
	}

	/**
	 * Compares the versions' digits and string part.
	 *
	 * @param intValues
	 *            the versions' digits (never <code>null</code> and never has a
	 *            length of less than 2)
	 * @param appendix
	 *            the versions' string part (may be <code>null</code>)
	 * @return less than zero if this version is lower than the specified version,
	 *         zero if they are the same or greater than zero otherwise
	 */
	private int compareVersionTo( int[] intValues, String appendix )
	{
		int ret = 0;
		// fails if values are not well-formed
		for ( int i = 0; intValues.length > i; i++ )
		{
			ret = version[ i ] - intValues[ i ];
			if ( 0 != ret )
			{
				break;
			}
		}
		String myApp = versionStringApp;
		if ( 0 == ret )
		{
			// a final release (no append) is greater than any early access
			if ( null == myApp )
			{
				ret = null == appendix ? 0 : 1;
			}
			else
			{
				// Two appends compare as plain case-sensitive strings, not numerically.
				ret = null == appendix ? -1 : myApp.compareTo( appendix );
			}
		}

		return ret;
	}

	/**
	 * Tries to parse the specified string as a VM version.
	 *
	 * @param vmVersion
	 *            a VM version string (such as {@link System#getProperty(String)}
	 *            <code>java.vm.version</code> returns)
	 * @return a triple of an array consisting of the major, minor, patch and
	 *         update parts of the VM version, the append part of the VM version
	 *         and the integer append part of the VM version if applicable
	 */
	private Triple<int[], String, Integer> parseVmVersion( String vmVersion )
	{
		// '11.0.2+9-LTS' gives {11, 0, 2, unset} with no string append and integer append 9. The
		// trailing '-LTS' lands in group 12 and is dropped, so it takes no part in comparison or
		// equality. '25.202-b08' gives {25, 202, unset, unset} with string append 'b08'.
		int[] numbers = new int[ 4 ];

		Matcher matcher = VM_VERSION_PATTERN.matcher( vmVersion );
		if ( !matcher.matches() )
		{
			String msg = "The VM version '%s' does not have a legal format!";
			msg = String.format( msg, vmVersion );
			throw new IllegalArgumentException( msg );
		}
		if ( StringTools.hasValue( matcher.group( 1 ) ) )
		{
			numbers[ 0 ] = Integer.parseInt( matcher.group( 1 ) );
		}
		else
		{
			numbers[ 0 ] = INT_NOT_SET;
		}
		for ( int i = 1; 3 >= i; i++ )
		{
			if ( StringTools.hasValue( matcher.group( 2 * i ) ) )
			{
				numbers[ i ] = Integer.parseInt( matcher.group( 2 * i + 1 ) );
			}
			else
			{
				numbers[ i ] = INT_NOT_SET;
			}
		}
		// Group 9 must start with a non-digit, so a '-' followed only by digits is read as the
		// integer append in group 11 instead.
		String appendix = matcher.group( 9 );
		int intAppendix = INT_NOT_SET;
		if ( StringTools.hasValue( matcher.group( 10 ) ) )
		{
			intAppendix = Integer.parseInt( matcher.group( 11 ) );
		}

		return new Triple<>( numbers, appendix, intAppendix );
	}

	/**
	 * Compares the VM versions' digits and string and integer parts.
	 *
	 * @param intValues
	 *            the VM versions' digits (never <code>null</code> and never has
	 *            a length of less than 4)
	 * @param strApp
	 *            the VM versions' string part (may be <code>null</code>)
	 * @param intApp
	 *            the VM versions's integer part
	 * @return less than zero if this VM version is lower than the specified
	 *         version, zero if they are the same or greater than zero otherwise
	 */
	private int compareVmVersionTo( int[] intValues, String strApp, int intApp )
	{
		int ret = 0;
		// fails if values are not well-formed
		for ( int i = 0; intValues.length > i; i++ )
		{
			ret = vmVersion[ i ] - intValues[ i ];
			if ( 0 != ret )
			{
				break;
			}
		}

		String myApp = vmVersionStringApp;
		if ( 0 == ret )
		{
			// note, that a string append of null is lower than any present string append
			if ( null == myApp )
			{
				ret = null == strApp ? 0 : -1;
			}
			else
			{
				ret = null == strApp ? 1 : myApp.compareTo( strApp );
			}
		}

		if ( 0 == ret )
		{
			// An unset integer append is INT_NOT_SET and so sorts below any parsed one: '11.0.2+9'
			// is greater than '11.0.2'.
			ret = vmVersionIntApp - intApp;
		}

		return ret;
	}

	/**
	 * Determines whether this version represents a final release
	 * (versus an early access release ("ea")).
	 *
	 * @return if this version represents a final release
	 */
	public boolean isFCS()
	{
		return null == versionStringApp;
	}

	/**
	 * Determines if the vendor of this Java version is exactly the same as the
	 * specified vendor.
	 *
	 * @param vendor
	 *            the vendor to check (may be <code>null</code>)
	 * @return <code>true</code> if this Java version is from the vendor
	 */
	public boolean isVendor( String vendor )
	{
		return this.vendor.equals( vendor );
	}

	/**
	 * Determines if the specification version of this Java version is exactly the
	 * specified specification version.
	 *
	 * @param specification
	 *            the specification version to check
	 * @return <code>true</code> if this Java version is of a certain
	 *         specification version, <code>false</code> otherwise
	 */
	public boolean isSpecificationVersion( String specification )
	{
		ArgChecks.notBlank( specification, "specification" );

		int[] parseSpec = parseSpec( specification );
		// Both arrays always have length 2, so equality rests on the digits alone. Unset differs
		// from 0, so '11' does not match '11.0'.
		boolean ret = spec.length == parseSpec.length;
		ret &= 0 == this.compareSpecTo( parseSpec );

		return ret;
	}

	/**
	 * Determines if the specification version of this Java version has at least
	 * the specified minimum specification version.
	 *
	 * @param minimumSpec
	 *            the specification version to check
	 * @return <code>true</code> if this Java version has at least the specified
	 *         specification version, <code>false</code> otherwise
	 */
	public boolean satisfiesMinimumSpecification( String minimumSpec )
	{
		ArgChecks.notBlank( minimumSpec, "minimumSpec" );

		int[] parseSpec = parseSpec( minimumSpec );
		// '11' satisfies the minimum '1.8' because 11 - 1 is already positive.
		return 0 <= this.compareSpecTo( parseSpec );
	}

	/**
	 * Determines if the version of this Java version has at least the specified
	 * minimum version.
	 *
	 * @param minimumVersion
	 *            the version to check
	 * @return <code>true</code> if this Java version has at least the specified
	 *         version, <code>false</code> otherwise
	 */
	public boolean satisfiesMinimumVersion( String minimumVersion )
	{
		ArgChecks.notBlank( minimumVersion, "minimumVersion" );

		Pair<int[], String> pair = parseVersion( minimumVersion );
		return 0 <= compareVersionTo( pair.getFirst(), pair.getSecond() );
	}

	/**
	 * Determines if the version of this Java version satisfies the specified
	 * version. If a specific update is set for the specified version, the version
	 * of this Java version must match it exactly. If no append is set, all appends
	 * are accepted. If a specific append is set, the version of this Java version
	 * must match it exactly as well unless this Java version has no append.
	 *
	 * @param versionString
	 *            the version to check for
	 * @return <code>true</code> if this Java version matches the given criteria,
	 *         <code>false</code> otherwise
	 */
	public boolean satisfiesVersion( String versionString )
	{
		ArgChecks.notBlank( versionString, "versionString" );

		Pair<int[], String> pair = parseVersion( versionString );
		boolean ret = true;
		// Digits are checked only up to the first unset one in the argument, so '1.8' matches any
		// 1.8.x. Digits after a gap are not looked at: in '1.8_202' the missing patch stops the
		// loop before the update.
		for ( int i = 0; pair.getFirst().length > i && ret; ++i )
		{
			if ( INT_NOT_SET != pair.getFirst()[i] )
			{
				ret &= this.version[i] == pair.getFirst()[i];
			}
			else
			{
				break;
			}
		}
		if ( ret && null != pair.getSecond() )
		{
			// An append in the argument is met by the same append or by no append at all, so a
			// final release matches '1.8.0-ea'.
			ret = null == this.versionStringApp || this.versionStringApp.equals( pair.getSecond() );
		}
		return ret;
	}

	/**
	 * Determines if the version of this Java version is in the specified range of
	 * min|max version (inclusive).
	 *
	 * @param minimumVersion
	 *            the minimum version for the checked range
	 * @param maximumVersion
	 *            the maximum version for the checked range.
	 * @return <code>true</code> if this Java version is in the specified range,
	 *         <code>false</code> otherwise
	 */
	public boolean satisfiesRange( String minimumVersion, String maximumVersion )
	{
		ArgChecks.notBlank( minimumVersion, "minimumVersion" );
		ArgChecks.notBlank( maximumVersion, "maximumVersion" );

		Pair<int[], String> minPair = parseVersion( minimumVersion );
		Pair<int[], String> maxPair = parseVersion( maximumVersion );
		// Both ends are inclusive under compareVersionTo's order, where an early access sorts
		// below its final release. So '11-ea' falls outside the range '11' to '12'.
		return 0 <= compareVersionTo( minPair.getFirst(), minPair.getSecond() ) &&
				0 >= compareVersionTo( maxPair.getFirst(), maxPair.getSecond() );
	}

	/**
	 * Determines if the VM version of this Java version has at least the specified
	 * minimum VM version.
	 *
	 * @param minimumVmVersion
	 *            the VM version to check
	 * @return <code>true</code> if this Java version has at least the specified
	 *         VM version, <code>false</code> otherwise
	 */
	public boolean satisfiesMinimumVmVersion( String minimumVmVersion )
	{
		ArgChecks.notBlank( minimumVmVersion, "minimumVmVersion" );

		Triple<int[], String, Integer> triple = parseVmVersion( minimumVmVersion );
		return 0 <= compareVmVersionTo( triple.getFirst(), triple.getSecond(), triple.getThird() );
	}


	/**
	 * If the VM name is unknown, then <code>false</code> will be returned.
	 *
	 * @param content
	 *            VM name must contain this string to return <code>true</code>
	 * @return <code>true</code> if this VM matches the specified characteristic,
	 *         <code>false</code> if not
	 */
	public boolean vmNameContains( String content )
	{
		// String.contains throws NullPointerException for a null content.
		return ( null != vmName ) ? vmName.contains( content ) : false;
	}


	/**
	 * Orders by specification, then version, then VM version, then VM name. The vendor takes no
	 * part here while equals compares it, so two versions differing only in vendor compare as 0
	 * yet are not equal.
	 */
	@Override
	public int compareTo( JavaVersion otherVersion )
	{
		// this version is greater than a null version
		int ret = null != otherVersion ? 0 : 1;
		if ( 0 == ret )
		{
			ret = compareSpecTo( otherVersion.spec );
		}
		if ( 0 == ret )
		{
			ret = compareVersionTo( otherVersion.version, otherVersion.versionStringApp );
		}
		if ( 0 == ret )
		{
			ret = compareVmVersionTo( otherVersion.vmVersion,
					otherVersion.vmVersionStringApp, otherVersion.vmVersionIntApp );
		}
		if ( 0 == ret )
		{
			if ( null != vmName )
			{
				ret = vmName.compareTo( otherVersion.vmName );
			}
			else
			{
				ret = null != otherVersion.vmName
						// a missing VM name is lower than any present name
						? -1
						// if neither has a VM name, it is the same
						: 0;
			}
		}

		return ret;
	}

	/**
	 * Compares this Java version to the specified object.
	 *
	 * @param obj
	 *            the object to check for equality
	 * @return whether this Java version is of the same content as the specified one
	 */
	@Override
	public boolean equals( Object obj )
	{
		if ( !( obj instanceof JavaVersion ) )
		{
			return false;
		}
		JavaVersion other = (JavaVersion) obj;
		// Strings are matched null-safely: both are null, or this value equals the other.
		return vendor.equals( other.vendor ) &&
				Arrays.equals( spec, other.spec ) &&
				Arrays.equals( version, other.version ) &&
				( ( this.versionStringApp == other.versionStringApp ) ||
								( null != this.versionStringApp &&
										this.versionStringApp.equals( other.versionStringApp ) ) ) &&
				Arrays.equals( vmVersion, other.vmVersion ) &&
				( ( this.vmVersionStringApp == other.vmVersionStringApp ) ||
								( null != this.vmVersionStringApp &&
										this.vmVersionStringApp.equals( other.vmVersionStringApp ) ) ) &&
				this.vmVersionIntApp == other.vmVersionIntApp &&
				( ( this.vmName == other.vmName ) ||
								( null != vmName &&
										this.vmName.equals( other.vmName ) ) );
	}

	@Override
	public int hashCode()
	{
		// Feeds the same fields that equals compares; keep the two lists in step.
		HashCalc hash = new HashCalc( this.getClass() );
		hash.feed( vendor );
		hash.feed( spec );
		hash.feed( version );
		hash.feed( versionStringApp );
		hash.feed( vmVersion );
		hash.feed( vmVersionStringApp );
		hash.feed( vmVersionIntApp );
		hash.feed( vmName );
		return hash.hashCode();
	}

	@Override
	public String toString()
	{
		StringBuilder ret = new StringBuilder();
		ret.append( "Java (vendor '" ).append( this.vendor );
		if ( null != vmName && 0 < vmName.length() )
		{
			ret.append( "', VM name '" ).append( vmName );
		}
		ret.append( "', specification '" ).append( this.spec[ 0 ] );
		for ( int i = 1; spec.length > i; i++ )
		{
			if ( INT_NOT_SET < spec[ i ] )
			{
				ret.append( "." ).append( spec[ i ] );
			}
		}
		ret.append( "', version '" ).append( this.version[ 0 ] );
		// The last slot is the update and is printed with '_' after the loop, so '1.8.0_202'
		// prints as given. Unset slots are left out.
		for ( int i = 1; version.length - 1 > i; i++ )
		{
			if ( INT_NOT_SET < version[ i ] )
			{
				ret.append( "." ).append( version[ i ] );
			}
		}
		if ( INT_NOT_SET < version[ version.length - 1 ] )
		{
			ret.append( "_" ).append( version[ version.length - 1 ] );
		}
		if ( null != versionStringApp )
		{
			ret.append( "-" ).append( versionStringApp );
		}
		ret.append( "' and VM version '" ).append( this.vmVersion[ 0 ] );
		for ( int i = 1; vmVersion.length - 1 > i; i++ )
		{
			if ( INT_NOT_SET < vmVersion[ i ] )
			{
				ret.append( "." ).append( vmVersion[ i ] );
			}
		}
		if ( INT_NOT_SET < vmVersion[ vmVersion.length - 1 ] )
		{
			ret.append( "_" ).append( vmVersion[ vmVersion.length - 1 ] );
		}
		if ( null != vmVersionStringApp )
		{
			ret.append( "-" ).append( vmVersionStringApp );
		}
		// The integer append is always printed after '-', so '11.0.2+9' prints as '11.0.2-9'.
		if ( INT_NOT_SET < vmVersionIntApp )
		{
			ret.append( "-" ).append( vmVersionIntApp );
		}
		ret.append( "')" );
		return ret.toString();
	}


	/**
	 * Access to the internal representation of the current Java.
	 *
	 * @return the current Java version
	 */
	public static JavaVersion getCurrent()
	{
		// Built once during class initialisation, so later changes to the system properties are
		// not seen. The field must stay declared after the pattern fields: static initialisers run
		// in textual order, and the constructor needs the patterns already set.
		return current;
	}

	/** The current Java version. */
	private static final JavaVersion current = new JavaVersion();
}
