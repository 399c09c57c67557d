/*
 * Landscape variant of the platform page. It asks for sensor-driven landscape orientation before
 * the base page is created, and supplies a landscape adapter for the cells through the newAdapter
 * factory.
 */
package com.valsano.efamily.sharesdk.onekeyshare.themes.classic.land;

import com.valsano.efamily.sharesdk.onekeyshare.OnekeyShareThemeImpl;
import com.valsano.efamily.sharesdk.onekeyshare.themes.classic.PlatformPage;
import com.valsano.efamily.sharesdk.onekeyshare.themes.classic.PlatformPageAdapter;

import java.util.ArrayList;

public class PlatformPageLand extends PlatformPage {

	public PlatformPageLand(OnekeyShareThemeImpl impl) {
		super(impl);
	}

	/**
	 * The orientation request runs before super.onCreate, so the base setup starts only after
	 * landscape has been requested.
	 */
	public void onCreate() {
		requestSensorLandscapeOrientation();
		super.onCreate();
	}

	protected PlatformPageAdapter newAdapter(ArrayList<Object> cells) {
		return new PlatformPageAdapterLand(this, cells);
	}

}
