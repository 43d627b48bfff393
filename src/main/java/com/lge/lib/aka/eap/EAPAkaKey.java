/*
 * Derives EAP-AKA key material from the identity and the IK and CK returned by authentication.
 * init stores the inputs and hashes identity, IK and CK with SHA-1 into the master key. It then
 * expands that key with the FIPS 186-2 PRF and keeps K_aut, which getKout returns for signing the
 * response.
 */
package com.lge.lib.aka.eap;

import com.lge.lib.util.log.Logger;

import java.security.NoSuchAlgorithmException;

public class EAPAkaKey
{
	private byte[] mIdentity;
	private byte[] mIk;
	private byte[] mCk;

	private byte[] mMk;
	private byte[] mK_encr;
	private byte[] mK_aut;
	private byte[] mMsk;
	private byte[] mEMsk;

	/**
	 * Any null or empty input returns false before any key is computed; the arrays are stored by
	 * reference.
	 */
	public boolean init(byte[] identity, byte[] ik, byte[] ck)
	{
		if (identity == null || identity.length <= 0 || ik == null || ik.length <= 0 || ck == null || ck.length <= 0)
		{
			Logger.D("Fail to init !! ");
			return false;
		}
		mIdentity = identity;
		mIk = ik;
		mCk = ck;

		if (makeMk() == false)
		{
			return false;
		}

		if (makeTEKs() == false)
		{
			return false;
		}
		return true;
	}

	private boolean makeMk()
	{
		// The concatenation order is identity, IK, CK, following the copies below rather than the
		// order of this sum.
		int tempMkLen = mIdentity.length + mCk.length + mIk.length;
		byte[] tempMk = new byte[tempMkLen];
		System.arraycopy(mIdentity, 0, tempMk, 0, mIdentity.length);
		System.arraycopy(mIk, 0, tempMk, mIdentity.length, mIk.length);
		System.arraycopy(mCk, 0, tempMk, mIdentity.length + mIk.length, mCk.length);
		try
		{
			mMk = EAPAkaUtils.SHA1(tempMk);
			Logger.D("MK length = " + mMk.length);
		}
		catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
			return false;
		}
		return true;
	}

	private boolean makeTEKs()
	{
		if (mMk == null)
		{
			return false;
		}

		byte[] teks = new byte[160];
		EAPAkaUtils.fips186_2_prf(mMk, teks);

		mK_aut = new byte[16];
		// K_aut is taken from bytes 16 to 31 of the 160-byte PRF output.
		System.arraycopy(teks, 16, mK_aut, 0, 16);
		Logger.D("k_aut length = " + mK_aut.length);

		return true;
	}

	public byte[] getKout()
	{
		return mK_aut;
	}
}
