/*
 * Bound service that exposes the ITokenService binder to clients binding with its specific action.
 * onCreate builds a two-thread pool, a single binder shared by all clients, and a SettingsNV
 * reader; onDestroy tears these down. The binder registers client callbacks in the process-wide
 * TokenServiceCallback singleton, keyed by caller id. It hands token refresh to another service
 * through a start intent, and reads or writes VVM activation status through ServiceInstancesDB2.
 * It also turns numeric config tags into SettingsNV keys via a static table.
 */
package com.lge.jansky.token;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.lge.jansky.IntentUtil;
import com.lge.jansky.provider.iface.ServiceInstancesDB2;
import com.lge.jansky.provider.iface.SettingsNV;
import com.lge.jansky.token.iface.ITokenService;
import com.lge.jansky.token.iface.ITokenServiceCallback;
import com.lge.lib.util.AppUtil;
import com.lge.lib.util.StringUtil;
import com.lge.lib.util.ThreadPool;
import com.lge.lib.util.log.Logger;

import java.util.HashMap;
import java.util.Map;

public class TokenService extends Service {

	private static final String EXPIRED_TOKEN_ID = "expired_token_id";
	
	private ThreadPool mThreadPool = null;
	private ITokenService.Stub mBinder = null;
	private SettingsNV mSettingsNV;

	@Override
	public void onCreate() {
		super.onCreate();
		
		// The pool exists only between onCreate and onDestroy, where it is destroyed and nulled.
		mThreadPool = ThreadPool.create("Token Proivder", 2);
		
		// The stub is created once, so every bound client talks to the same binder instance.
		mBinder = createServiceBinder();
		
		mSettingsNV = new SettingsNV(getApplicationContext());
	}
	
	@Override
	public void onDestroy() {
		Logger.D("onDestroy");
		super.onDestroy();
		
		mThreadPool.destroy();
		mThreadPool = null;
		mBinder = null;
	}

	@Override
	public IBinder onBind(Intent intent) {
		
		String action = null; 
		// A null intent leaves action null, which fails the action check below and refuses the
		// bind.
		if (intent != null)
			action = intent.getAction();
		Logger.D("onBind (action=%s)", action);
		
		// Clients binding with any other action receive no binder.
		return "com.lge.jansky.token.action.BIND_SERVICE".equals(action) ? mBinder : null;
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		Logger.D("onUnbind (%s)", intent.getAction());
		return super.onUnbind(intent);
	}
	
	/** Create TokenService Service Interface */
	private ITokenService.Stub createServiceBinder() {
		return new ITokenService.Stub() {
			
			// Logs the caller's name and returns its id; register stores that id as the
			// RemoteCallbackList cookie for the callback.
			private int getClientId() {
				Logger.D("Client: %s", AppUtil.getBinderCallerName(TokenService.this));
				return AppUtil.getBinderCallerId(TokenService.this);
			}
			
			@Override
			public boolean registerCallback(ITokenServiceCallback callback) throws RemoteException {
				Logger.D("registerCallback");
				// The callback list lives in the singleton, not in this service, so registrations
				// are shared process-wide.
				return TokenServiceCallback.getInstance().register(callback, getClientId());
			}
			
			@Override
			public boolean unregisterCallback(ITokenServiceCallback callback) throws RemoteException {
				Logger.D("unregisterCallback");
				return TokenServiceCallback.getInstance().unregister(callback);
			}
			
			@Override
			public void refreshSIToken(final long lineId) {
				// Nothing is refreshed on the binder thread; the service intent for lineId is
				// started, so this call returns immediately.
				startService(IntentUtil.getSitExpiredIntent(lineId));
			}
			
			@Override
			public void updateVvmActivationStatus(long msisdn, int vvmActivationStatus) throws RemoteException {
				// A fresh ServiceInstancesDB2 is opened on each call rather than kept in a field.
				ServiceInstancesDB2 serviceInstancesDB = new ServiceInstancesDB2(getApplicationContext());
				serviceInstancesDB.updateVvmStatus(msisdn, vvmActivationStatus);
			}
			
			@Override
			public int getVvmActivationStatus(long msisdn) throws RemoteException {
				ServiceInstancesDB2 serviceInstancesDB = new ServiceInstancesDB2(getApplicationContext());
				// The msisdn looks up the stored service instance and its mVvmStatus field is
				// returned.
				return serviceInstancesDB.getServiceInstanceMSISDN(msisdn).mVvmStatus;
			}
			
			@Override
			public String getDeviceConfig(int tagValue) throws RemoteException {
				Logger.D("getDeviceConfig");
				try {
					// Unknown tags map to null and yield null. Example: 101 resolves to SES_HOST
					// and returns the stored string, or null when none is stored.
					String key = sDeviceConfigMap.get(tagValue);

					if (!StringUtil.empty(key))
						return mSettingsNV.getString(key, null);
					return null;
				} catch (Exception e) {
					// Any failure is logged and reported as null, the same result as a missing
					// setting.
					Logger.E(e);
					return null;
				}
			}
		};
	}
	
	// Maps device config tag values to settings keys
	private static Map<Integer, String> sDeviceConfigMap = null;
	static {
		// Filled once at class load: 100–110 hold service hosts and URLs, 200–214 sync and folder
		// settings, and 300–310 VVM settings.
		sDeviceConfigMap = new HashMap<>();
		sDeviceConfigMap.put(100, "JANSKY_SERVICE");
		sDeviceConfigMap.put(101, "SES_HOST");
		sDeviceConfigMap.put(102, "EAS_FQDN");
		sDeviceConfigMap.put(103, "EAS_TOKEN_HOST");
		sDeviceConfigMap.put(104, "EAS_REDIRECT_URL");
		sDeviceConfigMap.put(105, "IAM_REDIRECT_URL");
		sDeviceConfigMap.put(106, "IAM_REDIRECT_SIGN_URL");
		sDeviceConfigMap.put(107, "E911_URI");
		sDeviceConfigMap.put(108, "WSG_URI");
		sDeviceConfigMap.put(109, "MSTORE_FQDN");
		sDeviceConfigMap.put(110, "GCM_SENDER_ID");
		sDeviceConfigMap.put(200, "NMS_HOST");
		sDeviceConfigMap.put(201, "SIT_URL");
		sDeviceConfigMap.put(202, "API_VERSION");
		sDeviceConfigMap.put(203, "STORE_NAME");
		sDeviceConfigMap.put(204, "SYNC_TIMER");
		sDeviceConfigMap.put(205, "DATA_CONNECTION_SYNC_TIMER");
		sDeviceConfigMap.put(206, "MAX_BULK_DELETE");
		sDeviceConfigMap.put(207, "FOLDER_ID_RCS");
		sDeviceConfigMap.put(208, "FOLDER_ID_CAL_HISTORY");
		sDeviceConfigMap.put(209, "FOLDER_ID_VVM_GREETING");
		sDeviceConfigMap.put(210, "FOLDER_ID_VVM_INBOX");
		sDeviceConfigMap.put(211, "SYNC_DAYS_VVM");
		sDeviceConfigMap.put(212, "SYNC_DAYS_MESSAGE");
		sDeviceConfigMap.put(213, "SYNC_DAYS_CALL_LOG");
		sDeviceConfigMap.put(214, "SYNC_DAYS_VVM_GREETING");
		sDeviceConfigMap.put(300, "VVM_ENABLE");
		sDeviceConfigMap.put(301, "VVM_IGNORE_DATA_ROAMING");
		sDeviceConfigMap.put(302, "VVM_CONFIG_ADDRESS");
		sDeviceConfigMap.put(303, "VVM_CLIENT_HAS_TRASH");
		sDeviceConfigMap.put(304, "MAX_GREETING_LENGTH");
		sDeviceConfigMap.put(305, "MINIMUM_PIN_LENGTH");
		sDeviceConfigMap.put(306, "USE_MWI");
		sDeviceConfigMap.put(307, "USE_SSL");
		sDeviceConfigMap.put(308, "PRIMARY_SIM_INTERFACE");
		sDeviceConfigMap.put(309, "PRIMARY_SIM_AUTHENTICATION");
		sDeviceConfigMap.put(310, "VM2_TEXT");
	}
}
