CREATE TABLE service_instances (_id INTEGER PRIMARY KEY, _msisdn_id INTEGER UNIQUE, service_name TEXT,
	service_instance_id TEXT, is_owner INTEGER, expiration_time INTEGER, msisdn TEXT,
	sip_connectivity_apn TEXT, sip_connectivity_pcscf_address TEXT, sip_connectivity_sip_uri TEXT,
	sip_credential_impu TEXT, sip_credential_username TEXT, sip_credential_password TEXT,
	config_parameters TEXT, allow_call_sync INTEGER, allow_message_sync INTEGER,
	allow_notification INTEGER, service_instance_token TEXT, token_expiration_date INTEGER DEFAULT 0,
	call_updated_date INTEGER DEFAULT 0, rcs_updated_date INTEGER DEFAULT 0,
	vvm_updated_date INTEGER DEFAULT 0, vvm_grt_updated_date INTEGER DEFAULT 0,
	vvm_status INTEGER DEFAULT 0);
