/*
 * Guides a logged-in user through signing a contract. It posts the bid, user name and token to get
 * the contract PDF URL, then downloads the PDF and shows it. Once the agree toggle is on, it
 * launches SignName to capture a handwritten signature. The signature image URL that SignName
 * returns is posted back together with the original contract URL, and the server replies with a
 * signed PDF that is downloaded into the same view. After that the next button leads on to
 * VideoInfo. Session values come from SharedPreferences, ids come from the launching Intent, and a
 * 401 reply from either request sends the user to Login.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.valsano.efamily.Login;
import com.valsano.efamily.OkHttpUtils.DownloadUtil;
import com.valsano.efamily.R;
import com.valsano.efamily.Sign.entity.ImageBean;
import com.valsano.efamily.Util.PublicMethod;
import com.valsano.efamily.Util.SharedPreferencesUtil;
import com.valsano.efamily.Util.ToastUtils;
import com.valsano.efamily.Util.Uri;
import com.google.gson.Gson;
import com.joanzapata.pdfview.PDFView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class Sign extends Activity {
    private PDFView mPDFView;
    private ImageView iv_opt;
    private LinearLayout ll_agree;
    private OkHttpClient mOkHttpClient;
    private Button bt_sign, bt_next;
    private LinearLayout ll_back;
    /**
     * Flipped by the agree row; while false, bt_sign refuses to open SignName.
     */
    private Boolean IsAgree = false;
    /**
     * Token, Uid and UserName are read from preferences in onCreate; Bid, SysType, BuserName and
     * Cid are overwritten from the launching Intent, and getStringExtra yields null for any extra
     * that is absent.
     */
    private String Token = "", Uid = "", UserName = "", Bid = "", SysType = "";
    private String BuserName = "", Cid = "";
    /**
     * pdfUrl is the unsigned contract URL from GetContract, later re-sent as the first attachment;
     * SignUrl is the signature image from SignName; SignPDF is the signed contract URL, and
     * bt_next proceeds only when both SignPDF and SignUrl are non-empty.
     */
    private String pdfUrl = "", SignPDF = "", SignUrl = "";
    /**
     * Static, so one dialog is shared by the static show/close helpers; closeLoadingDialog nulls
     * it so the next show builds a fresh one for the given Context.
     */
    private static ProgressDialog processDia;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sign);
        init();
        // The "" default makes a missing key read as empty, so any missing session value routes to
        // Login below.
        Token = (String) SharedPreferencesUtil.getParam(this, "", "Token", "");
        Uid = (String) SharedPreferencesUtil.getParam(this, "", "U_ID", "");
        UserName = (String) SharedPreferencesUtil.getParam(this, "", "UserName", "");
        // Returning here stops onCreate before GetContract, which would otherwise post empty
        // credentials.
        if (Token.isEmpty() || Uid.isEmpty() || UserName.isEmpty()) {
            startActivity(new Intent(this, Login.class));
            finish();
            return;
        }
        Intent intent = getIntent();
        if (intent != null) {
            Bid = intent.getStringExtra("bid");
            SysType = intent.getStringExtra("sysType");
            BuserName = intent.getStringExtra("b_username");
            Cid = intent.getStringExtra("cid");
        }
        // The reply arrives asynchronously and continues into downPdf, which closes the loading
        // dialog opened here.
        GetContract();
    }

    private void init() {
        mPDFView = (PDFView) findViewById(R.id.pdfView);
        iv_opt = (ImageView) findViewById(R.id.iv_opt);
        ll_agree = (LinearLayout) findViewById(R.id.ll_agree);
        ll_agree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // opt_1 is the agreed image and opt_2 the unagreed one, so the icon always mirrors
                // IsAgree.
                if (IsAgree) {
                    IsAgree = false;
                    iv_opt.setImageResource(R.mipmap.opt_2);
                } else {
                    IsAgree = true;
                    iv_opt.setImageResource(R.mipmap.opt_1);
                }
            }
        });
        bt_sign = (Button) findViewById(R.id.bt_sign);
        bt_sign.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!IsAgree) {
                    ToastUtils.s(getApplicationContext(), "请先阅读并同意合同条款");
                } else {
                    // The result is handled in onActivityResult by result code 100 only; this
                    // request code is not inspected there.
                    startActivityForResult(new Intent(Sign.this, SignName.class), 1);
                }
            }
        });
        ll_back = (LinearLayout) findViewById(R.id.ll_top_back);
        ll_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        bt_next = (Button) findViewById(R.id.bt_next);
        // Stays disabled until UpLoadSign receives code 200, which enables it and swaps its
        // background.
        bt_next.setEnabled(false);
        bt_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A second guard: moving on needs both the signature image and the signed PDF URL
                // stored.
                if (SignPDF.isEmpty() || SignUrl.isEmpty()) {
                    ToastUtils.s(getApplicationContext(), "请先签名");
                } else {
                    Intent intent = new Intent(Sign.this, VideoInfo.class);
                    intent.putExtra("cid", Cid);
                    startActivity(intent);
                    // Finishing here means back from VideoInfo does not return to this signing
                    // screen.
                    finish();
                }
            }
        });
    }

    /**
     * The sign field is md5 of bid + username + token + Uri.CheckCode concatenated in exactly that
     * order, so changing the order changes the hash. On code 200 with a non-empty data.url the URL
     * is kept in pdfUrl and handed to downPdf, leaving the dialog open until the download ends.
     * Every other reply, and network failure, closes the dialog and shows a toast.
     */
    private void GetContract() {
        showLoadingDialog(this, "获取合同...", false);
        mOkHttpClient = new OkHttpClient();
        RequestBody formBody = new FormBody.Builder()
                .add("bid", Bid)
                .add("username", UserName)
                .add("token", Token)
                .add("sign", PublicMethod.md5(Bid + UserName + Token + Uri.CheckCode))
                .build();
        Request request = new Request.Builder()
                .url(Uri.ContractPdf)
                .post(formBody)
                .build();
        Call call = mOkHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("wangshu", "失败");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        closeLoadingDialog();
                        ToastUtils.s(getApplicationContext(), "获取合同失败");
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read on OkHttp's background thread; parsing and all view, toast and
                // dialog work run inside runOnUiThread because they must happen on the main
                // thread.
                String responseText = response.body().string();
                Log.e("wangshu", responseText);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject myJsonObject = new JSONObject(responseText);
                            int code = myJsonObject.getInt("code");
                            // For a reply like {"code":200,"data":{"url":"..."}} the URL is
                            // downloaded; 401 ends the session; any other code shows the server's
                            // info text.
                            if (code == 200) {
                                JSONObject mydata = myJsonObject.getJSONObject("data");
                                pdfUrl = mydata.getString("url");
                                // An empty url counts as failure, so the dialog that downPdf would
                                // close is closed here instead.
                                if (!pdfUrl.isEmpty()) {
                                    downPdf(pdfUrl);
                                } else {
                                    closeLoadingDialog();
                                    ToastUtils.s(getApplicationContext(), "获取合同失败");
                                }
                            } else if (code == 401) {
                                closeLoadingDialog();
                                Toast.makeText(getApplicationContext(), "登录失效，请重新登录", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(Sign.this, Login.class);
                                startActivity(intent);
                                finish();
                            } else {
                                closeLoadingDialog();
                                ToastUtils.s(getApplicationContext(), myJsonObject.getString("info"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            closeLoadingDialog();
                            ToastUtils.s(getApplicationContext(), "获取合同失败");
                        }
                    }
                });
            }
        });
    }

    /**
     * Used for both stages: first with the unsigned contract URL, later with the signed one, each
     * time saving into the PDF folder from PublicMethod.getFilePath and loading the result into
     * the same PDFView. The caller opens the loading dialog; this closes it on success or failure,
     * and progress updates are ignored.
     */
    public void downPdf(String Url) {
        try {
            DownloadUtil.getInstance().download(Url, PublicMethod.getFilePath(getApplicationContext(), "PDF"), new DownloadUtil.OnDownloadListener() {
                @Override
                public void onDownloadSuccess(String path) {
                    closeLoadingDialog();
                    display(path, false);
                }

                @Override
                public void onDownloading(int progress) {
                }

                @Override
                public void onDownloadFailed() {
                    closeLoadingDialog();
                    ToastUtils.s(getApplicationContext(), "获取合同失败");
                }
            });
        } catch (final Exception e) {
            closeLoadingDialog();
            ToastUtils.s(getApplicationContext(), e.toString());
        }
    }

    private void display(String path, boolean jumpToFirstPage) {
        try {
            File file = new File(path);
            // Opens the downloaded file at page 1; any exception from loading becomes a failure
            // toast.
            mPDFView.fromFile(file)
                    .defaultPage(1)
                    .load();
        } catch (Exception e) {
            ToastUtils.s(getApplicationContext(), "获取合同失败");
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 100 is the result code SignName returns with the uploaded signature image url
        if (resultCode == 100) {
            // Only result code 100 carries Imgurl; leaving SignName without a successful upload
            // gives a different code and nothing happens.
            SignUrl = data.getStringExtra("Imgurl");
            // An empty URL skips the upload, so bt_next stays disabled.
            if (!SignUrl.isEmpty()) {
                UpLoadSign(SignUrl);
            }
        }
    }

    /**
     * Sends a JSON array built by Gson with two attachment records tagged with Cid: the original
     * contract (pdfUrl) first, then the signature image (SignUrl). The sign field hashes cid +
     * username + bid + token + Uri.CheckCode, a different order from GetContract. On code 200 the
     * signed PDF URL from data.url is stored in SignPDF and downloaded through downPdf, which
     * closes the dialog and replaces the shown contract with the signed one.
     */
    private void UpLoadSign(String imgUrl) {
        showLoadingDialog(this, "获取签名合同...", false);
        mOkHttpClient = new OkHttpClient();
        ArrayList<ImageBean> att = new ArrayList<>();
        ImageBean ib = new ImageBean();
        ib.AttName = "新合同";
        ib.C_ID = Cid;
        ib.AttUrl = pdfUrl;
        att.add(ib);
        ImageBean ib1 = new ImageBean();
        ib1.C_ID = Cid;
        ib1.AttName = "新合同签名";
        ib1.AttUrl = SignUrl;
        att.add(ib1);
        Gson gson = new Gson();
        String attstr = gson.toJson(att);
        RequestBody formBody = new FormBody.Builder()
                .add("cid", Cid)
                .add("username", UserName)
                .add("bid", Bid)
                .add("att", attstr)
                .add("token", Token)
                .add("sign", PublicMethod.md5(Cid + UserName + Bid + Token + Uri.CheckCode))
                .build();
        Request request = new Request.Builder()
                .url(Uri.LoadUpSign)
                .post(formBody)
                .build();
        Call call = mOkHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("wangshu", "失败");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        closeLoadingDialog();
                        ToastUtils.s(getApplicationContext(), "获取合同失败");
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseText = response.body().string();
                Log.e("wangshu", responseText);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject myJsonObject = new JSONObject(responseText);
                            int code = myJsonObject.getInt("code");
                            if (code == 200) {
                                // Signing is allowed once per screen: bt_sign is disabled and
                                // bt_next enabled, with backgrounds swapped to match.
                                bt_sign.setEnabled(false);
                                bt_sign.setBackgroundResource(R.drawable.shape_button_n);
                                bt_next.setEnabled(true);
                                bt_next.setBackgroundResource(R.drawable.shape_button_y);
                                JSONObject mydata = myJsonObject.getJSONObject("data");
                                SignPDF = mydata.getString("url");
                                // The dialog is left open here; downPdf closes it when the signed
                                // file arrives or fails.
                                downPdf(SignPDF);
                            } else if (code == 401) {
                                closeLoadingDialog();
                                Toast.makeText(getApplicationContext(), "登录失效，请重新登录", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(Sign.this, Login.class);
                                startActivity(intent);
                                finish();
                            } else {
                                closeLoadingDialog();
                                ToastUtils.s(getApplicationContext(), "获取合同失败");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            closeLoadingDialog();
                            ToastUtils.s(getApplicationContext(), "获取合同失败");
                        }
                    }
                });
            }
        });
    }

    /**
     * A new spinner is built only when none exists or the current one is hidden, so a call made
     * while one is visible keeps the first message. Back can always cancel it through
     * setCancelable(true); isCancelable only controls touches outside.
     */
    public static void showLoadingDialog(Context context, String message, boolean isCancelable) {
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

    /**
     * Cancels a visible dialog and always drops the reference, so the next showLoadingDialog
     * creates a new dialog on its own Context.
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
