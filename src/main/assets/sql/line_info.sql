CREATE TABLE line_info (_id INTEGER PRIMARY KEY, msisdn TEXT UNIQUE, friendly_name TEXT,
	registered INTEGER DEFAULT 0, in_progress INTEGER DEFAULT 0);
