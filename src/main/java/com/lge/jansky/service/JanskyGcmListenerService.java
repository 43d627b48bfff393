/*
 * Receives GCM messages and forwards their "push-message" payloads to the message sync service
 * through a MsgSyncClient shared in a static field. The first message creates and initializes the
 * client and only queues its payload; onConnectionChanged() then drains the queue through
 * startPush(). Later messages are queued and pushed at once if the client is bound. After a sync
 * completes or fails, the client is terminated and cleared only when the queue is empty, so the
 * next message builds a new one.
 */
package com.lge.jansky.service;

import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.gcm.GcmListenerService;
import com.lge.jansky.msgsync.client.MsgSyncClient;
import com.lge.jansky.msgsync.client.MsgSyncClientListener;
import com.lge.lib.util.log.Logger;

import java.util.ArrayList;

public class JanskyGcmListenerService extends GcmListenerService implements MsgSyncClientListener.OnConnectionChangedListener, MsgSyncClientListener.OnSyncStatusListener, MsgSyncClientListener.OnErrorListener {

    private static MsgSyncClient sMsgSyncClient = null;
    /**
     * FIFO queue of payloads waiting for a bound client; static so it outlives a single service
     * instance.
     */
    private static ArrayList<String> sPushMessages = new ArrayList<>();

    @Override
    public void onMessageReceived(String from, Bundle data){
        Logger.D("GCM Message received is from" + from);
        if (sMsgSyncClient == null){
            sMsgSyncClient = new MsgSyncClient(getApplicationContext());
            sMsgSyncClient.setOnConnectionChangedListener(this);
            sMsgSyncClient.setOnSyncStatusListener(this);
            sMsgSyncClient.setOnErrorListener(this);
            sMsgSyncClient.initialize();
            sPushMessages.add(data.getString("push-message"));
            Logger.D("GCM Message pushMsg =" + data.getString("push-message"));
        } else {
            sPushMessages.add(data.getString("push-message"));
            Logger.D("GCM Message pushMsg :" + data.getString("push-message"));
            startPush();
        }
    }

    @Override
    public void onConnectionChanged(boolean connected, String reason) {
        // Runs on every connection change; startPush() itself does nothing unless the client is
        // bound.
        startPush();
        Logger.V("onConnectionChanged (%s)", connected);
    }

    @Override
    public void onSyncStarted() {
        Logger.V("onSyncStarted");
    }

    @Override
    public void onSyncUpdated(int msgType, int msgCount) {
        Logger.V("onSyncUpdated (msgType=%d, msgCount=%d)", msgType, msgCount);
    }

    @Override
    public void onSyncCompleted() {
        Logger.V("onSyncCompleted");
        if (sPushMessages.isEmpty()){
            sMsgSyncClient.terminate();
            // Cleared so the next onMessageReceived creates and initializes a fresh client.
            sMsgSyncClient = null;
        }
    }

    @Override
    public void onError(int err, String description) {
        Logger.V("Sync Error(%d)", err);
        if (sPushMessages.isEmpty()) {
            sMsgSyncClient.terminate();
            sMsgSyncClient = null;
        }
    }

    private void startPush() {
        if (sMsgSyncClient != null && sMsgSyncClient.isBounded()) {
            // The count is fixed before the loop, so each call pushes at most the payloads queued
            // at this moment, taking each from the head.
            int pushSize = sPushMessages.size();
            for (int i = 0; pushSize > i; i++) {
                Logger.V("sPushMessages size = (%d) / startPush i=(%d)", pushSize, i);
                try {
                    if (sPushMessages.isEmpty()) {
                        throw new Exception("No push message");
                    }
                    String pushMessage = sPushMessages.get(0);
                    // Removed before validation, so an empty payload is logged and dropped, not
                    // retried.
                    sPushMessages.remove(0);
                    if (TextUtils.isEmpty(pushMessage)){
                        throw new Exception("Empty push message");
                    }
                    if (sMsgSyncClient == null){
                        throw new Exception("Not bound to service");
                    }
                    sMsgSyncClient.push(pushMessage);
                } catch (Exception e) {
                    Logger.E(e);
                }
            }
        }
    }
}
