package com.lge.jansky.service;

import android.app.Application;
import android.content.Intent;

import com.lge.jansky.util.AppContext;

/** Sets up the process-wide state every part relies on, then starts the app's core service. */
public class JanskyApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		AppContext.init(this);
		startService(new Intent(this, JanskyService.class));
	}
}
