/*
 * Keeps the local list of pending line requests in step with the auth server and announces
 * requests that have left that list. Each login makes query() ask the server for "pending"
 * requests, rebuild PendingMsisdnDB from the answer, and start JanskyService with an approved or
 * rejected action for each MSISDN the server dropped. Push notifications on the "iam",
 * "iampermission" and "auth" services, registered by initialize() and removed by terminate(),
 * restart DeviceInfoRefresher for access-response and permission events.
 */
package com.lge.jansky.service;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lge.jansky.JanskyServiceState;
import com.lge.jansky.JanskyServiceStateListener;
import com.lge.jansky.authapi.client.AuthApiClient;
import com.lge.jansky.msgsync.IPushListener;
import com.lge.jansky.msgsync.sync.PushInfoUpdate;
import com.lge.jansky.provider.iface.LineInfoDB;
import com.lge.jansky.provider.iface.MyLinesDB2;
import com.lge.jansky.provider.iface.PendingMsisdnDB;
import com.lge.jansky.provider.iface.RegisteredMsisdnDB2;
import com.lge.jansky.util.AppContext;
import com.lge.lib.nms.msg.PushNotification;
import com.lge.lib.util.log.Logger;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class GrantedLineManager implements IPushListener {
    private Context mContext;
    private JanskyServiceState mServiceState;

    private static GrantedLineManager sInstance;

    private AuthApiClient mAuthApiClient;

    private LineInfoDB mLineInfoDB;
    private MyLinesDB2 mMyLinesDB;
    private RegisteredMsisdnDB2 mRegisteredMsisdnDB;
    private PendingMsisdnDB mPendingMsisdnDB;

    public static synchronized GrantedLineManager getInstance() {
        if (sInstance == null) {
            sInstance = new GrantedLineManager();
        }
        return sInstance;
    }

    /**
     * The private constructor runs once, from getInstance(), so the login listener is registered
     * only once per process.
     */
    private GrantedLineManager() {
        mContext = AppContext.get();
        mServiceState = AppContext.getJanskyServiceState();

        mServiceState.addListenerForServiceStateChange(new ServiceStateListener());
        mLineInfoDB = new LineInfoDB(mContext);
        mMyLinesDB = new MyLinesDB2(mContext);
        mRegisteredMsisdnDB = new RegisteredMsisdnDB2(mContext);
        mPendingMsisdnDB = new PendingMsisdnDB(mContext);

        mAuthApiClient = new AuthApiClient(mContext);
    }

    private class ServiceStateListener extends JanskyServiceStateListener {
        @Override
        public void onLoginStateChanged(boolean status) {
            // Only a change to logged-in triggers a sync; logout does nothing here.
            if (status) query();
        }
    }

    @Override
    public void onPushReceived(PushNotification pushMessage, String service, String subService) {
        switch (subService) {
            case "access-response":
            case "permission" :
                DeviceInfoRefresher.getInstance().start();
                break;
            default:
                break;
        }
    }

    public void initialize() {
        mAuthApiClient.initialize();

        PushInfoUpdate pushInfoUpdate = PushInfoUpdate.getInstance();

        pushInfoUpdate.registerPushListener(GrantedLineManager.this, "iam");
        pushInfoUpdate.registerPushListener(GrantedLineManager.this, "iampermission");
        pushInfoUpdate.registerPushListener(GrantedLineManager.this, "auth");
    }

    public void terminate() {
        PushInfoUpdate pushInfoUpdate = PushInfoUpdate.getInstance();

        pushInfoUpdate.unregisterPushListener(GrantedLineManager.this, "iam");
        pushInfoUpdate.unregisterPushListener(GrantedLineManager.this, "iampermission");
        pushInfoUpdate.unregisterPushListener(GrantedLineManager.this, "auth");

        mAuthApiClient.terminate();
    }

    public void query() {
        Bundle result = mAuthApiClient.query("pending");
        // A missing "result" key reads as 1, so only an explicit 0 counts as success.
        if (result != null && result.getInt("result", 1) == 0){
            Map<String, String> requestStatus = (HashMap<String, String>) result.getSerializable("status");
            Map<String, String> requestTransactionId = (HashMap<String, String>) result.getSerializable("transaction_id");

            // Pending MSISDNs no longer reported by the server have been confirmed or rejected
            Set<String> confirmedOrRejectedMsisdns = mPendingMsisdnDB.getAllPendingMsisdns().stream()
                    .map(pendingMsisdn -> pendingMsisdn.mMsisdn)
                    .filter(msisdn -> !requestStatus.keySet().contains(msisdn))
                    .collect(Collectors.toSet());

            // Both transactions are closed in the finally block even if adding a row throws.
            mPendingMsisdnDB.beginTransaction();
            mRegisteredMsisdnDB.beginTransaction();
            try {
                // The pending table is rebuilt from the server answer, which is why the dropped
                // set was computed before this reset. Example: local {A, B}, server {B, C} gives
                // dropped {A} and a new table {B, C}.
                mPendingMsisdnDB.reset();

                for (String msisdn : requestStatus.keySet()) {
                    // A requested MSISDN that is already registered is not stored as pending.
                    if (mRegisteredMsisdnDB.getMsisdn(msisdn) != null) {
                        Logger.V("MSISDN exists in both registeredMsisdn and pending list");
                        continue;
                    }
                    addPendingMsisdnToDB(msisdn, requestTransactionId.get(msisdn));
                }
            } finally {
                mPendingMsisdnDB.endTransaction(true);
                mRegisteredMsisdnDB.endTransaction(true);
            }

            for (String msisdn : confirmedOrRejectedMsisdns) {
                Logger.D("%s is removed from pending list", Logger.getHiddenString(msisdn));
                // The server no longer lists it, so its presence in the registered table decides
                // approved versus rejected; a missing entry is reported as rejected.
                RegisteredMsisdnDB2.RegisteredMsisdn msisdnInDB = mRegisteredMsisdnDB.getMsisdn(msisdn);
                boolean isApproved = msisdnInDB != null;
                showNotification(msisdn, isApproved);
            }
        } else {
            Logger.E("Query was unsuccessful");
        }
    }

    private void addPendingMsisdnToDB(String msisdn, String transactionId) {
        Logger.D("msisdn(%s) transactionId(%s)", Logger.getHiddenString(msisdn), transactionId);
        PendingMsisdnDB.PendingMsisdn pendingMsisdn = new PendingMsisdnDB.PendingMsisdn(msisdn, transactionId);
        mPendingMsisdnDB.addPendingMsisdn(pendingMsisdn);
    }

    /**
     * Hands the result to JanskyService through an action and the "requested_msisdn" extra instead
     * of building the notification here.
     */
    private void showNotification(String msisdn, boolean approved) {
        Intent intent = new Intent(mContext, JanskyService.class);
        intent.setAction(approved ? "com.lge.jansky.linemanager.action.LINE_APPROVED"
                : "com.lge.jansky.linemanager.action.LINE_REJECTED");
        intent.putExtra("requested_msisdn", msisdn);
        mContext.startService(intent);
    }
}
