-- The archive of the data of instances (DbDataManagerArchive): each data element with its latest validated value
-- (isNull_ NULL if it has none) and its newest external value, all values written by activities and all external
-- values. The value columns are those of the data manager's tables.
CREATE TABLE dataElementsArchive (
	instanceID_hi {type BIGINT} NOT NULL,
	instanceID_lo {type BIGINT} NOT NULL,
	dataElementID {type INTEGER} NOT NULL,
	type {type VARCHAR(255)} NOT NULL,
	isNull_ {type BOOLEAN},
	latestBooleanValue {type BOOLEAN},
	latestIntegerValue {type BIGINT},
	latestFloatValue {type DOUBLE},
	latestStringValue {type CLOB},
	latestBLOBValue {type BLOB},
	externalBooleanValue {type BOOLEAN},
	externalIntegerValue {type BIGINT},
	externalFloatValue {type DOUBLE},
	externalStringValue {type CLOB},
	externalBLOBValue {type BLOB},
	PRIMARY KEY (instanceID_hi, instanceID_lo, dataElementID)
);

CREATE TABLE dataValuesArchive (
	instanceID_hi {type BIGINT} NOT NULL,
	instanceID_lo {type BIGINT} NOT NULL,
	dataElementID {type INTEGER} NOT NULL,
	nodeID {type INTEGER} NOT NULL,
	iteration {type INTEGER} NOT NULL,
	createTime {type TIMESTAMP} NOT NULL,
	agent {type BIGINT},
	orgPosition {type BIGINT},
	valid {type BOOLEAN} NOT NULL,
	isNull_ {type BOOLEAN} NOT NULL,
	BooleanValue {type BOOLEAN},
	IntegerValue {type BIGINT},
	FloatValue {type DOUBLE},
	StringValue {type CLOB},
	BLOBValue {type BLOB}
);
CREATE INDEX dataValuesArchive_Element ON dataValuesArchive (instanceID_hi, instanceID_lo, dataElementID);

CREATE TABLE externalDataValuesArchive (
	instanceID_hi {type BIGINT} NOT NULL,
	instanceID_lo {type BIGINT} NOT NULL,
	dataElementID {type INTEGER} NOT NULL,
	createTime {type TIMESTAMP} NOT NULL,
	agent {type BIGINT},
	orgPosition {type BIGINT},
	isNull_ {type BOOLEAN} NOT NULL,
	BooleanValue {type BOOLEAN},
	IntegerValue {type BIGINT},
	FloatValue {type DOUBLE},
	StringValue {type CLOB},
	BLOBValue {type BLOB},
	PRIMARY KEY (instanceID_hi, instanceID_lo, dataElementID, createTime)
);
