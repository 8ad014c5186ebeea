/*
 * Checks the configuration manager from start to finish. Two properties files of the same name, in
 * two configuration directories, are merged into a root configuration, and a described component
 * is then configured from the subsets C, D and E of it. The component's description gives a
 * default that refers to another key, a required key and a validator, and the three subsets test
 * each of these in turn. The properties map handed to the property provider serves as the start
 * parameters: it names the directories and the data directory variable.
 */
package de.bellero.adept2.base.registry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.ConfigurationPropertyProvider;
import de.bellero.adept2.base.configuration.ConfigurationValidator;
import de.bellero.adept2.base.configuration.Property;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.configuration2.Configuration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UrlConfigurationManagerTest
{
	/** Rejects a negative size. */
	public static class SizeValidator extends ConfigurationValidator
	{
		@Override
		protected void validate( Configuration configuration ) throws ConfigurationException
		{
			// Zero is accepted; only a value below zero, such as D.Size = -1, is refused, and the
			// test expects the message to quote 'Size'.
			if ( configuration.getInt( "Size" ) < 0 )
			{
				rebukeIllegalValue( configuration, "Size", "it must not be negative" );
			}
		}
	}

	/**
	 * Size defaults to a variable that points at confVar.Size, which the second file sets to 7, so
	 * a subset without Size gets 7. Name has no default and must be present.
	 */
	@ConfigurationDescription(properties = {
			@Property(name = "Size", type = Property.Type.INT, defaultValue = "${arflow:confVar.Size}"),
			@Property(name = "Name", isRequired = true) }, validator = SizeValidator.class)
	static class Component
	{
	}

	@Test
	void loadsDefaultsChecksAndResolvesTheConfiguration( @TempDir Path tmp ) throws Exception
	{
		Path first = Files.createDirectories( tmp.resolve( "first" ) );
		Path second = Files.createDirectories( tmp.resolve( "second" ) );
		// Both directories hold a file named a.properties, so the key Shared appears in both files
		// and has to be resolved by directory order.
		Files.writeString( first.resolve( "a.properties" ), "Shared = first\nC.Name = c\n" );
		Files.writeString( second.resolve( "a.properties" ),
				"Shared = second\nconfVar.Size = 7\nData = ${arflow:arflow.datadir}/files\nD.Size = -1\nD.Name = d\n" );
		Map<String, String> properties = new HashMap<>();
		// The two directories, joined by the platform path separator, form the search path with
		// first ahead of second.
		properties.put( "arflow.confdir", first + File.pathSeparator + second );
		properties.put( "arflow.datadir", tmp.resolve( "data" ).toString() );
		UrlConfigurationManager confMgr = new UrlConfigurationManager( new ConfigurationPropertyProvider( properties ) );
		Configuration root = confMgr.getRootConfiguration();

		// the directory given first wins; variables come from the start parameters
		assertEquals( "first", root.getString( "Shared" ) );
		// Data refers to arflow.datadir, which no file defines; it comes from the properties map,
		// so the expected value is the temporary data directory followed by /files.
		assertEquals( tmp.resolve( "data" ) + "/files", root.getString( "Data" ) );

		// a missing key gets its default, here a variable resolved from another key
		Configuration c = root.subset( "C" );
		// configure writes the missing Size into c itself, which is why c.getInt afterwards
		// returns the default of 7 instead of failing.
		confMgr.configure( Component.class, c );
		assertEquals( 7, c.getInt( "Size" ) );

		// the validator runs
		ConfigurationException invalid = assertThrows( ConfigurationException.class,
				() -> confMgr.configure( Component.class, root.subset( "D" ) ) );
		// Subset D has Size -1 and a Name, so only the validator can be the reason for the
		// exception.
		assertTrue( invalid.getMessage().contains( "'Size'" ), invalid.getMessage() );

		// a missing required key is reported by name
		ConfigurationException missing = assertThrows( ConfigurationException.class,
				() -> confMgr.configure( Component.class, root.subset( "E" ) ) );
		// Subset E has no keys in either file, so Name is missing, while Size gets its default of
		// 7 and passes the validator.
		assertTrue( missing.getMessage().contains( "'Name'" ), missing.getMessage() );
	}
}
