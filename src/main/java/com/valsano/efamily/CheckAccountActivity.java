/*
 * Collects an account name, login password and payment password, and posts them with the stored
 * user details to the bind endpoint so the current user can link that account. initView loads
 * token, uid and username from SharedPreferences and sysType and mobile from the launching Intent.
 * onClick checks the three inputs and calls toBind, which sends a signed form and handles the JSON
 * reply on the main thread. The next button stays disabled from the click until the request fails
 * or a reply arrives.
 */
package com.valsano.efamily;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.valsano.efamily.Sign.entity.Base;
import com.valsano.efamily.Util.PublicMethod;
import com.valsano.efamily.Util.SharedPreferencesUtil;
import com.valsano.efamily.Util.ToastUtils;
import com.valsano.efamily.Util.Uri;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 类说明：绑定账户
 */
public class CheckAccountActivity extends Activity implements View.OnClickListener {

    /**
     * Session values are read once in initView. Empty strings are kept when nothing is found, and
     * they are still sent and signed as empty.
     */
    private String token = "";
    private String uid = "";
    private String username = "";
    private String sysType = "";
    private String mobile = "";
    private EditText et_account,et_pw,et_pay_pw;
    private Button bt_next;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_account);
        initView();
    }

    private void initView() {
        findViewById(R.id.ll_top_back).setOnClickListener(this);
        bt_next = (Button) findViewById(R.id.bt_next);
        bt_next.setOnClickListener(this);

        //获取用户资料
        token = (String) SharedPreferencesUtil.getParam(this, "", "Token", "");
        uid = (String) SharedPreferencesUtil.getParam(this, "", "U_ID", "");
        username = (String) SharedPreferencesUtil.getParam(this, "", "UserName", "");

        Intent intent = getIntent();
        // ChooseAccountActivity hands on neither; they then stay empty and the server refuses the bind.
        if (intent.hasExtra("sysType")) sysType = intent.getStringExtra("sysType");
        if (intent.hasExtra("mobile")) mobile = intent.getStringExtra("mobile");


        et_account = (EditText) findViewById(R.id.et_account);
        et_pw = (EditText) findViewById(R.id.et_pw);
        et_pay_pw = (EditText) findViewById(R.id.et_pay_pw);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.ll_top_back :
                finish();
                break;
            case R.id.bt_next:
                // Inputs are trimmed, so whitespace-only entries count as empty. Checks run in the
                // order account, password, payment password, and only the first missing one is
                // reported.
                String account = et_account.getText().toString().trim();
                String pwd = et_pw.getText().toString().trim();
                String pay_pwd = et_pay_pw.getText().toString().trim();
                if (TextUtils.isEmpty(account)){
                    ToastUtils.s(CheckAccountActivity.this, "请输入账户名");
                    break;
                }else if (TextUtils.isEmpty(pwd)){
                    ToastUtils.s(CheckAccountActivity.this, "请输入密码");
                    break;
                }else if (TextUtils.isEmpty(pay_pwd)){
                    ToastUtils.s(CheckAccountActivity.this, "请输入支付密码");
                    break;
                }
                toBind(account,pwd,pay_pwd);

                // Disabling after the enqueue still blocks double submits: the callbacks post
                // their re-enable from OkHttp's thread through runOnUiThread, so it can only run
                // after this click handler returns.
                bt_next.setEnabled(false);//设置按钮不可点击
                break;
        }
    }

    /**
     * 检查是否可以绑定
     */
    private void toBind(String account, String pwd, String pay_pwd) {
        OkHttpClient mOkHttpClient = new OkHttpClient();
        // The sign is the MD5 of the form values concatenated in exactly this order with
        // Uri.CheckCode appended. Adding, removing or reordering a field means changing the sign
        // string to match.
        RequestBody formBody = new FormBody.Builder()
                .add("uid", uid)
                .add("sysType", sysType)
                .add("username", username)
                .add("bUserName", account)
                .add("pwd", pwd)
                .add("paypwd", pay_pwd)
                .add("userphone", mobile)
                .add("token", token)
                .add("sign", PublicMethod.md5(uid + sysType + username + account + pwd + pay_pwd + mobile + token + Uri.CheckCode))
                .build();
        Request request = new Request.Builder()
                .url(Uri.AddBusinessUser)
                .post(formBody)
                .build();
        Call call = mOkHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                CheckAccountActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtils.s(CheckAccountActivity.this,"请求失败");
                        bt_next.setEnabled(true);//设置按钮可点击
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read fully on the worker thread, before the hop to the main thread,
                // because reading it is blocking I/O.
                final String str = response.body().string();
                Log.e("devuser", str);
                CheckAccountActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        bt_next.setEnabled(true);//设置按钮可点击
                        Gson gson = new Gson();
                        Base base;
                        try {
                            // Malformed JSON becomes null here, and Gson also returns null for an
                            // empty body, so both end in the generic failure toast.
                            base = gson.fromJson(str,Base.class);
                        } catch (JsonSyntaxException e) {
                            base = null;
                        }
                        if (base == null) {
                            ToastUtils.s(CheckAccountActivity.this,"请求失败");
                        }else if(base.getCode() == 200){
                            ToastUtils.s(CheckAccountActivity.this,base.getInfo());
                            finish();
                        }else if (base.getCode()==401){
                            Toast.makeText(getApplicationContext(), "登录失效，请重新登录", Toast.LENGTH_SHORT).show();
                            Intent intent = new Intent(CheckAccountActivity.this, Login.class);
                            startActivity(intent);
                            finish();
                        }else{
                            ToastUtils.s(CheckAccountActivity.this,base.getInfo());
                        }
                    }
                });
            }
        });
    }

}
