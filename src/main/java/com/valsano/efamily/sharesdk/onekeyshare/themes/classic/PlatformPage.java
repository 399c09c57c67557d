/*
 * Shows the theme's platforms followed by its customer logos as one grid inside a dialog over an
 * activity, and handles taps on them. show stores the activity and then builds the page, so
 * onCreate and both orientation requests need show to have run first. A subclass supplies the
 * adapter, whose column count sizes the grid. The adapter sends each tap to onCellClick, which
 * closes the dialog that onCreate created.
 */
package com.valsano.efamily.sharesdk.onekeyshare.themes.classic;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.widget.GridView;

import com.valsano.efamily.sharesdk.onekeyshare.CustomerLogo;
import com.valsano.efamily.sharesdk.onekeyshare.OnekeyShareThemeImpl;

import java.util.ArrayList;
import java.util.HashMap;

import cn.sharesdk.framework.Platform;

/** One page of the theme's platforms and customer logos, shown over an activity. */
public abstract class PlatformPage {
    /**
     * Params and callback are read from the theme at tap time, so changes made to it after show
     * still affect later shares.
     */
    private final OnekeyShareThemeImpl impl;
    private Activity activity;
    private Dialog dialog;

    public PlatformPage(OnekeyShareThemeImpl impl) {
        this.impl = impl;
    }

    public void show(Activity activity) {
        this.activity = activity;
        onCreate();
    }

    public void onCreate() {
        // Platforms come first and logos after them: with 3 platforms and 2 logos the grid has 5
        // cells, the logos at positions 3 and 4.
        ArrayList<Object> cells = new ArrayList<Object>(impl.platforms);
        cells.addAll(impl.customerLogos);
        PlatformPageAdapter adapter = newAdapter(cells);
        GridView grid = new GridView(activity);
        grid.setNumColumns(adapter.columns);
        grid.setAdapter(adapter);
        dialog = new Dialog(activity);
        dialog.setContentView(grid);
        dialog.show();
    }

    protected void requestSensorLandscapeOrientation() {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    protected void requestSensorPortraitOrientation() {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    }

    /**
     * The adapter chosen here also fixes the column count, for example four columns with
     * PlatformPageAdapterPort.
     */
    protected abstract PlatformPageAdapter newAdapter(ArrayList<Object> cells);

    /** A logo runs its listener; a platform gets the params, customized, and shares them. */
    void onCellClick(Object cell, View v) {
        // The dialog is dismissed before either action runs, so it is already closed if the
        // listener or the share throws.
        dialog.dismiss();
        if (cell instanceof CustomerLogo) {
            CustomerLogo logo = (CustomerLogo) cell;
            if (logo.listener != null) {
                logo.listener.onClick(v);
            }
        } else {
            // Any cell that is not a CustomerLogo is cast to Platform, so the cell list may hold
            // only these two types.
            Platform platform = (Platform) cell;
            // Each share gets a shallow copy of the theme's map, so keys the callback adds or
            // changes do not reach the theme or the next share.
            Platform.ShareParams sp = new Platform.ShareParams(new HashMap<String, Object>(impl.shareParamsMap));
            if (impl.customizeCallback != null) {
                impl.customizeCallback.onShare(platform, sp);
            }
            platform.share(sp);
        }
    }
}
