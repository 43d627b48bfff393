package com.lge.jansky.wsgifservice.iface;

interface IWsgIfService {
	Bundle getTrn(String msisdn, String telephonyPayload, String pidfLo, long timeout);
	Bundle addHuntGroup(String assertedMsisdn, String simMsisdn, String oldSimMsisdn, String code);
	Bundle addHuntGroups(in String[] assertedMsisdns, String simMsisdn, String oldSimMsisdn, String pin);
	Bundle remHuntGroup(String assertedMsisdn, String simMsisdn);
	Bundle remSimFromAllHuntGroups(String simMsisdn);
	Bundle getE911Address(String msisdn);
	Bundle getArchivedMessage(String msisdn, String objectId);
	Bundle getBansAndLines(String tmoId);
}
