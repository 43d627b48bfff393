/*
 * Holds the fields of a received EAP-AKA header and writes responses that reuse them. parser fills
 * code, identifier, length, type and subtype from the first six bytes. makeResponse then emits a
 * Response packet with the same identifier, type and subtype. makeResponseWithMac enlarges that
 * packet with space for AT_MAC and hands it to EAPAkaAttributes for signing.
 */
package com.lge.lib.aka.eap;

import com.lge.lib.util.log.Logger;

public class EAPAkaHeader
{
	private int mCode = 0;
	private byte mIdentifier = 0;
	private int mLength = 0;
	private int mType = 0;
	private int mSubType = 0;

	static final int EAP_AKA_REQUEST_CODE = 1;
	static final int EAP_AKA_RESPONSE_CODE = 2;
	static final int EAP_AKA_SUCCESS_CODE = 3;
	static final int EAP_AKA_FAILURE_CODE = 4;

	static final int EAP_AKA_HEADER_LEN = 8;

	static final int SIM_START_SUBTYPE = 10;
	static final int SIM_CHALLENGE = 11;
	static final int AKA_CHALLENGE_SUBTYPE = 1;
	static final int AKA_AUTHENTICATION_REJECT_SUBTYPE = 2;
	static final int AKA_SYNCHRONIZATION_fAILURE_SUBTYPE = 4;
	static final int AKA_IDENTITY_SUBTYPE = 5;
	static final int AKA_NOTIFICATION_AND_SIM_NOTIFICATION = 12;
	static final int AKA_CLIENT_ERROR_AND_SIS_CLIENT_ERROR = 14;
	static final int AKA_REQUTHENTICATION_AND_SIM_REQUTHENTICATION = 13;

	static final int EAP_AKA_TYPE = 0x17;

	/**
	 * Needs at least 6 bytes, which is not checked here. Code, type and subtype are signed bytes,
	 * so values above 127 become negative.
	 */
	public void parser(byte[] header)
	{
		mCode = header[0];
		mIdentifier = header[1];
		mLength = header[2] & 0xFF;
		// Big-endian 16-bit length: bytes 0x00 0x28 give 40.
		mLength = (mLength << 8) + (header[3] & 0xFF);
		mType = header[4];
		mSubType = header[5];
	}

	public boolean isEAPAka()
	{
		return mType == EAP_AKA_TYPE;
	}

	public int getCode()
	{
		return mCode;
	}

	public int getType()
	{
		return mType;
	}

	public int getSubType()
	{
		return mSubType;
	}

	public byte getIdentifier()
	{
		return mIdentifier;
	}

	public int getLength()
	{
		return mLength;
	}

	public void debug()
	{
		Logger.D("code : " + mCode);
		Logger.D("identifier : " + mIdentifier);
		Logger.D("length : " + mLength);
		Logger.D("type : " + mType);
		Logger.D("subType : " + mSubType);
	}

	public byte[] makeResponse(int length, byte[] resRawData)
	{
		// check uninitialized eap header data
		if (mSubType == 0 || resRawData == null || length < resRawData.length)
		{
			Logger.E("Error need to initialize eap header data");
			return null;
		}

		byte[] result = new byte[length + EAPAkaHeader.EAP_AKA_HEADER_LEN];

		result[0] = (byte) EAP_AKA_RESPONSE_CODE;
		result[1] = mIdentifier;
		// The EAP length covers the whole packet including the 8 header bytes, so a 32-byte
		// payload gives 40.
		EAPAkaUtils.putShort(result.length, result, 2);
		result[4] = (byte) mType;
		result[5] = (byte) mSubType;
		// Payload bytes after resRawData are left zero; that is where makeResponseWithMac's MAC
		// slot sits.
		System.arraycopy(resRawData, 0, result, EAP_AKA_HEADER_LEN, resRawData.length);

		return result;
	}

	public byte[] makeResponseWithMac(byte[] resRawData, byte[] k_aut)
	{
		// room for the AT_MAC attribute: 4-byte attribute header plus 16-byte MAC
		byte[] fullEapPacket = makeResponse(16 + EAPAkaAttributes.EAP_AKA_AT_LENGTH_UNIT + resRawData.length, resRawData);

		return EAPAkaAttributes.attachMacAT(fullEapPacket, k_aut);
	}
}
