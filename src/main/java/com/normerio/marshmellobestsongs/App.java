package com.normerio.marshmellobestsongs;

import android.app.Application;

/**
 * The application. It is kept here for the parts that have no Context of their own.
 */
public class App extends Application {
	static App instance;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		ConnectivityChecker.init(this);
	}
}
