package com.lge.jansky.binders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.lge.jansky.authapi.AuthApiService;
import com.lge.jansky.authapi.client.AuthApiClient;
import com.lge.jansky.connmngr.ConnMngrService;
import com.lge.jansky.connmngr.client.ConnMngrClient;
import com.lge.jansky.msgsync.MsgSyncService;
import com.lge.jansky.msgsync.client.MsgSyncClient;
import com.lge.jansky.msgsync.client.MsgSyncClientError;
import com.lge.jansky.wsgifservice.WsgIfService;
import com.lge.jansky.wsgifservice.client.WsgIfServiceClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * Each client binds by its action to the real service and gets a call's result back. The test
 * does only the host's part: it hands each bind intent the binder its service returns.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceClientsTest {
	private final Application mApp = RuntimeEnvironment.getApplication();

	private void host(String action, Class<? extends Service> cls) {
		Service service = Robolectric.buildService(cls).create().get();
		Intent intent = new Intent(action).setPackage("com.lge.jansky.service");
		shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(mApp, cls), service.onBind(intent));
	}

	private void connect() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void connMngrLogoutResultReachesListener() throws Exception {
		host("com.lge.jansky.connmngr.action.BIND_SERVICE", ConnMngrService.class);
		ConnMngrClient client = new ConnMngrClient(mApp);
		CompletableFuture<Boolean> connected = new CompletableFuture<>();
		client.initialize((isConnected, message) -> connected.complete(isConnected));
		connect();
		assertTrue(connected.getNow(false));

		CompletableFuture<String> logout = new CompletableFuture<>();
		client.logout((progress, error) -> logout.complete(progress + "/" + error));
		// No AKA token is stored, so the service stops at the first server step with error 1
		assertEquals("0/1", logout.get(10, TimeUnit.SECONDS));
		client.terminate();
	}

	@Test
	public void msgSyncPurgeErrorReachesListener() throws Exception {
		// The service's push handling binds the connection manager too
		host("com.lge.jansky.connmngr.action.BIND_SERVICE", ConnMngrService.class);
		host("com.lge.jansky.msgsync.action.BIND_SERVICE", MsgSyncService.class);
		MsgSyncClient client = new MsgSyncClient(mApp);
		CompletableFuture<Integer> error = new CompletableFuture<>();
		client.setOnErrorListener((err, description) -> error.complete(err));
		client.initialize();
		connect();
		assertTrue(client.isBounded());

		client.purge(2);
		// IMS is not registered, so the purge is refused as a network failure
		assertEquals(MsgSyncClientError.ERROR_NETWORK_FAILURE.getValue(), (int) error.get(10, TimeUnit.SECONDS));
		client.terminate();
	}

	@Test
	public void authApiQueryReturnsServiceResult() {
		host("com.lge.jansky.authapi.action.BIND_SERVICE", AuthApiService.class);
		AuthApiClient client = new AuthApiClient(mApp);
		client.initialize();
		connect();

		Bundle result = client.query("pending");
		// No OAuth token is stored, so the query fails before any request is sent
		assertEquals(1, result.getInt("result"));
		client.terminate();
	}

	@Test
	public void wsgIfAddHuntGroupSentBeforeConnectionReachesListener() throws Exception {
		host("com.lge.jansky.wsgifservice.action.BIND_SERVICE", WsgIfService.class);
		WsgIfServiceClient client = new WsgIfServiceClient(mApp);
		client.initialize();
		CompletableFuture<String> finish = new CompletableFuture<>();
		// Requested before the connection is up, as HuntGroupManager does; no SIM number makes
		// the service fail it without a response
		client.addHuntGroup("15550001111", "", null, null,
				(result, statusCode, phoneNumber) -> finish.complete(result + "/" + statusCode + "/" + phoneNumber));
		connect();

		assertEquals("1/-1/15550001111", finish.get(10, TimeUnit.SECONDS));
	}
}
