CREATE TABLE call_history_sync (_id INTEGER PRIMARY KEY, object_id TEXT UNIQUE ON CONFLICT REPLACE,
	line_id INTEGER, call_object BLOB, path TEXT, parent_folder TEXT, resource_url TEXT, flag_url TEXT,
	flags INTEGER, status INTEGER);
