package com.lge.lib.aka;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import android.util.Base64;

import com.lge.lib.aka.eap.EAPAkaUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import stubs.phone.ShadowUsimTelephonyManager;
import stubs.phone.UsimCard;

/**
 * EAP-AKA (RFC 4187): the USIM's 0xDB reply (from the USIM stand-in) to the challenge's RAND/AUTN becomes an
 * EAP-Response/AKA-Challenge with AT_RES and an AT_MAC keyed by K_aut. K_aut and the MAC are
 * worked out here on their own: MK = SHA1(identity|IK|CK), FIPS 186-2 PRF, HMAC-SHA1-128.
 */
@RunWith(RobolectricTestRunner.class)
public class AKAChallengeResponseTest {
	private static final String IDENTITY = "0001010123456789@nai.epc.mnc001.mcc001.3gppnetwork.org";
	private final byte[] rand = fill(16, 0x11), autn = UsimCard.autn(rand);
	private final byte[][] keys = UsimCard.authenticate(rand);
	private final byte[] res = keys[0], ck = keys[1], ik = keys[2];

	@Test
	public void usimReplyGivesSignedChallengeResponse() throws Exception {
		ShadowUsimTelephonyManager.install(RuntimeEnvironment.getApplication());
		byte[] rsp = Base64.decode(AKALib.getAkaChallengeResponse(RuntimeEnvironment.getApplication(), challenge()), Base64.DEFAULT);

		// EAP header: Response, same identifier, length 40, type AKA (23), subtype Challenge, reserved
		assertArrayEquals(new byte[] {2, 0x2a, 0, 40, 23, 1, 0, 0}, Arrays.copyOfRange(rsp, 0, 8));
		// AT_RES: type 3, 3 words, RES length in bits (64), RES
		assertArrayEquals(new byte[] {3, 3, 0, 64}, Arrays.copyOfRange(rsp, 8, 12));
		assertArrayEquals(res, Arrays.copyOfRange(rsp, 12, 20));
		// AT_MAC: type 11, 5 words, reserved, HMAC-SHA1-128(K_aut, packet with MAC zeroed)
		assertArrayEquals(new byte[] {11, 5, 0, 0}, Arrays.copyOfRange(rsp, 20, 24));
		byte[] zeroed = rsp.clone();
		Arrays.fill(zeroed, 24, 40, (byte) 0);
		byte[] mk = MessageDigest.getInstance("SHA-1").digest(concat(IDENTITY.getBytes(), ik, ck));
		Mac hmac = Mac.getInstance("HmacSHA1");
		hmac.init(new SecretKeySpec(kAut(mk), "HmacSHA1"));
		assertArrayEquals(Arrays.copyOf(hmac.doFinal(zeroed), 16), Arrays.copyOfRange(rsp, 24, 40));
		// MK and K_aut stay out of the log.
		for (ShadowLog.LogItem item : ShadowLog.getLogs())
			assertFalse(item.msg, item.msg.contains(EAPAkaUtils.bytArrayToHex(mk)) || item.msg.contains(EAPAkaUtils.bytArrayToHex(kAut(mk))));
	}

	/** EAP-Request/AKA-Challenge, identifier 0x2a, with AT_RAND, AT_AUTN and an AT_MAC. */
	private String challenge() {
		byte[] head = {1, 0x2a, 0, 68, 23, 1, 0, 0};
		byte[] mac = concat(new byte[] {11, 5, 0, 0}, new byte[16]);
		return Base64.encodeToString(concat(head, concat(new byte[] {1, 5, 0, 0}, rand), concat(new byte[] {2, 5, 0, 0}, autn), mac),
				Base64.NO_WRAP);
	}

	/** Bytes 16..31 of the FIPS 186-2 PRF output (XSEED 0) keyed with MK. */
	private static byte[] kAut(byte[] mk) {
		BigInteger mod = BigInteger.ONE.shiftLeft(160), xkey = new BigInteger(1, mk);
		byte[] out = new byte[40];
		for (int i = 0; i < 2; i++) {
			byte[] raw = xkey.toByteArray(), xval = new byte[20];
			int n = Math.min(20, raw.length);
			System.arraycopy(raw, raw.length - n, xval, 20 - n, n);
			byte[] w = sha1Compress(xval);
			System.arraycopy(w, 0, out, 20 * i, 20);
			xkey = xkey.add(BigInteger.ONE).add(new BigInteger(1, w)).mod(mod);
		}
		return Arrays.copyOfRange(out, 16, 32);
	}

	/** SHA-1 compression of one block: the 20 bytes followed by zeros, no padding. */
	private static byte[] sha1Compress(byte[] xval) {
		int[] h = {0x67452301, 0xEFCDAB89, 0x98BADCFE, 0x10325476, 0xC3D2E1F0}, w = new int[80];
		ByteBuffer.wrap(xval).asIntBuffer().get(w, 0, 5);
		for (int i = 16; i < 80; i++)
			w[i] = Integer.rotateLeft(w[i - 3] ^ w[i - 8] ^ w[i - 14] ^ w[i - 16], 1);
		int a = h[0], b = h[1], c = h[2], d = h[3], e = h[4];
		for (int i = 0; i < 80; i++) {
			int f = i < 20 ? (b & c) | (~b & d) : (i < 40 || i >= 60) ? b ^ c ^ d : (b & c) | (b & d) | (c & d);
			int k = i < 20 ? 0x5A827999 : i < 40 ? 0x6ED9EBA1 : i < 60 ? 0x8F1BBCDC : 0xCA62C1D6;
			int t = Integer.rotateLeft(a, 5) + f + e + k + w[i];
			e = d; d = c; c = Integer.rotateLeft(b, 30); b = a; a = t;
		}
		return ByteBuffer.allocate(20).putInt(h[0] + a).putInt(h[1] + b).putInt(h[2] + c).putInt(h[3] + d).putInt(h[4] + e).array();
	}

	private static byte[] fill(int n, int value) {
		byte[] b = new byte[n];
		Arrays.fill(b, (byte) value);
		return b;
	}

	private static byte[] concat(byte[]... parts) {
		ByteBuffer buf = ByteBuffer.allocate(Arrays.stream(parts).mapToInt(p -> p.length).sum());
		for (byte[] p : parts)
			buf.put(p);
		return buf.array();
	}
}
