/*
 * Turns a platform page's mixed cell list into grid views and sends each tap back to that page. A
 * logo with a bitmap is shown as an image, and every other cell as centred text. The column count
 * is only stored here; PlatformPage reads it to size its grid.
 */
package com.valsano.efamily.sharesdk.onekeyshare.themes.classic;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valsano.efamily.sharesdk.onekeyshare.CustomerLogo;

import java.util.ArrayList;

import cn.sharesdk.framework.Platform;

/** The cells of a platform page, in a grid of the given columns; a tap goes to the page. */
public class PlatformPageAdapter extends BaseAdapter {
    private final PlatformPage page;
    private final ArrayList<Object> cells;
    /**
     * Package-private, so that PlatformPage can set the grid's column count from it.
     */
    final int columns;

    public PlatformPageAdapter(PlatformPage page, ArrayList<Object> cells, int columns) {
        this.page = page;
        this.cells = cells;
        this.columns = columns;
    }

    @Override
    public int getCount() {
        return cells.size();
    }

    @Override
    public Object getItem(int position) {
        return cells.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids stay stable only while the cell list is unchanged.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Object cell = cells.get(position);
        View view;
        // A logo without a bitmap falls through to the text branch and shows its label, while a
        // platform shows its name.
        if (cell instanceof CustomerLogo && ((CustomerLogo) cell).logo != null) {
            // A fresh view is built on every call and convertView is ignored, so nothing carries
            // over from an earlier cell.
            ImageView iv = new ImageView(parent.getContext());
            iv.setImageBitmap(((CustomerLogo) cell).logo);
            view = iv;
        } else {
            TextView tv = new TextView(parent.getContext());
            tv.setText(cell instanceof Platform ? ((Platform) cell).getName() : ((CustomerLogo) cell).label);
            tv.setGravity(Gravity.CENTER);
            // The padding is 30 pixels above and below, which gives text cells some height in the
            // grid.
            tv.setPadding(0, 30, 0, 30);
            view = tv;
        }
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener captures the cell object rather than the position, so the page
                // receives exactly what was drawn.
                page.onCellClick(cell, v);
            }
        });
        return view;
    }
}
