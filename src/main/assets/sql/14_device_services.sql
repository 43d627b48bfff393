CREATE TABLE device_services (_id INTEGER PRIMARY KEY, device_id TEXT, service_name TEXT,
	service_instance_id TEXT, is_owner INTEGER, expiration_time INTEGER, msisdn TEXT, friendly_name TEXT,
	sip_connectivity_apn TEXT, sip_connectivity_pcscf_address TEXT, sip_connectivity_sip_uri TEXT,
	sip_credential_impu TEXT, sip_credential_username TEXT, sip_credential_password TEXT,
	config_parameters TEXT);
