package com.lge.jansky.andsf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Application;

import com.lge.jansky.andsf.proc.ANSDSFActivation;
import com.lge.jansky.connmngr.proc.EAPAuthentication;
import com.lge.jansky.provider.iface.CredentialsNV;
import com.lge.jansky.provider.iface.SettingsNV;
import com.lge.lib.ses.SESException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.phone.ShadowUsimTelephonyManager;
import stubs.server.EntitlementServer;
import stubs.server.SignInServer;

/** Steering fetched from the entitlement server, as a caller holding the AKA token would ask for it. */
@RunWith(RobolectricTestRunner.class)
public class ANSDSFActivationTest {
	private final Application mApp = RuntimeEnvironment.getApplication();

	/** The AKA token authenticates the request and the decoded steering metadata comes back. */
	@Test
	public void manageSteeringReturnsDecodedSteering() throws Exception {
		ShadowUsimTelephonyManager.install(mApp);
		EntitlementServer ses = new EntitlementServer(new SignInServer());
		ses.start();
		try {
			new SettingsNV(mApp).setString("SES_HOST", ses.url());
			EAPAuthentication.getInstance().initialize(mApp);
			EAPAuthentication.getInstance().updateIfNecessary();
			String akaToken = new CredentialsNV(mApp).getString("AKA_TOKEN_VALUE", null);

			ANSDSFActivation andsf = ANSDSFActivation.getInstance();
			assertEquals("preferred-access=wlan", andsf.manageSteering(akaToken, null, false, 80, "cell=1"));

			// A token the server did not issue fails steering with the server's code; no nonce, no request.
			assertSesError(1006, andsf, "not-a-token");
			assertSesError(2, andsf, null);
		} finally {
			ses.stop();
		}
	}

	private static void assertSesError(int code, ANSDSFActivation andsf, String nonce) throws Exception {
		try {
			andsf.manageSteering(nonce, null, false, 80, "cell=1");
			fail();
		} catch (SESException e) {
			assertEquals(code, e.getErrorCode());
		}
	}
}
