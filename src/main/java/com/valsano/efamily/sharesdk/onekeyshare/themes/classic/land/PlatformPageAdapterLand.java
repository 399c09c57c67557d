/*
 * Sets the landscape platform grid to six columns by passing that count to the shared adapter,
 * which does the rest.
 */
package com.valsano.efamily.sharesdk.onekeyshare.themes.classic.land;

import com.valsano.efamily.sharesdk.onekeyshare.themes.classic.PlatformPage;
import com.valsano.efamily.sharesdk.onekeyshare.themes.classic.PlatformPageAdapter;

import java.util.ArrayList;

/** Landscape: six cells a row. */
public class PlatformPageAdapterLand extends PlatformPageAdapter {

	public PlatformPageAdapterLand(PlatformPage page, ArrayList<Object> cells) {
		super(page, cells, 6);
	}

}
