/*
 * Callback that receives a push notification with its push id and msisdn.
 */
package com.lge.jansky.msgsync;

import com.lge.lib.nms.msg.PushNotification;

public interface IPushListener {
	public void onPushReceived(PushNotification notification, String pushId, String msisdn);
}
