/*
 * Fetches steering metadata from an SES server. One request carries both a 3GPP authentication
 * message and a manage-steering message, and the decoded steering payload is returned. A lazily
 * created singleton holds the one SES client, built from the host stored under "SES_HOST" in
 * SettingsNV. Both manageSteering and cancel act on that same client, so cancel reaches whatever
 * post the client is running.
 */
package com.lge.jansky.andsf.proc;

import android.content.Context;
import android.util.Base64;

import com.lge.jansky.connmngr.error.ConnMngrException;
import com.lge.jansky.phoneinfo.DeviceProfile;
import com.lge.jansky.provider.iface.SettingsNV;
import com.lge.jansky.util.AppContext;
import com.lge.lib.aka.AKAException;
import com.lge.lib.aka.AKALib;
import com.lge.lib.ses.SESClient;
import com.lge.lib.ses.SESErrorCode;
import com.lge.lib.ses.SESException;
import com.lge.lib.ses.SESRequest;
import com.lge.lib.ses.SESResponse;
import com.lge.lib.ses.param.Msg3gppAuthenticationRequest;
import com.lge.lib.ses.param.Msg3gppAuthenticationResponse;
import com.lge.lib.ses.param.MsgManageStreeringRequest;
import com.lge.lib.ses.param.MsgManageStreeringResponse;
import com.lge.lib.util.StringUtil;
import com.lge.lib.util.log.Logger;

public class ANSDSFActivation {

    private static ANSDSFActivation sInstance = null;

    private Context mContext = null;
    private SESClient mSesClient = null;
    private SettingsNV mSettingsNV;

    /**
     * The host is read only here, so a later change to SES_HOST has no effect on the existing
     * client while this instance lives.
     */
    private ANSDSFActivation() {
        mContext = AppContext.get();

        mSettingsNV = new SettingsNV(mContext);
        String host = mSettingsNV.getString("SES_HOST", null);
        mSesClient = new SESClient(host);
    }

    /**
     * Synchronized so that two threads making the first call at once still create only one
     * instance and one SES client.
     */
    public static synchronized ANSDSFActivation getInstance() {
        if (sInstance == null) {
            sInstance = new ANSDSFActivation();
        }
        return sInstance;
    }

    public void cancel() {
        Logger.V("cancel");
        mSesClient.cancel();
    }

    /**
     * Sends the device id, the EAP form of the IMSI from AKALib and the nonce for authentication,
     * plus roaming state, battery and capability for steering, all in one post under osToken. A
     * response code of 1000 counts as success for either message.
     */
    public String manageSteering(String nonce, String osToken, boolean isRoaming, int battery,
            String capability) throws SESException, ConnMngrException, AKAException {
        Logger.V("manageSteering()");

        // A null nonce fails with SES error 2 before any message is built or sent.
        if (nonce == null) {
            throw new SESException(2);
        }

        // Message ids: 100 = 3GPP authentication, 101 = manage steering
        Msg3gppAuthenticationRequest reqAuth = new Msg3gppAuthenticationRequest(
                100,
                DeviceProfile.getDeviceId(mContext), DeviceProfile.getDeviceName(mContext),
                AKALib.getImsiEap(mContext), nonce, null, null);
        MsgManageStreeringRequest reqSteering = new MsgManageStreeringRequest(
                101,
                DeviceProfile.getDeviceId(mContext), isRoaming, battery, capability);

        SESRequest request = new SESRequest(reqAuth, reqSteering);
        SESResponse response = mSesClient.post(osToken, request);
        Logger.D("\n====================\n%s\n======================\n", response.toString());

        // Both replies must be present, otherwise it fails with SES error 3, so the casts below
        // never see a missing message.
        if (!response.has(100)
                || !response.has(101)) {
            throw new SESException(3);
        }

        Msg3gppAuthenticationResponse rspAuth = (Msg3gppAuthenticationResponse)
                response.get(100);
        MsgManageStreeringResponse rspSteering = (MsgManageStreeringResponse)
                response.get(101);
        // Steering is checked before authentication, so if both fail the caller sees the steering
        // code as an SESException. For example, steering 1000 with an authentication code other
        // than 1000 gives ConnMngrException 20 carrying SESErrorCode.toIFError of that code.
        if (rspSteering.mResponseCode != 1000) {
            throw new SESException(rspSteering.mResponseCode);
        }

        if (rspAuth.mResponseCode != 1000) {
            throw new ConnMngrException(20,
                    SESErrorCode.toIFError(rspAuth.mResponseCode));
        }

        Logger.D(rspSteering.toString());

        // The metadata arrives Base64-encoded and is decoded with NO_WRAP before being returned.
        return StringUtil.decodeBase64(rspSteering.mSteeringMetadata, Base64.NO_WRAP);
    }
}
