/*
 * Talks to the SES portal for this device. Each public method builds a 3GPP authentication message
 * from the caller's AKA token and adds zero, one or two operation messages. It posts them together
 * through one shared SESClient and checks every reply before storing anything locally. Each
 * request and reply are paired by the integer id given to the message, which is later passed to
 * response.has and response.get. A reply counts as success only when its mResponseCode is 1000;
 * the authentication reply is checked first and maps to error 20, and each operation reply maps to
 * its own code. Results go to DatabaseFunc, DeviceConfigParser or RegisteredDeviceDB2 only after
 * all checks pass, except in setDeviceName, which writes first.
 */
package com.lge.jansky.connmngr.proc;

import android.content.Context;
import android.util.Base64;

import com.lge.jansky.connmngr.error.ConnMngrException;
import com.lge.jansky.phoneinfo.DeviceProfile;
import com.lge.jansky.provider.iface.CredentialsNV;
import com.lge.jansky.provider.iface.MyLinesDB2;
import com.lge.jansky.provider.iface.RegisteredDeviceDB2;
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
import com.lge.lib.ses.param.MsgGetMSISDNRequest;
import com.lge.lib.ses.param.MsgGetMSISDNResponse;
import com.lge.lib.ses.param.MsgManageConnectivityRequest;
import com.lge.lib.ses.param.MsgManageConnectivityResponse;
import com.lge.lib.ses.param.MsgManagePushTokenRequest;
import com.lge.lib.ses.param.MsgManagePushTokenResponse;
import com.lge.lib.ses.param.MsgRegisteredDevicesRequest;
import com.lge.lib.ses.param.MsgRegisteredDevicesResponse;
import com.lge.lib.ses.param.MsgRegisteredMSISDNRequest;
import com.lge.lib.ses.param.MsgRegisteredMSISDNResponse;
import com.lge.lib.util.StringUtil;
import com.lge.lib.util.log.Logger;

/**
 * SES 연동 
 */
public class DeviceActivation {
    /**
     * Application context taken from AppContext once and reused for every DeviceProfile, AKALib
     * and database call.
     */
    private Context mContext = null;
    /**
     * Created lazily by getInstance and never replaced, so the whole process shares one instance
     * and its one SESClient.
     */
    private static DeviceActivation sInstance = null;
    /**
     * Shared by every request method; cancel() forwards to this same client, so it is not tied to
     * any one method's call.
     */
    private SESClient mSesClient = null;
    /**
     * Supplies the MSISDN that managePushToken uses when no line id is given.
     */
    private CredentialsNV mCredentialsNV;
    /**
     * Read for SES_HOST once here and for GCM_TOKEN on every push-token call.
     */
    private SettingsNV mSettingsNV;

    /**
     * SES_HOST is read only here. A later change to that setting never reaches the client, because
     * getInstance builds at most one instance.
     */
    private DeviceActivation() {
        mContext = AppContext.get();
        mCredentialsNV = new CredentialsNV(mContext);
        mSettingsNV = new SettingsNV(mContext);
        String sesHost = mSettingsNV.getString("SES_HOST", null);
        mSesClient = new SESClient(sesHost);
    }

    /**
     * The class-level lock makes the null check and the creation one step, so concurrent first
     * callers still end up with a single instance.
     */
    public synchronized static DeviceActivation getInstance() {
        if (sInstance == null) {
            sInstance = new DeviceActivation();
        }
        return sInstance;
    }

    /**
     * Only forwards to the shared client; this class keeps no per-request state that would need
     * resetting.
     */
    public void cancel() {
        Logger.V("cancel");
        mSesClient.cancel();
    }

    /**
     * Activate call (operation 0) with ids 100 and 101, posted with the given access token. On
     * success it stores the returned ePDG addresses and service names.
     */
    public void manageConnectivity0(String akaToken, String accessToken) throws ConnMngrException {
        Logger.V("manageConnectivity0 (activate)");
        try {
            SESResponse response;

            {// SES Portal
                // A null token fails with SESException(2) before any network call, and the catch
                // below wraps it like any other failure.
                if (akaToken == null)
                    throw new SESException(SESException.ERROR_INVALID_CLIENT_REQUEST);

                Msg3gppAuthenticationRequest authRequest = new Msg3gppAuthenticationRequest(
                        100, DeviceProfile.getDeviceId(mContext),
                        DeviceProfile.getDeviceName(mContext), AKALib.getImsiEap(mContext),
                        akaToken, null, null);

                // Operation 0 with the virtual IMSI. The device group and the other optional
                // fields stay null for activation, unlike delete and configure.
                MsgManageConnectivityRequest activateMsg = new MsgManageConnectivityRequest(
                        101, DeviceProfile.getDeviceId(mContext),
                        0, DeviceProfile.getVimsi(mContext), null, null,
                        null);
                // Both messages go in one request, and their ids 100 and 101 are how the replies
                // are found below.
                SESRequest request = new SESRequest(authRequest, activateMsg);

                response = mSesClient.post(accessToken, request);
            }

            Logger.D(
                    "\n====================\n%s\n======================\n",
                    response.toString());

            // A reply missing either id is rejected with code 3 before the casts, so a partial
            // answer fails here rather than at a later field access.
            if (!response.has(100)
                    || !response.has(101)) {
                throw new SESException(SESException.ERROR_INVALID_SERVER_RESPONSE);
            }

            Msg3gppAuthenticationResponse authResponse = (Msg3gppAuthenticationResponse) response
                    .get(100);
            MsgManageConnectivityResponse activateResponse = (MsgManageConnectivityResponse) response
                    .get(101);

            // Authentication is judged first, so a rejected token is reported as error 20 even
            // when the operation reply also failed. The server code is translated by
            // SESErrorCode.toIFError.
            if (authResponse.mResponseCode != SESErrorCode.E1000_REQUEST_SUCCESSFUL)
                throw new ConnMngrException(
                        20, SESErrorCode.toIFError(authResponse.mResponseCode));

            if (activateResponse.mResponseCode != SESErrorCode.E1000_REQUEST_SUCCESSFUL)
                throw new ConnMngrException(
                        6, SESErrorCode.toIFError(activateResponse.mResponseCode));

            DatabaseFunc df = new DatabaseFunc(mContext);

            // Runs only after both replies report 1000. Addresses are written before service
            // names, so a failure in the first write skips the second.
            df.updateEpdgAddress(activateResponse.mEpdgAddresses);
            df.updateJanskyService(activateResponse.mServiceNames);

        } catch (Exception e) {
            // Every failure in the try, including the ConnMngrException thrown above, is logged
            // and leaves as a new ConnMngrException built around it.
            Logger.E(e);
            throw new ConnMngrException(e);
        }
    }

    /**
     * Delete call (operation 2) with ids 1200 and 1201. Unlike activate, it sends the device
     * group, and it stores nothing on success.
     */
    public void manageConnectivity2(String akaToken, String accessToken) throws ConnMngrException {
        Logger.V("manageConnectivity2 (delete)");
        try {
            SESResponse response;

            {// SES Portal
                if (akaToken == null)
                    throw new SESException(SESException.ERROR_INVALID_CLIENT_REQUEST);

                Msg3gppAuthenticationRequest authRequest = new Msg3gppAuthenticationRequest(
                        1200,
                        DeviceProfile.getDeviceId(mContext), DeviceProfile.getDeviceName(mContext),
                        AKALib.getImsiEap(mContext), akaToken, null, null);

                // The device group fills the sixth argument here, as in the configure call.
                MsgManageConnectivityRequest deleteMsg = new MsgManageConnectivityRequest(
                        1201,
                        DeviceProfile.getDeviceId(mContext), 2,
                        DeviceProfile.getVimsi(mContext),
                        null, DeviceProfile.getDeviceGroup(mContext), null);
                SESRequest request = new SESRequest(authRequest, deleteMsg);
                response = mSesClient.post(accessToken, request);
            }

            Logger.D(
                    "\n====================\n%s\n======================\n",
                    response.toString());

            if (!response.has(1200)
                    || !response.has(1201)) {
                throw new SESException(SESException.ERROR_INVALID_SERVER_RESPONSE);
            }

            Msg3gppAuthenticationResponse authResponse = (Msg3gppAuthenticationResponse) response
                    .get(1200);
            MsgManageConnectivityResponse deleteResponse = (MsgManageConnectivityResponse) response
                    .get(1201);

            if (authResponse.mResponseCode != SESErrorCode.E1000_REQUEST_SUCCESSFUL)
                throw new ConnMngrException(
                        20, SESErrorCode.toIFError(authResponse.mResponseCode));

            if (deleteResponse.mResponseCode != SESErrorCode.E1000_REQUEST_SUCCESSFUL)
                throw new ConnMngrException(
                        9, SESErrorCode.toIFError(deleteResponse.mResponseCode));

        } catch (Exception e) {
            Logger.E(e);
            throw new ConnMngrException(e);
        }
    }

    /**
     * Configure call (operation 3) with ids 200 and 201. The reply's device configuration is
     * Base64-decoded and handed to DeviceConfigParser. Ids only need to be unique within one
     * request, which is why getMsisdn can reuse 200 in its own request.
     */
    public void manageConnectivity3(String akaToken, String accessToken) throws ConnMngrException {
        Logger.V("manageConnectivity3 (configure)");
        try {
            SESResponse response;

            {// SES Portal
                if (akaToken == null)
                    throw new SESException(SESException.ERROR_INVALID_CLIENT_REQUEST);

                Msg3gppAuthenticationRequest authRequest = new Msg3gppAuthenticationRequest(
                        200,
                        DeviceProfile.getDeviceId(mContext), DeviceProfile.getDeviceName(mContext),
                        AKALib.getImsiEap(mContext), akaToken, null, null);

                // Same argument layout as delete, with operation 3 in place of 2.
                MsgManageConnectivityRequest configMsg = new MsgManageConnectivityRequest(
                        201,
                        DeviceProfile.getDeviceId(mContext), 3,
                        DeviceProfile.getVimsi(mContext),
                        null, DeviceProfile.getDeviceGroup(mContext), null);
                SESRequest request = new SESRequest(authRequest, configMsg);
                response = mSesClient.post(accessToken, request);
            }

            Logger.D(
                    "\n====================\n%s\n======================\n",
                    response.toString());

            if (!response.has(200)
                    || !response.has(201)) {
                throw new SESException(SESException.ERROR_INVALID_SERVER_RESPONSE);
            }

            Msg3gppAuthenticationResponse authResponse = (Msg3gppAuthenticationResponse) response
                    .get(200);
            MsgManageConnectivityResponse configResponse = (MsgManageConnectivityResponse) response
                    .get(201);

            if (authResponse.mResponseCode != SESErrorCode.E1000_REQUEST_SUCCESSFUL)
                throw new ConnMngrException(
                        20, SESErrorCode.toIFError(authResponse.mResponseCode));

            // An operation rejection here is reported as error 8, distinct from activate (6) and
            // delete (9).
            if (configResponse.mResponseCode != SESErrorCode.E1000_REQUEST_SUCCESSFUL)
                throw new ConnMngrException(
                        8, SESErrorCode.toIFError(configResponse.mResponseCode));

            // mDeviceConfig is Base64 text; the decoded XML string is parsed and applied by
            // DeviceConfigParser. A decode or parse error leaves through the catch, like a server
            // failure.
            String xmlConfig = StringUtil.decodeBase64(configResponse.mDeviceConfig, Base64.NO_WRAP);
            DeviceConfigParser.parseDeviceConfig(mContext, xmlConfig);

        } catch (Exception e) {
            Logger.E(e);
            throw new ConnMngrException(e);
        }
    }

    /**
     * Add-oauth call (operation 4) with ids 1400 and 1401. Its request has the same shape as
     * activate, but nothing is stored on success, and an operation rejection is reported with code
     * 9.
     */
    public void manageConnectivity4(String akaToken, String accessToken) throws ConnMngrException {
        Logger.V("manageConnectivity4 (add-oauth)");
        try {
            SESResponse response;
            {// SES Portal
                if (akaToken == null)
                    throw new SESException(SESException.ERROR_INVALID_CLIENT_REQUEST);

                Msg3gppAuthenticationRequest authRequest = new Msg3gppAuthenticationRequest(
                        1400,
                        DeviceProfile.getDeviceId(mContext), DeviceProfile.getDeviceName(mContext),
                        AKALib.getImsiEap(mContext), akaToken, null, null);

                MsgManageConnectivityRequest addOauthMsg = new MsgManageConnectivityRequest(
                        1401,
                        DeviceProfile.getDeviceId(mContext), 4,
                                DeviceProfile.getVimsi(mContext), null, null, null);
                SESRequest request = new SESRequest(authRequest, addOauthMsg);
                response = mSesClient.post(accessToken, request);
            }

            Logger.D(
                    "\n====================\n%s\n======================\n",
                    response.toString());

            if (!response.has(1400)
                    || !response.has(1401)) {
                throw new SESException(SESException.ERROR_INVALID_SERVER_RESPONSE);
            }

            Msg3gppAuthenticationResponse authResponse = (Msg3gppAuthenticationResponse) response
                    .get(1400);
            MsgManageConnectivityResponse oauthResponse = (MsgManageConnectivityResponse) response
                    .get(1401);

            if (authResponse.mResponseCode != SESErrorCode.E1000_REQUEST_SUCCESSFUL)
                throw new ConnMngrException(
                        20, SESErrorCode.toIFError(authResponse.mResponseCode));

            if (oauthResponse.mResponseCode != SESErrorCode.E1000_REQUEST_SUCCESSFUL)
                throw new ConnMngrException(
                        9,
                        SESErrorCode.toIFError(oauthResponse.mResponseCode));
        } catch (Exception e) {
            Logger.E(e);
            throw new ConnMngrException(e);
        }
    }

    /**
     * Sends the push token for one line to the server. The operation value passes unchanged into
     * MsgManagePushTokenRequest and also picks the error code on failure. No access token is given
     * for this call.
     */
    public void managePushToken(String akaToken, long lineId, int operation) throws ConnMngrException {
        Logger.V("managePushToken" + operation);
        Logger.D("lineId(%d)", lineId);
        try {
            String msisdn;
            String serviceName;

            // The token is checked before the line lookup, so a null token fails without touching
            // MyLinesDB2.
            if (akaToken == null) {
                throw new SESException(SESException.ERROR_INVALID_CLIENT_REQUEST);
            }

            if (lineId < 0) {
                msisdn = mCredentialsNV.getString("MSISDN", null);
                serviceName = "conn-mgr";
            } else {
                MyLinesDB2 myLinesDB = new MyLinesDB2(mContext);
                MyLinesDB2.MyLine myLine = myLinesDB.getMyLine(lineId);

                if (myLine != null) {
                    msisdn = myLine.getMsisdn();
                    serviceName = myLine.getServiceName();
                } else {
                    // An unknown line id is reported with the same SESException(2) as a null
                    // token.
                    throw new SESException(SESException.ERROR_INVALID_CLIENT_REQUEST);
                }
            }
            // Read fresh on each call, so whatever token is stored in settings at that moment is
            // the one sent.
            String gcmToken = mSettingsNV.getString("GCM_TOKEN", null);

            Msg3gppAuthenticationRequest authRequest = new Msg3gppAuthenticationRequest(
                    300, DeviceProfile.getDeviceId(mContext),
                    DeviceProfile.getDeviceName(mContext), AKALib.getImsiEap(mContext),
                    akaToken, null, null);

            MsgManagePushTokenRequest pushtokenMsg = new MsgManagePushTokenRequest(
                    301, DeviceProfile.getDeviceId(mContext),
                    operation, msisdn, serviceName, gcmToken);

            SESRequest request = new SESRequest(authRequest, pushtokenMsg);
            // Passing null here means no access token is given, the same as in setDeviceName and
            // getMsisdn.
            SESResponse response = mSesClient.post(null, request);

            Logger.D(
                    "\n====================\n%s\n======================\n",
                    response.toString());

            if (!response.has(300)
                    || !response.has(301)) {
                throw new SESException(SESException.ERROR_INVALID_SERVER_RESPONSE);
            }

            Msg3gppAuthenticationResponse authResponse = (Msg3gppAuthenticationResponse) response
                    .get(300);
            MsgManagePushTokenResponse pushtokenResponse = (MsgManagePushTokenResponse) response
                    .get(301);

            if (authResponse.mResponseCode != SESErrorCode.E1000_REQUEST_SUCCESSFUL)
                throw new ConnMngrException(
                        20, SESErrorCode.toIFError(authResponse.mResponseCode));

            // Operation 0 failures map to 11 and every other operation value maps to 12. Example:
            // operation 1 rejected by the server gives ConnMngrException(12, ...).
            if (pushtokenResponse.mResponseCode != SESErrorCode.E1000_REQUEST_SUCCESSFUL) {
                int eCode;

                if(operation == 0) eCode = 11;
                else                eCode = 12;

                throw new ConnMngrException(eCode, SESErrorCode.toIFError(pushtokenResponse.mResponseCode));
            }

        }  catch (Exception e) {
            Logger.E(e);
            throw new ConnMngrException(e);
        }
    }

    /**
     * Fetches the account's registered devices with ids 500 and 501 and passes the returned
     * instances to DatabaseFunc.updateRegisteredDevice.
     */
    public void registeredDevices(String akaToken, String accessToken) throws ConnMngrException {
        Logger.V("registeredDevices");
        try {
            SESResponse response;

            {// SES Portal
                // Unlike the connectivity calls, a null access token is rejected here as well.
                if (akaToken == null || accessToken == null)
                    throw new SESException(SESException.ERROR_INVALID_CLIENT_REQUEST);

                Msg3gppAuthenticationRequest authRequest = new Msg3gppAuthenticationRequest(
                        500,
                        DeviceProfile.getDeviceId(mContext), DeviceProfile.getDeviceName(mContext),
                        AKALib.getImsiEap(mContext), akaToken, null, null);

                MsgRegisteredDevicesRequest devicesMsg = new MsgRegisteredDevicesRequest(
                        501,
                        DeviceProfile.getDeviceId(mContext));

                SESRequest request = new SESRequest(authRequest, devicesMsg);
                response = mSesClient.post(accessToken, request);
            }

            Logger.D(
                    "\n====================\n%s\n======================\n",
                    response.toString());

            if (!response.has(500)
                    || !response.has(501)) {
                throw new SESException(SESException.ERROR_INVALID_SERVER_RESPONSE);
            }

            Msg3gppAuthenticationResponse authResponse = (Msg3gppAuthenticationResponse) response
                    .get(500);
            MsgRegisteredDevicesResponse devicesResponse = (MsgRegisteredDevicesResponse) response
                    .get(501);

            if (authResponse.mResponseCode != SESErrorCode.E1000_REQUEST_SUCCESSFUL)
                throw new ConnMngrException(
                        20, SESErrorCode.toIFError(authResponse.mResponseCode));

            if (devicesResponse.mResponseCode != SESErrorCode.E1000_REQUEST_SUCCESSFUL)
                throw new ConnMngrException(
                        18, SESErrorCode.toIFError(devicesResponse.mResponseCode));

            DatabaseFunc df = new DatabaseFunc(mContext);

            df.updateRegisteredDevice(devicesResponse.mDeviceInstances);
        } catch (Exception e) {
            Logger.E(e);
            throw new ConnMngrException(e);
        }
    }

    /**
     * Combines registeredMsisdn and registeredDevices into one request under a single
     * authentication message, using ids 400, 401 and 402.
     */
    public void refreshServiceProvision(String akaToken, String accessToken) throws ConnMngrException {
        Logger.V("registeredMsisdn + registeredDevices");
        try {
            SESResponse response;

            {// SES Portal
                if (akaToken == null || accessToken == null)
                    throw new SESException(SESException.ERROR_INVALID_CLIENT_REQUEST);

                Msg3gppAuthenticationRequest authRequest = new Msg3gppAuthenticationRequest(
                        400,
                        DeviceProfile.getDeviceId(mContext), DeviceProfile.getDeviceName(mContext),
                        AKALib.getImsiEap(mContext), akaToken, null, null);

                MsgRegisteredMSISDNRequest msisdnMsg = new MsgRegisteredMSISDNRequest(
                        401,
                        DeviceProfile.getDeviceId(mContext), 0, null, null);

                MsgRegisteredDevicesRequest devicesMsg = new MsgRegisteredDevicesRequest(
                        402,
                        DeviceProfile.getDeviceId(mContext));

                SESRequest request = new SESRequest(authRequest, msisdnMsg, devicesMsg);
                response = mSesClient.post(accessToken, request);
            }

            Logger.D(
                    "\n====================\n%s\n======================\n",
                    response.toString());

            // All three replies must be present, or nothing is stored.
            if (!response.has(400)
                    || !response.has(401)
                    || !response.has(402))
                throw new SESException(SESException.ERROR_INVALID_SERVER_RESPONSE);

            Msg3gppAuthenticationResponse authResponse = (Msg3gppAuthenticationResponse) response
                    .get(400);
            MsgRegisteredMSISDNResponse msisdnResponse = (MsgRegisteredMSISDNResponse) response
                    .get(401);
            MsgRegisteredDevicesResponse devicesResponse = (MsgRegisteredDevicesResponse) response
                    .get(402);

            if (authResponse.mResponseCode != SESErrorCode.E1000_REQUEST_SUCCESSFUL)
                throw new ConnMngrException(
                        20, SESErrorCode.toIFError(authResponse.mResponseCode));

            // The MSISDN result is checked before the device result, so when both fail the error
            // reported is 4, not 18.
            if (msisdnResponse.mResponseCode != SESErrorCode.E1000_REQUEST_SUCCESSFUL) {
                throw new ConnMngrException(
                        4,SESErrorCode.toIFError(msisdnResponse.mResponseCode));
            }

            if (devicesResponse.mResponseCode != SESErrorCode.E1000_REQUEST_SUCCESSFUL) {
                throw new ConnMngrException(
                        18, SESErrorCode.toIFError(devicesResponse.mResponseCode));
            }

            // Both updates run only after all three checks pass, with registered MSISDNs written
            // before devices.
            DatabaseFunc df = new DatabaseFunc(mContext);
            df.updateRegisteredMsisdn(msisdnResponse.mRegisteredMSISDNs);
            df.updateRegisteredDevice(devicesResponse.mDeviceInstances);

        } catch (Exception e) {
            Logger.E(e);
            throw new ConnMngrException(e);
        }
    }

    /**
     * Renames this device. The new name is written to RegisteredDeviceDB2 first and then sent to
     * the server as the device name inside an authentication-only request with id 500.
     */
    public void setDeviceName(String deviceName, String akaToken) throws ConnMngrException {
        Logger.V("setDeviceName");
        try {
            SESResponse response;

            {// SES Portal
                if (akaToken == null)
                    throw new SESException(SESException.ERROR_INVALID_CLIENT_REQUEST);

                // The local row is updated before the request, so it keeps the new name even when
                // the post or the authentication check fails.
                String deviceId = DeviceProfile.getDeviceId(mContext);
                (new RegisteredDeviceDB2(mContext)).updateDeviceName(deviceId, deviceName);

                Msg3gppAuthenticationRequest authRequest = new Msg3gppAuthenticationRequest(
                        500, deviceId, deviceName, AKALib.getImsiEap(mContext),
                        akaToken, null, null);

                // Only the authentication message is sent, and the name travels inside it.
                SESRequest request = new SESRequest(authRequest);
                response = mSesClient.post(null, request);
            }

            Logger.D(
                    "\n====================\n%s\n======================\n",
                    response.toString());

            if (!response.has(500))
                throw new SESException(SESException.ERROR_INVALID_SERVER_RESPONSE);

            Msg3gppAuthenticationResponse authResponse = (Msg3gppAuthenticationResponse) response
                    .get(500);

            if (authResponse.mResponseCode != SESErrorCode.E1000_REQUEST_SUCCESSFUL)
                throw new ConnMngrException(
                        20, SESErrorCode.toIFError(authResponse.mResponseCode));
        } catch (Exception e) {
            Logger.E(e);
            throw new ConnMngrException(e);
        }
    }

    /**
     * Asks the server for this SIM's MSISDN and service fingerprint with ids 200 and 202 and no
     * access token, then stores both through updateSimMsisdn.
     */
    public void getMsisdn(String akaToken) throws ConnMngrException {
        Logger.V("getMsisdn");
        try {
            SESResponse response;

            {// SES Portal
                if (akaToken == null)
                    throw new SESException(SESException.ERROR_INVALID_CLIENT_REQUEST);

                Msg3gppAuthenticationRequest authRequest = new Msg3gppAuthenticationRequest(
                        200,
                        DeviceProfile.getDeviceId(mContext), DeviceProfile.getDeviceName(mContext),
                        AKALib.getImsiEap(mContext), akaToken, null, null);

                MsgGetMSISDNRequest msisdnMsg = new MsgGetMSISDNRequest(
                        202, DeviceProfile.getDeviceId(mContext));

                SESRequest request = new SESRequest(authRequest, msisdnMsg);
                response = mSesClient.post(null, request);
            }

            Logger.D(
                    "\n====================\n%s\n======================\n",
                    response.toString());

            if (!response.has(200)
                    || !response.has(202))
                throw new SESException(SESException.ERROR_INVALID_SERVER_RESPONSE);

            Msg3gppAuthenticationResponse authResponse = (Msg3gppAuthenticationResponse) response
                    .get(200);
            MsgGetMSISDNResponse msisdnResponse = (MsgGetMSISDNResponse) response
                    .get(202);

            if (authResponse.mResponseCode != SESErrorCode.E1000_REQUEST_SUCCESSFUL)
                throw new ConnMngrException(
                        20, SESErrorCode.toIFError(authResponse.mResponseCode));

            if (msisdnResponse.mResponseCode != SESErrorCode.E1000_REQUEST_SUCCESSFUL)
                throw new ConnMngrException(
                        5, SESErrorCode.toIFError(msisdnResponse.mResponseCode));

            // The number is masked by Logger.getHiddenString; the fingerprint is logged as is.
            Logger.D("Retrieved MSISDN: " + Logger.getHiddenString(msisdnResponse.mMsisdn));
            Logger.D("Retrieved fingerprint: " + msisdnResponse.mServiceFingerprint);

            // A number read from the SIM wins over the server's. The server value is used only
            // when StringUtil.empty reports the SIM value empty, and the fingerprint always comes
            // from the server reply.
            String msisdn = DeviceProfile.getMsisdnFromSim(mContext);

            DatabaseFunc df = new DatabaseFunc(mContext);
            df.updateSimMsisdn(StringUtil.empty(msisdn) ? msisdnResponse.mMsisdn : msisdn,
                    msisdnResponse.mServiceFingerprint);
        } catch (Exception e) {
            Logger.E(e);
            throw new ConnMngrException(e);
        }
    }

    /**
     * MSISDN-only form of refreshServiceProvision. It reuses ids 400 and 401 and error code 4, and
     * it likewise requires a non-null access token.
     */
    public void registeredMsisdn(String akaToken, String accessToken) throws ConnMngrException {
        Logger.V("registeredMsisdn");
        try {
            SESResponse response;

            {// SES Portal
                if (akaToken == null || accessToken == null)
                    throw new SESException(SESException.ERROR_INVALID_CLIENT_REQUEST);

                Msg3gppAuthenticationRequest authRequest = new Msg3gppAuthenticationRequest(
                        400,
                        DeviceProfile.getDeviceId(mContext), DeviceProfile.getDeviceName(mContext),
                        AKALib.getImsiEap(mContext), akaToken, null, null);

                MsgRegisteredMSISDNRequest msisdnMsg = new MsgRegisteredMSISDNRequest(
                        401,
                        DeviceProfile.getDeviceId(mContext), 0, null, null);

                SESRequest request = new SESRequest(authRequest, msisdnMsg);
                response = mSesClient.post(accessToken, request);
            }

            Logger.D(
                    "\n====================\n%s\n======================\n",
                    response.toString());

            if (!response.has(400)
                    || !response.has(401))
                throw new SESException(SESException.ERROR_INVALID_SERVER_RESPONSE);

            Msg3gppAuthenticationResponse authResponse = (Msg3gppAuthenticationResponse) response
                    .get(400);
            MsgRegisteredMSISDNResponse msisdnResponse = (MsgRegisteredMSISDNResponse) response
                    .get(401);

            if (authResponse.mResponseCode != SESErrorCode.E1000_REQUEST_SUCCESSFUL)
                throw new ConnMngrException(
                        20, SESErrorCode.toIFError(authResponse.mResponseCode));

            if (msisdnResponse.mResponseCode != SESErrorCode.E1000_REQUEST_SUCCESSFUL)
                throw new ConnMngrException(
                        4, SESErrorCode.toIFError(msisdnResponse.mResponseCode));

            DatabaseFunc df = new DatabaseFunc(mContext);
            df.updateRegisteredMsisdn(msisdnResponse.mRegisteredMSISDNs);
        } catch (Exception e) {
            Logger.E(e);
            throw new ConnMngrException(e);
        }
    }
}
