/*
 * Bound service that lets clients run connection-management operations through an AIDL binder:
 * login, logout, line activation and deactivation, provisioning and token refreshes. Each binder
 * call reads the AKA and OAuth access tokens from CredentialsNV and then runs a fixed sequence of
 * calls on the DeviceActivation, ServiceActivation, OpenAuthentication and EAPAuthentication
 * singletons. A ConnMngrException thrown at any step stops the sequence and becomes a
 * progress/error pair. Long operations report through a per-call ConnMngrCallback and broadcast
 * intents, while short ones return a ConnMngrResult. The database helpers and the callback list
 * are created once in onCreate and shared by every binder call.
 */
package com.lge.jansky.connmngr;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.lge.jansky.IntentUtil;
import com.lge.jansky.connmngr.error.ConnMngrException;
import com.lge.jansky.connmngr.iface.ConnMngrResult;
import com.lge.jansky.connmngr.iface.IConnMngrService;
import com.lge.jansky.connmngr.iface.IConnMngrServiceCallback;
import com.lge.jansky.connmngr.proc.DeviceActivation;
import com.lge.jansky.connmngr.proc.EAPAuthentication;
import com.lge.jansky.connmngr.proc.OpenAuthentication;
import com.lge.jansky.connmngr.proc.ServiceActivation;
import com.lge.jansky.provider.iface.CredentialsNV;
import com.lge.jansky.provider.iface.LineInfoDB;
import com.lge.jansky.provider.iface.MyLinesDB2;
import com.lge.jansky.provider.iface.RegisteredMsisdnDB2;
import com.lge.jansky.provider.iface.ServiceInstancesDB2;
import com.lge.lib.ses.param.MsgManageLocationAndTCResponse;
import com.lge.lib.util.AppUtil;
import com.lge.lib.util.log.Logger;
import com.lge.lib.wsg.WSGClient;

import java.util.List;

public class ConnMngrService extends Service {
    private CredentialsNV mCredentialsNV;
    private LineInfoDB mLineInfoDB;
    private MyLinesDB2 mMyLinesDB;
    private RegisteredMsisdnDB2 mRegisteredMsisdnDB;
    private ServiceInstancesDB2 mServiceInstancesDB;

    /**
     * Holds every registered client callback, with the registering pid as its cookie; each
     * ConnMngrCallback is built over this same list.
     */
    private RemoteCallbackList<IConnMngrServiceCallback> mCallbacks = null;
    /**
     * Created in onCreate, handed out only by onBind for the matching action, and set to null in
     * onDestroy.
     */
    private IConnMngrService.Stub mBinder = null;

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.V("onCreate");

        mCredentialsNV = new CredentialsNV(this);
        mLineInfoDB = new LineInfoDB(this);
        mMyLinesDB = new MyLinesDB2(this);
        mRegisteredMsisdnDB = new RegisteredMsisdnDB2(this);
        mServiceInstancesDB = new ServiceInstancesDB2(this);

        mCallbacks = new RemoteCallbackList<IConnMngrServiceCallback>();
        mBinder = new ConnMngrServiceBinder();

        // The EAP singleton gets the service context before any binder call can arrive; several
        // binder methods later call updateIfNecessary on it.
        EAPAuthentication.getInstance().initialize(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.V("onDestroy");
        mCallbacks.kill();
        mBinder = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        String action = null;
        if (intent != null) {
            action = intent.getAction();
        }

        Logger.V("Action: " + action);
        IBinder binder = null;
        // Only an intent with exactly this action gets the binder; any other action, or a null
        // intent, gets null and the client is not connected.
        if ("com.lge.jansky.connmngr.action.BIND_SERVICE".equals(action)) {
            binder = mBinder;
        }

        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {

        // A null intent returns false directly and skips the superclass call.
        if (intent == null) {
            return false;
        }

        Logger.V("Action: " + intent.getAction());

        return super.onUnbind(intent);
    }

    private class ConnMngrServiceBinder extends IConnMngrService.Stub {

        @Override
        public boolean registerCallback(IConnMngrServiceCallback callback) throws RemoteException {
            if (callback == null) {
                return false;
            } else {
                // RemoteCallbackList.register returns false once the list has been killed; a null
                // callback is rejected here before it reaches the list.
                return mCallbacks.register(callback, Binder.getCallingPid());
            }
        }

        @Override
        public boolean unregisterCallback(IConnMngrServiceCallback callback) throws RemoteException {
            if (callback == null) {
                return false;
            } else {
                return mCallbacks.unregister(callback);
            }
        }

        @Override
        public void login(final String authorizationCode, final boolean skipE911AddressCheck) {
            Logger.V("login");

            // A new callback object is made for each call from the shared list and the caller id
            // that AppUtil reports.
            ConnMngrCallback connMngrCallback = getClientCallback();

            try {
                MyLinesDB2.MyLine myLine = mMyLinesDB.getPrimaryLine();
                // Without a primary line, login fails at once with the generic exception, which
                // the catch below reports.
                if (myLine == null) {
                    throw ConnMngrException.getGenericException();
                } else if (!skipE911AddressCheck) {
                    long msisdn64 = myLine.getId();
                    String aka_token = getAkaToken();
                    String acr_token = getAccessToken();

                    MsgManageLocationAndTCResponse response = ServiceActivation.getInstance().manageLocationAndTC(msisdn64, aka_token, acr_token);

                    if (!response.mLocationStatus) {
                        Logger.V("E911 address needs to be updated");
                        connMngrCallback.onUpdateE911AddressForLogin(response.mServerUrl, response.mServerData);
                        return;
                    }
                }

                // The tokens are read again after retrieveToken rather than reused from the E911
                // check, so the following steps see whatever credentials are stored by then.
                OpenAuthentication.getInstance().retrieveToken(authorizationCode);
                String aka_token = getAkaToken();
                String acr_token = getAccessToken();
                OpenAuthentication.getInstance().retrieveUserProfile(acr_token);
                DeviceActivation.getInstance().manageConnectivity4(aka_token, acr_token);
                DeviceActivation.getInstance().refreshServiceProvision(aka_token, acr_token);

                // successful
                connMngrCallback.onProgressLogin(1, 0);
            } catch (ConnMngrException e) {
                // Every step throws on failure, so the first failing step skips all later ones and
                // its own progress and error code are reported instead of (1, 0).
                connMngrCallback.onProgressLogin(e.getProgress(), e.getErrorCode());
            }
        }

        @Override
        public void logout() {
            Logger.V("logout");

            ConnMngrCallback connMngrCallback = getClientCallback();

            try {
                String aka_token = getAkaToken();
                String acr_token = getAccessToken();

                // The SIM number is removed from all hunt groups before any line is deactivated;
                // the return value of this call is not checked.
                WSGClient.getInstance().remSimFromAllHuntGroups(getSimMsisdn());

                // Remove the push token of and deactivate every activated line.
                List<MyLinesDB2.MyLine> myLines = mMyLinesDB.getActivatedLines();
                // Per-line failures are only logged, so one bad line does not stop the others;
                // each line first has its push token removed (mode 1, the same value
                // removePushToken uses) and then goes through manageService2.
                for (MyLinesDB2.MyLine line : myLines) {
                    try {
                        DeviceActivation.getInstance().managePushToken(aka_token, line.getId(), 1);
                    } catch (ConnMngrException e) {
                        Logger.D("Cannot remove push token of line %s", line.getMsisdn());
                    }

                    try {
                        ServiceActivation.getInstance().manageService2(line.getId(), aka_token, acr_token);
                    } catch (ConnMngrException e) {
                        Logger.D("Cannot deactivate line %s", line.getMsisdn());
                    }
                }

                // Runs only after every activated line has been processed; a failure here or in
                // revokeToken skips the remaining step and reports that exception's progress and
                // error code.
                DeviceActivation.getInstance().manageConnectivity2(getAkaToken(), acr_token);
                OpenAuthentication.getInstance().revokeToken(acr_token);

                connMngrCallback.onProgressLogout(1, 0);
            } catch (ConnMngrException e) {
                connMngrCallback.onProgressLogout(e.getProgress(), e.getErrorCode());
            }
        }


        @Override
        public void activatePrimaryLine() {
            Logger.V("activatePrimaryLine");

            ConnMngrCallback connMngrCallback = getClientCallback();

            try {
                // EAP state is refreshed before the tokens are read, so the AKA token used below
                // is the one stored after the update.
                EAPAuthentication.getInstance().updateIfNecessary();
                String aka_token = getAkaToken();
                String acr_token = getAccessToken();

                // The return value is not used; the primary line is then read from MyLinesDB, and
                // if none exists the call fails with progress 5 and error 1.
                DeviceActivation.getInstance().getMsisdn(aka_token);
                MyLinesDB2.MyLine primaryLine = mMyLinesDB.getPrimaryLine();
                if (primaryLine == null) {
                    throw new ConnMngrException(5, 1);
                } else {
                    DeviceActivation.getInstance().manageConnectivity0(aka_token, acr_token);
                    // Both service calls get null for the access token here, while
                    // manageConnectivity0 gets acr_token.
                    ServiceActivation.getInstance().manageService0(primaryLine.getId(), aka_token, null);
                    ServiceActivation.getInstance().manageService5(primaryLine.getId(), aka_token, null);

                    // succeeded
                    connMngrCallback.onProgressActivateLine(1, 0);

                    // broadcast line activated
                    Intent intent = IntentUtil.getLineActivatedIntent(primaryLine.getId());
                    // The line-activated broadcast goes out only after the success callback, and
                    // never on the error path.
                    sendBroadcast(intent);
                }
            } catch (ConnMngrException e) {
                // error occurred
                connMngrCallback.onProgressActivateLine(e.getProgress(), e.getErrorCode());
            }
        }

        @Override
        public void activateLine(final long msisdn64, final boolean skipE911AddressCheck, final boolean forceE911AddressUpdate, final boolean requestImsReg) {
            Logger.V("activateLine");

            ConnMngrCallback connMngrCallback = getClientCallback();

            try {
                // Marks the line as in progress in LineInfoDB, keyed by the MSISDN string from
                // RegisteredMsisdnDB. Every exit below (E911 redirect, success, failure) clears
                // the flag again.
                mLineInfoDB.updateProgressState(getMsisdnOf(msisdn64), true);
                String aka_token = getAkaToken();
                String acr_token = getAccessToken();

                if (!skipE911AddressCheck) {
                    MsgManageLocationAndTCResponse response = ServiceActivation.getInstance().manageLocationAndTC(msisdn64, aka_token, acr_token);
                    // forceE911AddressUpdate sends the client to the address update even when the
                    // server reports a valid location. For example, a status of true with force
                    // true still clears the flag and returns here.
                    if (forceE911AddressUpdate || !response.mLocationStatus) {
                        Logger.V("E911 address needs to be updated");
                        mLineInfoDB.updateProgressState(getMsisdnOf(msisdn64), false);
                        connMngrCallback.onUpdateE911AddressForActivateLine(response.mServerUrl, response.mServerData);
                        return;
                    }
                }

                DeviceActivation.getInstance().registeredDevices(aka_token, acr_token);
                ServiceActivation.getInstance().manageService0(msisdn64, aka_token, acr_token);
                ServiceActivation.getInstance().manageService5(msisdn64, aka_token, acr_token);

                mLineInfoDB.updateProgressState(getMsisdnOf(msisdn64), false);

                // succeeded
                connMngrCallback.onProgressActivateLine(1, 0);

                // broadcast line activated
                Intent intent = IntentUtil.getLineActivatedIntent(msisdn64);
                // Passes the caller's requestImsReg flag on to the receivers of the broadcast.
                intent.putExtra("ims_reg", requestImsReg);
                sendBroadcast(intent);

            } catch (ConnMngrException e) {
                mLineInfoDB.updateProgressState(getMsisdnOf(msisdn64), false);

                // error occurred
                connMngrCallback.onProgressActivateLine(e.getProgress(), e.getErrorCode());
            }
        }

        @Override
        public void deactivateLine(final long msisdn64, final boolean requestImsReg) {
            Logger.D("deactivateLine");

            ConnMngrCallback cb = getClientCallback();

            try {
                mLineInfoDB.updateProgressState(getMsisdnOf(msisdn64), true);
                String aka_token = getAkaToken();
                String acr_token = getAccessToken();

                // The push token is removed before the hunt group; if this throws, the catch below
                // still starts the add-hunt-group service.
                DeviceActivation.getInstance().managePushToken(aka_token, msisdn64, 1);

                Bundle result = WSGClient.getInstance().remHuntGroup(getMsisdnOf(msisdn64), getSimMsisdn());
                // A 401 status code triggers one refreshSit for this line and exactly one retry;
                // the refreshSit result is ignored, and a second 401 is not retried.
                if (result.getInt("statuscode") == 401) {
                    refreshSit(msisdn64);
                    result = WSGClient.getInstance().remHuntGroup(getMsisdnOf(msisdn64), getSimMsisdn());
                }

                // A nonzero result after the optional retry reports progress 0 with error 1,
                // clears the progress flag and returns before manageService2 and the broadcast.
                // The add-hunt-group service is not started on this path.
                if (result.getInt("result") != 0) {
                    cb.onProgressDeactivateLine(0, 1);
                    mLineInfoDB.updateProgressState(getMsisdnOf(msisdn64), false);
                    return;
                }

                ServiceActivation.getInstance().manageService2(msisdn64, aka_token, acr_token);

                // succeeded
                cb.onProgressDeactivateLine(1, 0);

                Intent intent = IntentUtil.getLineDeactivatedIntent(msisdn64);
                intent.putExtra("ims_reg", requestImsReg);
                sendBroadcast(intent);

                mLineInfoDB.updateProgressState(getMsisdnOf(msisdn64), false);
            } catch (ConnMngrException e) {
                // Any ConnMngrException, including one from manageService2 after the hunt group
                // was already removed, starts the add-hunt-group service for this line before the
                // error is reported.
                addHuntGroup(msisdn64);
                mLineInfoDB.updateProgressState(getMsisdnOf(msisdn64), false);

                // error occurred
                cb.onProgressDeactivateLine(e.getProgress(), e.getErrorCode());
            }
        }

        @Override
        public ConnMngrResult refreshServiceProvision() throws RemoteException {
            Logger.V("refreshServiceProvision");

            try {
                EAPAuthentication.getInstance().updateIfNecessary();
                String aka_token = getAkaToken();
                String acr_token = getAccessToken();

                DeviceActivation.getInstance().refreshServiceProvision(aka_token, acr_token);
                // Short operations return their outcome directly instead of using a client
                // callback; a failure is logged and its progress and error code are returned.
                return ConnMngrResult.getSuccessfulResult();
            } catch (ConnMngrException e) {
                Logger.E(e);
                return new ConnMngrResult(e.getProgress(), e.getErrorCode());
            }
        }

        @Override
        public ConnMngrResult refreshSit(final long msisdn64) {
            Logger.V("refreshSit");

            try {
                EAPAuthentication.getInstance().updateIfNecessary();
                // The tokens are read only after updateIfNecessary, since they are passed as call
                // arguments.
                ServiceActivation.getInstance().manageService5(msisdn64, getAkaToken(), getAccessToken());

                // broadcast
                sendBroadcast(IntentUtil.getLineRefreshedIntent(msisdn64));

                // Reached only if manageService5 succeeded, so the refresh broadcast is never sent
                // for a failed refresh.
                return ConnMngrResult.getSuccessfulResult();
            } catch (ConnMngrException e) {
                Logger.E(e);
                return new ConnMngrResult(e.getProgress(), e.getErrorCode());
            }
        }

        @Override
        public ConnMngrResult retrieveDeviceConfig() {
            Logger.V("retrieveDeviceConfig");

            try {
                EAPAuthentication.getInstance().updateIfNecessary();
                DeviceActivation.getInstance().manageConnectivity3(getAkaToken(), getAccessToken());
                return ConnMngrResult.getSuccessfulResult();
            } catch (ConnMngrException e) {
                Logger.E(e);
                return new ConnMngrResult(e.getProgress(), e.getErrorCode());
            }
        }

        @Override
        public ConnMngrResult registerPushToken(final long msisdn64) {
            Logger.V("registerPushToken");

            try {
                EAPAuthentication.getInstance().updateIfNecessary();
                // Mode 0 here, against mode 1 in removePushToken and deactivateLine.
                DeviceActivation.getInstance().managePushToken(getAkaToken(), msisdn64, 0);
                return ConnMngrResult.getSuccessfulResult();
            } catch (ConnMngrException e) {
                Logger.E(e);
                return new ConnMngrResult(e.getProgress(), e.getErrorCode());
            }
        }

        @Override
        public ConnMngrResult removePushToken(final long msisdn64) {
            Logger.V("removePushToken");

            try {
                // No updateIfNecessary runs before the AKA token is read here, unlike in
                // registerPushToken.
                DeviceActivation.getInstance().managePushToken(getAkaToken(), msisdn64, 1);
                return ConnMngrResult.getSuccessfulResult();
            } catch (ConnMngrException e) {
                Logger.E(e);
                return new ConnMngrResult(e.getProgress(), e.getErrorCode());
            }
        }

        @Override
        public ConnMngrResult setDeviceName(final String deviceName) {
            Logger.V("setDeviceName");

            try {
                DeviceActivation.getInstance().setDeviceName(deviceName, getAkaToken());
                return ConnMngrResult.getSuccessfulResult();
            } catch (ConnMngrException e) {
                Logger.E(e);
                return new ConnMngrResult(e.getProgress(), e.getErrorCode());
            }
        }

        @Override
        public ConnMngrResult setFriendlyName(final long msisdn64, final String friendlyName) {
            Logger.V("setFriendlyName");

            try {
                // Unlike setDeviceName, this passes both the AKA and the access token.
                ServiceActivation.getInstance().manageService7(msisdn64, friendlyName, getAkaToken(), getAccessToken());
                return ConnMngrResult.getSuccessfulResult();
            } catch (ConnMngrException e) {
                Logger.E(e);
                return new ConnMngrResult(e.getProgress(), e.getErrorCode());
            }
        }

        @Override
        public void cancelActivation() throws RemoteException {
            // Calls cancel on each of the four singletons in turn and returns nothing; it changes
            // neither the LineInfoDB progress flags nor the callback list.
            Logger.E("cancelActivation");

            OpenAuthentication.getInstance().cancel();
            EAPAuthentication.getInstance().cancel();
            DeviceActivation.getInstance().cancel();
            ServiceActivation.getInstance().cancel();
        }

        private ConnMngrCallback getClientCallback() {
            Logger.D("Client: %s", AppUtil.getBinderCallerName(ConnMngrService.this));

            return new ConnMngrCallback(mCallbacks, AppUtil.getBinderCallerId(ConnMngrService.this));
        }
    }

    private void addHuntGroup(long msisdn) {
        // The msisdn passed in is the numeric line id (msisdn64), not the string looked up by
        // getMsisdnOf.
        Intent intent = IntentUtil.getAddHuntGroupIntent(msisdn);
        startService(intent);
    }

    private String getSimMsisdn() {
        // Each call reads CredentialsNV at that moment with a null default, so a missing key
        // passes null on to the callers.
        return mCredentialsNV.getString("MSISDN", null);
    }

    private String getMsisdnOf(long msisdn64) {
        RegisteredMsisdnDB2.RegisteredMsisdn msisdnInfo = mRegisteredMsisdnDB.getMsisdn(msisdn64);
        // Returns null when msisdn64 has no registered entry; that null then flows into LineInfoDB
        // and WSGClient calls.
        return msisdnInfo == null ? null : msisdnInfo.mMsisdn;
    }

    private String getAkaToken() {
        // Read afresh on every call, so values stored by EAPAuthentication.updateIfNecessary
        // before the read are seen.
        return mCredentialsNV.getString("AKA_TOKEN_VALUE", null);
    }

    private String getAccessToken() {
        // Read afresh on every call, which is why login reads it again after retrieveToken.
        return mCredentialsNV.getString("OAUTH_ACCESS_TOKEN", null);
    }

}
