/*
 * The jansky_services table: the services the server offers, with the client id, package and app
 * store URL of the app that provides each.
 */
package com.lge.jansky.provider.iface;

import android.content.ContentValues;
import android.content.Context;

public class JanskyServicesDB2 extends AbstractDB {

	public JanskyServicesDB2(Context context) {
		super(context, "jansky_services");
	}

	public void addService(JanskyService service) {
		ContentValues values = new ContentValues();
		values.put("service_name", service.mServiceName);
		values.put("client_id", service.mClientId);
		values.put("package_name", service.mPackageName);
		values.put("app_store_url", service.mAppStoreUrl);
		insert(values);
	}

	public static class JanskyService {
		public String mServiceName;
		public String mClientId;
		public String mPackageName;
		public String mAppStoreUrl;

		public JanskyService(String serviceName, String clientId, String packageName, String appStoreUrl) {
			mServiceName = serviceName;
			mClientId = clientId;
			mPackageName = packageName;
			mAppStoreUrl = appStoreUrl;
		}
	}
}
