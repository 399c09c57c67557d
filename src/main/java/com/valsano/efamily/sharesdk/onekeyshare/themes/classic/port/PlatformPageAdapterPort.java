/*
 * Sets the portrait platform grid to four columns by passing that count to the shared adapter,
 * which does the rest.
 */
package com.valsano.efamily.sharesdk.onekeyshare.themes.classic.port;

import com.valsano.efamily.sharesdk.onekeyshare.themes.classic.PlatformPage;
import com.valsano.efamily.sharesdk.onekeyshare.themes.classic.PlatformPageAdapter;

import java.util.ArrayList;

/** Portrait: four cells a row. */
public class PlatformPageAdapterPort extends PlatformPageAdapter {

	public PlatformPageAdapterPort(PlatformPage page, ArrayList<Object> cells) {
		super(page, cells, 4);
	}

}
