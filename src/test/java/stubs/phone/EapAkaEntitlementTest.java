package stubs.phone;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.lge.jansky.connmngr.proc.EAPAuthentication;
import com.lge.jansky.provider.iface.CredentialsNV;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.server.Servers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowUsimTelephonyManager.class)
public class EapAkaEntitlementTest {
	private Servers mServers;

	@Before
	public void setUp() throws Exception {
		mServers = Servers.start();
	}

	@After
	public void tearDown() {
		mServers.stop();
	}

	/**
	 * With no stored token the app fetches an EAP-AKA challenge, has the USIM answer it through
	 * AKALib, and stores the token the entitlement server issues only for an answer made with the
	 * card's key.
	 */
	@Test
	public void usimAnswerComputedByAkaLibIsAcceptedByEntitlementServer() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ShadowUsimTelephonyManager.install(app);
		mServers.pointAppAt(app);

		EAPAuthentication eap = EAPAuthentication.getInstance();
		eap.initialize(app);
		eap.updateIfNecessary();

		assertTrue(mServers.entitlement.isAkaToken(new CredentialsNV(app).getString("AKA_TOKEN_VALUE", null)));
	}
}
