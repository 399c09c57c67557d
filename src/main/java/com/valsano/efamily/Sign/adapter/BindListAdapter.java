/*
 * Relies on ArrayAdapter for row inflation and view recycling, then overwrites each row's text
 * with the account's user name.
 */
package com.valsano.efamily.Sign.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.valsano.efamily.R;
import com.valsano.efamily.Sign.entity.BindAccountBean;

import java.util.List;

/**
 * The bound accounts of dialog_account, one row with each account's B_UserName.
 */
public class BindListAdapter extends ArrayAdapter<BindAccountBean.BindAccountModel> {

    public BindListAdapter(Context context, List<BindAccountBean.BindAccountModel> list) {
        super(context, R.layout.item_bind_list, list);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // super.getView inflates item_bind_list or reuses convertView. The cast needs that
        // layout's root to be a TextView, which ArrayAdapter also requires when given no field id.
        TextView tv = (TextView) super.getView(position, convertView, parent);
        tv.setText(getItem(position).B_UserName);
        return tv;
    }
}
