package de.bellero.adept2.model.common;

/**
 * The features a licence may include.
 */
public final class LicenceConstants
{
	private LicenceConstants()
	{
	}

	/**
	 * @return whether the licence includes the feature among its additional features
	 */
	public static boolean isLicensed( String feature, LicenceInformation licence )
	{
		String[] features = licence.getAdditionalFeatures();
		if ( feature == null || features == null )
		{
			return false;
		}
		for ( String f : features )
		{
			if ( feature.equals( f ) )
			{
				return true;
			}
		}
		return false;
	}
}
