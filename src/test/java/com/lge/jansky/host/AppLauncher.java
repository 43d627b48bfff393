package com.lge.jansky.host;

import com.lge.jansky.deviceconfig.ConfigInfo;
import com.lge.jansky.phoneinfo.SimStateWatcher;
import com.lge.jansky.provider.iface.MyLinesDB2;
import com.lge.jansky.service.JanskyService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import stubs.phone.UsimCard;
import stubs.server.Servers;

/**
 * Starts the app under Robolectric, its host, and prints its log: Robolectric creates the
 * Application named in the manifest, which starts JanskyService; this launcher does the host's part
 * only (the phone's parts, the servers on loopback, the services the app starts and binds) and
 * ends once the primary line is activated or after a minute. Run by README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
	private static final long TIMEOUT_MS = 60_000;

	@Test
	public void start() throws Exception {
		ShadowLog.stream = System.out;
		AppHost host = new AppHost(true, true);
		Servers servers = host.servers();
		String msisdn = UsimCard.LINE_NUMBER;
		servers.entitlement.addLine(msisdn, "Primary", "primary", true);

		host.runStartedServices();
		System.out.println("== SIM state read: IMSI " + new SimStateWatcher(host.app()).getImsi()
				+ ", JanskyService running: " + (host.service(JanskyService.class) != null));

		MyLinesDB2 lines = new MyLinesDB2(host.app());
		long end = System.currentTimeMillis() + TIMEOUT_MS;
		MyLinesDB2.MyLine primary = null;
		while (System.currentTimeMillis() < end
				&& ((primary = lines.getPrimaryLine()) == null || primary.getServiceInstanceToken() == null)) {
			host.run(200);
		}
		System.out.println("== Device config fetched: version " + new ConfigInfo(host.app()).getVersion());
		System.out.println(primary != null && primary.getServiceInstanceToken() != null
				? "== Primary line activated: " + primary.getMsisdn() + ", service instance token "
						+ primary.getServiceInstanceToken()
				: "== Primary line not activated within " + TIMEOUT_MS / 1000 + " s");
		host.stop();
	}
}
