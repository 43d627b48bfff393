/*
 * Stand-in for the phone's USIM card: a test subscriber with one fixed secret key. RES, CK, IK and
 * AUTN are HMAC-SHA256 of that key over a function byte and RAND, truncated, so every answer follows
 * from the challenge. Used by the TelephonyManager shadow (the card side) and by the entitlement
 * server stand-in (the network side) to build a challenge and check the answer.
 */
package stubs.phone;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class UsimCard {
	/** Test network MCC 001, MNC 01. */
	public static final String SIM_OPERATOR = "00101";
	public static final String IMSI = SIM_OPERATOR + "0123456789";
	public static final String LINE_NUMBER = "15550100001";

	public static final int RES_LEN = 8;
	public static final int KEY_LEN = 16;

	private static final byte[] KEY = "stubs.phone.UsimCard test key K".getBytes();

	private static final byte F_RES = 2;
	private static final byte F_CK = 3;
	private static final byte F_IK = 4;
	private static final byte F_SQN = 5;
	private static final byte F_MAC = 1;

	private UsimCard() {
	}

	/** Returns {RES, CK, IK} for this RAND. */
	public static byte[][] authenticate(byte[] rand) {
		return new byte[][] { f(F_RES, rand, RES_LEN), f(F_CK, rand, KEY_LEN), f(F_IK, rand, KEY_LEN) };
	}

	/** AUTN for this RAND: SQN xor AK and AMF (8 bytes) followed by MAC-A (8 bytes). */
	public static byte[] autn(byte[] rand) {
		byte[] autn = new byte[16];
		byte[] head = f(F_SQN, rand, 8);
		System.arraycopy(head, 0, autn, 0, 8);
		System.arraycopy(f(F_MAC, concat(rand, head), 8), 0, autn, 8, 8);
		return autn;
	}

	/** The card's network check: AUTN must be the one the key gives for RAND. */
	public static boolean isAutnValid(byte[] rand, byte[] autn) {
		return MessageDigest.isEqual(autn(rand), autn);
	}

	private static byte[] f(byte function, byte[] data, int len) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(KEY, "HmacSHA256"));
			mac.update(function);
			return Arrays.copyOf(mac.doFinal(data), len);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] out = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, out, a.length, b.length);
		return out;
	}
}
