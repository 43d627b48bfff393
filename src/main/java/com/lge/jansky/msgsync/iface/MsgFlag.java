package com.lge.jansky.msgsync.iface;

import android.net.Uri;

import java.util.List;

/**
 * Message flags of the message store. Each flag has its own bit, so a set of flags is kept as the
 * sum of their codes; the value is the flag's name on the server.
 */
public enum MsgFlag {
	RECENT(1, "\\Recent"),
	SEEN(2, "\\Seen"),
	DELIVERED(4, "$Delivered"),
	MARK_NOT_TO_DELETE(8, "$MarkNotToDelete");

	public final int mCode;
	public final String mValue;

	MsgFlag(int code, String value) {
		mCode = code;
		mValue = value;
	}

	// Names the server does not define (such as "UNKNOWN") add nothing
	public static int getSumOfCode(List<String> flags) {
		int code = 0;
		if (flags == null) {
			return code;
		}
		for (String flag : flags) {
			for (MsgFlag msgFlag : values()) {
				if (msgFlag.mValue.equals(flag)) {
					code = addFlagCode(code, msgFlag);
				}
			}
		}
		return code;
	}

	public static boolean isContainFlag(int flags, MsgFlag flag) {
		return (flags & flag.mCode) != 0;
	}

	public static int addFlagCode(int flags, MsgFlag flag) {
		return flags | flag.mCode;
	}

	public static int removeFlagCode(int flags, MsgFlag flag) {
		return flags & ~flag.mCode;
	}

	/**
	 * The name of the first flag in code, encoded for use as a URL path segment; an empty string
	 * when code holds no flag.
	 */
	public static String getMsgFlagValue(int code) {
		for (MsgFlag msgFlag : values()) {
			if (isContainFlag(code, msgFlag)) {
				return Uri.encode(msgFlag.mValue);
			}
		}
		return "";
	}
}
