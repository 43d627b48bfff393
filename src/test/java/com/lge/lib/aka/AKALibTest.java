package com.lge.lib.aka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.app.Application;
import android.telephony.TelephonyManager;

import com.lge.lib.aka.eap.EAPAkaUtils;

import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import stubs.phone.ShadowUsimTelephonyManager;
import stubs.phone.UsimCard;

/** The Digest AKA answer a caller gets from the USIM for a server's nonce. */
@RunWith(RobolectricTestRunner.class)
public class AKALibTest {
	private final Application mApp = RuntimeEnvironment.getApplication();

	/** The answer is HMAC-MD5 keyed with the card's RES, IK and CK over the AKAv2 password label. */
	@Test
	public void digestAnswerIsKeyedWithTheCardsResIkCk() throws Exception {
		ShadowUsimTelephonyManager usim = ShadowUsimTelephonyManager.install(mApp);
		byte[] rand = new byte[16];
		Arrays.fill(rand, (byte) 7);
		String nonce = Base64.getEncoder().encodeToString(concat(rand, UsimCard.autn(rand)));

		byte[][] resCkIk = UsimCard.authenticate(rand);
		Mac mac = Mac.getInstance("HmacMD5");
		mac.init(new SecretKeySpec(concat(resCkIk[0], concat(resCkIk[2], resCkIk[1])), "HmacMD5"));
		String expected = Base64.getEncoder().encodeToString(mac.doFinal("http-digest-akav2-password".getBytes()));
		assertEquals(expected, AKALib.getDigestAkaChallengeResponse(mApp, nonce));
		// The keys the answer is made from stay out of the log.
		for (ShadowLog.LogItem item : ShadowLog.getLogs())
			assertFalse(item.msg, item.msg.contains(EAPAkaUtils.bytArrayToHex(resCkIk[2])));

		// A nonce the card did not make, a short nonce, a SIM that is not ready.
		byte[] forged = concat(rand, UsimCard.autn(rand));
		forged[31] ^= 1;
		assertError(AKAException.ERROR_SIM_IF_FAILURE, Base64.getEncoder().encodeToString(forged));
		assertError(AKAException.ERROR_AKA_AUTH_FAILURE, Base64.getEncoder().encodeToString(rand));
		usim.setSimState(TelephonyManager.SIM_STATE_ABSENT);
		assertError(AKAException.ERROR_SIM_IF_FAILURE, nonce);
	}

	private void assertError(int error, String nonce) {
		try {
			AKALib.getDigestAkaChallengeResponse(mApp, nonce);
			fail();
		} catch (AKAException e) {
			assertEquals(error, e.getErrorCode());
		}
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] out = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, out, a.length, b.length);
		return out;
	}
}
