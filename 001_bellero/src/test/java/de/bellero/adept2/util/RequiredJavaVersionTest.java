package de.bellero.adept2.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.util.types.Pair;

import org.junit.jupiter.api.Test;

class RequiredJavaVersionTest
{
	@Test
	void thisJvmIsNotRefused()
	{
		JavaVersion current = JavaVersion.getCurrent();
		assertTrue( current.satisfiesMinimumSpecification( "1.8" ) );
		// A refused JVM gives TRUE as the first element, so the running JVM passes whether the
		// result is FALSE or null.
		assertNotEquals( Boolean.TRUE, RequiredJavaVersion.checkJavaProduct( "Server" ).getFirst() );
		assertTrue( new JavaVersion( "Eclipse Adoptium", "17", "17.0.4.1", "17.0.4.1+1", "OpenJDK 64-Bit Server VM" ).satisfiesMinimumVersion( "17.0.4" ) );
	}

	@Test
	void tooOldUpdateIsRefused()
	{
		JavaVersion old = new JavaVersion( "Oracle Corporation", "1.8", "1.8.0_191", "25.191-b12", "Java HotSpot(TM) 64-Bit Server VM" );
		assertTrue( old.compareTo( new JavaVersion( "Oracle Corporation", "1.8", "1.8.0_202", "25.202-b08", "x" ) ) < 0 );
		// The product name is the last argument and shows up in the message as "The BelleRo
		// Server"; the three nulls are passed through unused by this check.
		Pair<Boolean, String> result = RequiredJavaVersion.checkJava( old, null, null, null, "Server" );
		assertEquals( Boolean.TRUE, result.getFirst() );
		assertEquals( "The BelleRo Server requires at least Java 1.8.0_202 to run, but was started with " + old +
				"! Shutting down.", result.getSecond() );

		JavaVersion ancient = new JavaVersion( "Acme", "1.7", "1.7.0_80", "24.80-b11", "Acme VM" );
		assertEquals( Boolean.TRUE, RequiredJavaVersion.checkJava( ancient, null, null, null, null ).getFirst() );
	}
}
