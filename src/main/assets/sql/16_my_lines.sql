DROP VIEW IF EXISTS my_lines;
CREATE VIEW my_lines AS SELECT r._id AS _id, r._id AS _msisdn_id, r.msisdn AS msisdn,
	COALESCE(s.service_name, r.service_name) AS service_name,
	s.service_instance_token AS service_instance_token, IFNULL(s.vvm_status, 0) AS vvm_status,
	IFNULL(s.allow_call_sync, 0) AS allow_call_sync, IFNULL(s.allow_message_sync, 0) AS allow_message_sync,
	IFNULL(s.allow_notification, 0) AS allow_notification, IFNULL(i.registered, 0) AS registered,
	r.msisdn IN (SELECT value FROM credentials WHERE name = 'MSISDN') AS is_primary,
	s._msisdn_id IS NOT NULL AS status
	FROM registered_msisdn r
	LEFT JOIN service_instances s ON s._msisdn_id = r._id
	LEFT JOIN line_info i ON i.msisdn = r.msisdn;
