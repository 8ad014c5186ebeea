-- The user-defined types (isUserDefined 0 for a built-in type) and the functions of user-defined types, with the
-- language of their body.
CREATE TABLE dataTypes (
	dataType {type VARCHAR(255)} NOT NULL PRIMARY KEY,
	isUserDefined {type INTEGER} NOT NULL
);

CREATE TABLE userDefinedFunctions (
	userDefinedtype {type VARCHAR(255)} NOT NULL,
	functionName {type VARCHAR(255)} NOT NULL,
	returnType {type VARCHAR(255)},
	body {type CLOB},
	implLang {type VARCHAR(255)},
	PRIMARY KEY (userDefinedtype, functionName)
);
