CREATE TABLE jansky_services (_id INTEGER PRIMARY KEY, service_name TEXT, client_id TEXT,
	package_name TEXT, app_store_url TEXT);
