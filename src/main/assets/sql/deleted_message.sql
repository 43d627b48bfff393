CREATE TABLE deleted_message (_id INTEGER PRIMARY KEY, message_id TEXT, date INTEGER, line_address TEXT);
