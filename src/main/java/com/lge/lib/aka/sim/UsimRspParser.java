/*
 * Extracts RES, CK and IK from a 3G authentication response given as raw bytes or Base64 text. A
 * parse that returns true fills the fields that the getters then return. A null string returns
 * false without decoding.
 */
package com.lge.lib.aka.sim;

import android.util.Base64;

import com.lge.lib.util.log.Logger;

public class UsimRspParser {
	public static final String TAG = "JanskyUSIM";
	public static final int KEY_LEN = 16;

	private int mResLen;
	private byte[] mRes = null;

	private int mIkLen;
	private byte[] mIk = new byte[KEY_LEN];

	private int mCkLen;
	private byte[] mCk = new byte[KEY_LEN];

	public boolean parse(String usimRspBase64) {
		byte[] usimRsp = null;

		if (null != usimRspBase64) {
			usimRsp = Base64.decode(usimRspBase64, Base64.DEFAULT);

		}

		return (usimRsp != null ? parse(usimRsp) : false);
	}

	public boolean parse(byte[] usimRsp) {

		// Expected layout is tag 0xDB, RES length byte, RES, CK length byte (16), CK, IK length
		// byte (16), IK. For example, a 4-byte RES puts CK's length at offset 6.
		if (usimRsp[0] != (byte) 0xdb) {// 0xDB: successful 3G authentication tag
			Logger.E("3gpp authentication error response tag : " + String.format("%02X", usimRsp[0]));
			return false;
		}

		Logger.D("response length = " + usimRsp.length);
		int pos = 1;
		// Length bytes are signed Java bytes, so a value of 0x80 or more reads as negative and RES
		// rejects it through the <= 0 check.
		mResLen = usimRsp[pos];
		Logger.D("RES len : " + mResLen);
		if (mResLen <= 0) {
			return false;
		}
		mRes = new byte[mResLen];
		pos += 1;
		System.arraycopy(usimRsp, pos, mRes, 0, mResLen);
		pos += mResLen;

		mCkLen = usimRsp[pos];
		if (mCkLen != KEY_LEN) {
			Logger.D("Length of CK : " + mCkLen);
			return false;
		}

		pos += 1;
		System.arraycopy(usimRsp, pos, mCk, 0, KEY_LEN);

		pos += mCkLen;
		mIkLen = usimRsp[pos];
		if (mIkLen != KEY_LEN) {
			Logger.D("Length of IK : " + mIkLen);
			return false;
		}
		pos += 1;
		System.arraycopy(usimRsp, pos, mIk, 0, KEY_LEN);

		return true;
	}

	/**
	 * The getters return the internal arrays, and CK and IK are reused across parses; a failed
	 * parse can leave fields from a partly read response.
	 */
	public byte[] getIk() {
		return mIk;
	}

	public byte[] getCk() {
		return mCk;
	}

	public byte[] getRes() {
		return mRes;
	}

}
