/*
 * Stand-in for the phone's TelephonyManager with a USIM inserted (a Robolectric shadow). It adds to
 * Robolectric's shadow a USIM that answers getIccAuthentication from its challenge (UsimCard) and the
 * IMS registration state the IMS stack would report. Tests name it in @Config(shadows=...); install
 * puts the card's subscriber id, operator, ready state and line number on the shadow.
 */
package stubs.phone;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Base64;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.Arrays;

@Implements(TelephonyManager.class)
public class ShadowUsimTelephonyManager extends ShadowTelephonyManager {
	/** The phone's IMEI (14 digits and check digit). */
	public static final String DEVICE_ID = "352099001761481";

	private static final byte TAG_SUCCESS = (byte) 0xDB;
	private static final int LEN = 16;

	private boolean mImsRegistered;

	/** Puts the test USIM into the phone of this context and returns its shadow. */
	public static ShadowUsimTelephonyManager install(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		ShadowUsimTelephonyManager shadow = Shadow.extract(tm);
		shadow.setSubscriberId(UsimCard.IMSI);
		shadow.setSimOperator(UsimCard.SIM_OPERATOR);
		shadow.setLine1Number(UsimCard.LINE_NUMBER);
		shadow.setDeviceId(DEVICE_ID);
		shadow.setSimState(TelephonyManager.SIM_STATE_READY);
		return shadow;
	}

	/**
	 * data is Base64(0x10 RAND 0x10 AUTN). The answer is Base64(0xDB, len RES, RES, 0x10, CK, 0x10,
	 * IK), or null, as a USIM gives, when the request is malformed, not USIM EAP-AKA, or its AUTN was
	 * not made with the card's key.
	 */
	@Implementation
	@Override
	protected String getIccAuthentication(int appType, int authType, String data) {
		if (appType != TelephonyManager.APPTYPE_USIM || authType != TelephonyManager.AUTHTYPE_EAP_AKA || data == null) {
			return null;
		}
		byte[] in = Base64.decode(data, Base64.DEFAULT);
		if (in.length != 2 + 2 * LEN || in[0] != LEN || in[1 + LEN] != LEN) {
			return null;
		}
		byte[] rand = Arrays.copyOfRange(in, 1, 1 + LEN);
		byte[] autn = Arrays.copyOfRange(in, 2 + LEN, 2 + 2 * LEN);
		if (!UsimCard.isAutnValid(rand, autn)) {
			return null;
		}

		byte[][] resCkIk = UsimCard.authenticate(rand);
		byte[] res = resCkIk[0];
		byte[] out = new byte[2 + res.length + 2 * (1 + LEN)];
		int pos = 0;
		out[pos++] = TAG_SUCCESS;
		out[pos++] = (byte) res.length;
		System.arraycopy(res, 0, out, pos, res.length);
		pos += res.length;
		for (int i = 1; i <= 2; i++) {
			out[pos++] = LEN;
			System.arraycopy(resCkIk[i], 0, out, pos, LEN);
			pos += LEN;
		}
		return Base64.encodeToString(out, Base64.NO_WRAP);
	}

	@Implementation
	protected boolean isImsRegistered() {
		return mImsRegistered;
	}

	/** What the IMS stack reports to isImsRegistered; ImsStack.sendRegState sets it too. */
	public void setImsRegistered(boolean registered) {
		mImsRegistered = registered;
	}
}
