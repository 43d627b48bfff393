/*
 * Stand-in for the phone's IMS stack: sends the broadcasts it would send to the app (registration
 * state with the registered MSISDNs, end of the setup wizard) and keeps TelephonyManager's
 * isImsRegistered in step when the USIM shadow is in use.
 */
package stubs.phone;

import android.content.Context;
import android.content.Intent;

import org.robolectric.shadow.api.Shadow;

public final class ImsStack {
	public static final String ACTION_IMS_REG_STATE = "com.lge.jansky.action.IMS_REG_STATE";
	public static final String ACTION_SETUPWIZARD_TERMINATED = "com.lge.ims.action.SETUPWIZARD_TERMINATED";

	private ImsStack() {
	}

	/** state 1 registered, 0 not registered; msisdns are the registered lines. */
	public static void sendRegState(Context context, int state, String... msisdns) {
		Object shadow = Shadow.extract(context.getSystemService(Context.TELEPHONY_SERVICE));
		if (shadow instanceof ShadowUsimTelephonyManager) {
			((ShadowUsimTelephonyManager) shadow).setImsRegistered(state == 1);
		}
		Intent intent = new Intent(ACTION_IMS_REG_STATE);
		intent.putExtra("state", state);
		intent.putExtra("msisdns", msisdns);
		context.sendBroadcast(intent);
	}

	public static void sendSetupWizardTerminated(Context context) {
		context.sendBroadcast(new Intent(ACTION_SETUPWIZARD_TERMINATED));
	}
}
