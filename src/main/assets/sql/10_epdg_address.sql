CREATE TABLE epdg_address (_id INTEGER PRIMARY KEY, address TEXT, address_index INTEGER);
