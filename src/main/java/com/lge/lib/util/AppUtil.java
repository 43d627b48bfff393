/*
 * Static app helpers: who is calling through Binder, toasts (always shown from the main
 * Looper, so callers on worker threads may use them), and enabling a component.
 */
package com.lge.lib.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public final class AppUtil {
	private AppUtil() {
	}

	/**
	 * Id of the Binder caller: its process id, the same value Binder.getCallingPid() gives.
	 */
	public static int getBinderCallerId(Context context) {
		return Binder.getCallingPid();
	}

	public static String getBinderCallerName(Context context) {
		return context.getPackageManager().getNameForUid(Binder.getCallingUid());
	}

	public static void showToast(Context context, int resId) {
		show(context, context.getString(resId), Toast.LENGTH_SHORT);
	}

	public static void showToast(Context context, String format, Object... args) {
		String text = (args == null || args.length == 0) ? format : String.format(format, args);
		show(context, text, Toast.LENGTH_SHORT);
	}

	public static void showToastLong(Context context, int resId) {
		show(context, context.getString(resId), Toast.LENGTH_LONG);
	}

	public static void setEnabled(Context context, String packageName, String className, boolean enabled) {
		context.getPackageManager().setComponentEnabledSetting(new ComponentName(packageName, className),
				enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				PackageManager.DONT_KILL_APP);
	}

	private static void show(Context context, String text, int duration) {
		final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(appContext, text, duration).show());
	}
}
