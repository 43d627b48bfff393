/*
 * Accepts an EAP-AKA Challenge request and builds the matching response. parse reads the header
 * into mHeader, checks for an AKA request with the Challenge subtype, and runs the attribute
 * parser over the packet, requiring RAND and AUTN. The getters then expose RAND, AUTN and MAC from
 * the parser. The response builders reuse the identifier, type and subtype kept in mHeader, so
 * parse must succeed before a response is made.
 */
package com.lge.lib.aka.eap;

import android.util.Base64;

import com.lge.lib.util.log.Logger;

public class EAPAkaChallenge
{

	private EAPAkaHeader mHeader;

	private EAPAkaAttributesParser mParser;

	private byte mIdentifier;

	public static final int EAP_AKA_CHALLENGE_SUCCESS = 0;
	public static final int EAP_AKA_CHALLENGE_FAILURE = -1;
	public static final int EAP_AKA_CHALLENGE_WRONG_TYPE = -2;
	public static final int EAP_AKA_CHALLENGE_WRONG_CODE = -3;
	public static final int EAP_AKA_CHALLENGE_WRONG_SUB_CODE = -4;

	public EAPAkaChallenge()
	{
		mHeader = new EAPAkaHeader();
		mParser = new EAPAkaAttributesParser();
	}

	/**
	 * Decodes Base64 first; a null string gives EAP_AKA_CHALLENGE_FAILURE.
	 */
	public int parse(String challenge)
	{
		byte[] challengeByteArray = null;
		if (null != challenge)
		{
			challengeByteArray = Base64.decode(challenge, Base64.DEFAULT);
		}

		if (null != challengeByteArray)
		{
			return parse(challengeByteArray);
		}
		return EAP_AKA_CHALLENGE_FAILURE;
	}

	public int parse(byte[] challenge)
	{
		// Eight bytes is the smallest accepted packet: the 4-byte EAP header plus type, subtype
		// and two more bytes.
		if (challenge == null || challenge.length < EAPAkaHeader.EAP_AKA_HEADER_LEN)
		{
			Logger.E("EAP packet is too short");
			return EAP_AKA_CHALLENGE_FAILURE;
		}
		Logger.D("Aka Challenge = " + EAPAkaUtils.bytArrayToHex(challenge));
		// Header fields are stored even when the checks below fail, so a later response would
		// carry them.
		mHeader.parser(challenge);
		if (mHeader.isEAPAka() == false)
		{
			Logger.E("This EAP packet is not EAP AKA packet");
			return EAP_AKA_CHALLENGE_FAILURE;
		}

		if (mHeader.getCode() == EAPAkaHeader.EAP_AKA_REQUEST_CODE && mHeader.getSubType() == EAPAkaHeader.AKA_CHALLENGE_SUBTYPE)
		{
			mIdentifier = mHeader.getIdentifier();

			// Attributes start right after the header.
			int position = EAPAkaHeader.EAP_AKA_HEADER_LEN;
			// The header's length field bounds the walk. Its boolean result is not checked, so the
			// packet passes whenever RAND and AUTN were stored before any malformed attribute.
			mParser.parser(mHeader.getLength(), challenge, position);
			if (mParser.isContainAtType(EAPAkaAttributes.AT_RAND) == false || mParser.isContainAtType(EAPAkaAttributes.AT_AUTN) == false)
			{
				Logger.E("This EAP packet doesn't have required AT attribute. AT_RAND : " + mParser.isContainAtType(EAPAkaAttributes.AT_RAND)
						+ ", AT_AUTN : " + mParser.isContainAtType(EAPAkaAttributes.AT_AUTN));
				return EAP_AKA_CHALLENGE_FAILURE;
			}
		}
		else
		{
			Logger.E("header infos are wrong, code :" + mHeader.getCode() + ", sub type : " + mHeader.getSubType());
			return EAP_AKA_CHALLENGE_FAILURE;
		}

		return EAP_AKA_CHALLENGE_SUCCESS;
	}

	public byte[] getRandValue()
	{
		return mParser.getATData(EAPAkaAttributes.AT_RAND);
	}

	public byte[] getAutnValue()
	{
		return mParser.getATData(EAPAkaAttributes.AT_AUTN);
	}

	/**
	 * Returns null when the request carried no AT_MAC; the received MAC is not verified inside
	 * parse.
	 */
	public byte[] getMacValue()
	{
		return mParser.getATData(EAPAkaAttributes.AT_MAC);
	}

	public byte getIdentifier()
	{
		return mIdentifier;
	}

	/**
	 * Builds an unsigned response whose payload is exactly res, with no attribute header added
	 * around it.
	 */
	public byte[] makeRsp(byte[] res)
	{
		return mHeader.makeResponse(res.length, res);
	}

	public byte[] makeAKAChallengeResponse(byte[] res, byte[] k_aut)
	{
		if (res == null || k_aut == null)
		{
			return null;
		}

		// RES is wrapped as AT_RES; the header then adds a zeroed AT_MAC slot and the packet is
		// signed with k_aut. The result is null when the MAC cannot be computed.
		byte[] rspRawData = EAPAkaAttributes.makeResAT(res);
		return mHeader.makeResponseWithMac(rspRawData, k_aut);
	}
}
