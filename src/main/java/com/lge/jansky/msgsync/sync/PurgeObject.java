/*
 * Holds one purge entry as public string fields and an int flag value, next to two string
 * constants; toString() writes each field as name=value on its own line, with null fields shown as
 * null.
 */
package com.lge.jansky.msgsync.sync;

public class PurgeObject {

	public String mLineId = null;
	public String mObjectId = null;
	public String mOpreation = null;
	public String mResourceUrl = null;
	public String mFlagUrl = null;

	public int mFlags = 0;

	public static final String PURGE_UPDATE = "purge_update";
	public static final String PURGE_DELETE = "purge_delete";

	public String toString() {
		StringBuffer buffer = new StringBuffer();

		buffer.append("lineId=" + mLineId + "\n");
		buffer.append("objectId=" + mObjectId + "\n");
		buffer.append("opreation=" + mOpreation + "\n");
		buffer.append("resourceUrl=" + mResourceUrl + "\n");
		buffer.append("flagUrl=" + mFlagUrl + "\n");
		buffer.append("flags=" + mFlags + "\n");

		return buffer.toString();
	}

}
