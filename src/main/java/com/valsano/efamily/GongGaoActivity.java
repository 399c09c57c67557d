/*
 * Announcement screen: the title bar is set to a fixed label, the body shows text supplied by the
 * starting intent, and the back area only finishes the activity.
 */
package com.valsano.efamily;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

/**
 * Shows the announcement text passed in the "content" extra.
 */
public class GongGaoActivity extends Activity {

	private TextView tv_tt;
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gonggao);
		initView();

	}

	private void initView() {
		findViewById(R.id.ll_top_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((TextView)findViewById(R.id.tv_top_text)).setText("公告");
		// When the extra is absent this is null, and setText then shows an empty view.
		String tv=getIntent().getStringExtra("content");
		tv_tt=(TextView)findViewById(R.id.tv_tt);
		tv_tt.setText(tv);
	}

}
