/*
 * Persists server responses into the provider databases and the credentials store. Each public
 * update method first checks its input and throws the generic ConnMngrException when the input is
 * null. It then either replaces a table wholesale (ePDG addresses, services, devices) or merges
 * records into it (MSISDNs, service instances). updateRegisteredMsisdn also works out which lines
 * have disappeared, broadcasts their deactivation and removal, and purges their line info and
 * service instances. Database helpers are created fresh on each call; only mCredentialsNV and
 * mLineInfoDB are kept across calls.
 */
package com.lge.jansky.connmngr.proc;

import android.content.Context;
import android.util.Base64;

import com.lge.jansky.IntentUtil;
import com.lge.jansky.connmngr.error.ConnMngrException;
import com.lge.jansky.provider.iface.CallHistorySyncDB2;
import com.lge.jansky.provider.iface.CredentialsNV;
import com.lge.jansky.provider.iface.DeviceServicesDB2;
import com.lge.jansky.provider.iface.EpdgAddressDB2;
import com.lge.jansky.provider.iface.JanskyServicesDB2;
import com.lge.jansky.provider.iface.LineInfoDB;
import com.lge.jansky.provider.iface.RcsMessageSyncDB2;
import com.lge.jansky.provider.iface.RegisteredDeviceDB2;
import com.lge.jansky.provider.iface.RegisteredMsisdnDB2;
import com.lge.jansky.provider.iface.ServiceInstancesDB2;
import com.lge.lib.ses.param.MsgManageConnectivityResponse;
import com.lge.lib.ses.param.MsgManageServiceResponse;
import com.lge.lib.ses.param.MsgRegisteredDevicesResponse;
import com.lge.lib.ses.param.MsgRegisteredMSISDNResponse;
import com.lge.lib.ses.param.MsgServiceInstance;
import com.lge.lib.util.StringUtil;
import com.lge.lib.util.log.Logger;

import java.util.ArrayList;

public class DatabaseFunc {
    private Context mContext;
    /**
     * Key-value store shared by updateAKA, updateSimMsisdn and updateRegisteredMsisdn.
     * updateRegisteredMsisdn reads OAUTH_TMOBILE_ID from it, so that key must be set before that
     * method is called.
     */
    private CredentialsNV mCredentialsNV;
    /**
     * Line info store that receives friendly names from service responses and is cleared for lines
     * that are removed.
     */
    private LineInfoDB mLineInfoDB;

    public DatabaseFunc(Context context) {
        mContext = context;
        mCredentialsNV = new CredentialsNV(mContext);
        mLineInfoDB = new LineInfoDB(mContext);
    }

    public void resetAll() {
    }

    public void updateAKA(String value, long added) throws ConnMngrException {
        // Rejects both a null token and an added value of 0 with the generic exception.
        if (value == null || added == 0) {
            throw ConnMngrException.getGenericException();
        }
        mCredentialsNV.setString("AKA_TOKEN_VALUE", value);
        mCredentialsNV.setLong("AKA_TOKEN_ADDED", added);
    }

    public void updateEpdgAddress(ArrayList<String> response) throws ConnMngrException {
        if (response == null) {
            throw ConnMngrException.getGenericException();
        }
        EpdgAddressDB2 db = new EpdgAddressDB2(mContext);
        // The table is cleared first, so the list fully replaces earlier addresses. Each address
        // is stored with its list index: the first gets 0, the second 1, and so on, which
        // preserves the response order.
        db.reset();

        for (int i = 0 ; i < response.size(); i++) {
            EpdgAddressDB2.EpdgAddress epdg = new EpdgAddressDB2.EpdgAddress(response.get(i), i);
            db.addAddress(epdg);
        }
    }

    public void updateJanskyService(ArrayList<MsgManageConnectivityResponse.ServiceName> response)
            throws ConnMngrException {
        if (response == null) {
            throw ConnMngrException.getGenericException();
        }
        JanskyServicesDB2 db = new JanskyServicesDB2(mContext);
        // As with the ePDG table, services are reset and then re-added, so an empty list leaves
        // the table empty rather than failing.
        db.reset();

        for (MsgManageConnectivityResponse.ServiceName service : response) {
            JanskyServicesDB2.JanskyService janskyService = new JanskyServicesDB2.JanskyService(
                    service.getServiceName(),
                    service.getClientId(),
                    service.getPackageName(),
                    service.getAppStoreUrl());
            db.addService(janskyService);
        }
    }

    public void updateSimMsisdn(String msisdn, String serviceFingerprint) throws ConnMngrException {
        if (msisdn == null) {
            throw ConnMngrException.getGenericException();
        }
        // The SIM number is saved to credentials before the registered MSISDN table is touched.
        mCredentialsNV.setString("MSISDN", msisdn);

        RegisteredMsisdnDB2 registeredMsisdnDB = new RegisteredMsisdnDB2(mContext);
        // An existing row keeps its other fields and has only its service fingerprint changed. A
        // new row starts with just the number and fingerprint set, and both of its flags false.
        RegisteredMsisdnDB2.RegisteredMsisdn registeredMsisdn = registeredMsisdnDB.getMsisdn(msisdn);
        if (registeredMsisdn == null) {
            registeredMsisdn = new RegisteredMsisdnDB2.RegisteredMsisdn(msisdn, null, null, false, false, null,
                    serviceFingerprint);
            registeredMsisdnDB.addMsisdn(registeredMsisdn);
        } else {
            registeredMsisdnDB.updateServiceFingerprint(msisdn, serviceFingerprint);
        }
    }

    public void updateRegisteredMsisdn(ArrayList<MsgRegisteredMSISDNResponse.RegisteredMSISDN> response)
            throws ConnMngrException {
        if (response == null) {
            throw ConnMngrException.getGenericException();
        }
        // The stored account id must already be present; without it the whole update is refused
        // before any table is changed.
        String tmobileId = mCredentialsNV.getString("OAUTH_TMOBILE_ID", null);
        if (tmobileId == null) {
            throw ConnMngrException.getGenericException();
        }
        RegisteredMsisdnDB2 registeredMsisdnDB = new RegisteredMsisdnDB2(mContext);
        ServiceInstancesDB2 serviceInstancesDB = new ServiceInstancesDB2(mContext);
        // This snapshot is taken before the rewrite and is compared with the table afterwards to
        // find the lines that vanished.
        ArrayList<RegisteredMsisdnDB2.RegisteredMsisdn> oldMsisdns = registeredMsisdnDB.getAllMsisdns();

        // Update
        registeredMsisdnDB.beginTransaction();
        try {
            // Virtual lines are dropped and then re-added from the response, all inside one
            // transaction.
            registeredMsisdnDB.removeVirtualLines();
            for (MsgRegisteredMSISDNResponse.RegisteredMSISDN ms : response) {
                // The line metadata is Base64 text. After decoding, the key prefix and the quotes
                // are stripped, so a decoded value line-type="primary" becomes primary.
                String lineMetadata = StringUtil.decodeBase64(ms.getLineMetadata(), Base64.NO_WRAP);
                String lineType = lineMetadata.replace("line-type=", "").replace("\"", "");
                String name = ms.getLineName();
                // A line without a name falls back to its number in phone-number format.
                if (StringUtil.empty(name)) {
                    name = StringUtil.toPhoneNumberFormatted(ms.getMsisdn());
                }
                RegisteredMsisdnDB2.RegisteredMsisdn msisdn = new RegisteredMsisdnDB2.RegisteredMsisdn(
                        ms.getMsisdn(),
                        name,
                        lineType,
                        ms.isDefaultAccount(),
                        ms.isOwner(),
                        ms.getServiceName(),
                        ms.getServiceFingerprint());
                registeredMsisdnDB.addMsisdn(msisdn);
            }
        } finally {
            // Runs whether or not building a row throws, so the transaction is always ended.
            registeredMsisdnDB.endTransaction(true);
        }

        // Remove
        ArrayList<Long> removedLineId = new ArrayList<Long>();
        for (RegisteredMsisdnDB2.RegisteredMsisdn msisdn : oldMsisdns) {
            // A number that was present before but is no longer found after the rewrite counts as
            // removed. The old row's id is recorded because the line's new row does not exist.
            RegisteredMsisdnDB2.RegisteredMsisdn registeredMsisdn = registeredMsisdnDB.getMsisdn(msisdn.mMsisdn);
            if (registeredMsisdn == null) {
                // disable line
                ServiceInstancesDB2.ServiceInstance serviceInstance =
                        serviceInstancesDB.getServiceInstance(msisdn.mMsisdn);
                // The deactivation broadcast is sent only for lines that had a service instance.
                // Line info is removed for every removed line.
                if (serviceInstance != null) {
                    // notify line deactivate
                    mContext.sendBroadcast(IntentUtil.getLineDeactivatedIntent(msisdn.mId));
                }
                mLineInfoDB.removeLineInfo(msisdn.mMsisdn);
                removedLineId.add(msisdn.mId);
            }
        }

        Logger.V("Removed line size: " + removedLineId.size());
        // A single broadcast carries all the removed ids, and none is sent when nothing was
        // removed.
        if (removedLineId.size() > 0) {
            // notify lines removed
            mContext.sendBroadcast(IntentUtil.getLineRemovedIntent(removedLineId));
        }

        // Remove Service Instances which line is deleted
        serviceInstancesDB.delete("_msisdn_id NOT IN (SELECT _id FROM registered_msisdn)", null);
    }

    public void updateRegisteredDevice(ArrayList<MsgRegisteredDevicesResponse.DeviceInstance> response)
            throws ConnMngrException {
        if (response == null) {
            throw ConnMngrException.getGenericException();
        }
        RegisteredDeviceDB2 registeredDeviceDB = new RegisteredDeviceDB2(mContext);
        // Devices and their services are rebuilt in two separate transactions. Each table is reset
        // first, so the response fully replaces its contents.
        registeredDeviceDB.beginTransaction();
        try {
            registeredDeviceDB.reset();
            for (MsgRegisteredDevicesResponse.DeviceInstance deviceInstance : response) {
                updateDevice(registeredDeviceDB, deviceInstance);
            }
        } finally {
            registeredDeviceDB.endTransaction(true);
        }

        DeviceServicesDB2 deviceServicesDB = new DeviceServicesDB2(mContext);
        deviceServicesDB.beginTransaction();
        try {
            deviceServicesDB.reset();
            for (MsgRegisteredDevicesResponse.DeviceInstance deviceInstance : response) {
                ArrayList<MsgServiceInstance> arr = deviceInstance.getServiceInstances();
                for (MsgServiceInstance serviceInstance : arr) {
                    // Each service row is keyed by the id of the device it belongs to.
                    updateService(deviceServicesDB, deviceInstance.getDeviceId(), serviceInstance);
                }
            }
        } finally {
            deviceServicesDB.endTransaction(true);
        }
    }

    private void updateDevice(RegisteredDeviceDB2 registeredDeviceDB,
            MsgRegisteredDevicesResponse.DeviceInstance deviceInstance) {
        RegisteredDeviceDB2.RegisteredDevice registeredDevice = new RegisteredDeviceDB2.RegisteredDevice(
                deviceInstance.getDeviceId(),
                deviceInstance.getDeviceName(),
                deviceInstance.getDeviceType());
        registeredDeviceDB.addDevice(registeredDevice);
    }

    private void updateService(DeviceServicesDB2 deviceServicesDB, String deviceId,
            MsgServiceInstance serviceInstance) {
        // The connectivity and credential fields stay null when the response omits the
        // provisioning parameters or either of their sub-blocks.
        String apn = null, pcscfAddress = null, sipUri = null;
        String impu = null, username = null, password = null;

        MsgServiceInstance.ProvisioningParameters pps = serviceInstance.getProvisioningParameters();
        if (pps != null) {
            MsgServiceInstance.ProvisioningParameters.SIPConnectivity connectivity = pps.getSipConnectivity();
            if (connectivity != null) {
                apn = connectivity.getApn();
                pcscfAddress = connectivity.getPcscfAddress();
                sipUri = connectivity.getSipUri();
            }
            MsgServiceInstance.ProvisioningParameters.SIPCredential credential = pps.getSipCredential();
            if (credential != null) {
                impu = credential.getImpu();
                username = credential.getUsername();
                password = credential.getPassword();
            }
        }

        DeviceServicesDB2.DeviceService deviceService = new DeviceServicesDB2.DeviceService(deviceId,
                serviceInstance.getServiceName(),
                serviceInstance.getServiceInstanceId(),
                serviceInstance.isOwner(),
                serviceInstance.getExpirationTime(),
                serviceInstance.getMsisdn(),
                serviceInstance.getFriendlyName(),
                apn,
                pcscfAddress,
                sipUri,
                impu,
                username,
                password,
                serviceInstance.getConfigParameters());
        deviceServicesDB.addService(deviceService);

        String friendlyName = serviceInstance.getFriendlyName();
        // A non-empty friendly name is copied into line info for the service's MSISDN; an empty
        // one leaves the stored name unchanged.
        if (!StringUtil.empty(friendlyName)) {
            mLineInfoDB.updateFriendlyName(serviceInstance.getMsisdn(), friendlyName);
        }
    }

    /**
     * Builds the same field set as updateService, but stores it in the per-line service instance
     * table under msisdnId through insertOrUpdate. The three trailing flags are always passed as
     * true.
     */
    public void updateServiceInstance(long msisdnId, MsgServiceInstance serviceInstance) throws ConnMngrException {
        if (serviceInstance == null) {
            throw ConnMngrException.getGenericException();
        }
        String apn = null, pcscfAddress = null, sipUri = null;
        String impu = null, username = null, password = null;

        MsgServiceInstance.ProvisioningParameters pps = serviceInstance.getProvisioningParameters();
        if (pps != null) {
            MsgServiceInstance.ProvisioningParameters.SIPConnectivity connectivity = pps.getSipConnectivity();
            if (connectivity != null) {
                apn = connectivity.getApn();
                pcscfAddress = connectivity.getPcscfAddress();
                sipUri = connectivity.getSipUri();
            }
            MsgServiceInstance.ProvisioningParameters.SIPCredential credential = pps.getSipCredential();
            if (credential != null) {
                impu = credential.getImpu();
                username = credential.getUsername();
                password = credential.getPassword();
            }
        }

        ServiceInstancesDB2.ServiceInstance instance = new ServiceInstancesDB2.ServiceInstance(
                msisdnId,
                serviceInstance.getServiceName(),
                serviceInstance.getServiceInstanceId(),
                serviceInstance.isOwner(),
                serviceInstance.getExpirationTime(),
                serviceInstance.getMsisdn(),
                apn,
                pcscfAddress,
                sipUri,
                impu,
                username,
                password,
                serviceInstance.getConfigParameters(),
                true,
                true,
                true);
        ServiceInstancesDB2 serviceInstancesDB = new ServiceInstancesDB2(mContext);
        serviceInstancesDB.insertOrUpdate(instance);

        String friendlyName = serviceInstance.getFriendlyName();
        if (!StringUtil.empty(friendlyName)) {
            mLineInfoDB.updateFriendlyName(serviceInstance.getMsisdn(), friendlyName);
        }
    }

    public void updateInstanceToken(long msisdnId, MsgManageServiceResponse.InstanceToken instanceToken)
            throws ConnMngrException {
        if (instanceToken == null) {
            throw ConnMngrException.getGenericException();
        }
        ServiceInstancesDB2 serviceInstancesDB = new ServiceInstancesDB2(mContext);
        // Reads the line's existing instance, overwrites only its token and token expiry, and
        // writes it back, so all other stored fields are kept.
        ServiceInstancesDB2.ServiceInstance serviceInstance = serviceInstancesDB.getServiceInstance(msisdnId);
        serviceInstance.mServiceInstanceToken = instanceToken.getServiceInstanceToken();
        serviceInstance.setInstanceTokenExpirationDate(instanceToken.getExpirationTime());
        serviceInstancesDB.insertOrUpdate(serviceInstance);
    }

    private void removeSyncByLineId(ArrayList<Long> removedLineId) {
        if (removedLineId == null) {
            return;
        }
        CallHistorySyncDB2 syncDB = new CallHistorySyncDB2(mContext);
        RcsMessageSyncDB2 rcsmessageDb = new RcsMessageSyncDB2(mContext);
        for (Long lineId : removedLineId) {
            syncDB.deleteCallHistoryByLineID(lineId);
            rcsmessageDb.deleteRcsMessageByLineID(lineId);
        }
    }
}
