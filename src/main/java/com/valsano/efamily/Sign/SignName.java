/*
 * Captures a handwritten signature on a LinePathView, saves it as ls.png in the SIGN folder and
 * uploads it as a multipart PNG with the token and a token-based hash. On code 200 it hands the
 * image URL from the reply's data field back to the caller as the Imgurl extra with result code
 * 100, which is what Sign.onActivityResult waits for. A 401 sends the user to Login; any other
 * outcome keeps the user here with a toast so they can re-sign or retry. A static progress dialog
 * runs from the save click until the upload answers.
 */
package com.valsano.efamily.Sign;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.valsano.efamily.Login;
import com.valsano.efamily.R;
import com.valsano.efamily.Util.LinePathView;
import com.valsano.efamily.Util.PublicMethod;
import com.valsano.efamily.Util.SharedPreferencesUtil;
import com.valsano.efamily.Util.ToastUtils;
import com.valsano.efamily.Util.Uri;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class SignName extends Activity {
    private LinearLayout ll_close;
    private LinePathView pathView;
    private Button bt_save, bt_resign;
    /**
     * Read once in onCreate and used both as a form field and inside the sign hash.
     */
    private String token;

    private static final MediaType MEDIA_TYPE_PNG = MediaType.parse("image/png");
    private static ProgressDialog processDia;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sign_name);
        // A missing Token preference reads as empty and opens Login.
        token = (String) SharedPreferencesUtil.getParam(this, "", "Token", "");
        if (token.isEmpty()) {
            startActivity(new Intent(this, Login.class));
            finish();
        }
        init();
    }

    private void init() {
        ll_close = (LinearLayout) findViewById(R.id.ll_close);
        ll_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        pathView = (LinePathView) findViewById(R.id.view);
        bt_save = (Button) findViewById(R.id.bt_save);
        bt_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getTouched keeps a blank canvas from being uploaded. The file has a fixed name,
                // so each save overwrites the previous signature, and it must exist after save
                // before the dialog opens and the upload starts.
                if (pathView.getTouched()) {
                    try {
                        pathView.save(PublicMethod.getFilePath(getApplicationContext(), "SIGN") + "/ls.png");
                        File file = new File(PublicMethod.getFilePath(getApplicationContext(), "SIGN") + "/ls.png");
                        if (file.exists()) {
                            showLoadingDialog(SignName.this, "提交签名...", false);
                            LoadImg(file);
                        } else {
                            ToastUtils.s(getApplicationContext(), "获取合同失败");
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        ToastUtils.s(getApplicationContext(), "签名失败");
                    }
                } else {
                    ToastUtils.s(getApplicationContext(), "您没有签名");
                }
            }
        });
        bt_resign = (Button) findViewById(R.id.bt_resign);
        bt_resign.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Wipes the drawing so the user can sign again before saving.
                pathView.clear();
            }
        });
    }

    public static void showLoadingDialog(Context context, String message, boolean isCancelable) {
        // Same guard as in Sign: a new dialog is built only when none exists or the current one is
        // hidden.
        if (processDia == null || !processDia.isShowing()) {
            processDia = new ProgressDialog(context);
            processDia.requestWindowFeature(Window.FEATURE_NO_TITLE);
            processDia.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            processDia.setCanceledOnTouchOutside(isCancelable);
            processDia.setCancelable(true);
            processDia.setIndeterminate(true);
            processDia.setMessage(message);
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

    /**
     * Builds a multipart form with three parts: sign = md5(token + Uri.CheckCode), token, and
     * image carrying the file bytes as image/png under the file's own name, ls.png. The save click
     * has already opened the dialog; network failure and each parsed reply close it.
     */
    private void LoadImg(File file) {
        OkHttpClient mOkHttpClient = new OkHttpClient();
        MultipartBody.Builder multipartBodyBuilder = new MultipartBody.Builder();
        multipartBodyBuilder.setType(MultipartBody.FORM);
        multipartBodyBuilder.addFormDataPart("sign", PublicMethod.md5(token + Uri.CheckCode));
        multipartBodyBuilder.addFormDataPart("token", token);
        multipartBodyBuilder.addFormDataPart("image", file.getName(), RequestBody.create(MEDIA_TYPE_PNG, file));
        RequestBody requestBody = multipartBodyBuilder.build();
        Request request = new Request.Builder()
                .url(Uri.ImgLoadUrl)
                .post(requestBody)
                .build();
        Call call = mOkHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                closeLoadingDialog();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtils.s(getApplicationContext(), "签名失败");
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Read on OkHttp's background thread; parsing, dialogs, toasts and navigation then
                // run inside runOnUiThread.
                String responseText = response.body().string();
                Log.e("wangshu", responseText);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject myJsonObject = new JSONObject(responseText);
                            int code = myJsonObject.getInt("code");
                            if (code == 200) {
                                closeLoadingDialog();
                                // Here data is a plain string holding the image URL, unlike Sign's
                                // replies where data is an object with a url field.
                                String Imgurl = myJsonObject.getString("data");
                                Intent intent = new Intent();
                                intent.putExtra("Imgurl", Imgurl);
                                // Result code 100 and the Imgurl key must match what
                                // Sign.onActivityResult reads; finish returns control to it.
                                setResult(100, intent);
                                finish();
                            } else if (code == 401) {
                                closeLoadingDialog();
                                Toast.makeText(getApplicationContext(), "登录失效，请重新登录", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(SignName.this, Login.class);
                                startActivity(intent);
                                finish();
                            } else {
                                closeLoadingDialog();
                                ToastUtils.s(getApplicationContext(), "签名失败");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            closeLoadingDialog();
                            ToastUtils.s(getApplicationContext(), "签名失败");
                        }
                    }
                });
            }
        });
    }
}
