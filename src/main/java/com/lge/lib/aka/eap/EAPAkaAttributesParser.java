/*
 * Walks the attribute area of an EAP-AKA packet and keeps the values of AT_RAND, AT_AUTN and
 * AT_MAC in a map keyed by attribute type. parser steps from one attribute to the next by each
 * attribute's own length. dataTypeParser validates a single attribute and returns how far to
 * advance, or 0 to stop the walk. The map is the only state; it is rebuilt on each parser call,
 * after which isContainAtType and getATData read from it.
 */
package com.lge.lib.aka.eap;

import com.lge.lib.util.log.Logger;

import java.util.HashMap;

public class EAPAkaAttributesParser
{
	private final static int AT_RAND_LENGTH = 16;
	private final static int AT_AUTN_LENGTH = 16;
	private final static int AT_MAC_LENGTH = 16;

	/**
	 * Maps attribute type to its 16-byte value; a repeated attribute overwrites the earlier one.
	 */
	private HashMap<Integer, byte[]> mEAP_AT_Data;

	public EAPAkaAttributesParser()
	{
		mEAP_AT_Data = new HashMap<Integer, byte[]>();
	}

	public boolean parser(int length, byte[] data, int position)
	{
		if (length < 0 || position < 0 || data == null)
		{
			return false;
		}

		// Clearing first keeps values from a previous packet from being reported for this one; on
		// a false return the map still holds whatever was stored before the bad attribute.
		mEAP_AT_Data.clear();
		// length is an end offset counted from the start of data, not from position, and is capped
		// at the array size so a header length larger than the bytes received cannot read past the
		// array.
		int end = Math.min(length, data.length);
		int i = position;
		while (end > i)
		{
			int offset = dataTypeParser(i, end, data);
			if (offset <= 0)
			{
				Logger.E("Invalid Attribute at position : " + i);
				return false;
			}
			i += offset;
		}
		return true;
	}

	public boolean isContainAtType(int atType)
	{
		return mEAP_AT_Data.containsKey(atType);
	}

	public byte[] getATData(int atType)
	{
		if (mEAP_AT_Data.containsKey(atType) == false)
		{
			Logger.E("Can't find AT Type" + atType);
			return null;
		}
		return mEAP_AT_Data.get(atType);
	}

	private int dataTypeParser(int position, int end, byte[] data)
	{
		// Returns 0 to stop when fewer than 4 header bytes remain, when the length byte is 0
		// (which would otherwise never advance), or when the attribute runs past end. Example:
		// length byte 5 means 20 bytes, so an AT_RAND at position 8 needs end of at least 28.
		if (position + EAPAkaAttributes.EAP_AKA_AT_HEADER_LEN > end)
		{
			return 0;
		}
		// Read as a signed byte, so types above 127 such as AT_IV come out negative; they reach
		// the default branch and are skipped by their length.
		int atType = data[position];
		int offset = data[(position + 1)] & 0xFF;
		int atLength = offset * EAPAkaAttributes.EAP_AKA_AT_LENGTH_UNIT;
		if (atLength == 0 || position + atLength > end)
		{
			return 0;
		}

		switch (atType)
		{
			case EAPAkaAttributes.AT_RAND:
				if (atLength < EAPAkaAttributes.EAP_AKA_AT_LENGTH_UNIT + AT_RAND_LENGTH)
				{
					return 0;
				}
				randParser(position, data);
				break;
			case EAPAkaAttributes.AT_AUTN:
				if (atLength < EAPAkaAttributes.EAP_AKA_AT_LENGTH_UNIT + AT_AUTN_LENGTH)
				{
					return 0;
				}
				autnParser(position, data);
				break;
			case EAPAkaAttributes.AT_MAC:
				if (atLength < EAPAkaAttributes.EAP_AKA_AT_LENGTH_UNIT + AT_MAC_LENGTH)
				{
					return 0;
				}
				macParser(position, data);
				break;
			// Unknown attributes are logged but not rejected; the walk continues past them.
			default:
				Logger.E("Unsupported Attribute Type : " + atType);
				break;
		}
		return atLength;

	}

	private void randParser(int position, byte[] data)
	{
		byte[] rand = new byte[AT_RAND_LENGTH];
		// The value starts 4 bytes into the attribute, skipping type, length and the two bytes
		// after them.
		System.arraycopy(data, position + EAPAkaAttributes.EAP_AKA_AT_LENGTH_UNIT, rand, 0, rand.length);
		Logger.D("randParser : " + EAPAkaUtils.bytArrayToHex(rand));
		mEAP_AT_Data.put(EAPAkaAttributes.AT_RAND, rand);
	}

	private void autnParser(int position, byte[] data)
	{
		byte[] autn = new byte[AT_AUTN_LENGTH];
		System.arraycopy(data, position + EAPAkaAttributes.EAP_AKA_AT_LENGTH_UNIT, autn, 0, autn.length);
		Logger.D("autnParser : " + EAPAkaUtils.bytArrayToHex(autn));
		mEAP_AT_Data.put(EAPAkaAttributes.AT_AUTN, autn);
	}

	private void macParser(int position, byte[] data)
	{
		byte[] mac = new byte[AT_MAC_LENGTH];
		System.arraycopy(data, position + EAPAkaAttributes.EAP_AKA_AT_LENGTH_UNIT, mac, 0, mac.length);
		Logger.D("macParser : " + EAPAkaUtils.bytArrayToHex(mac));
		mEAP_AT_Data.put(EAPAkaAttributes.AT_MAC, mac);
	}
}
