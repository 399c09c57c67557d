package com.valsano.efamily.Sign.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.valsano.efamily.R;

import java.util.List;

/**
 * The account numbers of ChooseAccountActivity's lists, one row each.
 */
public class BindingListAdapter extends ArrayAdapter<String> {

    public BindingListAdapter(Context context, List<String> list) {
        super(context, R.layout.item_bind_list, list);
    }
}
