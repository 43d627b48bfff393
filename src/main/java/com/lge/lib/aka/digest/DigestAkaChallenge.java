/*
 * Splits a Digest AKA nonce into its RAND and AUTN halves and derives the password for the AKAv2
 * digest response. A caller parses the Base64 or raw challenge and reads RAND and AUTN through the
 * getters. It then passes the RES, IK and CK produced from them to makeAKAChallengeResponse.
 */
package com.lge.lib.aka.digest;

import android.util.Base64;

import com.lge.lib.aka.eap.EAPAkaUtils;
import com.lge.lib.util.log.Logger;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class DigestAkaChallenge
{
	private byte[] mRand;
	private byte[] mAutn;

	/**
	 * Base64 text is decoded first; a null string yields false and leaves earlier RAND and AUTN
	 * values untouched.
	 */
	public boolean parse(String challenge)
	{
		boolean result = false;
		byte[] challengeByteArray = null;
		if(null != challenge)
		{
			challengeByteArray = Base64.decode(challenge, Base64.DEFAULT);
		}
		
		if(null != challengeByteArray)
		{
			result = parse(challengeByteArray);
		}
		
		return result;
	}
	public boolean parse(byte[] challenge)
	{
		// Needs at least 32 bytes: bytes 0-15 become RAND and bytes 16-31 become AUTN, and
		// anything after byte 31 is ignored. On failure the previous values stay in place.
		if (challenge == null || challenge.length < 32)
		{
			Logger.E("Aka Challenge is too short");
			return false;
		}
		Logger.D("Aka Challenge = " + EAPAkaUtils.bytArrayToHex(challenge));
		mRand = new byte[16];
		mAutn = new byte[16];
		System.arraycopy(challenge, 0, mRand, 0, 16);
		System.arraycopy(challenge, 16, mAutn, 0, 16);
		return true;
	}
	public byte[] getRandValue()
	{
		return mRand;
	}
	public byte[] getAutnValue()
	{
		return mAutn;
	}

	/**
	 * The key bytes are RES, IK and CK concatenated in that order, so an 8-byte RES with 16-byte
	 * IK and CK gives a 40-byte key. Returns the 16-byte MAC, or null if any input is null or the
	 * Mac setup throws.
	 */
	public byte[] makeAKAChallengeResponse(byte[] res, byte[] ik, byte[] ck)
	{
		if(res == null || ik == null || ck == null)
		{
			return null;
		}
		
		byte[] prf = new byte[res.length + ik.length + ck.length];
		System.arraycopy(res, 0, prf, 0, res.length);
		System.arraycopy(ik, 0, prf, res.length, ik.length);
		System.arraycopy(ck, 0, prf, res.length + ik.length, ck.length);
		
		Logger.D("prf length = " + prf.length);
		
		// HMAC-MD5 of the AKAv2 password label, keyed with RES || IK || CK
		byte[] result = null;	

		try
		{
			Mac mac = Mac.getInstance("HmacMD5");
			SecretKeySpec key = new SecretKeySpec(prf, "HmacMD5");
			mac.init(key);
			result = mac.doFinal("http-digest-akav2-password".getBytes());
		}
		catch (NoSuchAlgorithmException e)
		{
			Logger.E("Invalid algorithm name");
		}
		catch (InvalidKeyException e)
		{
			Logger.E("Invalid key");
		}

		return result;	
	}
}
