/*
 * First registration step: checks an ID-card number and a password on the device, then posts them
 * with an MD5 sign to the register endpoint. On a 200 code it stores the returned token and uid in
 * shared preferences and opens RegIDCheck with the ID number. The Next button drives the flow:
 * validation, then a spinner from the static dialog helpers, then RegNext's asynchronous call. Its
 * callbacks close the spinner and switch back to the UI thread before touching views or starting
 * the next screen.
 */
package com.valsano.efamily;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.valsano.efamily.Util.PublicMethod;
import com.valsano.efamily.Util.SharedPreferencesUtil;
import com.valsano.efamily.Util.ToastUtils;
import com.valsano.efamily.Util.Uri;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class RegHome extends Activity {
    private EditText et_id, et_pw;
    private Button bt_next;
    private LinearLayout ll_back;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reghome);
        init();
    }

    /**
     * Must run after setContentView, because every findViewById here looks up views in the reghome
     * layout.
     */
    private void init() {
        et_id = (EditText) findViewById(R.id.et_id);
        et_pw = (EditText) findViewById(R.id.et_pw);
        bt_next = (Button) findViewById(R.id.bt_next);
        bt_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checks run in order and stop at the first that fails. The empty-input toast
                // fires only when both fields are empty; after it come the ID-number format check
                // and then the password format check, both from PublicMethod. The spinner and the
                // request start only when all three pass.
                if (et_id.length() == 0 && et_pw.length() == 0) {
                    ToastUtils.s(RegHome.this, "身份证号或密码不能为空");
                } else if (!PublicMethod.isLegalId(et_id.getText().toString())) {
                    ToastUtils.s(RegHome.this, "无效身份证号");
                } else if(!PublicMethod.isPwd(et_pw.getText().toString())){
                    ToastUtils.s(RegHome.this, "密码由8-16位数字和字母或符号组成");
                }else{
                    // Passing true lets a touch outside the spinner dismiss it; the request keeps
                    // running either way.
                    showLoadingDialog(RegHome.this, "正在检查身份证...", true);
                    RegNext();
                }
            }
        });
        ll_back = (LinearLayout) findViewById(R.id.ll_back);
        ll_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Builds a fresh OkHttpClient for each submission and posts three form fields: username, pwd
     * and sign.
     */
    private void RegNext() {
        OkHttpClient mOkHttpClient = new OkHttpClient();
        // The sign is the MD5 of the submitted fields followed by the shared check code
        RequestBody formBody = new FormBody.Builder()
                .add("username", et_id.getText().toString())
                .add("pwd", et_pw.getText().toString())
                .add("sign", PublicMethod.md5(et_id.getText().toString() + et_pw.getText().toString() + Uri.CheckCode))
                .build();
        // Worked example of the sign: for ID "A1" and password "p", the hashed string is "A1p"
        // followed by Uri.CheckCode, so the two fields are joined in the same order as the form.
        final Request request = new Request.Builder()
                .url(Uri.Register)
                .post(formBody)
                .build();
        Log.e("11111", formBody.toString());
        Call call = mOkHttpClient.newCall(request);
        // enqueue returns at once and calls back on an OkHttp worker thread, which is why every
        // toast and startActivity below goes through runOnUiThread.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                closeLoadingDialog();
                RegHome.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtils.s(RegHome.this, "提交失败");
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read here on the worker thread before switching threads, because
                // string() performs I/O and can consume the body only once.
                final String responseText = response.body().string();
                closeLoadingDialog();
                RegHome.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject myJsonObject = new JSONObject(responseText);
                            // Only code 200 counts as success, and its data object must hold
                            // string token and uid values. A missing key throws JSONException and
                            // ends in the generic failure toast; any other code shows the server's
                            // own info text.
                            if (myJsonObject.getInt("code") == 200) {
                                JSONObject mydata = myJsonObject.getJSONObject("data");
                                String token = mydata.getString("token");
                                String uid = mydata.getString("uid");
                                // RegIDCheck.onCreate reads these two values back with the same
                                // arguments and finishes at once if either is empty.
                                SharedPreferencesUtil.setParam(RegHome.this, "", "token", token);
                                SharedPreferencesUtil.setParam(RegHome.this, "", "uid", uid);
                                Intent intent = new Intent(RegHome.this, RegIDCheck.class);
                                // RegIDCheck compares the number read from the scanned card
                                // against this extra.
                                intent.putExtra("IdNo", et_id.getText().toString());
                                startActivity(intent);
                            } else {
                                ToastUtils.s(RegHome.this, myJsonObject.getString("info"));
                            }

                        } catch (JSONException e) {
                            ToastUtils.s(RegHome.this, "提交失败");
                        }
                    }
                });
            }
        });
    }

    /**
     * One dialog reference is shared by every RegHome call, because the field and both helpers are
     * static.
     */
    private static ProgressDialog processDia = null;

    /**
     * Creates and shows a dialog only when none is held, so a second call while one exists keeps
     * the first message. The cancel flag controls only touch-outside; setCancelable(true) always
     * lets the back key cancel it.
     */
    public static void showLoadingDialog(Context content, String tip, boolean cancel) {
        if (processDia == null) {
            processDia = new ProgressDialog(content);
            processDia.requestWindowFeature(Window.FEATURE_NO_TITLE);
            processDia.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            processDia.setCanceledOnTouchOutside(cancel);
            processDia.setCancelable(true);
            processDia.setIndeterminate(true);
            processDia.setMessage(tip);
            processDia.show();
        }
    }

    /**
     * Cancels the dialog if it is visible and always drops the reference, so the next
     * showLoadingDialog builds a new one. Does nothing when no dialog is held.
     */
    public static void closeLoadingDialog() {
        if (processDia != null) {
            if (processDia.isShowing()) {
                processDia.cancel();
            }
            processDia = null;
        }
    }
}
