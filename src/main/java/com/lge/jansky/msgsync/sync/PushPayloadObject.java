/*
 * Carries a line id, a message id and an icon URL, which default to -1 and null; toString() prints
 * each as name=value on its own line.
 */
package com.lge.jansky.msgsync.sync;

public class PushPayloadObject {

	public long mLineId = -1;
	public String mMessageId = null;
	public String mIcon_url = null;

	public String toString() {
		StringBuffer buffer = new StringBuffer();

		buffer.append("lineId=" + mLineId + "\n");
		buffer.append("messageId=" + mMessageId + "\n");
		buffer.append("icon_url=" + mIcon_url + "\n");
		return buffer.toString();
	}

}
