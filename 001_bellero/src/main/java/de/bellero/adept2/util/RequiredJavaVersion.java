package de.bellero.adept2.util;

import de.bellero.adept2.util.i18n.Utf8ResourceBundleControl;
import de.bellero.adept2.util.types.Pair;

import java.util.ResourceBundle;

/**
 * This class specifies this application's required Java versions and provides
 * methods to conveniently oversee Java and start-up.
 */
public final class RequiredJavaVersion
{
	/**
	 * The specific and required Java versions as
	 * {@link #checkJava(JavaVersion, String, String, String, String)} needs them.
	 * <br>
	 * An <code>O(n)</code> complexity is acceptable as <code>n</code> is small here.
	 */
	private static final String[][] versions =
	{
	// {vendor, spec, version, vmVersion}
	{ "Oracle Corporation", "1.8", "1.8.0_202", null },
			{ "IBM Corporation", "1.8", "1.8.0_144", "2.9" },
			{ "Oracle Corporation", "11", "11", null }
	};

	/** The minimum specification version, at least Java 8. */
	private static final String minimumSpecification = "1.8";


	/**
	 * This class merely provides the static access to the methods provided.
	 */
	private RequiredJavaVersion()
	{}


	/**
	 * Checks that the currently running Java matches one of the vendor versions
	 * whitelisted by the company, taking the specified product name into account
	 * in any error or warning messages.
	 *
	 * @param productName
	 *                    the name of the product in which's name the message is
	 *                    generated (may be <code>null</code>)
	 * @return whether to stop
	 */
	public static Pair<Boolean, String> checkJavaProduct(String productName)
	{
		return checkJava(
				null,
				null,
				null,
				productName );
	}


	/**
	 * Checks that the currently running Java matches one of the vendor versions
	 * whitelisted by the company and generates warning and error messages with the
	 * given texts according to the format expectations of
	 * {@link String#format(String, Object...)}. Failing messages are treated a
	 * bit more lenient; they are accepted if no whitelisted Java is found in any
	 * special version and meets the specification version.
	 *
	 * @param preformattedFailMsg
	 *                              a pre-formatted (using {@link String#format(String, Object...)})
	 *                                error message for failures (may be
	 *                                <code>null</code>)
	 * @param preformattedWarnMsg
	 *                              a pre-formatted (using {@link String#format(String, Object...)})
	 *                                error message for specification-only matching
	 *                                (may be <code>null</code>)
	 * @return whether to stop
	 */
	public static Pair<Boolean, String> checkJavaMessage(String preformattedFailMsg, String preformattedWarnMsg)
	{
		return checkJava(
				preformattedFailMsg,
				preformattedWarnMsg,
				null,
				null );
	}

	/**
	 * Checks that the currently running Java matches one of the vendor versions
	 * whitelisted by the company and generates warning and error messages with the
	 * given texts according to the format expectations of
	 * {@link String#format(String, Object...)}. It also checks, if the current Java
	 * is early access (i.e<code>-XXea</code>), or full release access.
	 * Failing messages are treated a bit more lenient; they are accepted if no
	 * whitelisted Java is found in any special version and meets the specification
	 * version.
	 *
	 * @param preformattedFailMsg
	 *                              a pre-formatted (using {@link String#format(String, Object...)})
	 *                                error message for failures (may be
	 *                                <code>null</code>)
	 * @param preformattedWarnMsg
	 *                              a pre-formatted (using {@link String#format(String, Object...)})
	 *                                error message for specification-only matching
	 *                                (may be <code>null</code>)
	 * @param preformattedFcsMsg
	 *                              a pre-formatted (using {@link String#format(String, Object...)})
	 *                                error message for a non FCS Java (may be
	 *                                <code>null</code>)
	 * @return whether to stop
	 */
	public static Pair<Boolean, String> checkJavaMessage(String preformattedFailMsg, String preformattedWarnMsg,
			String preformattedFcsMsg)
	{
		return checkJava(
				preformattedFailMsg,
				preformattedWarnMsg,
				preformattedFcsMsg,
				null );
	}


	/**
	 * Checks that the current Java matches one of the vendor versions whitelisted
	 * by the company and generates warning and error messages with the given texts
	 * according to the format expectations of {@link String#format(String, Object...)}.
	 * It also checks, if the current Java is early access (i.e
	 * <code>-XXea</code>), or full release access. Failing messages are treated a
	 * bit more lenient; they are accepted if no whitelisted Java is found in any
	 * special version and meets the specification version.
	 * <br>
	 * Note, that formatted messages may use the following format strings to create
	 * their output:
	 * <ol>
	 * <li><code>%s</code> for the company name,
	 * <li><code>%s</code> for the required Java version (failure messages only),
	 * <li><code>%s</code> for the current Java version.
	 * </ol>
	 *
	 * @param preformattedFailMsg
	 *                              a pre-formatted (using {@link String#format(String, Object...)})
	 *                                error message for failures (may null)
	 * @param preformattedWarnMsg
	 *                              a pre-formatted (using {@link String#format(String, Object...)})
	 *                                error message for specification-only matching
	 *                                (may be null)
	 * @param preformattedFcsMsg
	 *                              a pre-formatted (using {@link String#format(String, Object...)})
	 *                                error message for a non FCS Java (may be null)
	 * @param productName
	 *                              the name of the product in which's name the message is
	 *                                generated (may be <code>null</code>)
	 * @return first element indicates to stop and second indicates the generated
	 *         message.
	 */
	protected static Pair<Boolean, String> checkJava(String preformattedFailMsg, String preformattedWarnMsg,
			String preformattedFcsMsg, String productName)
	{
		return checkJava(
				JavaVersion.getCurrent(),
				preformattedFailMsg,
				preformattedWarnMsg,
				preformattedFcsMsg,
				productName );
	}


	/**
	 * Checks the specified Java version like
	 * {@link #checkJava(String, String, String, String)} does for the current one.
	 */
	static Pair<Boolean, String> checkJava(JavaVersion current, String preformattedFailMsg, String preformattedWarnMsg,
			String preformattedFcsMsg, String productName)
	{
		// The first element of the result has three states: TRUE means stop, FALSE means a
		// warning, and null together with a null message means no objection.
		String msg = null;
		String ret = null;
		Boolean fail = null;

		// go through each version allowed
		boolean known = false;
		// known records only that a listed vendor and specification pair matched, whatever the
		// version. It decides below whether the specification fallback runs.
		outer: for ( String[] version : versions )
		{
			if ( current.isVendor( version[ 0 ] ) &&
					current.isSpecificationVersion( version[ 1 ] ) )
			{
				known = true;
				break outer;
			}
		}
		// prepare utf-8 handling for the bundle
		ResourceBundle bundle;
		String baseName = "GlobalNames";
		// Any version from 9 on meets '1.9' and reads properties bundles as UTF-8 by default;
		// older ones need the explicit control.
		if ( current.satisfiesMinimumVersion( "1.9" ) )
		{
			bundle = ResourceBundle.getBundle( baseName );
		}
		else
		{
			bundle = ResourceBundle.getBundle( baseName, new Utf8ResourceBundleControl() );
		}
		// Throws MissingResourceException if the bundle or the key cannot be found for the default
		// locale.
		String cn = bundle.getString( "CompanyName" );
		if ( preformattedFailMsg == null )
		{
			// The doubled %% survive this first format as single %s for the second one. With
			// product 'P' the text becomes 'The %s P requires at least Java %s ...', which is
			// later filled with company name, required version and current version.
			msg = "The %%s %s requires at least Java %%s to run, but was started with %%s! Shutting down.";
			msg = String.format( msg, ( productName != null ) ? productName : "" );
		}
		else
		{
			msg = preformattedFailMsg;
		}
		// There is no break: every entry with matching vendor and specification is checked, and a
		// later failing entry overwrites an earlier message. An entry whose minimum VM version is
		// met still goes on to the version check.
		for ( String[] version : versions )
		{
			if ( version[ 3 ] != null &&
					current.isVendor( version[ 0 ] ) &&
					current.isSpecificationVersion( version[ 1 ] ) &&
					!current.satisfiesMinimumVmVersion( version[ 3 ] ) )
			{
				// For the entry with VM version '2.9', the required version is reported as
				// '1.8.0_144 [2.9]'.
				ret = String.format( msg, cn, version[ 2 ] + " [" + version[ 3 ] + "]", current );
				fail = true;
			}
			else if ( current.isVendor( version[ 0 ] ) &&
					current.isSpecificationVersion( version[ 1 ] ) &&
					!current.satisfiesMinimumVersion( version[ 2 ] ) )
			{
				ret = String.format( msg, cn, version[ 2 ], current );
				fail = true;
			}

		}
		// Reached only when no listed vendor and specification pair matched; a known Java that
		// passed its checks skips this.
		if ( null == fail && !known )
		{
			if ( !current.satisfiesMinimumSpecification( minimumSpecification ) )
			{
				msg = "The current %s does not meet the minimum specification version '%s'!";
				ret = String.format( msg, current, minimumSpecification );
				fail = true;
			}
			else
			{
				if ( preformattedWarnMsg == null )
				{
					msg = "The %s %s was started with %s. This Java version is untested, so use it at your own risk!";
					ret = String.format( msg, cn, ( productName != null ) ? productName : "", current );
					fail = false;
				}
				else
				{
					msg = preformattedWarnMsg;
					// A custom warning is formatted with only the company name and the current
					// version, so it may use at most two %s. A third would throw
					// MissingFormatArgumentException; the same holds for the early access message
					// below.
					ret = String.format( msg, cn, current );
					fail = false;
				}
			}
		}
		// The early access warning is given only when no earlier step set a result.
		if ( null == fail && !current.isFCS() )
		{
			if ( preformattedFcsMsg == null )
			{
				msg = "The %s %s was started with %s. This is an untested early access Java version, so use it at your own risk!";
				ret = String.format( msg, cn, ( productName != null ) ? productName : "", current );
				fail = false;
			}
			else
			{
				msg = preformattedFcsMsg;
				ret = String.format( msg, cn, current );
				fail = false;
			}
		}
		return new Pair<Boolean, String>( fail, ret );
	}

}
