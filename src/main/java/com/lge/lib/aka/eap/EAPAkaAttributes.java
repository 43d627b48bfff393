/*
 * Builds EAP-AKA attributes for responses: AT_RES carrying RES, and AT_MAC signing a finished
 * packet. Every attribute is a 4-byte header (type, length in 4-byte units, two further bytes)
 * followed by a value padded to a multiple of 4. attachMacAT expects a packet already sized by
 * EAPAkaHeader with a zeroed 20-byte slot at its end. It fills that slot's header, computes the
 * HMAC over the whole packet and writes the first 16 bytes back into the slot.
 */
package com.lge.lib.aka.eap;

import com.lge.lib.util.log.Logger;

import java.security.SignatureException;

public class EAPAkaAttributes {
	static final int AT_RAND = 1;
	static final int AT_AUTN = 2;
	static final int AT_RES = 3;
	static final int AT_AUTS = 4;
	static final int AT_PADDING = 6;
	static final int AT_NONCE_MT = 7;
	static final int AT_PERMANENT_ID_REQ = 10;
	static final int AT_MAC = 11;
	static final int AT_NOTIFICATION = 12;
	static final int AT_ANY_ID_REQ = 13;
	static final int AT_IDENTITY = 14;
	static final int AT_VERSION_LIST = 15;
	static final int AT_SELECTED_VERSION = 16;
	static final int AT_FULLAUTH_ID_REQ = 17;
	static final int AT_COUNTER = 19;
	static final int AT_COUNTER_TOO_SMALL = 20;
	static final int AT_NONCE_S = 21;
	static final int AT_CLIENT_ERROR_CODE = 22;
	static final int AT_IV = 129;
	static final int AT_ENCR_DATA = 130;
	static final int AT_NEXT_PSEUDONYM = 132;
	static final int AT_NEXT_REAUTH_ID = 133;
	static final int AT_CHECKCODE = 134;
	static final int AT_RESULT_IND = 135;

	static final int EAP_AKA_AT_LENGTH_UNIT = 4;

	static final int EAP_AKA_AT_HEADER_LEN = 4;

	/**
	 * Rounds the value length up to a multiple of 4, adds the 4-byte header and returns the total
	 * in 4-byte units, the unit of the attribute length byte. Example: 6 bytes rounds to 8, plus 4
	 * is 12, giving 3; a length of 0 gives 0.
	 */
	private static int getMutiple4BytesATLength(int length)
	{
		if (length == 0)
		{
			return 0;
		}
		int remain = length % 4;

		int result = length;
		if (remain != 0)
		{
			result += (4 - remain);
		}

		result += EAP_AKA_AT_HEADER_LEN;
		return result / EAP_AKA_AT_LENGTH_UNIT;
	}

	// AT_RES
	public static byte[] makeResAT(byte[] res)
	{
		byte[] resAT = null;
		if (res == null || res.length == 0)
		{
			return resAT;
		}

		// Bytes past res.length up to the padded size stay zero from array creation and form the
		// padding.
		int atLength = getMutiple4BytesATLength(res.length);
		resAT = new byte[atLength * EAP_AKA_AT_LENGTH_UNIT];
		resAT[0] = AT_RES;
		resAT[1] = (byte) atLength;
		// Unlike the unit count in byte 1, the real RES length goes here in bits, so an 8-byte RES
		// writes 64.
		EAPAkaUtils.putShort(res.length * 8, resAT, 2);
		System.arraycopy(res, 0, resAT, EAP_AKA_AT_HEADER_LEN, res.length);
		Logger.D("RES AT = " + EAPAkaUtils.bytArrayToHex(resAT));
		return resAT;
	}

	public static byte[] attachMacAT(byte[] fullEapPacket, byte[] k_aut)
	{
		// This is the same array as the argument, so the caller's packet is modified in place and
		// returned; it must be non-null and at least 20 bytes long.
		byte[] macAT = fullEapPacket;
		int length = macAT.length;

		// The last 20 bytes form AT_MAC: type at length-20 and a length of 5 units (20 bytes)
		// next. The 16 MAC bytes are still zero when the HMAC is computed over the packet, and are
		// only overwritten afterwards.
		macAT[length - 16 - EAP_AKA_AT_LENGTH_UNIT] = AT_MAC;
		macAT[length - 16 - EAP_AKA_AT_LENGTH_UNIT + 1] = 5;

		byte[] mac = generateMac(macAT, k_aut);

		if (mac == null)
		{
			return null;
		}
		System.arraycopy(mac, 0, macAT, length - 16, 16);

		Logger.D("total packet[attachec MAC] = " + EAPAkaUtils.bytArrayToHex(macAT));
		return macAT;
	}

	public static byte[] generateMac(byte[] macAT, byte[] k_aut)
	{
		byte[] result = null;
		try
		{
			byte[] digest = EAPAkaUtils.calculateRFC2104HMAC(macAT, k_aut);
			result = new byte[16];
			// Only the first 16 bytes of the digest are kept; a SignatureException leaves result
			// null, which makes attachMacAT return null.
			System.arraycopy(digest, 0, result, 0, 16);
		}
		catch (SignatureException e)
		{
			e.printStackTrace();
		}
		return result;
	}
}
