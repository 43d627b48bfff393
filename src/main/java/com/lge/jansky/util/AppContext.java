/*
 * Keeps process-wide static state: the application Context, one background HandlerThread with its
 * Handler, and a JanskyServiceState built from that Context. Until init runs, the getters return
 * null, because the thread has not started and has no Looper yet.
 */
package com.lge.jansky.util;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.lge.jansky.JanskyServiceState;

public final class AppContext {

    private static Context mContext = null;

    private static HandlerThread mMainHandlerThread = new HandlerThread(AppContext.class.getSimpleName());
    private static Handler mMainHandler;

    private static JanskyServiceState mServiceState;

    public static Context get() {
        return mContext;
    }

    public static Handler getMainHandler() {
        return mMainHandler;
    }

    public static Looper getMainLooper() {
        return mMainHandlerThread.getLooper();
    }

    public static void init(Context context) {
        mContext = context;

        // A thread can be started only once, so a repeated init keeps the existing Handler but
        // still replaces the Context and the service state.
        if (!mMainHandlerThread.isAlive()) {
            mMainHandlerThread.start();
            mMainHandler = new Handler(mMainHandlerThread.getLooper());
        }

        mServiceState = new JanskyServiceState(mContext);
    }

    public static Object getSystemService(String name) {
        Context context = AppContext.get();
        return context != null ? context.getSystemService(name) : null;
    }

    public static JanskyServiceState getJanskyServiceState() {
        return mServiceState;
    }
}
