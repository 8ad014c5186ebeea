/*
 * Lists the supported database systems, pairing each with the product name that identifies it and
 * the fully qualified class name of its access provider, and maps a product name reported by a
 * JDBC driver back to one of these constants by substring match.
 */
package de.bellero.adept2.base.dbaccess;

import de.bellero.adept2.util.ArgChecks;

/**
 * Types of database management systems (DBMS) for which access is provided.
 * For each type, the full name of the provider class is available as well as the default name of the product.
 */
public enum DatabaseName {

	/**
	 * Declaration order is the search order of getDatabaseNameForProductName, so a product name
	 * containing several of these names resolves to the earliest constant.
	 */
	DERBY("Derby", "de.bellero.adept2.base.dbaccess.providers.DerbyAccessProvider"),
	DB2("DB2", "de.bellero.adept2.base.dbaccess.providers.DB2AccessProvider"),
	ORACLE("Oracle", "de.bellero.adept2.base.dbaccess.providers.OracleAccessProvider"),
	SQL_SERVER("SQL Server","de.bellero.adept2.base.dbaccess.providers.SQLServerAccessProvider"),
	AZURE("Azure", "de.bellero.adept2.base.dbaccess.providers.AzureSQLAccessProvider"),
	POSTGRES("PostgreSQL", "de.bellero.adept2.base.dbaccess.providers.PostgreSQLAccessProvider"),

	HSQL("HSQL","de.bellero.adept2.base.dbaccess.providers.HsqldbAccessProvider"),
	H2("H2","de.bellero.adept2.base.dbaccess.providers.H2AccessProvider"),
	MY_SQL("MySQL", "de.bellero.adept2.base.dbaccess.providers.MySQLAccessProvider"),
	CACHE("Cache", "de.bellero.adept2.base.dbaccess.providers.CacheAccessProvider");
		
	public String getProductName() {
		return productName;
	}

	public String getProviderClass() {
		return providerClass;
	}

	private final String productName;
	
	private final String providerClass;
	
	private DatabaseName(String productName, String providerClass) {
		this.productName = productName;
		this.providerClass = providerClass;
	}
	
	/**
	 * Returns the first constant whose product name occurs in the given string; the given string
	 * is checked with ArgChecks.notEmpty first.
	 */
	public static DatabaseName getDatabaseNameForProductName(String productName) {
        ArgChecks.notEmpty(productName, "productName");
        
        for(DatabaseName dbName: DatabaseName.values()) {
            // The match is case-sensitive and partial, so "Apache Derby" yields DERBY.
            if(productName.contains(dbName.getProductName())) {
                return dbName;
            }
        }
        // No constant matched, so callers must handle an unknown product.
        return null;
    }

}
