package com.lge.jansky.authapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;

import com.lge.jansky.authapi.iface.IAuthApiService;
import com.lge.jansky.connmngr.iface.IConnMngrService;
import com.lge.jansky.host.AppHost;
import com.lge.jansky.provider.iface.CredentialsNV;
import com.lge.jansky.provider.iface.PendingMsisdnDB;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.phone.UsimCard;
import stubs.server.Servers;

/** AuthApiService's binder, called as another app would, against the consent stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AuthApiServiceTest {
	private static final String SIM = UsimCard.LINE_NUMBER;
	private static final String WORK_LINE = "+15550100002";
	private static final String NEW_LINE = "+15550100003";
	private static final String EMAIL = "me@example.com";

	private final Application mApp = RuntimeEnvironment.getApplication();
	private AppHost mHost;
	private Servers mServers;
	private IAuthApiService mAuthApi;
	private PendingMsisdnDB mPending;

	/** The SIM's line activated and the user signed in, as the app leaves them; then bound as another app. */
	@Before
	public void setUp() throws Exception {
		mHost = new AppHost(true, true);
		mServers = mHost.servers();
		mServers.entitlement.addLine(SIM, "Me", "primary", true);
		IConnMngrService connMngr = IConnMngrService.Stub.asInterface(mHost.bind("com.lge.jansky.connmngr.action.BIND_SERVICE"));
		assertTrue(connMngr.retrieveDeviceConfig().isSuccessful());
		connMngr.activatePrimaryLine();
		connMngr.login(mServers.signIn.newCode(EMAIL, SIM, WORK_LINE), true);
		mAuthApi = IAuthApiService.Stub.asInterface(mHost.bind("com.lge.jansky.authapi.action.BIND_SERVICE"));
		mPending = new PendingMsisdnDB(mApp);
	}

	@After
	public void tearDown() {
		mHost.stop();
	}

	@Test
	public void initiateAuthorizeQueryAndCancelALine() throws Exception {
		// The account of the SIM's line, its fields decoded with the device's key
		Bundle initiated = mAuthApi.initiate();
		assertEquals(0, initiated.getInt("result"));
		assertEquals(new CredentialsNV(mApp).getString("OAUTH_TMOBILE_ID", null), initiated.getString("tmo_id"));
		assertEquals(EMAIL, initiated.getString("email_id"));
		assertEquals(SIM, initiated.getString("atn1"));
		assertEquals(WORK_LINE, initiated.getString("atn2"));

		assertEquals(0, mAuthApi.authorize(NEW_LINE).getInt("result"));
		String transactionId = mPending.getPendingMsisdn(NEW_LINE).mTransactionId;
		assertFalse(transactionId.isEmpty());

		Bundle pending = mAuthApi.query("pending");
		assertEquals(0, pending.getInt("result"));
		assertEquals(Map.of(NEW_LINE, transactionId), pending.getSerializable("transaction_id"));
		assertEquals(Map.of(NEW_LINE, "pending"), pending.getSerializable("status"));

		// Cancelled with the kept transaction id: gone here and at the server
		assertEquals(0, mAuthApi.cancel(NEW_LINE).getInt("result"));
		assertNull(mPending.getPendingMsisdn(NEW_LINE));
		assertEquals(Map.of(), mAuthApi.query("pending").getSerializable("status"));
	}

	@Test
	public void failuresAreTellingResultCodes() throws Exception {
		// Nothing pending to cancel: the call fails before any request
		assertEquals(1, mAuthApi.cancel(NEW_LINE).getInt("result"));

		// A token the sign-in server no longer knows: the consent server's error code comes back
		CredentialsNV credentials = new CredentialsNV(mApp);
		credentials.setString("OAUTH_ACCESS_TOKEN", "revoked");
		Bundle refused = mAuthApi.query("pending");
		assertEquals(2, refused.getInt("result"));
		assertEquals("4010", refused.getString("error_code"));

		// Signed out, no token at all: nothing is sent and nothing kept
		credentials.setString("OAUTH_ACCESS_TOKEN", "");
		Bundle noToken = mAuthApi.authorize(NEW_LINE);
		assertEquals(1, noToken.getInt("result"));
		assertNull(mPending.getPendingMsisdn(NEW_LINE));
		// initiate needs no sign-in
		assertNotNull(mAuthApi.initiate().getString("tmo_id"));
	}
}
