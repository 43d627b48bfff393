/*
 * Asks the WSG interface service to put this device's SIM MSISDN into the hunt group of each
 * activated line, retrying failed requests on a fixed schedule. addHuntGroup(lineId) and
 * addAllLinesToHuntGroup() start at retry 0; the private addHuntGroup sends the request and, on
 * result 2 or 3, posts a delayed message that HuntGroupManagerHandler turns back into addHuntGroup
 * with the next retry count. After the last retry, a 504 status starts JanskyService to show an
 * error dialog.
 */
package com.lge.jansky.service;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.lge.jansky.MyLines;
import com.lge.jansky.provider.iface.CredentialsNV;
import com.lge.jansky.util.AppContext;
import com.lge.jansky.wsgifservice.client.WsgIfServiceClient;
import com.lge.jansky.wsgifservice.client.WsgIfServiceClientListener;
import com.lge.lib.util.log.Logger;

import java.util.ArrayList;

public class HuntGroupManager {

    private static HuntGroupManager sInstance;

    public static synchronized HuntGroupManager getInstance() {
        if (sInstance == null) sInstance = new HuntGroupManager();
        return sInstance;
    }

    private Context mContext;
    private Handler mHandler;

    private MyLines mMyLinesDB;
    private CredentialsNV mCredentialsNV;

    private WsgIfServiceClient mWsgIfClient;

    /**
     * Delay before each retry, indexed by retry count; its length, three, caps the retries after
     * the first attempt.
     */
    private static final long[] WSG_RETRY_INTERVAL = {
            10000L,
            20000L,
            30000L
    };

    /**
     * Created without a Looper argument, so it runs on the Looper of the thread that builds the
     * singleton.
     */
    private class HuntGroupManagerHandler extends Handler {
        public static final int RETRY_ADD_HUNT_GROUP = 1;
        public static final String KEY_LINE_ID = "line_id";
        public static final String KEY_RETRY_COUNT = "retry_count";

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == RETRY_ADD_HUNT_GROUP) {
                Bundle bundle = (Bundle) msg.obj;
                addHuntGroup(bundle.getLong(KEY_LINE_ID), bundle.getInt(KEY_RETRY_COUNT));
            } else {
                Logger.E("Invalid message: " + msg.what);
            }
        }
    }

    private HuntGroupManager() {
        Logger.V("");

        mContext = AppContext.get();
        mHandler = new HuntGroupManagerHandler();

        mMyLinesDB = new MyLines(mContext);
        mCredentialsNV = new CredentialsNV(mContext);
        mWsgIfClient = new WsgIfServiceClient(mContext);
        // The client is initialized once here and never terminated by this class.
        mWsgIfClient.initialize();
    }

    public void addHuntGroup(long lineId) {
        addHuntGroup(lineId, 0);
    }

    public void addAllLinesToHuntGroup() {
        Logger.D("addAllLinesToHuntGroup");
        // Drops pending retries from an earlier run so they don't repeat requests that the loop
        // below sends again.
        mHandler.removeMessages(HuntGroupManagerHandler.RETRY_ADD_HUNT_GROUP);
        final ArrayList<MyLines.MyLine> lines = mMyLinesDB.getActivatedLines();
        if(lines == null || lines.size() <= 0) {
            Logger.E("Cannot get lines from DB");
            return;
        }

        for (MyLines.MyLine eachLine : lines) addHuntGroup(eachLine.getId());
    }

    private void addHuntGroup(final long lineId, final int retryCount) {
        final String simMsisdn = getSimMsisdn();
        final String assertedMsisdn = getMsisdnFromLineId(lineId);

        Logger.V("simMSISDN: " + simMsisdn + ", assertedMSISDN: " + assertedMsisdn);
        // Nothing is sent without a SIM MSISDN, or when the line is the SIM's own number.
        if (simMsisdn == null || simMsisdn.equals(assertedMsisdn)) return;

        WsgIfServiceClientListener.AddHuntGroupListener listener = new WsgIfServiceClientListener.AddHuntGroupListener() {
            @Override
            public void onFinish(int result, int statusCode, String phoneNumber) {
                // Result codes 2 and 3 are the only ones retried; any other result ends the
                // attempt quietly.
                if(result == 2 || result == 3) {
                    // Example: retryCount 2 waits 30000 ms and sends count 3; at count 3 no retry
                    // is scheduled, and only a 504 status shows the dialog.
                    if(retryCount >= WSG_RETRY_INTERVAL.length) {
                        if(statusCode == 504) {
                            showErrorDialog();
                        }
                        return;
                    }
                    long interval = WSG_RETRY_INTERVAL[retryCount];
                    Bundle bundle = new Bundle();
                    bundle.putLong(HuntGroupManagerHandler.KEY_LINE_ID, lineId);
                    bundle.putInt(HuntGroupManagerHandler.KEY_RETRY_COUNT, retryCount + 1);
                    mHandler.sendMessageDelayed(Message.obtain(mHandler, HuntGroupManagerHandler.RETRY_ADD_HUNT_GROUP, bundle), interval);
                    Logger.D("Retry addHuntGroup after " + interval + " ms");
                }
            }
        };
        mWsgIfClient.addHuntGroup(assertedMsisdn, simMsisdn, null, null, listener);
    }

    private String getSimMsisdn() {
        return mCredentialsNV.getString("MSISDN", null);
    }

    private String getMsisdnFromLineId(long lineId) {
        MyLines.MyLine line = mMyLinesDB.getMyLine(lineId);
        if(line == null) return null;
        return line.getMsisdn();
    }

    private void showErrorDialog() {
        Intent intent = new Intent(mContext, JanskyService.class);
        intent.setAction("com.lge.jansky.linemanager.action.SHOW_WSG_ERROR_DIALOG");
        mContext.startService(intent);
    }
}
