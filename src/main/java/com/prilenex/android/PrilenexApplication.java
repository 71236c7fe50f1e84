/*
 * Sets up RoboGuice when the process starts and holds two app-wide objects for the Box code: a
 * client that other code stores and reads, and a JSON parser made on first use.
 */
package com.prilenex.android;

import android.app.Application;

import com.box.boxandroidlibv2.BoxAndroidClient;
import com.box.boxjavalibv2.jsonparsing.BoxJSONParser;
import com.box.boxjavalibv2.jsonparsing.BoxResourceHub;
import com.box.boxjavalibv2.jsonparsing.IBoxJSONParser;
import com.prilenex.android.module.AppModule;

import roboguice.RoboGuice;

/**
 * The application: installs the app's module into RoboGuice, and holds the Box client that
 * BoxOperatorImpl and BoxMutatorImpl share, with the parser they use for the saved OAuth data
 * (BoxAndroidOAuthData).
 */
public class PrilenexApplication extends Application {

	private BoxAndroidClient mClient;
	private IBoxJSONParser mJSONParser;

	@Override
	public void onCreate() {
		super.onCreate();
		// Runs before any activity exists, so every injected class gets AppModule's bindings
		// alongside the default Android ones.
		RoboGuice.setBaseApplicationInjector(this, RoboGuice.DEFAULT_STAGE,
				RoboGuice.newDefaultRoboModule(this), new AppModule());
	}

	/**
	 * Null until setClient is called.
	 */
	public BoxAndroidClient getClient() {
		return mClient;
	}

	public void setClient(BoxAndroidClient client) {
		mClient = client;
	}

	/**
	 * Synchronized so callers on different threads all get the one parser the first call creates.
	 */
	public synchronized IBoxJSONParser getJSONParser() {
		if (mJSONParser == null) {
			mJSONParser = new BoxJSONParser(new BoxResourceHub());
		}
		return mJSONParser;
	}

}
