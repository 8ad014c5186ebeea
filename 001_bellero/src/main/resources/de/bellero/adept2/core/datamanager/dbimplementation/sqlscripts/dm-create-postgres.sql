-- The sequences of the IDs of the stored data containers and of their savepoints (PostgreSQL).
CREATE SEQUENCE DM_InstDataContId;
CREATE SEQUENCE DM_IdcSpId;
