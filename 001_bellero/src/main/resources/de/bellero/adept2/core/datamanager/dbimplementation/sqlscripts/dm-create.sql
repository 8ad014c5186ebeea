-- The tables of the data manager (DbDataManager). An instance is keyed by the two halves of its log ID
-- (instanceID_hi/_lo; instanceIDMapping maps the instance ID to it). A value is kept in the five columns
-- BooleanValue, IntegerValue (also dates, in milliseconds), FloatValue, StringValue and BLOBValue; flags compared
-- with 0 (valid) are integers. Rows of a container, savepoint, data element or data container are removed with it.

CREATE TABLE instanceIDMapping (
	instanceID_hi {type BIGINT} NOT NULL,
	instanceID_lo {type BIGINT} NOT NULL,
	instanceLogID_hi {type BIGINT} NOT NULL,
	instanceLogID_lo {type BIGINT} NOT NULL,
	PRIMARY KEY (instanceLogID_hi, instanceLogID_lo)
);
CREATE INDEX instanceIDMapping_ID ON instanceIDMapping (instanceID_hi, instanceID_lo);

-- the data elements of an instance; type is the name of the data type or of the user-defined type
CREATE TABLE dataElements (
	instanceID_hi {type BIGINT} NOT NULL,
	instanceID_lo {type BIGINT} NOT NULL,
	dataElementID {type INTEGER} NOT NULL,
	type {type VARCHAR(255)} NOT NULL,
	PRIMARY KEY (instanceID_hi, instanceID_lo, dataElementID)
);

-- the values written by activities, in savepoints of a node's iteration (savepointName NULL: implicit savepoint)
CREATE TABLE DM_Savepoint (
	ID_ {type BIGINT} NOT NULL PRIMARY KEY,
	instanceID_hi {type BIGINT} NOT NULL,
	instanceID_lo {type BIGINT} NOT NULL,
	nodeID {type INTEGER} NOT NULL,
	iteration {type INTEGER} NOT NULL,
	createTime {type TIMESTAMP} NOT NULL,
	agent {type BIGINT},
	orgPosition {type BIGINT},
	savepointName {type VARCHAR(255)},
	valid {type INTEGER} NOT NULL
);
CREATE INDEX DM_Savepoint_Instance ON DM_Savepoint (instanceID_hi, instanceID_lo, nodeID, iteration);

CREATE TABLE DM_DataValue (
	savepoint_ID {type BIGINT} NOT NULL REFERENCES DM_Savepoint (ID_) ON DELETE CASCADE,
	dataElementID {type INTEGER} NOT NULL,
	isNull_ {type BOOLEAN} NOT NULL,
	BooleanValue {type BOOLEAN},
	IntegerValue {type BIGINT},
	FloatValue {type DOUBLE},
	StringValue {type CLOB},
	BLOBValue {type BLOB},
	PRIMARY KEY (savepoint_ID, dataElementID)
);

CREATE TABLE DM_SessionState (
	savepoint_ID {type BIGINT} NOT NULL PRIMARY KEY REFERENCES DM_Savepoint (ID_) ON DELETE CASCADE,
	sessionState {type BLOB}
);

-- the values written from outside the process; each write adds a row, the newest is the value
CREATE TABLE externalDataValues (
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
	PRIMARY KEY (instanceID_hi, instanceID_lo, dataElementID, createTime),
	FOREIGN KEY (instanceID_hi, instanceID_lo, dataElementID)
		REFERENCES dataElements (instanceID_hi, instanceID_lo, dataElementID) ON DELETE CASCADE
);

-- the stored data container of an instance (instanceId, nodeId, nodeIteration NULL for an instance data container),
-- its parameters (dataType: the code of the data type), user attributes, plug-in data (dataKey NULL: a plug-in
-- without data) and unsaved savepoints with their parameters
CREATE TABLE DM_InstanceDataContainer (
	ID_ {type BIGINT} NOT NULL PRIMARY KEY,
	instanceLogId_hi {type BIGINT} NOT NULL,
	instanceLogId_lo {type BIGINT} NOT NULL,
	instanceId_hi {type BIGINT},
	instanceId_lo {type BIGINT},
	nodeId {type INTEGER},
	nodeIteration {type INTEGER},
	readOnly {type BOOLEAN} NOT NULL,
	isIdc {type BOOLEAN} NOT NULL
);
CREATE INDEX DM_InstanceDataContainer_Log ON DM_InstanceDataContainer (instanceLogId_hi, instanceLogId_lo);

CREATE TABLE DM_IdcParameter (
	idc_ID {type BIGINT} NOT NULL REFERENCES DM_InstanceDataContainer (ID_) ON DELETE CASCADE,
	paramName {type VARCHAR(255)} NOT NULL,
	inputParam {type BOOLEAN} NOT NULL,
	dataType {type INTEGER},
	BooleanValue {type BOOLEAN},
	IntegerValue {type BIGINT},
	FloatValue {type DOUBLE},
	StringValue {type CLOB},
	BLOBValue {type BLOB},
	udtType {type VARCHAR(255)},
	PRIMARY KEY (idc_ID, paramName, inputParam)
);

CREATE TABLE DM_IdcUserAttribute (
	idc_ID {type BIGINT} NOT NULL REFERENCES DM_InstanceDataContainer (ID_) ON DELETE CASCADE,
	uaKey {type VARCHAR(255)} NOT NULL,
	uaValue {type CLOB},
	PRIMARY KEY (idc_ID, uaKey)
);

CREATE TABLE DM_IdcPlugin (
	idc_ID {type BIGINT} NOT NULL REFERENCES DM_InstanceDataContainer (ID_) ON DELETE CASCADE,
	pluginID {type VARCHAR(255)} NOT NULL,
	pluginExtensionPointID {type VARCHAR(255)} NOT NULL,
	dataKey {type VARCHAR(255)},
	dataValue {type CLOB}
);

CREATE TABLE DM_IdcSavepoint (
	ID_ {type BIGINT} NOT NULL PRIMARY KEY,
	idc_ID {type BIGINT} NOT NULL REFERENCES DM_InstanceDataContainer (ID_) ON DELETE CASCADE,
	savepointName {type VARCHAR(255)},
	sessionState {type BLOB}
);

CREATE TABLE DM_IdcSpParameter (
	sp_ID {type BIGINT} NOT NULL REFERENCES DM_IdcSavepoint (ID_) ON DELETE CASCADE,
	paramName {type VARCHAR(255)} NOT NULL,
	dataType {type INTEGER},
	BooleanValue {type BOOLEAN},
	IntegerValue {type BIGINT},
	FloatValue {type DOUBLE},
	StringValue {type CLOB},
	BLOBValue {type BLOB},
	udtType {type VARCHAR(255)},
	PRIMARY KEY (sp_ID, paramName)
);
