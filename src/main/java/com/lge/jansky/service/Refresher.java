/*
 * Base class for jobs that run refresh() now or later and retry it with backoff after failures.
 * start and startAfter reset the failure count and either spawn a thread at once or set an exact
 * wake-up alarm whose broadcast action is the constructor's clsName; RefreshReceiver routes that
 * broadcast back to onExpired. Every refresh must end in onSuccess or onFail, because both clear
 * the busy flag, and onFail schedules the next attempt from calculateTime.
 */
package com.lge.jansky.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.lge.jansky.util.AppContext;
import com.lge.lib.util.log.Logger;

/**
 * 
 * the abstract super class for Refresher
 * 
 */
public abstract class Refresher implements RefreshReceiverListener {

    public static final int BACKOFF_LINEAR = 0;
    public static final int BACKOFF_EXPONENTIAL = 1;

    /**
     * Request code from PendingIntentIDGenerator, shared by schedule and deschedule so both
     * address the same pending intent.
     */
    private int mID;
    private String mIntentAction;
    private Context mContext;
    private int mBackoffPolicy = BACKOFF_LINEAR;
    private int mRetryIntervalBase = 0; // sec
    private int mRetryIntervalMax = 0; // sec
    /**
     * Zero means retry without limit.
     */
    private int mMaxRetryCount = 0;
    private AlarmManager mAlarmManager;
    
    private int mFailureCount = 0;
    /**
     * True from onExpired until onSuccess or onFail; while it is set, further expirations are
     * dropped.
     */
    private volatile boolean mRefreshing = false;

    public Refresher(String clsName) {
        mContext = AppContext.get();
        mIntentAction = clsName;

        RefreshReceiver.getInstance().setListener(mContext, mIntentAction, this);
        mAlarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        mID = PendingIntentIDGenerator.getInstance().generate();
    }

    // to be called the client
    public final void startAfter(int secondsLater) {
        mFailureCount = 0; // explicit request to refresher, reset retry count
        deschedule();
        schedule(secondsLater);
    }

    // to be called the client.
    public final void start() {
        startAfter(0);
    }

    public final void stop() {
        deschedule();
    }

    // to be called the client.
    public final void setBackoffPolicy(int backoffPolicy) {
        mBackoffPolicy = backoffPolicy;
    }

    // to be called the client.
    public final void setBackoffInterval(int baseTime, int maxTime) {
        mRetryIntervalBase = baseTime;

        // A max below the base is raised to the base; for example, (60, 10) gives a base of 60 and
        // a max of 60.
        if (baseTime > maxTime)
            mRetryIntervalMax = baseTime;
        else
            mRetryIntervalMax = maxTime;
    }

    // to be called the client.
    public final void setMaxRetryCount(int nMax) {
        Logger.D(" : " + nMax);
        mMaxRetryCount = nMax;
    }

    // to be called the subclass
    protected final void onSuccess() {
        mRefreshing = false;
        mFailureCount = 0;
    }

    // to be called the subclass
    protected final void onFail() {
        mRefreshing = false;
        ++mFailureCount;
        // With a limit of 3, failures 1 to 3 schedule a retry, and the fourth leaves nothing
        // scheduled until start is called again.
        if (mMaxRetryCount == 0 || mFailureCount <= mMaxRetryCount) {
            deschedule(); 
            schedule(calculateTime());
        }        
        // nothing to do if mFailureCount > mMaxRetryCount
    }

    private void schedule(int secondsLater) {
        Logger.D(mIntentAction + " refresh afer : " + secondsLater + " sec");
        // A zero or negative delay runs onExpired on a new thread instead of setting an alarm.
        if (secondsLater <= 0) { // refresh now
            new Thread(new Runnable() {
                @Override
                public void run() {
                    onExpired();
                }
            }).start();
        } else { // set future alarm
            Intent intent = new Intent();
            intent.setAction(mIntentAction);

            // FLAG_CANCEL_CURRENT replaces any earlier pending intent with the same request code
            // and action, and the deadline uses elapsed real time, so wall-clock changes do not
            // move it.
            PendingIntent pender = PendingIntent.getBroadcast(mContext, mID, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT);
            long expires = secondsLater * 1000L + SystemClock.elapsedRealtime();
            mAlarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, expires, pender);
            Logger.D("set alarm  : " + secondsLater + " sec " + mIntentAction);
        }
    }

    private void deschedule() {
        Logger.D(mIntentAction + " cancel");
        Intent intent = new Intent();
        intent.setAction(mIntentAction);

        // Builds an intent with the same action and request code as in schedule, so cancel removes
        // the alarm that schedule set.
        PendingIntent pender = PendingIntent.getBroadcast(mContext, mID, intent, 0);
        mAlarmManager.cancel(pender);
    }

    private int calculateTime() {
        int nRetryInterval = 0;
        
        switch (mBackoffPolicy) {
        case BACKOFF_LINEAR :
            nRetryInterval = Math.min(mRetryIntervalBase * mFailureCount,
                mRetryIntervalMax); 
            // Without a retry limit, the failure count steps back by one when the cap is reached,
            // so the delay stays at the maximum. With linear backoff, base 30 and max 100, retries
            // wait 30, 60, 90, 100, 100 and so on; with a limit the count goes on to it.
            if (mRetryIntervalMax == nRetryInterval && mMaxRetryCount == 0) {
                --mFailureCount;
            }
            return nRetryInterval;
        case BACKOFF_EXPONENTIAL :
            nRetryInterval = Math.min(mRetryIntervalBase * pow(2, mFailureCount - 1),
                mRetryIntervalMax);
            if (mRetryIntervalMax == nRetryInterval && mMaxRetryCount == 0) {
                --mFailureCount;
            }
            return nRetryInterval;
        }
        
        // Unknown policy values fall back to the base interval.
        return mRetryIntervalBase;
    }
    
    private int pow(int base, int count) {
        // Returns base^count by repeated multiplication; a count of 0 gives 1, so the first
        // exponential retry waits exactly the base interval.
        int result = 1;
        for (int i = 0; i < count; ++i) { 
            result = result * base;
        }
        
        return result;
    }

    public void onExpired() {
        synchronized (this) {
            if (mRefreshing) {
                return;
            }

            mRefreshing = true;
        }
        refresh();
    }
    
    protected abstract void refresh();
}
