package de.bellero.ilm.util;

/**
 * A data source of the service failed.
 */
public class DataSourceException extends IlmException
{
	private static final long serialVersionUID = 1L;

	public DataSourceException()
	{
		super();
	}

	/**
	 * @param dse
	 *            the failure of the data source
	 */
	public DataSourceException( de.bellero.adept2.util.DataSourceException dse )
	{
		super( dse.getMessage(), dse );
	}
}
