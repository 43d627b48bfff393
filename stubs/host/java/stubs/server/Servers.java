/*
 * Starts and stops the five loopback stand-ins for the servers the app talks to (entitlement,
 * sign-in, message store, gateway, consent), wired to each other as the real ones would be: the
 * entitlement server checks bearer tokens with the sign-in server, the message store and the
 * gateway check instance tokens with the entitlement server. For the tests and the start command.
 */
package stubs.server;

import android.content.Context;

import com.lge.jansky.provider.iface.SettingsNV;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Servers {
	/** The setting OpenAuthentication takes the sign-out URL from. */
	public static final String SIGNOUT_URL = "IAM_SIGNOUT_URL";

	public final SignInServer signIn = new SignInServer();
	public final EntitlementServer entitlement = new EntitlementServer(signIn);
	public final MessageStoreServer messageStore = new MessageStoreServer(entitlement);
	public final GatewayServer gateway = new GatewayServer(entitlement, signIn);
	public final ConsentServer consent = new ConsentServer(signIn);

	private Servers() {
	}

	/** Starts all five; the device config handed out is /device_config.xml from the class path, if there. */
	public static Servers start() throws IOException {
		Servers servers = new Servers();
		for (LoopbackServer server : servers.all()) {
			server.start();
		}
		try (InputStream in = Servers.class.getResourceAsStream("/device_config.xml")) {
			if (in != null) {
				servers.setDeviceConfig(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}
		}
		return servers;
	}

	public void stop() {
		for (LoopbackServer server : all()) {
			server.stop();
		}
	}

	/**
	 * Sets the device config the entitlement server hands out. Each host placeholder ":PORT" followed
	 * by a server's path (/iam, /cns, /wsg) becomes that server's port, any other the message
	 * store's; its BFEncText goes to the consent server.
	 */
	public void setDeviceConfig(String xml) {
		for (LoopbackServer server : all()) {
			if (server != messageStore) {
				xml = xml.replace(":PORT" + server.path(), ":" + server.port() + server.path());
			}
		}
		xml = xml.replace(":PORT", ":" + messageStore.port());
		entitlement.setDeviceConfig(xml);
		Matcher text = Pattern.compile("name=\"BFEncText\"\\s+value=\"([^\"]*)\"").matcher(xml);
		consent.setBlowfishText(text.find() ? text.group(1) : null);
	}

	/** Points the app at the servers: the entitlement host and the sign-out URL. */
	public void pointAppAt(Context context) {
		SettingsNV settings = new SettingsNV(context);
		settings.setString("SES_HOST", entitlement.url());
		settings.setString(SIGNOUT_URL, signIn.url() + "/signout");
	}

	private LoopbackServer[] all() {
		return new LoopbackServer[] {signIn, entitlement, messageStore, gateway, consent};
	}
}
