/*
 * Dispatches push notifications through a process-wide singleton to listeners registered by type
 * string. initialize() must run before terminate(), which destroys the pool that initialize()
 * creates. setPushInfo() takes a type and a subtype from the notification. It then calls every
 * listener registered under that type, synchronously on the caller's thread.
 */
package com.lge.jansky.msgsync.sync;

import android.content.Context;

import com.lge.jansky.connmngr.client.ConnMngrClient;
import com.lge.jansky.msgsync.IPushListener;
import com.lge.lib.nms.msg.PushNotification;
import com.lge.lib.util.StringUtil;
import com.lge.lib.util.ThreadPool;
import com.lge.lib.util.log.Logger;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class PushInfoUpdate {

	private static PushInfoUpdate sPushInfoUpdate = null;
	private Context mContext = null;
	private ConnMngrClient mConnMngrClient;
	private ThreadPool mThreadPool = null;
	/**
	 * A concurrent map of copy-on-write lists, so notification iterates a snapshot while other
	 * threads register or remove listeners.
	 */
	private Map<String, List<IPushListener>> mPushListeners = new ConcurrentHashMap<String, List<IPushListener>>();

	public static synchronized PushInfoUpdate getInstance() {
		if (sPushInfoUpdate == null) {
			sPushInfoUpdate = new PushInfoUpdate();
		}
		return sPushInfoUpdate;
	}

	public void initialize(Context context) {
		Logger.V("initialize");

		mContext = context.getApplicationContext();
		mConnMngrClient = new ConnMngrClient(mContext);
		mConnMngrClient.initialize(null);
		mThreadPool = ThreadPool.create("Push Info Update", 1);
	}

	public void terminate() {
		Logger.V("terminate");

		mPushListeners.clear();
		mThreadPool.destroy();
	}

	public void registerPushListener(IPushListener listener, String type) {
		if (null == listener || null == type) {
			return;
		}

		List<IPushListener> listenerList = mPushListeners.get(type);
		if (listenerList == null) {
			listenerList = mPushListeners.computeIfAbsent(type, key -> new CopyOnWriteArrayList<IPushListener>());
		}
		// Duplicates are not checked, so a listener added twice is called twice per notification.
		listenerList.add(listener);
	}

	public void unregisterPushListener(IPushListener listener, String type) {
		if (null == listener || null == type) {
			return;
		}

		List<IPushListener> listenerList = mPushListeners.get(type);
		if (null == listenerList) {
			return;
		}
		listenerList.remove(listener);
	}

	public void setPushInfo(PushNotification pushMessage) {

		String pnsType = pushMessage.mPnsType;
		if (StringUtil.empty(pnsType)) {
			return;
		}

		String pnsSubtype = pushMessage.mPnsSubtype;
		// An empty subtype falls back to the event type of the embedded notification message; when
		// neither is present the push is dropped.
		if (StringUtil.empty(pnsSubtype)) {
			if (pushMessage.mNotiMessage == null) {
				return;
			}
			pnsSubtype = pushMessage.mNotiMessage.mEventType;
		}
		if (StringUtil.empty(pnsSubtype)) {
			return;
		}

		Logger.V("PNS type: %s/%s", pnsType, pnsSubtype);
		notifyPushListeners(pushMessage, pnsType, pnsSubtype);
		return;
	}

	private void notifyPushListeners(PushNotification pushMessage, String pnsType, String pnsSubtype) {
		// The lookup lower-cases the type while registration stores it as given, so a listener
		// registered under "Message" is never found.
		List<IPushListener> listenerList = mPushListeners.get(pnsType.toLowerCase());
		if (null == listenerList) {
			return;
		}

		for (IPushListener listener : listenerList) {
			listener.onPushReceived(pushMessage, pnsType.toLowerCase(), pnsSubtype.toLowerCase());
		}
	}

}
