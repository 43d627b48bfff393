/*
 * Runs SES service-management exchanges for one line. Each public call pairs an EAP-AKA 3GPP
 * authentication message with one manage-service or location/T&C message in a single SESRequest.
 * It posts the request with the access token, checks both response codes, and then writes the
 * result to the local provider databases. A single lazily created instance holds one SESClient
 * whose host is read from the SES_HOST setting, and cancel() is forwarded to that shared client.
 * Provisioning (operation 0) stores a service instance that the removal (2), instance-token (5)
 * and naming (7) calls later reload through loadServiceInstance. When the token call reports the
 * instance as unknown, recoverSit removes it, provisions it again and asks for the token again.
 */
package com.lge.jansky.connmngr.proc;

import android.content.Context;

import com.lge.jansky.connmngr.error.ConnMngrException;
import com.lge.jansky.phoneinfo.DeviceProfile;
import com.lge.jansky.provider.iface.LineInfoDB;
import com.lge.jansky.provider.iface.RegisteredDeviceDB2;
import com.lge.jansky.provider.iface.RegisteredMsisdnDB2;
import com.lge.jansky.provider.iface.ServiceInstancesDB2;
import com.lge.jansky.provider.iface.SettingsNV;
import com.lge.jansky.util.AppContext;
import com.lge.lib.aka.AKALib;
import com.lge.lib.ses.SESClient;
import com.lge.lib.ses.SESErrorCode;
import com.lge.lib.ses.SESException;
import com.lge.lib.ses.SESRequest;
import com.lge.lib.ses.SESResponse;
import com.lge.lib.ses.param.Msg3gppAuthenticationRequest;
import com.lge.lib.ses.param.Msg3gppAuthenticationResponse;
import com.lge.lib.ses.param.MsgManageLocationAndTCRequest;
import com.lge.lib.ses.param.MsgManageLocationAndTCResponse;
import com.lge.lib.ses.param.MsgManageServiceRequest;
import com.lge.lib.ses.param.MsgManageServiceResponse;
import com.lge.lib.ses.param.MsgServiceInstance;
import com.lge.lib.util.log.Logger;

public class ServiceActivation {

    /**
     * Created on the first getInstance call and then reused for every later call, so all callers
     * share one SES client.
     */
    private static ServiceActivation sInstance;
    private Context mContext;
    /**
     * Shared by every request method and by cancel(); its host is whatever SES_HOST held when the
     * instance was built, or null if the setting is absent, because null is the default passed.
     */
    private SESClient mSesClient;
    /**
     * Set on a thread while recoverSit asks for the new token, so that request does not start a
     * second recovery.
     */
    private final ThreadLocal<Boolean> mRecoveringSit = new ThreadLocal<>();

    /**
     *  Constructor for use in-class.
     */
    private ServiceActivation() {
        mContext = AppContext.get();
        SettingsNV settings = new SettingsNV(mContext);
        // The host is read only once, here; a later change to SES_HOST is not picked up, because
        // getInstance never builds a second instance.
        String server = settings.getString("SES_HOST", null);
        mSesClient = new SESClient(server);
    }

    /**
     * Get static instance of this class.
     *
     * @return the singleton instance of ServiceActivation
     */
    public static synchronized ServiceActivation getInstance() {
        // The method is synchronized on the class, so two threads making the first call at once
        // still create only one instance.
        if (sInstance == null) {
            sInstance = new ServiceActivation();
        }
        return sInstance;
    }

    /**
     * Request automatic service provisioning by creating a service instance in SES
     *
     * @param lineId        line ID to register in SES server
     * @param akaToken      AKA token from EAP module
     * @param accessToken   Access token from SES authorization
     * @throws ConnMngrException throws exception
     */
    public void manageService0(long lineId, String akaToken, String accessToken)
            throws ConnMngrException {
        Logger.V("manageService0 (provision)");
        try {
            // A negative line ID or a missing AKA token is rejected before any database or network
            // access; the access token is passed on unchecked. The SESException thrown here is
            // wrapped by the catch at the end.
            if(lineId < 0 || akaToken == null) {
                throw new SESException(SESException.ERROR_INVALID_CLIENT_REQUEST);
            }

            RegisteredMsisdnDB2 msisdnDB = new RegisteredMsisdnDB2(mContext);
            // The registered MSISDN row for the line supplies the service fingerprint sent in the
            // request; if the lookup yields null, reading the field below throws and the catch
            // wraps the error.
            RegisteredMsisdnDB2.RegisteredMsisdn item = msisdnDB.getMsisdn(lineId);

            // ID 200 tags the authentication part, and the response is looked up by the same ID
            // below, so the two IDs within one request (200 and 201) must differ.
            Msg3gppAuthenticationRequest auth = new Msg3gppAuthenticationRequest(
                    200,
                    DeviceProfile.getDeviceId(mContext), // Consistency is important
                    DeviceProfile.getDeviceName(mContext),
                    AKALib.getImsiEap(mContext),
                    akaToken,
                    null, null);

            // Message 201 uses operation 0 to ask for a vowifi service instance tied to the same
            // device ID that the authentication part carries.
            MsgManageServiceRequest req = new MsgManageServiceRequest(
                    201,
                    DeviceProfile.getDeviceId(mContext), // Consistency is important
                    0,
                    new MsgManageServiceRequest.ServiceItem(
                            "vowifi",
                            item.mServiceFingerprint,
                            null, null, null, null),
                    null); // Simple

            SESRequest message = new SESRequest(auth, req);

            // Both messages go out in one post, and the answers come back together in one
            // SESResponse keyed by message ID.
            SESResponse response = mSesClient.post(accessToken, message);

            // A response that lacks either part is treated as a protocol failure before any
            // response code is read.
            if(!response.has(200)
                    || !response.has(201)) {
                throw new SESException(SESException.ERROR_INVALID_SERVER_RESPONSE);
            }

            Msg3gppAuthenticationResponse res1 = (Msg3gppAuthenticationResponse) response
                    .get(200);

            MsgManageServiceResponse res2 = (MsgManageServiceResponse) response
                    .get(201);


            /// 0. EAP Authentication - Process response
            if(res1.mResponseCode != SESErrorCode.E1000_REQUEST_SUCCESSFUL) {
                // Authentication is checked first, so an AKA failure reports code 20 even when the
                // service part also failed; 1000 is the only code treated as success.
                throw new ConnMngrException(20,
                        SESErrorCode.toIFError(res1.mResponseCode));
            }

            /// 1. ServiceActivation.manageService0 - Process response
            if (res2.mResponseCode != SESErrorCode.E1000_REQUEST_SUCCESSFUL) {
                // Code 13 marks a provisioning failure, and the server code is translated by
                // SESErrorCode.toIFError as in the authentication check.
                throw new ConnMngrException(13,
                        SESErrorCode.toIFError(res2.mResponseCode));
            }

            DatabaseFunc df = new DatabaseFunc(mContext);
            // The returned instance is stored only after both codes are 1000; the removal, token
            // and naming calls later read it back through loadServiceInstance.
            df.updateServiceInstance(lineId, res2.mServiceInstance);

        } catch (Exception e) {
            Logger.E(e);
            // Every failure, including the ConnMngrExceptions thrown above, is logged and wrapped
            // again, so callers always receive a ConnMngrException whose cause is the original
            // error.
            throw new ConnMngrException(e);
        }
    }

    /**
     * Request automatic service deletion from SES for a specified service instance
     *
     * @param lineId        line ID associated with the service instance to delete
     * @param akaToken      AKA token from EAP module
     * @param accessToken   Access token from SES authorization
     * @throws ConnMngrException throws exception
     */
    public void manageService2(long lineId, String akaToken, String accessToken)
            throws ConnMngrException {
        Logger.V("manageService2 (remove)");
        try {
            // Unlike provisioning, removal also needs an access token; here only -1 is rejected as
            // a line ID.
            if(lineId == -1 || akaToken == null || accessToken == null) {
                throw new SESException(SESException.ERROR_INVALID_CLIENT_REQUEST);
            }

            // IDs 100 and 101 tag this pair; they only need to be distinct within this request.
            Msg3gppAuthenticationRequest auth = new Msg3gppAuthenticationRequest(
                    100,
                    DeviceProfile.getDeviceId(mContext), // Consistency is important
                    DeviceProfile.getDeviceName(mContext),
                    AKALib.getImsiEap(mContext),
                    akaToken,
                    null, null);

            // The instance is rebuilt from the stored row, and its owner value is set to null
            // before it is sent.
            MsgServiceInstance serviceInstance = loadServiceInstance(lineId);
            serviceInstance.setOwner(null);

            // Operation 2 acts on the instance passed as the last argument; no ServiceItem is
            // sent.
            MsgManageServiceRequest req = new MsgManageServiceRequest(
                    101,
                    DeviceProfile.getDeviceId(mContext), // Consistency is important
                    2,
                    null, // Simple, details in metadata object
                    serviceInstance);

            SESRequest message = new SESRequest(auth, req);
            SESResponse response = mSesClient.post(accessToken, message);
            Logger.D("\n====================\n%s\n======================\n", response.toString());
            if(!response.has(100)
                    || !response.has(101)) {
                throw new SESException(SESException.ERROR_INVALID_SERVER_RESPONSE);
            }

            Msg3gppAuthenticationResponse res1 = (Msg3gppAuthenticationResponse) response
                    .get(100);

            MsgManageServiceResponse res2 = (MsgManageServiceResponse) response
                    .get(101);
            // An authentication error maps to 20 and a removal error to 15.
            if (res1.mResponseCode != SESErrorCode.E1000_REQUEST_SUCCESSFUL) {
                throw new ConnMngrException(20,
                        SESErrorCode.toIFError(res1.mResponseCode));
            }

            if (res2.mResponseCode != SESErrorCode.E1000_REQUEST_SUCCESSFUL) {
                throw new ConnMngrException(15,
                        SESErrorCode.toIFError(res2.mResponseCode));
            }

            ServiceInstancesDB2 serviceInstancesDB = new ServiceInstancesDB2(mContext);
            // The local row is deleted only after the server confirms the removal; on any failure
            // it is kept, so a retry can reload the same instance.
            serviceInstancesDB.removeServiceInstance(lineId);

        } catch (Exception e) {
            Logger.E(e);
            throw new ConnMngrException(e);
        }
    }

    /**
     * Request an instance token for the service instance of a line in SES
     *
     * @param lineId        line ID associated with the service instance
     * @param akaToken      AKA token from EAP module
     * @param accessToken   Access token from SES authorization
     * @throws ConnMngrException throws exception
     */
    public void manageService5(long lineId, String akaToken, String accessToken)
            throws ConnMngrException {
        Logger.V("manageService5 (instance-token)");
        try {
            if(lineId < 0 || akaToken == null) {
                throw new SESException(SESException.ERROR_INVALID_CLIENT_REQUEST);
            }

            // The device ID is read once and reused, so both messages are certain to carry the
            // same value.
            String deviceId = DeviceProfile.getDeviceId(mContext);

            Msg3gppAuthenticationRequest auth = new Msg3gppAuthenticationRequest(
                    300,
                    deviceId, // Consistency is important
                    DeviceProfile.getDeviceName(mContext),
                    AKALib.getImsiEap(mContext),
                    akaToken,
                    null, null);

            MsgServiceInstance serviceInstance = loadServiceInstance(lineId);
            serviceInstance.setOwner(null);

            // Operation 5 asks for an instance token for the reloaded instance.
            MsgManageServiceRequest req = new MsgManageServiceRequest(
                    301,
                    deviceId, // Consistency is important
                    5,
                    null, // Simple, details in metadata object
                    serviceInstance);

            SESRequest message = new SESRequest(auth, req);
            SESResponse response = mSesClient.post(accessToken, message);
            Logger.D("\n====================\n%s\n======================\n", response.toString());

            if(!response.has(300)
                    || !response.has(301)) {
                throw new SESException(SESException.ERROR_INVALID_SERVER_RESPONSE);
            }

            Msg3gppAuthenticationResponse res1 = (Msg3gppAuthenticationResponse) response
                    .get(300);

            MsgManageServiceResponse res2 = (MsgManageServiceResponse) response
                    .get(301);

            /// 0. EAP Authentication
            if (res1.mResponseCode != SESErrorCode.E1000_REQUEST_SUCCESSFUL) {
                throw new ConnMngrException(20,
                        SESErrorCode.toIFError(res1.mResponseCode));
            }

            /// 1. ServiceActivation.manageService5
            if ((res2.mResponseCode == SESErrorCode.E1004_INVALID_REQUEST
                    || res2.mResponseCode == SESErrorCode.E1053_INVALID_SERVICE_INSTANCE_ID) && mRecoveringSit.get() == null) {
                // The server no longer knows this instance: recreate it
                recoverSit(lineId, accessToken, akaToken);
            } else if (res2.mResponseCode != SESErrorCode.E1000_REQUEST_SUCCESSFUL) {
                // Codes 1004 and 1053 reach this branch only from the token request inside
                // recoverSit; they and any other code besides 1000 are reported as 16.
                throw new ConnMngrException(
                        16,
                        SESErrorCode.toIFError(res2.mResponseCode));
            } else {
                DatabaseFunc df = new DatabaseFunc(mContext);
                // On success, the returned instance token is stored for the line.
                df.updateInstanceToken(lineId, res2.mInstanceToken);
            }

        } catch (Exception e) {
            Logger.E(e);
            // A failure inside recoverSit arrives here already as a ConnMngrException and is
            // wrapped once more.
            throw new ConnMngrException(e);
        }
    }

    /**
     * Assign a name to a service instance in SES
     *
     * @param lineId        line ID associated with the service instance that will be named
     * @param name          name used by device to refer to the service instance
     * @param akaToken      AKA token from EAP module
     * @param accessToken   Access token from SES authorization
     * @throws ConnMngrException throws exception
     */
    public void manageService7(long lineId, String name, String akaToken, String accessToken)
            throws ConnMngrException {
        Logger.V("manageService7 (assign-name)");
        try {
            // All four arguments are required, so a null name is rejected before the device
            // lookup.
            if(lineId < 0 || akaToken == null || accessToken == null || name == null) {
                throw new SESException(SESException.ERROR_INVALID_CLIENT_REQUEST);
            }

            String deviceId = DeviceProfile.getDeviceId(mContext);

            RegisteredDeviceDB2 deviceDB = new RegisteredDeviceDB2(mContext);
            // Unlike the other calls, this one takes the device name sent for authentication from
            // the registered-device row for this device ID, not from DeviceProfile; a null row
            // ends in the catch.
            RegisteredDeviceDB2.RegisteredDevice item = deviceDB.getDevice(deviceId);

            Msg3gppAuthenticationRequest auth = new Msg3gppAuthenticationRequest(
                    500,
                    deviceId, // Consistency is important
                    item.mDeviceName,
                    AKALib.getImsiEap(mContext),
                    akaToken,
                    null, null);


            MsgServiceInstance serviceInstance = loadServiceInstance(lineId);
            serviceInstance.setOwner(null);
            // The new name is set only on the outgoing instance; the local line table is updated
            // once the server accepts it.
            serviceInstance.setFriendlyName(name);

            MsgManageServiceRequest req = new MsgManageServiceRequest(
                    501,
                    deviceId, // Consistency is important
                    7,
                    null, // Simple, details in metadata object
                    serviceInstance);

            SESRequest message = new SESRequest(auth, req);
            SESResponse response = mSesClient.post(accessToken, message);
            Logger.D("\n====================\n%s\n======================\n", response.toString());

            if(!response.has(500)
                    || !response.has(501)) {
                throw new SESException(SESException.ERROR_INVALID_SERVER_RESPONSE);
            }

            Msg3gppAuthenticationResponse res1 = (Msg3gppAuthenticationResponse) response
                    .get(500);

            MsgManageServiceResponse res2 = (MsgManageServiceResponse) response
                    .get(501);

            /// 0. EAP Authentication
            if (res1.mResponseCode != SESErrorCode.E1000_REQUEST_SUCCESSFUL) {
                throw new ConnMngrException(20,
                        SESErrorCode.toIFError(res1.mResponseCode));
            }

            /// 1. ServiceActivation.manageService7
            if (res2.mResponseCode != SESErrorCode.E1000_REQUEST_SUCCESSFUL) {
                // A naming error maps to 17.
                throw new ConnMngrException(17,
                        SESErrorCode.toIFError(res2.mResponseCode));
            }

            LineInfoDB lineDB = new LineInfoDB(mContext);
            // The name is saved in the line table under the instance's MSISDN, not under lineId.
            lineDB.updateFriendlyName(serviceInstance.getMsisdn(),
                    serviceInstance.getFriendlyName());

        } catch (Exception e) {
            Logger.E(e);
            throw new ConnMngrException(e);
        }
    }

    /**
     * Request for using simple method for manageLocationAndTC
     *
     * @param lineId        line ID to use:
     * @param akaToken      AKA token from EAP module
     * @param accessToken   Access token from SES authorization
     * @return response     response of manageLocationAndTc interface:
     * @throws ConnMngrException throws exception
     */
    public MsgManageLocationAndTCResponse manageLocationAndTC(
            long lineId, String akaToken, String accessToken)
            throws ConnMngrException {
        Logger.V("manageLocationAndTC");
        try {
            // Only -1 and a null AKA token are rejected; the access token is passed through
            // unchecked.
            if(lineId == -1 || akaToken == null) {
                throw new SESException(SESException.ERROR_INVALID_CLIENT_REQUEST);
            }

            RegisteredMsisdnDB2 msisdnDB = new RegisteredMsisdnDB2(mContext);
            RegisteredMsisdnDB2.RegisteredMsisdn item = msisdnDB.getMsisdn(lineId);

            Msg3gppAuthenticationRequest auth = new Msg3gppAuthenticationRequest(
                    100,
                    DeviceProfile.getDeviceId(mContext), // Consistency is important
                    DeviceProfile.getDeviceName(mContext),
                    AKALib.getImsiEap(mContext),
                    akaToken,
                    null, null);

            // The location and T&C request carries only the device ID and the line's service
            // fingerprint, tagged 101 next to the authentication message 100.
            MsgManageLocationAndTCRequest req = new MsgManageLocationAndTCRequest(
                    101,
                    DeviceProfile.getDeviceId(mContext), // Consistency is important
                    item.mServiceFingerprint);

            SESRequest message = new SESRequest(auth, req);
            SESResponse response = mSesClient.post(accessToken, message);
            Logger.D("\n====================\n%s\n======================\n", response.toString());

            if(!response.has(100)
                    || !response.has(101)) {
                throw new SESException(SESException.ERROR_INVALID_SERVER_RESPONSE);
            }

            Msg3gppAuthenticationResponse res1 = (Msg3gppAuthenticationResponse) response
                    .get(100);

            MsgManageLocationAndTCResponse res2 = (MsgManageLocationAndTCResponse) response
                    .get(101);


            if (res1.mResponseCode != SESErrorCode.E1000_REQUEST_SUCCESSFUL) {
                throw new ConnMngrException(20,
                        SESErrorCode.toIFError(res1.mResponseCode));
            }

            if (res2.mResponseCode != SESErrorCode.E1000_REQUEST_SUCCESSFUL) {
                // A location or T&C error maps to 10.
                throw new ConnMngrException(10,
                        SESErrorCode.toIFError(res2.mResponseCode));
            }

            // The parsed response is returned to the caller as it is; nothing is stored locally.
            return res2;
        } catch(Exception e) {
            Logger.E(e);
            throw new ConnMngrException(e);
        }
    }

    /**
     * Cancel communication with SES server
     */
    public void cancel() {
        Logger.V("cancel");
        // This only affects the client shared by all request methods, so it reaches whichever call
        // is using it.
        mSesClient.cancel();
    }

    /**
     * Rebuilds a service instance the server no longer knows: removal first, then provisioning,
     * then a new token request. The access token comes before the AKA token here, the reverse of
     * the public methods. If the new token request again returns 1004 or 1053, it is reported as
     * error 16 and not recovered again.
     */
    private void recoverSit(long lineId, String accessToken, String akaToken)
            throws ConnMngrException {
        Logger.V("recoverSit");

        try {
            // Any removal failure is logged and ignored, so provisioning still runs.
            manageService2(lineId, akaToken, accessToken);
        } catch(Exception e) {
            // No need to handle
            Logger.V("No need to handle, continue recovery");
        }
        // Provisioning and token errors are not caught here; they propagate to the catch in
        // manageService5.
        manageService0(lineId, akaToken, accessToken);
        mRecoveringSit.set(true);
        try {
            manageService5(lineId, akaToken, accessToken);
        } finally {
            mRecoveringSit.remove();
        }
    }

    /**
     * Builds the outgoing instance from the stored row for the line; if the lookup yields null,
     * the first field read throws, and the caller's catch turns that into a ConnMngrException.
     */
    private MsgServiceInstance loadServiceInstance(long lineId) {
        ServiceInstancesDB2 serviceInstancesDB = new ServiceInstancesDB2(mContext);
        ServiceInstancesDB2.ServiceInstance item = serviceInstancesDB.getServiceInstance(lineId);

        MsgServiceInstance serviceInstance = new MsgServiceInstance(
                item.mServiceName, item.mServiceInstanceId,
                item.mIsOwner, item.mExpirationTime,
                item.mMsisdn, null,
                item.mConfigParameters
        );

        // SIP connectivity is attached only when at least one of its three stored fields is
        // non-null; otherwise the instance is sent without it.
        if(item.mSipConnectivityApn != null || item.mSipConnectivityPcscfAddress != null
                || item.mSipConnectivitySipUri != null) {
            serviceInstance.setSipConnectivity(
                    item.mSipConnectivityApn,
                    item.mSipConnectivityPcscfAddress,
                    item.mSipConnectivitySipUri
            );
        }

        // In the same way, SIP credentials are attached only when at least one of them is stored.
        if(item.mSipCredentialImpu != null || item.mSipCredentialUsername != null
                || item.mSipCredentialPassword != null) {
            serviceInstance.setSipCredential(
                    item.mSipCredentialImpu,
                    item.mSipCredentialUsername,
                    item.mSipCredentialPassword
            );
        }

        return serviceInstance;
    }
}
