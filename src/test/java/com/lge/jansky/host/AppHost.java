package com.lge.jansky.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.lge.jansky.andsf.proc.ANSDSFActivation;
import com.lge.jansky.authapi.AuthApiService;
import com.lge.jansky.connmngr.proc.DeviceActivation;
import com.lge.jansky.connmngr.proc.EAPAuthentication;
import com.lge.jansky.connmngr.proc.OpenAuthentication;
import com.lge.jansky.connmngr.proc.ServiceActivation;
import com.lge.jansky.service.DeviceConfigManager;
import com.lge.jansky.service.DeviceInfoRefresher;
import com.lge.jansky.service.DeviceNameRefresher;
import com.lge.jansky.service.GcmTokenManager;
import com.lge.jansky.service.GrantedLineManager;
import com.lge.jansky.service.HuntGroupManager;
import com.lge.jansky.service.ImsRegStateWatcher;
import com.lge.jansky.service.JanskyGcmListenerService;
import com.lge.jansky.service.PrimaryLineActivator;
import com.lge.jansky.service.RefreshReceiver;
import com.lge.jansky.service.SitRefreshHelper;
import com.lge.jansky.connmngr.ConnMngrService;
import com.lge.jansky.msgsync.MsgSyncCallback;
import com.lge.jansky.msgsync.MsgSyncService;
import com.lge.jansky.msgsync.agent.MsgSyncAgent;
import com.lge.jansky.msgsync.sync.CallHistorySync;
import com.lge.jansky.msgsync.sync.PushInfoUpdate;
import com.lge.jansky.msgsync.sync.RcsMessageSync;
import com.lge.jansky.msgsync.sync.VvmSync;
import com.lge.jansky.token.TokenService;
import com.lge.jansky.token.TokenServiceCallback;
import com.lge.jansky.util.AppContext;
import com.lge.jansky.wsgifservice.WsgIfService;
import com.lge.lib.cns.CNSClient;
import com.lge.lib.wsg.WSGClient;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import stubs.phone.PhoneProviders;
import stubs.phone.ShadowUsimTelephonyManager;
import stubs.server.Servers;

/**
 * The host's part of running the app under Robolectric, as the phone's system would do it: the
 * phone's parts (USIM, providers, the settings app), each bound service's binder handed out for
 * its BIND_SERVICE intent, and the services the app starts run. Nothing of the app's own work.
 */
public final class AppHost {
	public static final String PACKAGE = "com.lge.jansky.service";
	public static final String SETTINGS_APP = "com.lge.jansky.settings";

	private static final Object[][] BOUND_SERVICES = {
			{ "com.lge.jansky.connmngr.action.BIND_SERVICE", ConnMngrService.class },
			{ "com.lge.jansky.msgsync.action.BIND_SERVICE", MsgSyncService.class },
			{ "com.lge.jansky.wsgifservice.action.BIND_SERVICE", WsgIfService.class },
			{ "com.lge.jansky.authapi.action.BIND_SERVICE", AuthApiService.class },
			{ "com.lge.jansky.token.action.BIND_SERVICE", TokenService.class },
	};

	private final Application mApp = RuntimeEnvironment.getApplication();
	private final Map<Class<?>, Service> mServices = new HashMap<>();
	private Servers mServers;

	/** The app's singletons; each test is a fresh start of the app, as a new process would be. */
	private static final Class<?>[] SINGLETONS = {
			DeviceActivation.class, ServiceActivation.class, OpenAuthentication.class, ANSDSFActivation.class,
			WSGClient.class, CNSClient.class, GrantedLineManager.class, DeviceConfigManager.class,
			DeviceInfoRefresher.class, GcmTokenManager.class, DeviceNameRefresher.class, SitRefreshHelper.class,
			ImsRegStateWatcher.class, HuntGroupManager.class, PrimaryLineActivator.class, EAPAuthentication.class,
			PushInfoUpdate.class, MsgSyncAgent.class, MsgSyncCallback.class, VvmSync.class, RcsMessageSync.class,
			CallHistorySync.class, TokenServiceCallback.class,
	};

	public AppHost(boolean settingsApp) {
		this(settingsApp, false);
	}

	/**
	 * The phone as the app finds it: a ready USIM, its providers and, if asked, the settings app and
	 * the server stand-ins with the app's settings pointing at them before any of its services runs.
	 */
	public AppHost(boolean settingsApp, boolean servers) {
		resetSingletons();
		ShadowUsimTelephonyManager.install(mApp);
		PhoneProviders.register(mApp);
		if (settingsApp) {
			PackageInfo info = new PackageInfo();
			info.packageName = SETTINGS_APP;
			shadowOf(mApp.getPackageManager()).installPackage(info);
		}
		if (servers) {
			try {
				startServers();
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
		for (Object[] bound : BOUND_SERVICES) {
			Class<? extends Service> cls = serviceClass(bound[1]);
			Intent intent = new Intent((String) bound[0]).setPackage(PACKAGE);
			shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(intent,
					new ComponentName(mApp, cls), service(cls).onBind(intent));
		}
	}

	/** Starts the server stand-ins on loopback and points the app's settings at them; stop() ends them. */
	public Servers startServers() throws IOException {
		mServers = Servers.start();
		mServers.pointAppAt(mApp);
		return mServers;
	}

	public Servers servers() {
		return mServers;
	}

	/**
	 * Stops the servers, then lets the app's requests under way fail and end, so that none of its
	 * threads builds a singleton for the next test's app.
	 */
	public void stop() {
		if (mServers != null) {
			mServers.stop();
		}
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		resetSingletons();
	}

	private static void resetSingletons() {
		for (Class<?> singleton : SINGLETONS) {
			for (Field field : singleton.getDeclaredFields()) {
				if (field.getType() == singleton && Modifier.isStatic(field.getModifiers())) {
					ReflectionHelpers.setStaticField(field, null);
				}
			}
		}
		ReflectionHelpers.setStaticField(JanskyGcmListenerService.class, "sMsgSyncClient", null);
		ReflectionHelpers.setStaticField(RefreshReceiver.class, "mRefreshReceiver",
				ReflectionHelpers.callConstructor(RefreshReceiver.class));
	}

	public Application app() {
		return mApp;
	}

	/** The running instance of a service of the app, created on first use. */
	@SuppressWarnings("unchecked")
	public <T extends Service> T service(Class<T> cls) {
		Service service = mServices.get(cls);
		if (service == null) {
			service = Robolectric.buildService(cls).create().get();
			mServices.put(cls, service);
		}
		return (T) service;
	}

	/** Binds to one of the app's services by its action, as another app would, and gives its binder. */
	public IBinder bind(String action) {
		IBinder[] bound = new IBinder[1];
		mApp.bindService(new Intent(action).setPackage(PACKAGE), new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				bound[0] = binder;
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		ShadowLooper.idleMainLooper();
		return bound[0];
	}

	/** The alarm the app set for this action, or null. */
	public ShadowAlarmManager.ScheduledAlarm alarm(String action) {
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
			if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
				return alarm;
			}
		}
		return null;
	}

	/** Fires each alarm the app set whose action passes, as the alarm manager would; gives how many. */
	public int fireAlarms(Predicate<String> action) {
		int fired = 0;
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
			if (action.test(shadowOf(alarm.operation).getSavedIntent().getAction())) {
				alarms().fireAlarm(alarm);
				fired++;
			}
		}
		return fired;
	}

	private ShadowAlarmManager alarms() {
		return shadowOf(mApp.getSystemService(AlarmManager.class));
	}

	/** Hands each intent the app passed to startService to its service, as the system would. */
	public void runStartedServices() {
		Intent intent;
		while ((intent = shadowOf(mApp).getNextStartedService()) != null) {
			ComponentName component = intent.getComponent();
			if (component == null) {
				ResolveInfo info = mApp.getPackageManager().resolveService(intent, 0);
				if (info == null) {
					continue;
				}
				component = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
			}
			if (!PACKAGE.equals(component.getPackageName())) {
				continue;
			}
			try {
				service(serviceClass(Class.forName(component.getClassName()))).onStartCommand(intent, 0, 1);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/**
	 * Lets the app work for the given time: the main thread's and the app's own background thread's
	 * messages run, and so do the services the app starts meanwhile.
	 */
	public void run(long millis) {
		long end = System.currentTimeMillis() + millis;
		do {
			ShadowLooper.idleMainLooper();
			Looper looper = AppContext.getMainLooper();
			if (looper != null) {
				shadowOf(looper).idle();
			}
			runStartedServices();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		} while (System.currentTimeMillis() < end);
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Service> serviceClass(Object cls) {
		return (Class<? extends Service>) cls;
	}
}
