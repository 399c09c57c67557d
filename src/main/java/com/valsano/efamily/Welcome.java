/*
 * Splash screen that reads the saved login token once on creation. Two seconds later it opens
 * MainActivity if the token is non-empty, otherwise Login, and then closes itself.
 */
package com.valsano.efamily;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.valsano.efamily.Util.SharedPreferencesUtil;

public class Welcome extends Activity{

    private String Token = ""; //口令
    private Handler handler = new Handler();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_welcome);

        // Read only here, so a token saved during the delay is not seen.
        Token = (String) SharedPreferencesUtil.getParam(Welcome.this, "","Token", "");

        //使用handler.postDelayed延迟2秒执行跳转
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                getState();
            }
        }, 2000L);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the pending delayed jump, so leaving the splash early opens no next screen.
        handler.removeCallbacksAndMessages(null);
    }

    private void getState() {
        Intent intent = new Intent();
        //TextUtils.isEmpty检查是否有值
        if(TextUtils.isEmpty(Token)){
            intent.setClass(Welcome.this, Login.class);
        }
        else{
            intent.setClass(Welcome.this, MainActivity.class);
        }
        startActivity(intent);
        // Finishing removes the splash, so Back from the next screen doesn't return here.
        finish();
    }

}
