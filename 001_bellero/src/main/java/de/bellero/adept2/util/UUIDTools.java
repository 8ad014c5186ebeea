package de.bellero.adept2.util;

import java.util.UUID;

/**
 * Creation of UUIDs.
 */
public final class UUIDTools
{
	private UUIDTools()
	{
	}

	/**
	 * @return a new random (type 4) UUID
	 */
	public static UUID createRandomUUID()
	{
		return UUID.randomUUID();
	}
}
