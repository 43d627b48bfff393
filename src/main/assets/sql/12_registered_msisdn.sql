CREATE TABLE registered_msisdn (_id INTEGER PRIMARY KEY ON CONFLICT REPLACE, msisdn TEXT UNIQUE ON CONFLICT REPLACE,
	line_name TEXT, line_type TEXT, default_account INTEGER, is_owner INTEGER, service_name TEXT,
	service_fingerprint TEXT);
