/*
 * Runs the face-verification step of registration. On start, a background thread fetches a
 * liveness license, and the finish button opens LivenessActivity with the name and ID number. When
 * that activity returns data, result code 100 or -100 picks flag "1" or "2". The image path and
 * user fields are then posted to Uri.FaceSwiping, signed with MD5, and a 200 reply opens Login.
 * IdNo and Name come from the previous screen's intent, and token and uid from stored preferences.
 */
package com.valsano.efamily;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import com.valsano.efamily.Util.PublicMethod;
import com.valsano.efamily.Util.SharedPreferencesUtil;
import com.valsano.efamily.Util.ToastUtils;
import com.valsano.efamily.Util.Uri;
import com.megvii.licensemanager.Manager;
import com.megvii.livenessdetection.LivenessLicenseManager;
import com.megvii.livenesslib.LivenessActivity;
import com.megvii.livenesslib.util.ConUtil;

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

public class RegFaceCheck extends Activity {
    private LinearLayout ll_back;
    private Button bt_finish;
    private String IdNo="",Token="",Uid="", Name = "";
    /**
     * Request code matched in onActivityResult.
     */
    private static final int PAGE_INTO_LIVENESS = 100;
    private static final int PAGE_INTO_RIGHTLIST = 101;
    private static ProgressDialog processDia;
    private static final int PAGE_INTO_THQYZ = 102;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.regfacecheck);
        init();
        // The license fetch runs on its own thread and does not wait for the intent values read
        // below.
        netWorkWarranty();
        Intent intent = getIntent();
        if (intent != null) {
        	IdNo = intent.getStringExtra("IdNo");
            Name = intent.getStringExtra("Name");
        }
        Token = (String) SharedPreferencesUtil.getParam(RegFaceCheck.this, "", "token", "");
        Uid = (String) SharedPreferencesUtil.getParam(RegFaceCheck.this, "", "uid", "");
        // Name is not part of this check, so an empty name is still sent with the request.
        if (IdNo.isEmpty() || Token.isEmpty() || Uid.isEmpty()) {
            finish();
        }
    }

    private void init() {
        bt_finish = (Button) findViewById(R.id.bt_finish);
        bt_finish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	
            	Intent intent = new Intent(RegFaceCheck.this, LivenessActivity.class);
                intent.putExtra("name", Name);
                intent.putExtra("id_no", IdNo);
                // The liveness screen's result comes back through onActivityResult under
                // PAGE_INTO_LIVENESS.
                startActivityForResult(intent, PAGE_INTO_LIVENESS);
            	
            }
        });

        ll_back = (LinearLayout) findViewById(R.id.ll_back);
        ll_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog dialog = new AlertDialog.Builder(RegFaceCheck.this)
                        .setTitle("提示").setMessage("确定是否放弃注册？")
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                                dialog.dismiss();
                            }
                        }).create();
                dialog.show();
            }
        });
    }

    private void netWorkWarranty() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Manager manager = new Manager(RegFaceCheck.this);
                LivenessLicenseManager licenseManager = new LivenessLicenseManager(RegFaceCheck.this);
                manager.registerLicenseManager(licenseManager);
                // The network fetch is followed by a check of the cached license. A positive value
                // is logged as success, and neither outcome changes what the button does.
                manager.takeLicenseFromNetwork(ConUtil.getUUIDString(RegFaceCheck.this));
                if (licenseManager.checkCachedLicense() > 0) {
                    Log.e("1111", "联网成功");
                }else{
                    Log.e("1111", "联网失败");
                }
            }
        }).start();
    }
    
    /**
     * A dialog is created only when no reference is held. A dialog cancelled with the back key
     * stays referenced, so no new one appears until closeLoadingDialog clears it.
     */
    public static void showLoadingDialog(Context context, String msg, boolean flag) {
        if (processDia == null) {
            processDia = new ProgressDialog(context);
            processDia.requestWindowFeature(Window.FEATURE_NO_TITLE);
            processDia.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            processDia.setCanceledOnTouchOutside(flag);
            processDia.setCancelable(true);
            processDia.setIndeterminate(true);
            processDia.setMessage(msg);
            processDia.show();
        }
    }

    public static void closeLoadingDialog() {
        if (processDia != null) {
            if (processDia.isShowing()) {
                processDia.cancel();
            }
            processDia = null;
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case PAGE_INTO_LIVENESS:
                if (data != null) {
                    String ImgPath = data.getStringExtra("ImgUrl");
                    // The dialog is shown before the result code is checked. Only 100 and -100
                    // start a request, whose callbacks close the dialog.
                    showLoadingDialog(RegFaceCheck.this, "正在验证...", false);
                    // Code 100 sends flag "1" and code -100 sends flag "2". Both send the same
                    // ImgUrl path.
                    if (resultCode == 100) {
                        FaceSwiping(ImgPath, "1");
                    }else if(resultCode == -100){
                        FaceSwiping(ImgPath, "2");
                    }
                }
                break;
        }
    }
    
    private void FaceSwiping(String ImgPath,String isFaceSwiping) {
        OkHttpClient mOkHttpClient = new OkHttpClient();
        // The sign is the MD5 of Uid, IdNo, Name, the flag, the image path, Token and
        // Uri.CheckCode, joined in the same order as the form fields.
        RequestBody formBody = new FormBody.Builder()
                .add("uid", Uid)
                .add("userName", IdNo)
                .add("realName", Name)
                .add("isFaceSwiping", isFaceSwiping)
                .add("AnnexesFile", ImgPath)
                .add("token", Token)
                .add("sign", PublicMethod.md5(Uid + IdNo + Name + isFaceSwiping + ImgPath + Token + Uri.CheckCode))
                .build();
        Request request = new Request.Builder().url(Uri.FaceSwiping).post(formBody).build();
        Call call = mOkHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("netlog", "失败");
                closeLoadingDialog();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtils.s(RegFaceCheck.this , "验证失败，请重新验证");
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String responseBody = response.body().string();
                Log.e("netlog", responseBody);
                // The dialog is closed on the OkHttp thread before the reply is handled on the
                // main thread.
                closeLoadingDialog();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject myJsonObject = new JSONObject(responseBody);
                            // With code 200, the server's info is shown, Login opens and this
                            // screen finishes. Any other code only shows the info, so the user can
                            // verify again.
                            if (myJsonObject.getInt("code") == 200) {
                                ToastUtils.s(RegFaceCheck.this ,myJsonObject.getString("info"));
                                Intent intent = new Intent(RegFaceCheck.this, Login.class);
                                startActivity(intent);
                                finish();
                            } else {
                                ToastUtils.s(RegFaceCheck.this ,myJsonObject.getString("info"));
                            }
                        } catch (JSONException e) {
                            // A reply that is not JSON, or lacks code, gets the same message as a
                            // network failure.
                            ToastUtils.s(RegFaceCheck.this ,"验证失败，请重新验证");
                        }
                    }
                });
            }
        });
    }
}
