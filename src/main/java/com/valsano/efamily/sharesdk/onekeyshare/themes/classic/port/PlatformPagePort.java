/*
 * Portrait variant of the platform page. It asks for sensor-driven portrait orientation before the
 * base page is created, and supplies a portrait adapter for the cells through the newAdapter
 * factory.
 */
package com.valsano.efamily.sharesdk.onekeyshare.themes.classic.port;

import com.valsano.efamily.sharesdk.onekeyshare.OnekeyShareThemeImpl;
import com.valsano.efamily.sharesdk.onekeyshare.themes.classic.PlatformPage;
import com.valsano.efamily.sharesdk.onekeyshare.themes.classic.PlatformPageAdapter;

import java.util.ArrayList;

public class PlatformPagePort extends PlatformPage {

	public PlatformPagePort(OnekeyShareThemeImpl impl) {
		super(impl);
	}

	/**
	 * The orientation request runs before super.onCreate, so the base setup starts only after
	 * portrait has been requested.
	 */
	public void onCreate() {
		requestSensorPortraitOrientation();
		super.onCreate();
	}

	protected PlatformPageAdapter newAdapter(ArrayList<Object> cells) {
		return new PlatformPageAdapterPort(this, cells);
	}

}
