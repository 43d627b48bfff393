/*
 * Fetches a GCM registration token for the configured sender ID and stores it Base64-encoded in
 * SettingsNV, running inside the Refresher retry framework. Each refresh() round either waits for
 * data connection, gives up on an empty sender ID, or calls refreshToken(); only a failed fetch
 * goes to onFail(). mNeedRetryWhenAvailable links refresh() to onDataConnectionStateChanged(), so
 * an unfinished round restarts once the network returns.
 */
package com.lge.jansky.service;

import android.content.Context;
import android.util.Base64;

import com.google.android.gms.iid.InstanceID;
import com.lge.jansky.JanskyServiceState;
import com.lge.jansky.deviceconfig.JanskyConfig;
import com.lge.jansky.provider.iface.SettingsNV;
import com.lge.lib.util.StringUtil;
import com.lge.lib.util.log.Logger;

public class GcmTokenRefresher extends Refresher {
    private Context mContext;
    private JanskyServiceState mServiceState;
    private IGcmTokenRefreshListener mListener;

    private static final long BASE_RETRY_TIME = 30000L;
    /**
     * Set at the start of every refresh() and cleared only after a stored token or an empty sender
     * ID; while true, regaining connection calls start().
     */
    private boolean mNeedRetryWhenAvailable = false;

    public GcmTokenRefresher(Context context, JanskyServiceState serviceState,
                             IGcmTokenRefreshListener listener) {
        super(GcmTokenRefresher.class.getName());
        mContext = context;
        mServiceState = serviceState;
        mListener = listener;

        setBackoffPolicy(BACKOFF_LINEAR);
        setBackoffInterval(30, 3600);
        setMaxRetryCount(10);
    }

    public void onDataConnectionStateChanged(boolean status) {

        if (status) {
            if (mNeedRetryWhenAvailable) {
                start();
            }
        } else {
            stop();
        }
    }

    @Override
    protected void refresh() {
        mNeedRetryWhenAvailable = true;

        if (!mServiceState.isNetworkConnected()) {
            Logger.V("Wait for data connection");
            // Ends the round without a failure retry; the flag stays true, so the refresh resumes
            // when the connection comes back.
            onSuccess();
            return;
        }

        final String senderID = new JanskyConfig(mContext).getGcmSenderId();
        if (StringUtil.empty(senderID)) {
            Logger.E("GCM sender ID is empty");
            // Retrying cannot supply a sender ID, so connection changes stop restarting the
            // refresh.
            mNeedRetryWhenAvailable = false;
            onSuccess();
            return;
        }

        if (refreshToken(senderID)) {
            mNeedRetryWhenAvailable = false;
            onSuccess();
            if (mListener != null) {
                mListener.gcmTokenRefreshed();
            }
        } else {
            onFail();
        }
    }

    private boolean refreshToken(final String senderID) {
        Logger.D("GCM sender ID: %s", senderID);

        try {
            InstanceID instanceID = InstanceID.getInstance(mContext);
            // Blocking Play services call; any exception is caught below and turns into false,
            // which sends refresh() to onFail().
            String token = instanceID.getToken(senderID, "GCM",
                    null);

            Logger.D("GCM Registration Token: " + Logger.getHiddenString(token));

            final SettingsNV nv = new SettingsNV(mContext);
            // Stored as Base64 without line wrapping
            nv.setString("GCM_TOKEN", StringUtil.encodeBase64(token, Base64.NO_WRAP));

            return true;
        } catch (Exception e) {
            Logger.E("Failed to complete token refresh: " + e);
            return false;
        }
    }
}
