CREATE KEYSPACE IF NOT EXISTS WMSLOG WITH replication = {'class': 'SimpleStrategy', 'replication_factor': 1};
