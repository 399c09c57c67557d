/*
 * Loads each picked image from its local file path into an item_image cell through Glide,
 * centre-cropped to fill the cell.
 */
package com.valsano.efamily.Sign.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.lzy.imagepicker.bean.ImageItem;
import com.valsano.efamily.R;

import java.io.File;
import java.util.ArrayList;

/**
 * The chosen photos of ReturnSignActivity's grid, as thumbnails.
 */
public class MyAdapter extends ArrayAdapter<ImageItem> {

    public MyAdapter(Context context, ArrayList<ImageItem> list) {
        // Resource 0 is never used, because getView inflates its own layout instead of
        // ArrayAdapter's.
        super(context, 0, list);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled cell when one is given; item_image's root must be an ImageView. Glide
        // cancels any earlier load into a reused view.
        ImageView iv = (ImageView) (convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.item_image, parent, false));
        Glide.with(getContext()).load(android.net.Uri.fromFile(new File(getItem(position).path)))
                .centerCrop().into(iv);
        return iv;
    }
}
