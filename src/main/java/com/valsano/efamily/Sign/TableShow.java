/*
 * onCreate fills the shared top bar, whose back area simply finishes the activity, and hands the
 * extra's URL straight to Glide.
 */
package com.valsano.efamily.Sign;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.valsano.efamily.R;

/**
 * My equity: shows the image at the extra EquityImgUrl.
 */
public class TableShow extends Activity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_table_show);
        ((TextView) findViewById(R.id.tv_top_text)).setText("我的权益");
        findViewById(R.id.ll_top_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // DiskCacheStrategy.ALL keeps both the downloaded original and the resized result on disk,
        // so reopening the screen can load the image without the network.
        Glide.with(this).load(getIntent().getStringExtra("EquityImgUrl"))
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into((ImageView) findViewById(R.id.iv_table));
    }
}
