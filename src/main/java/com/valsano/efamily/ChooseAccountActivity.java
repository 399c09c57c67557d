/*
 * Shows two lists of account strings, each bound to its own BindingListAdapter inside a
 * ListViewForScrollView, and opens CheckAccountActivity when next is tapped. The back control
 * closes the screen.
 */
package com.valsano.efamily;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.valsano.efamily.Sign.adapter.BindingListAdapter;
import com.valsano.efamily.Sign.custom.ListViewForScrollView;

import java.util.ArrayList;
import java.util.List;

public class ChooseAccountActivity extends Activity implements View.OnClickListener {

    /**
     * These are the backing lists for the two adapters. initView fills each one with two fixed
     * strings before its adapter is created.
     */
    private List<String> list_1 = new ArrayList<>();
    private List<String> list_2 = new ArrayList<>();

    private ListViewForScrollView listView_1,listView_2;
    private BindingListAdapter adapter_1,adapter_2;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_account);
        initView();
    }

    private void initView() {
        findViewById(R.id.ll_top_back).setOnClickListener(this);
        findViewById(R.id.tv_next).setOnClickListener(this);
        listView_1 = (ListViewForScrollView) findViewById(R.id.listview_1);
        list_1.add("1565464562");
        list_1.add("54612354gg");
        adapter_1 = new BindingListAdapter(this,list_1);
        listView_1.setAdapter(adapter_1);

        listView_2 = (ListViewForScrollView) findViewById(R.id.listview_2);
        list_2.add("5456852222");
        list_2.add("5464654684");
        adapter_2 = new BindingListAdapter(this,list_2);
        listView_2.setAdapter(adapter_2);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.ll_top_back :
                finish();
                break;
            case R.id.tv_next:
                // No extras are attached, so CheckAccountActivity gets neither sysType nor mobile.
                // This screen stays in the back stack beneath it.
                Intent intent = new Intent(ChooseAccountActivity.this,CheckAccountActivity.class);
                startActivity(intent);

                break;
        }

    }
}
