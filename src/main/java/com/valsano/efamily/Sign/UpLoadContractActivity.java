package com.valsano.efamily.Sign;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import com.valsano.efamily.AppContext;
import com.valsano.efamily.R;

import okhttp3.MediaType;

/**
 * Step 1: offers the signing application (解除合同承诺函) and its two alternatives (未签合同声明,
 * 合同遗失声明). NoSignActivity uploads the one chosen, by the "from" in the row's tag; its
 * closeAll() on success closes this screen too.
 */
public class UpLoadContractActivity extends Activity implements View.OnClickListener {
    public static final MediaType MEDIA_TYPE_PNG = MediaType.parse("image/png");

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_contract);
        ((AppContext) getApplication()).addActivity(this);
        ((TextView) findViewById(R.id.tv_top_text)).setText("上传签约申请表");
        findViewById(R.id.ll_top_back).setOnClickListener(this);
        findViewById(R.id.tv_remove_sign).setOnClickListener(this);
        findViewById(R.id.tv_no_sign).setOnClickListener(this);
        findViewById(R.id.tv_sign_miss).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ll_top_back) {
            finish();
            return;
        }
        Intent intent = new Intent(this, NoSignActivity.class);
        intent.putExtra("model", getIntent().getSerializableExtra("model"));
        intent.putExtra("from", (String) v.getTag());
        startActivity(intent);
    }
}
