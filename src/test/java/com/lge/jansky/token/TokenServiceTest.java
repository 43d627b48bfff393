package com.lge.jansky.token;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.lge.jansky.connmngr.iface.IConnMngrService;
import com.lge.jansky.host.AppHost;
import com.lge.jansky.provider.iface.MyLinesDB2;
import com.lge.jansky.token.iface.ITokenService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.phone.UsimCard;
import stubs.server.Servers;

/** TokenService's binder, called as the voicemail and IMS apps would. */
@RunWith(RobolectricTestRunner.class)
public class TokenServiceTest {
	private final Application mApp = RuntimeEnvironment.getApplication();
	private Servers mServers;
	private AppHost mHost;
	private ITokenService mToken;
	private MyLinesDB2 mMyLines;

	/** The device config applied and the SIM's line activated, as the app leaves them; then bound as another app. */
	@Before
	public void setUp() throws Exception {
		mHost = new AppHost(true, true);
		mServers = mHost.servers();
		mServers.entitlement.addLine(UsimCard.LINE_NUMBER, "Me", "primary", true);
		// The config fetch must report success before the primary line is activated; the tag test
		// below reads what it stored.
		IConnMngrService connMngr = IConnMngrService.Stub.asInterface(mHost.bind("com.lge.jansky.connmngr.action.BIND_SERVICE"));
		assertTrue(connMngr.retrieveDeviceConfig().isSuccessful());
		connMngr.activatePrimaryLine();
		mToken = ITokenService.Stub.asInterface(mHost.bind("com.lge.jansky.token.action.BIND_SERVICE"));
		mMyLines = new MyLinesDB2(mApp);
	}

	@After
	public void tearDown() {
		mHost.stop();
	}

	@Test
	public void refreshSITokenGivesTheLineANewToken() throws Exception {
		MyLinesDB2.MyLine line = mMyLines.getPrimaryLine();
		String oldSit = line.getServiceInstanceToken();
		assertNotNull(oldSit);

		// The refresh returns before the new token is stored, so the loop runs the host in 50 ms
		// steps until the primary line's token differs, failing after ten seconds.
		mToken.refreshSIToken(line.getId());
		long end = System.currentTimeMillis() + 10000;
		while (oldSit.equals(mMyLines.getPrimaryLine().getServiceInstanceToken())) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			mHost.run(50);
		}
		assertEquals(UsimCard.LINE_NUMBER, mServers.entitlement.lineOfSit(mMyLines.getPrimaryLine().getServiceInstanceToken()));
	}

	@Test
	public void voicemailActivationStatusIsKeptPerLine() throws Exception {
		long lineId = mMyLines.getPrimaryLine().getId();
		// The status is kept on the line's row, so the row's getVvmStatus matches, and a later 0
		// replaces the 1.
		mToken.updateVvmActivationStatus(lineId, 1);
		assertEquals(1, mToken.getVvmActivationStatus(lineId));
		assertEquals(1, mMyLines.getPrimaryLine().getVvmStatus());
		mToken.updateVvmActivationStatus(lineId, 0);
		assertEquals(0, mToken.getVvmActivationStatus(lineId));
	}

	/** Each tag names a setting the device config (or the host, for the entitlement server) fills. */
	@Test
	public void deviceConfigTagsGiveTheAppliedSettings() throws Exception {
		// Inclusive ranges: 11, 15 and 11 tags, 37 lookups in all, each expected non-null.
		int[][] tagRanges = {{100, 110}, {200, 214}, {300, 310}};
		for (int[] range : tagRanges) {
			for (int tag = range[0]; tag <= range[1]; tag++) {
				assertNotNull("tag " + tag, mToken.getDeviceConfig(tag));
			}
		}
		assertEquals(mServers.entitlement.url(), mToken.getDeviceConfig(101));
		assertEquals(mServers.gateway.url(), mToken.getDeviceConfig(108));
		assertEquals("http://127.0.0.1:" + mServers.messageStore.port() + "/nms/v1/store", mToken.getDeviceConfig(200));
		assertEquals("folder-vvm", mToken.getDeviceConfig(210));
		assertEquals("14", mToken.getDeviceConfig(213));
		assertEquals("AKA", mToken.getDeviceConfig(309));
		assertEquals("cos1,cos2", mToken.getDeviceConfig(310));
		// Tag 111, one past the first range, has no setting and gives null.
		assertNull(mToken.getDeviceConfig(111));
	}
}
