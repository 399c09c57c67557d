/*
 * Plays the video whose path VideoAuth passed in, and on request uploads it in two chained steps.
 * First the file is posted as multipart to UpVideo; a res_code of 200 gives the stored video URL
 * in "data". SetVideo then posts that URL as an attachment to ContractNode along with the cid,
 * contract status "6" and a signature. Token, U_ID and UserName come from shared preferences and
 * must all be present, or Login is opened. One static progress dialog covers both requests, and a
 * 401 from either request sends the user to Login.
 */
package com.valsano.efamily.Sign;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import com.valsano.efamily.Login;
import com.valsano.efamily.R;
import com.valsano.efamily.Sign.entity.Base;
import com.valsano.efamily.Sign.entity.ImageBean;
import com.valsano.efamily.Util.PublicMethod;
import com.valsano.efamily.Util.SharedPreferencesUtil;
import com.valsano.efamily.Util.ToastUtils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoShow extends Activity {

    private Button bt_revideo, bt_upload;

    private VideoView videoView;
    private String VideoPath;

    private String SignPDF,Token = "",UserName = "";

    /**
     * Static so the static show and close methods share it. While it is showing, it holds the
     * Context it was built with.
     */
    private static ProgressDialog processDia;

    private String SignUrl;

    private OkHttpClient client;

    /**
     * VideoUrl is set from the first request's answer and read by SetVideo.
     */
    private String Uid = "",VideoUrl;

    private String Cid = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.videoview);
        // The "" default means a missing key gives an empty string, which the check below catches.
        Token = (String) SharedPreferencesUtil.getParam(VideoShow.this, "", "Token", "");
        Uid = (String) SharedPreferencesUtil.getParam(VideoShow.this, "", "U_ID", "");
        UserName = (String) SharedPreferencesUtil.getParam(VideoShow.this, "", "UserName", "");
        // finish() does not end onCreate, so it returns after Login is started.
        if (Token.isEmpty() || Uid.isEmpty() || UserName.isEmpty()) {
            startActivity(new Intent(VideoShow.this, Login.class));
            finish();
            return;
        }
        init();
        Intent intent = getIntent();
        if (intent != null) {
            VideoPath = intent.getStringExtra("VideoPath");
            Cid = intent.getStringExtra("cid");
        }
        Uri uri = Uri.parse(VideoPath);
        videoView.setMediaController(new MediaController(this));
        videoView.setVideoURI(uri);
        // Playback starts at once; the MediaController adds play, pause and seek controls.
        videoView.start();

    }

    private void init() {
        videoView = (VideoView) findViewById(R.id.videoview);
        bt_revideo = (Button) findViewById(R.id.bt_revideo);
        bt_revideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // VideoAuth writes to the same confirm.mp4 path, so a new take replaces this one.
                // The cid is passed along so it survives the loop.
                Intent intent = new Intent(VideoShow.this, VideoAuth.class);
                intent.putExtra("cid",Cid);
                startActivity(intent);
                finish();
            }
        });

        bt_upload = (Button) findViewById(R.id.bt_upload);
        bt_upload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The file is checked when the button is pressed, not when the screen opens.
                File file = new File(VideoPath);
                if (file.exists()) {
                    LoadVideo(file);
                } else {
                    ToastUtils.s(getApplicationContext(), "视频不存在，请重新拍摄");
                }
            }
        });
    }

    private void LoadVideo(File file) {
        showLoadingDialog(this, "上传中...", false);
        OkHttpClient mOkHttpClient = new OkHttpClient();
        MultipartBody.Builder multipartBodyBuilder = new MultipartBody.Builder();
        multipartBodyBuilder.setType(MultipartBody.FORM);

        // The key is PublicMethod.md5 of the Token followed by the CheckCode constant, so the
        // server can check the token.
        multipartBodyBuilder.addFormDataPart("Key", PublicMethod.md5(Token + com.valsano.efamily.Util.Uri.CheckCode));
        multipartBodyBuilder.addFormDataPart("Token", Token);

        // The video goes in the form field "filename", under its own file name, typed as
        // application/octet-stream.
        multipartBodyBuilder.addFormDataPart("filename", file.getName(), RequestBody.create(MediaType.parse("application/octet-stream"), file));

//拼接，组装请求体
        RequestBody requestBody = multipartBodyBuilder.build();
        Request request = new Request.Builder().url(com.valsano.efamily.Util.Uri.UpVideo).post(requestBody).build();
        Call call = mOkHttpClient.newCall(request);
        // enqueue runs the call on OkHttp's background thread. That is why toasts and other UI
        // work are posted with runOnUiThread.
        call.enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                closeLoadingDialog();
                VideoShow.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtils.s(getApplicationContext(),"上传失败");
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read as a string once, on the background thread, and the string is
                // then used on the UI thread.
                final String responseText = response.body().string();
                Log.e("jdoe",responseText);
                VideoShow.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject myJsonObject = new JSONObject(responseText);
                            // A body that is not JSON, or lacks res_code or data, throws
                            // JSONException and is treated as a failed upload. On 200, the dialog
                            // stays open because SetVideo closes it when its own request answers.
                            int code = myJsonObject.getInt("res_code");
                            if (code == 200) {
                                VideoUrl = myJsonObject.getString("data");
                                SetVideo();
                            } else if (code == 401) {
                                closeLoadingDialog();
                                Toast.makeText(getApplicationContext(), "登录失效，请重新登录", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(VideoShow.this, Login.class);
                                startActivity(intent);
                                finish();
                            } else {
                                closeLoadingDialog();
                                ToastUtils.s(getApplicationContext(), "上传失败");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            closeLoadingDialog();
                            ToastUtils.s(getApplicationContext(), "上传失败");
                        }
                    }
                });
            }


        });

    }


    /**
     * 自定义进度框
     */
    public static void showLoadingDialog(Context context, String message, boolean isCancelable) {

        // The dialog is bound to the Context given on first show until closeLoadingDialog clears
        // the field or it is cancelled. Back can always cancel it; isCancelable only controls
        // outside touches.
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
     * 取消进度框
     */
    public static void closeLoadingDialog() {

        // Clearing the field makes the next showLoadingDialog build a new dialog with the Context
        // passed then.
        if (processDia != null) {
            if (processDia.isShowing()) {
                processDia.cancel();
            }
            processDia = null;
        }

    }

    /**
     * Wraps the uploaded URL in a one-element list of ImageBean named "视频" with this cid. The list
     * is sent as JSON in "att", next to contract status "6" and empty express fields.
     */
    private void SetVideo()  {
        ArrayList<ImageBean> att = new ArrayList<ImageBean>();
        ImageBean imageBean = new ImageBean();
        imageBean.AttName = "视频";
        imageBean.C_ID = Cid;
        imageBean.AttUrl = VideoUrl;
        att.add(imageBean);

        Gson gson = new Gson();
        // Gson turns the list into a JSON array of the ImageBean fields.
        String attstr = gson.toJson(att);
        OkHttpClient mOkHttpClient = new OkHttpClient();
        RequestBody formBody = new FormBody.Builder()
                .add("cid", Cid)
                .add("username", UserName)
                .add("contractStatus", "6")
                .add("expressNo", "")
                .add("expressCompany", "")
                .add("att",attstr)
                .add("token",Token)
                .add("sign", PublicMethod.md5(Cid+UserName+"6"+Token+com.valsano.efamily.Util.Uri.CheckCode)).build();
        Request request = new Request.Builder().url(com.valsano.efamily.Util.Uri.ContractNode).post(formBody).build();
        Call call = mOkHttpClient.newCall(request);
        call.enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                VideoShow.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        closeLoadingDialog();
                        ToastUtils.s(getApplicationContext(),"提交视频失败");
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String responseText = response.body().string();
                Log.e("jdoe",responseText);
                VideoShow.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The dialog is closed before the answer is checked, so every answer path
                        // ends with it gone.
                        closeLoadingDialog();
                        Gson gson = new Gson();
                        Base base = null;
                        try {
                            base = gson.fromJson(responseText, Base.class);
                        } catch (JsonSyntaxException e) {
                            e.printStackTrace();
                        }
                        // On 200, the server's info text is shown and the screen closes; 401 sends
                        // the user to Login. A body that is not JSON fails as no answer does.
                        if (base == null) {
                            ToastUtils.s(getApplicationContext(),"提交视频失败");
                        } else if (base.getCode() == 200) {
                            ToastUtils.s(getApplicationContext(),base.getInfo());
                            finish();
                        } else if (base.getCode() == 401) {
                            Toast.makeText(getApplicationContext(), "登录失效，请重新登录", Toast.LENGTH_SHORT).show();
                            Intent intent = new Intent(VideoShow.this, Login.class);
                            startActivity(intent);
                            finish();
                        } else {
                            // For any other code, the server's info text is shown and the screen
                            // stays open, so the user can try again.
                            ToastUtils.s(getApplicationContext(),base.getInfo());
                        }
                    }
                });
            }
        });
    }
}
