/*
 * A notice screen shown before recording. Its auth button opens VideoAuth with the cid taken from
 * this screen's intent, then closes this screen. Both the top back area and the hardware Back key
 * open a confirmation dialog. Its positive button closes the screen; its negative button does
 * nothing.
 */
package com.valsano.efamily.Sign;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.valsano.efamily.R;

public class VideoInfo extends Activity {


    private LinearLayout ll_back;
    private Button bt_auth;


    private String Cid = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.videoinfo);
        init();
        Intent intent = getIntent();
        if (intent != null) {
            // Cid is read after init, which is fine because the click listener reads the field
            // only when it is pressed.
            Cid = intent.getStringExtra("cid");
        }
    }


    private void init() {
        ll_back = (LinearLayout) findViewById(R.id.ll_top_back);
        ll_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Dialog();
            }
        });
        bt_auth = (Button) findViewById(R.id.bt_auth);
        bt_auth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(VideoInfo.this, VideoAuth.class);
                intent.putExtra("cid", Cid);
                startActivity(intent);
                // Finishing here means that going back from VideoAuth does not return to this
                // screen.
                finish();
            }
        });
    }

    /**
     * For Back, super is skipped, so the default Back handling does not close the screen; only the
     * dialog's positive button does. Every other key is passed to super.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Dialog();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }


    private void Dialog() {
        new AlertDialog.Builder(this).setTitle("系统提示")//设置对话框标题

                .setMessage("返回将清除签名，是否确定？")//设置显示的内容

                .setPositiveButton("确定", new DialogInterface.OnClickListener() {//添加确定按钮

                    @Override
                    public void onClick(DialogInterface dialog, int which) {//确定按钮的响应事件
                        finish();

                    }

                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {//添加返回按钮

            @Override
            public void onClick(DialogInterface dialog, int which) {

            }

        }).show();//在按键响应事件中显示此对话框


    }
}
