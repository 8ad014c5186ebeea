-- The table of the global configuration (SQLGlobalConfigurationStorage). A row holds the (serialised) configuration
-- and test configuration of a namespace, an endpoint configuration in it, an operation of that or an activity of
-- that; the names below the row's level are NULL. The IDs come from the sequence GC_ConfID.
CREATE TABLE GC_Configurations (
	ID_ {type BIGINT} NOT NULL PRIMARY KEY,
	namespace {type VARCHAR(255)} NOT NULL,
	ecName {type VARCHAR(255)},
	operationName {type VARCHAR(255)},
	activityName {type VARCHAR(255)},
	configuration {type BLOB},
	testConfiguration {type BLOB}
);
CREATE INDEX GC_Configurations_Names ON GC_Configurations (namespace, ecName, operationName, activityName);
