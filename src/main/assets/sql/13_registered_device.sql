CREATE TABLE registered_device (_id INTEGER PRIMARY KEY, device_id TEXT UNIQUE ON CONFLICT REPLACE,
	device_name TEXT, device_type INTEGER);
