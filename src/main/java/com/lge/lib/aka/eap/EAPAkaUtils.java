/*
 * Provides the byte-level helpers for EAP-AKA: a FIPS 186-2 generator that expands a key by
 * repeated SHA-1 over a 64-byte XKEY buffer, SHA-1 and HMAC-SHA1 wrappers over the Java security
 * APIs, and big-endian conversions between integers and byte arrays. Every member is static and no
 * state is shared between calls. The conversion helpers write straight into caller arrays, so
 * callers must size buffers for the offsets they pass.
 */
package com.lge.lib.aka.eap;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class EAPAkaUtils {

	/**
	 * Size of the XKEY buffer hashed by each SHA-1 run; key bytes past the first 64 are ignored.
	 */
	public static final int MESSAGE_LENGTH = 64;

	/**
	 * Element widths in bytes, used by byteArrayTolong and longTobyteArray both as element size
	 * and as index stride.
	 */
	public static final int DATA_TYPE_INT = 4;
	public static final int DATA_TYPE_LONG = 8;

	private static final String HMAC_SHA1_ALGORITHM = "HmacSHA1";

	/**
	 * FIPS 186-2 pseudo-random function. The result is written into out.
	 * 
	 * @param key
	 *            = XKEY value (at most 64 bytes are used, shorter keys are zero-padded)
	 * @param out
	 *            = K value (filled in 40-byte blocks)
	 * @return always null
	 */
	public static byte[] fips186_2_prf(byte[] key, byte[] out) {

		byte xkey[] = new byte[MESSAGE_LENGTH];
		byte sha1[] = null;
		int keyidx = 0;
		int carry = 0;
		int idx = 0;
		int loopcount = 0;
		int xcount = 0;

		// Each outer pass yields 40 bytes from two 20-byte digests; for example out.length 160
		// gives 4 passes and 8 SHA-1 runs, and bytes past the last whole multiple of 40 are not
		// written.
		loopcount = out.length / 40;

		// A short key is zero-padded to 64 bytes, so a 20-byte key leaves bytes 20..63 as zero.
		if (key.length < MESSAGE_LENGTH) {
			Arrays.fill(xkey, (byte) 0x00);
			System.arraycopy(key, 0, xkey, 0, key.length);
		} else {
			System.arraycopy(key, 0, xkey, 0, MESSAGE_LENGTH);

		}

		EAPAkaSha1 sha1Obj = new EAPAkaSha1();

		for (int x = 0; x < loopcount; x++) {
			for (xcount = 0; xcount < 2; xcount++) {
				carry = 1;
				// The standard SHA-1 initial chaining values are reloaded before every digest of
				// xkey.
				sha1Obj.initSha1(0x67452301, 0xefcdab89, 0x98badcfe,
						0x10325476, 0xc3d2e1f0);
				sha1 = sha1Obj.run(xkey);

				// Digest xcount of pass x lands at offset x*40 + xcount*20, so passes and halves
				// never overlap.
				System.arraycopy(sha1, 0, out, x * 40 + xcount * 20, 20);

				// xkey = (xkey + sha1 + 1) over the first 20 bytes
				for (keyidx = 19; keyidx >= 0; keyidx--) {
					// Carry starts at 1 to supply the "+1". Example: xkey[19]=0xff, sha1[19]=0x01
					// gives idx 0x101, stores 0x01 and carries 1 into byte 18; a carry out of byte
					// 0 is dropped, so the sum wraps modulo 2^160.
					idx = carry;
					carry = 0;
					idx += (xkey[keyidx] & 0xff) + (sha1[keyidx] & 0xff);
					xkey[keyidx] = (byte) (idx & 0x00ff);
					carry = (idx >> 8);
				}
			}
		}
		return null;
	}

	public static byte[] SHA1(byte[] message) throws NoSuchAlgorithmException {
		MessageDigest digest = MessageDigest.getInstance("SHA-1");
		digest.reset();
		digest.update(message);

		return digest.digest();
	}

	public static byte[] calculateRFC2104HMAC(byte[] message, byte[] key)
			throws java.security.SignatureException {
		try {
			// get an hmac_sha1 key from the raw key bytes
			SecretKeySpec signingKey = new SecretKeySpec(key, HMAC_SHA1_ALGORITHM);

			// get an hmac_sha1 Mac instance and initialize with the signing key
			Mac mac = Mac.getInstance(HMAC_SHA1_ALGORITHM);
			mac.init(signingKey);

			// compute the hmac on input data bytes
			return mac.doFinal(message);

		} catch (Exception e) {
			throw new java.security.SignatureException(
					"Failed to generate HMAC : " + e.getMessage());
		}
	}

	/**
	 * The index counts elements, not bytes. With index 2 and nType 4, bytes 8..11 are read
	 * big-endian.
	 */
	public static long byteArrayTolong(byte[] data, int index, int nType) {
		long result = 0;
		int idx = 0;

		idx = index * nType;

		for (int i = 0; i < nType; i++) {
			// Masking with 0xffL keeps a negative byte from sign-extending into the higher bits of
			// the result.
			result = result + ((data[idx + i] & 0xffL) << (8 * (nType - i - 1)));
		}
		return result;
	}

	/**
	 * Writes only the low 16 bits of number, high byte first.
	 */
	public static void putShort(int number, byte[] output, int index) {
		output[index] = (byte) ((number >> 8) & 0xff);
		output[index + 1] = (byte) (number & 0xff);
	}

	public static void putInt(int number, byte[] output, int index) {
		output[index] = (byte) ((number >> 24) & 0xff);
		output[index + 1] = (byte) ((number >> 16) & 0xff);
		output[index + 2] = (byte) ((number >> 8) & 0xff);
		output[index + 3] = (byte) (number & 0xff);
	}

	public static void putLong(long number, byte[] output, int index) {
		output[index] = (byte) ((number >> 56) & 0xff);
		output[index + 1] = (byte) ((number >> 48) & 0xff);
		output[index + 2] = (byte) ((number >> 40) & 0xff);
		output[index + 3] = (byte) ((number >> 32) & 0xff);
		output[index + 4] = (byte) ((number >> 24) & 0xff);
		output[index + 5] = (byte) ((number >> 16) & 0xff);
		output[index + 6] = (byte) ((number >> 8) & 0xff);
		output[index + 7] = (byte) (number & 0xff);
	}

	/**
	 * Only widths 4 and 8 write anything; any other nType leaves output unchanged. The index is
	 * scaled by nType in the same way as in byteArrayTolong.
	 */
	public static void longTobyteArray(long number, byte[] output, int index, int nType) {
		int idx = 0;

		idx = index * nType;

		if (nType == DATA_TYPE_INT) {
			putInt((int) number, output, idx);
		} else if (nType == DATA_TYPE_LONG) {
			putLong(number, output, idx);
		}
	}

	public static String bytArrayToHex(byte[] a) {
		StringBuilder sb = new StringBuilder();
		for (byte b : a) {
			// Each byte becomes two lowercase hex digits plus a space, so {0x0A, (byte) 0xFF}
			// gives "0a ff " with a trailing space.
			sb.append(String.format("%02x ", b & 0xff));
		}
		return sb.toString();
	}

}
