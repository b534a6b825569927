CREATE KEYSPACE IF NOT EXISTS WMSLOG WITH replication = {'class': 'SimpleStrategy', 'replication_factor': 1};
CREATE KEYSPACE IF NOT EXISTS "WFS" WITH replication = {'class': 'SimpleStrategy', 'replication_factor': 1};
CREATE TABLE IF NOT EXISTS "WFS".wfsfilemapping (storage text, entityid text, foldername text, filepath text, ctime timeuuid, value text, PRIMARY KEY ((storage, entityid), foldername, filepath, ctime)) WITH CLUSTERING ORDER BY (foldername DESC, filepath DESC, ctime DESC);
CREATE TABLE IF NOT EXISTS "WFS".wfsatticindex (key text, date text, value text, PRIMARY KEY (key, date)) WITH CLUSTERING ORDER BY (date ASC);
CREATE TABLE IF NOT EXISTS "WFS".wfsatticmapping (storage text, foldername text, date text, dtime timeuuid, entityid text, filepath text, value text, PRIMARY KEY ((storage, foldername, date), dtime, entityid, filepath)) WITH CLUSTERING ORDER BY (dtime ASC, entityid DESC, filepath DESC);
