/*
 * Runs the home screen of a signed-in user. It shows the stored name and phone, an avatar, and a
 * notice banner that is fetched again from the server each time the screen resumes. Tapping one of
 * two tiles sets sysType and posts a signed request for bound accounts. A success fills the shared
 * list and opens a dialog; from it the user opens an account screen for a result or starts binding
 * a new account. A 401 reply to either request returns to Login, and logout blanks the stored
 * token after the user confirms.
 */
package com.valsano.efamily;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.valsano.efamily.Sign.Home_SignActivity;
import com.valsano.efamily.Sign.adapter.BindListAdapter;
import com.valsano.efamily.Sign.custom.GlideCircleTransform;
import com.valsano.efamily.Sign.entity.BindAccountBean;
import com.valsano.efamily.Util.PublicMethod;
import com.valsano.efamily.Util.SharedPreferencesUtil;
import com.valsano.efamily.Util.ToastUtils;
import com.valsano.efamily.Util.UpdateManager;
import com.valsano.efamily.Util.Uri;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    private ImageView iv_photo;//头像
    private ImageView iv_store_point;
    private ImageView iv_ycsw_point;
    private ImageView iv_right_point;
    private TextView tv_name;//姓名
    private TextView tv_phone;//手机号码
    /**
     * Holds only the most recently built account dialog, so onActivityResult and the "bind new"
     * button can close it from outside buildAlertDialog.
     */
    private Dialog dialog;
    private TextView tv_gonggao;
    private TextView tv_logout;
    private TextView tv_call;

    private String token = "";
    private String uid = "";
    private String username = "";
    private String RealName = "";
    private String Mobile = "";
    private String HeadImg = "";
    /**
     * Set to "2" or "1" by the tile taps. It is read when a dialog row or the bind button is
     * tapped, not when the dialog is built, so it always carries the last tile tapped.
     */
    private String sysType = "";
    /**
     * One list instance shared by the getData reply, the dialog adapter and the row click. It is
     * cleared and refilled on each successful reply.
     */
    private List<BindAccountBean.BindAccountModel> list = new ArrayList<BindAccountBean.BindAccountModel>();
    /**
     * Default notice text passed to GongGaoActivity until getNotice replaces it with the server's
     * text. It stays unchanged if that request fails.
     */
    private String content = "1、权益证书遗失\n2、未办理相关手续\n3、线下已办理确权\n4、身份证姓名与系统不一致\n5、当前已办理远程确权，不支持二次确权";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initView();
        UpdateManager.getUpdateManager().checkAppUpdate((AppContext) getApplication(), this, this, false);
    }

    private void initView() {
        tv_call = (TextView) findViewById(R.id.tv_call);
        tv_call.setOnClickListener(this);
        iv_photo = (ImageView) findViewById(R.id.iv_photo);
        iv_store_point = (ImageView) findViewById(R.id.iv_store_point);
        iv_ycsw_point = (ImageView) findViewById(R.id.iv_ycsw_point);
        iv_right_point = (ImageView) findViewById(R.id.iv_right_point);
        tv_name = (TextView) findViewById(R.id.tv_name);
        tv_phone = (TextView) findViewById(R.id.tv_phone);
        tv_gonggao = (TextView) findViewById(R.id.tv_gonggao);
        findViewById(R.id.ll_laba).setOnClickListener(this);


        // The login values are read once here, so every later getData call sends these copies even
        // if the stored ones change while this screen is alive.
        token = (String) SharedPreferencesUtil.getParam(MainActivity.this, "", "Token", "");
        uid = (String) SharedPreferencesUtil.getParam(MainActivity.this, "", "U_ID", "");
        username = (String) SharedPreferencesUtil.getParam(MainActivity.this, "", "UserName", "");
        RealName = (String) SharedPreferencesUtil.getParam(MainActivity.this, "", "RealName", "");
        Mobile = (String) SharedPreferencesUtil.getParam(MainActivity.this, "", "Mobile", "");
        HeadImg = (String) SharedPreferencesUtil.getParam(MainActivity.this, "", "HeadImg", "");
        tv_name.setText(RealName);
        tv_phone.setText(Mobile);
        // Picks the placeholder avatar from one digit of username. For a 15-character name it uses
        // the last character (index 14); otherwise it uses index 16, so other names must be at
        // least 17 characters with a digit there. For example, a digit 3 at that position is odd
        // and selects man_1, while 4 would select woman_1.
        int shu;
        if (username.length() == 15) {
            shu = Integer.parseInt(username.substring(14, 15));
        } else {
            shu = Integer.parseInt(username.substring(16, 17));
        }
        int res;
        if (shu % 2 == 0) {
            res = R.mipmap.woman_1;
        } else {
            res = R.mipmap.man_1;
        }

        // Loads HeadImg as a local file path, cropped to a circle. The gender icon serves as both
        // placeholder and error image, so a missing or unreadable file still shows an avatar.
        Glide.with(this)
                .load(android.net.Uri.fromFile(new File(HeadImg)))
                .transform(new CenterCrop(this), new GlideCircleTransform(this))
                .placeholder(res)
                .error(res)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(iv_photo);
        findViewById(R.id.tv_logout).setOnClickListener(this);
        findViewById(R.id.rl_store).setOnClickListener(this);
        findViewById(R.id.rl_ycsw).setOnClickListener(this);
        findViewById(R.id.ll_right).setOnClickListener(this);
    }

    /**
     * Refreshes the banner on every resume, including the first one after onCreate and each return
     * from the screens opened here.
     */
    protected void onResume() {
        super.onResume();
        getNotice();
    }

    @Override
    public void onClick(View v) {

        // Only the ll_laba branch uses this Intent; the other branches start their own screens
        // elsewhere.
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.rl_store:
                sysType = "2";
                getData();
                break;
            case R.id.rl_ycsw:
                sysType = "1";
                getData();
                break;
            case R.id.tv_logout:
                Logout(this);
                break;
            case R.id.ll_laba:
                intent.setClass(MainActivity.this, GongGaoActivity.class);
                intent.putExtra("content", content);
                startActivity(intent);
                break;
            case R.id.tv_call:
                Home_SignActivity.Tel(tv_call.getText().toString().trim(), MainActivity.this);
                break;
        }
    }

    /**
     * Asks for confirmation first. Only the positive button closes the app's tracked activities,
     * blanks Token (the other stored values remain), opens Login and finishes this screen.
     */
    public void Logout(Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("确定退出登录吗？");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                AppContext appContext = (AppContext) getApplication();
                appContext.closeAll();
                SharedPreferencesUtil.setParam(MainActivity.this, "", "Token", "");
                Intent intent = new Intent(MainActivity.this, Login.class);
                startActivity(intent);
                finish();
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Builds a new dialog over the shared list each time it is called. Tapping a row does not
     * close the dialog, which stays open until a 101 result or the bind button.
     */
    private Dialog buildAlertDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogStyle);
        View layout = View.inflate(this, R.layout.dialog_account, null);
        ListView listView = (ListView) layout.findViewById(R.id.listview);
        listView.setAdapter(new BindListAdapter(this, list));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(MainActivity.this, Home_SignActivity.class);
                // Reads the row from the shared list at tap time, which matches what the adapter
                // shows because the list is only refilled before a new dialog is built.
                intent.putExtra("model", list.get(position));
                intent.putExtra("sysType", sysType);
               // Request code 0 is not checked later; only resultCode 101 in onActivityResult
               // closes the dialog.
               startActivityForResult(intent, 0);


            }
        });
        layout.findViewById(R.id.tv_bind_new).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes through the field, which is this dialog because the field is set right
                // after building it.
                dialog.dismiss();
                Intent intent = new Intent(MainActivity.this, CheckAccountActivity.class);
                intent.putExtra("sysType", sysType);
                intent.putExtra("mobile", tv_phone.getText().toString().trim());
                startActivity(intent);
            }
        });
        builder.setView(layout);
        return builder.create();
    }

    /**
     * Posts uid, username, sysType and token, plus a sign field: the MD5 of those four values
     * concatenated in that same order with Uri.CheckCode appended. Changing any sent value without
     * changing the concatenation would make the two disagree. The reply is handled on the UI
     * thread.
     */
    private void getData(){
        //创建okHttpClient对象
        OkHttpClient mOkHttpClient = new OkHttpClient();
        //创建一个Request
        RequestBody formBody = new FormBody.Builder()
                .add("uid",uid)
                .add("username",username)
                .add("sysType",sysType)
                .add("token",token)
                .add("sign",PublicMethod.md5(uid+username+sysType+token+Uri.CheckCode))
                .build();

        Request request = new Request.Builder()
                .url(Uri.GetBindingUser)
                .post(formBody)
                .build();
        // 控制台打印数据
        Log.e("11111", Uri.GetBindingUser+"?uid="+uid+"&username="+username+"&sysType=1");
        //new call
        Call call = mOkHttpClient.newCall(request);
        //请求加入调度
        call.enqueue(new Callback() {

            @Override
            public void onFailure(Call call, final IOException e) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A network failure only shows a toast; list and dialog keep their
                        // previous state.
                        ToastUtils.s(MainActivity.this,"请求失败");
                    }
                });

            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read here on OkHttp's background thread, and only the resulting
                // string is passed to the UI thread.
                final String str = response.body().string();
                // 控制台打印数据
                Log.e("tracer", str);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject myJsonObject = new JSONObject(str);
                            // The body is first parsed as a plain JSONObject to branch on code.
                            // Only a 200 reply is mapped with Gson to BindAccountBean.
                            if (myJsonObject.getInt("code") == 200) {
                                Gson gson = new Gson();
                                BindAccountBean base = gson.fromJson(str, BindAccountBean.class);
                                list.clear();
                                // A null data array leaves the list empty, and the dialog still
                                // opens with no rows, so the user can still choose to bind a new
                                // account.
                                if (base.data != null) {
                                    list.addAll(base.data);
                                }
                                // The field always holds the most recently built dialog, and
                                // onActivityResult and the "bind new" button dismiss only that
                                // one. A screen already left shows none.
                                dialog = buildAlertDialog();
                                if (!isFinishing()) {
                                    dialog.show();
                                }
                            }else if (myJsonObject.getInt("code") == 401){
                                // An expired login sends the user to Login and closes this screen
                                // without clearing the stored token.
                                Toast.makeText(getApplicationContext(), "登录失效，请重新登录", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(MainActivity.this, Login.class);
                                startActivity(intent);
                                finish();
                            }else {
                                // Any other code shows the server's info text. If info is absent,
                                // getString throws and the catch below shows the generic failure
                                // toast instead.
                                ToastUtils.s(MainActivity.this,myJsonObject.getString("info"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // Unparseable bodies and missing code or info fields end here.
                            ToastUtils.s(MainActivity.this,"请求失败");
                        }
                    }
                });
            }
        });
    }


    /**
     * Posts an empty form to Uri.GetNotice and, when the reply has code 200, puts data.content
     * into both the banner and the content field that GongGaoActivity receives.
     */
    private void getNotice(){
        //创建okHttpClient对象
        OkHttpClient mOkHttpClient = new OkHttpClient();
        //创建一个Request
        RequestBody formBody = new FormBody.Builder()
                .build();
        Request request = new Request.Builder()
                .url(Uri.GetNotice)
                .post(formBody)
                .build();
        //new call
        Call call = mOkHttpClient.newCall(request);
        //请求加入调度
        call.enqueue(new Callback() {

            @Override
            public void onFailure(Call call, final IOException e) {
                // A failed notice request is only logged; the banner keeps its current text.
                Log.e("tracer", "失败");
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String str = response.body().string();


                // 控制台打印数据
                Log.e("tracer", str);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject myJsonObject = new JSONObject(str);
                            if (myJsonObject.getInt("code") == 200) {//代表请求成功
                                JSONObject jsonObject = myJsonObject.getJSONObject("data");
                                 // Updating the field as well as the banner keeps the text passed
                                 // to GongGaoActivity the same as the text on screen.
                                 content = jsonObject.getString("content");

                                tv_gonggao.setText(content);
                            }else if (myJsonObject.getInt("code") == 401){
                                Toast.makeText(getApplicationContext(), "登录失效，请重新登录", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(MainActivity.this, Login.class);
                                startActivity(intent);
                                finish();
                            }else {
                                // Unlike getData, a missing info field here is only printed in the
                                // catch block below, with no toast.
                                Toast.makeText(getApplicationContext(), myJsonObject.getString("info") , Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 101 from the account screen closes the account dialog that is still open.
        // Any other result leaves it showing, and the null check covers the case where no dialog
        // has been built yet.
        if (resultCode==101){
            if (dialog!=null){
                dialog.dismiss();
            }
        }
    }
}
