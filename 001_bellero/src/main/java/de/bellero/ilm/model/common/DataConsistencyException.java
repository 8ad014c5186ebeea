package de.bellero.ilm.model.common;

import de.bellero.ilm.util.IlmException;

/**
 * The data of the service are not consistent.
 */
public class DataConsistencyException extends IlmException
{
	private static final long serialVersionUID = 1L;

	public DataConsistencyException()
	{
		super();
	}

	/**
	 * @param dce
	 *            the inconsistency found by the service
	 */
	public DataConsistencyException( de.bellero.adept2.model.common.DataConsistencyException dce )
	{
		super( dce.getMessage(), dce );
	}
}
