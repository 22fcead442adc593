/*
 * Registers the lifecycle handler while the application is created, before any activity starts, so
 * it gets callbacks for every activity of the process.
 */
package com.evdedex.example;

import android.app.Application;

import com.evdedex.mobile.android.service.ApplicationLifecycleHandler;

/**
 * The example host app: registers the SDK's lifecycle handler, as every host must.
 */
public class ExampleApplication extends Application
{
	@Override
	public void onCreate()
	{
		super.onCreate();
		registerActivityLifecycleCallbacks(new ApplicationLifecycleHandler());
	}
}
