/*
 * Runs the SMS login screen. Once the phone field holds a number that PublicMethod.isMobile
 * accepts, an image captcha is fetched and the captcha field is unlocked. With a captcha typed,
 * the code button starts a 60-second countdown and asks the server first to check the phone and
 * then to send an SMS code. Network callbacks arrive on OkHttp threads and reach the main thread
 * through handler or runOnUiThread, while the Timer thread drives the countdown through mHandler.
 * isdao, DTime and mTimer are shared by the button, the countdown and the failure paths, and each
 * failure path resets them the same way. Login is sent only after the SMS request succeeds, and a
 * successful login stores the returned token and user fields and opens MainActivity.
 */
package com.valsano.efamily;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.valsano.efamily.Util.PublicMethod;
import com.valsano.efamily.Util.SharedPreferencesUtil;
import com.valsano.efamily.Util.ToastUtils;
import com.valsano.efamily.Util.Uri;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class SmsLogin extends Activity {

    private LinearLayout ll_back;
    private ImageView iv_imgcode,iv_clear;
    private EditText et_imgcode,et_phone,et_phonecode;
    private Button button_code,bt_next;

    /**
     * Seconds left in the countdown, where 0 means none is running. The Timer thread writes it in
     * initTimer's task and mHandler reads it on the main thread.
     */
    private int DTime = 0;
    /**
     * True from a code-button press until the countdown ends or a request fails. While it is true,
     * the captcha watcher won't re-enable the code button.
     */
    private Boolean isdao = false;
    /**
     * Countdown length in seconds, loaded into DTime by the first timer tick.
     */
    private int MAX_TIME = 60;
    private Timer mTimer;
    private TimerTask mTimerTask;
    /**
     * Set true only in SendPhoneCode on a 200 reply, and bt_next refuses to log in until then.
     */
    private boolean PhoneCode = false;

    /**
     * Static, so one dialog slot is shared by every instance of this activity. closeLoadingDialog
     * nulls it, so the next show builds a new dialog.
     */
    private static ProgressDialog processDia;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.smslogin);
        init();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only cancelled: a reply that comes later still calls mTimer.cancel().
        if (mTimer != null) {
            mTimer.cancel();
        }
        mHandler.removeCallbacksAndMessages(null);
    }
    private void init(){
        ll_back = (LinearLayout) findViewById(R.id.ll_back);
        ll_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        iv_imgcode = (ImageView) findViewById(R.id.iv_imgcode);
        et_imgcode = (EditText) findViewById(R.id.et_imgcode);
        // The captcha field stays locked until a captcha image has been decoded in handler.
        editTextable(et_imgcode, false);
        et_imgcode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
               // The code button is offered only with a valid phone and a non-empty captcha, and
               // never while isdao marks a countdown or a pending request. Clearing the captcha
               // from code therefore disables the button again.
               if(PublicMethod.isMobile(et_phone.getText().toString()) && et_imgcode.length() > 0){
                    if(!isdao){
                        button_code.setBackgroundResource(R.drawable.shape_check_button_y);
                        button_code.setEnabled(true);
                    }
               }else{
                   button_code.setBackgroundResource(R.drawable.shape_check_button_h);
                   button_code.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        et_phone = (EditText) findViewById(R.id.et_phone);
        et_phonecode = (EditText) findViewById(R.id.et_phonecode);
        // Each edit of the phone either fetches a fresh captcha or clears and locks the captcha
        // field, as TextFilter decides.
        et_phone.addTextChangedListener(new TextFilter(et_phone));

        iv_clear = (ImageView) findViewById(R.id.iv_clear);
        iv_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the phone runs TextFilter, which blanks the captcha image and locks its
                // field.
                et_phone.setText("");
            }
        });

        button_code = (Button) findViewById(R.id.button_code);
        button_code.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                button_code.setEnabled(false);
                button_code.setBackgroundResource(R.drawable.shape_check_button_h);
                isdao = true;
                // isdao is set first so the captcha watcher can't re-enable the button.
                // destroyTimer comes before initTimer because a cancelled Timer and an already
                // scheduled TimerTask can't be scheduled again, so each press needs a fresh pair.
                destroyTimer();
                initTimer();
                // With no delay and a 1000 ms period the first tick fires at once and sets DTime
                // to MAX_TIME. Example: a press at 0 s shows 60, at 1 s it shows 59, and at 60 s
                // DTime reaches 0 and mHandler ends the countdown.
                mTimer.schedule(mTimerTask, 0, 1000);
                // The countdown runs while the requests are pending, and a failure in CheckPhone
                // or SendPhoneCode cancels it and restores the button.
                CheckPhone();
            }
        });
        // Disabled at start because there is no phone or captcha yet.
        button_code.setEnabled(false);

        bt_next = (Button) findViewById(R.id.bt_next);
        bt_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(PhoneCode){
                    // LoginNext's callbacks close this dialog on failure and on every reply.
                    showLoadingDialog(SmsLogin.this,"登录中...", false);
                    LoginNext();
                }else{
                    ToastUtils.s(getApplicationContext(),"请选获取短信验证码!");
                }
            }
        });
    }
    private void GetImgCode(){
        // Key is the md5 of the phone followed by Uri.CheckCode, the same signing pattern the POST
        // requests here use.
        String imgurl = Uri.GetValidateCode+"?Phone="+et_phone.getText()+"&Key="+PublicMethod.md5(et_phone.getText() + Uri.CheckCode);
        OkHttpClient okHttpClient = new OkHttpClient();
        final Request request = new Request.Builder()
                .url(imgurl)
                .build();
        Call call = okHttpClient.newCall(request);
        // Asynchronous. Each phone edit that passes the check sends its own request, and the last
        // reply handled decides which image is shown.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtils.s(SmsLogin.this, "获取图片验证码失败");
                    }
                });
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // This runs on an OkHttp worker thread, so the bytes go through handler to reach
                // the main thread. A failed request leaves the image and the field unchanged and
                // says so.
                byte[] Picture_bt = response.body().bytes();

                Message message = handler.obtainMessage();
                message.obj = Picture_bt;
                message.what = 1;
                handler.sendMessage(message);
            }
        });
    }
    /**
     * Main-thread side of GetImgCode, where what 1 carries the raw image bytes. It is a separate
     * Handler from mHandler, so their equal what codes don't clash.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    byte[] Picture = (byte[])msg.obj;
                    Bitmap bitmap = BitmapFactory.decodeByteArray(Picture, 0, Picture.length);
                    iv_imgcode.setImageBitmap(bitmap);

                    // decodeByteArray returns null when the bytes are not an image. The view is
                    // then blank and the field's lock stays as it was.
                    if (bitmap != null) {
                        editTextable(et_imgcode, true);
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };
    // 倒计时
    Handler mHandler = new Handler() {
        // Runs once per timer tick on the main thread and shows the DTime value at the moment the
        // message is handled, not when it was sent.
        public void handleMessage(Message msg) {
            switch (msg.what) { // process incoming messages here
                case 1:
                    button_code.setText(DTime + "秒后重试");
                    if (DTime <= 0) {
                        isdao = false;
                        // Stops further ticks. Without it, the next tick would see DTime at 0 and
                        // start over at MAX_TIME.
                        mTimer.cancel();
                        DTime = 0;
                        button_code.setEnabled(true);
                        button_code.setBackgroundResource(R.drawable.shape_check_button_y);
                        button_code.setText("获取验证码");
                        // Clearing the captcha runs its watcher, which disables the button enabled
                        // just above until a new captcha is typed, and GetImgCode then loads a new
                        // image.
                        et_imgcode.setText("");
                        GetImgCode();
                    }
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Cancels and drops both the timer and the task, skipping either one that is already null.
     */
    public void destroyTimer() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }

        if (mTimerTask != null) {
            mTimerTask.cancel();
            mTimerTask = null;
        }

    }

    /**
     * Builds a new task and Timer but leaves scheduling to the caller. The task's first run turns
     * DTime 0 into MAX_TIME, each later run subtracts 1, and every run posts what 1 to mHandler.
     */
    public void initTimer() {
        mTimerTask = new TimerTask() {
            public void run() {
                if (DTime == 0) {
                    DTime = MAX_TIME;
                } else {
                    DTime--;
                }
                Message message = new Message();
                message.what = 1;
                mHandler.sendMessage(message);
            }
        };
        mTimer = new Timer();
    }

    /**
     * First of two steps toward sending the SMS code. It posts the phone with its md5 sign and
     * moves on to SendPhoneCode only on code 200. A network failure, another code or unparsable
     * JSON stops the countdown and re-enables the button, and the typed captcha is kept.
     */
    private void CheckPhone(){
        OkHttpClient mOkHttpClient = new OkHttpClient();
        RequestBody formBody = new FormBody.Builder()
                .add("mobile", et_phone.getText().toString())
                .add("sign", PublicMethod.md5(et_phone.getText().toString()+Uri.CheckCode)).build();
        Request request = new Request.Builder()
                .url(Uri.CheckPhone)
                .post(formBody)
                .build();
        Call call = mOkHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("xiaoming", "失败");
                closeLoadingDialog();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        isdao = false;
                        // mTimer is the timer created by the button press that started this
                        // request.
                        mTimer.cancel();
                        DTime = 0;
                        button_code.setEnabled(true);
                        button_code.setBackgroundResource(R.drawable.shape_check_button_y);
                        button_code.setText("获取验证码");
                        ToastUtils.s(SmsLogin.this,"手机号检测失败");
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String str = response.body().string();
                Log.e("xiaoming", str);
                closeLoadingDialog();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            final JSONObject myJsonObject = new JSONObject(str);
                            // getInt throws JSONException when code is missing or not a number,
                            // and that ends in the catch below.
                            if(myJsonObject.getInt("code") == 200){
                                SendPhoneCode();
                            }else{
                                isdao = false;
                                mTimer.cancel();
                                DTime = 0;
                                button_code.setEnabled(true);
                                button_code.setBackgroundResource(R.drawable.shape_check_button_y);
                                button_code.setText("获取验证码");
                                // Shows the server's own message from its info field.
                                ToastUtils.s(SmsLogin.this,myJsonObject.getString("info"));
                            }
                        } catch (JSONException e) {
                            isdao = false;
                            mTimer.cancel();
                            DTime = 0;
                            button_code.setEnabled(true);
                            button_code.setBackgroundResource(R.drawable.shape_check_button_y);
                            button_code.setText("获取验证码");
                            ToastUtils.s(SmsLogin.this,"手机号检测失败");
                        }
                    }
                });
            }
        });
    }

    /**
     * Second step. It asks the server to send the SMS, with phone plus captcha signed. A 200 reply
     * sets PhoneCode and lets the countdown run on. Each failure path also fetches a new captcha
     * image and clears the typed one.
     */
    private void SendPhoneCode(){
        OkHttpClient mOkHttpClient = new OkHttpClient();
        RequestBody formBody = new FormBody.Builder()
                .add("Phone", et_phone.getText().toString())
                .add("ValidCode", et_imgcode.getText().toString())
                .add("token", "")
                .add("sign", PublicMethod.md5(et_phone.getText().toString()+et_imgcode.getText().toString()+Uri.CheckCode)).build();
        Request request = new Request.Builder()
                .url(Uri.SendPhoneCode)
                .post(formBody)
                .build();
        Call call = mOkHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("xiaoming", "失败");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        isdao = false;
                        mTimer.cancel();
                        DTime = 0;
                        button_code.setEnabled(true);
                        button_code.setBackgroundResource(R.drawable.shape_check_button_y);
                        button_code.setText("获取验证码");
                        ToastUtils.s(getApplicationContext(),"发送验证码失败");
                        GetImgCode();
                        // The new image is requested first and then the field is cleared, and its
                        // watcher disables the button just re-enabled until a new captcha is
                        // typed.
                        et_imgcode.setText("");
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String str = response.body().string();
                Log.e("xiaoming", str);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject myJsonObject = new JSONObject(str);
                            if(myJsonObject.getInt("code") == 200){
                                // The countdown keeps running, so the code button stays disabled
                                // until it ends.
                                PhoneCode = true;
                            }else{
                                isdao = false;
                                mTimer.cancel();
                                DTime = 0;
                                button_code.setEnabled(true);
                                button_code.setBackgroundResource(R.drawable.shape_check_button_y);
                                button_code.setText("获取验证码");
                                ToastUtils.s(getApplicationContext(),"发送验证码失败");
                                GetImgCode();
                                et_imgcode.setText("");
                            }
                        } catch (JSONException e) {
                            isdao = false;
                            mTimer.cancel();
                            DTime = 0;
                            button_code.setEnabled(true);
                            button_code.setBackgroundResource(R.drawable.shape_check_button_y);
                            button_code.setText("获取验证码");
                            ToastUtils.s(getApplicationContext(),"发送验证码失败");
                            GetImgCode();
                            et_imgcode.setText("");
                        }
                    }
                });
            }
        });
    }

    class TextFilter implements TextWatcher {
        private String rt;
        private EditText editText;

        public TextFilter(EditText editText) {
            this.editText = editText;
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        /**
         * Reads et_phone itself. A valid number requests a captcha image, and any other value
         * blanks the image, clears the captcha and locks its field.
         */
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if(PublicMethod.isMobile(et_phone.getText().toString())){
                GetImgCode();
            }else{
                iv_imgcode.setImageBitmap(null);
                // Clearing the captcha also disables the code button through the captcha watcher.
                et_imgcode.setText("");
                editTextable(et_imgcode, false);
            }
        }

        public void afterTextChanged(Editable s) {
        }
    }

    /**
     * With b false the field can't take focus or clicks, so it can't be typed into. With b true
     * all three are restored.
     */
    private void editTextable(EditText editText, boolean b) {
        if (!b) {
            editText.setFocusable(false);
            editText.setFocusableInTouchMode(false);
            editText.setClickable(false);

        } else {
            editText.setFocusable(true);
            editText.setFocusableInTouchMode(true);
            editText.setClickable(true);

        }
    }
    /**
     * Sends the phone, the typed SMS code and their md5 sign. On code 200 the token comes from
     * info and the user fields from data, all read before anything is saved. A missing field
     * therefore throws before any partial save and ends in the login-failed toast.
     */
    private void LoginNext(){
        OkHttpClient mOkHttpClient = new OkHttpClient();
        RequestBody formBody = new FormBody.Builder()
                .add("mobile", et_phone.getText().toString())
                .add("smsCode", et_phonecode.getText().toString())
                .add("sign", PublicMethod.md5(et_phone.getText().toString()+et_phonecode.getText().toString()+Uri.CheckCode)).build();
        Request request = new Request.Builder()
                .url(Uri.SmsLogin)
                .post(formBody)
                .build();
        Call call = mOkHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("xiaoming", "失败");
                closeLoadingDialog();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtils.s(SmsLogin.this,"登录失败");
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String str = response.body().string();
                // Closed before the JSON is checked, so the dialog goes away on every reply.
                closeLoadingDialog();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject myJsonObject = new JSONObject(str);
                            if(myJsonObject.getInt("code") == 200){
                                JSONObject mydata = myJsonObject.getJSONObject("data");
                                String Token = myJsonObject.getString("info");
                                String U_ID = mydata.getString("U_ID");
                                String UserName = mydata.getString("UserName");
                                String RealName = mydata.getString("RealName");
                                String Mobile = mydata.getString("Mobile");
                                String HeadImg = mydata.getString("HeadImg");

                                // Saved under the same empty file name and Token key that Welcome
                                // reads, so a later start skips login while Token is non-empty.
                                SharedPreferencesUtil.setParam(SmsLogin.this, "", "Token", Token);
                                SharedPreferencesUtil.setParam(SmsLogin.this, "", "U_ID", U_ID);
                                SharedPreferencesUtil.setParam(SmsLogin.this, "", "UserName", UserName);
                                SharedPreferencesUtil.setParam(SmsLogin.this, "", "RealName", RealName);
                                SharedPreferencesUtil.setParam(SmsLogin.this, "", "Mobile", Mobile);
                                SharedPreferencesUtil.setParam(SmsLogin.this, "", "HeadImg", HeadImg);

                                Intent intent = new Intent(SmsLogin.this, MainActivity.class);
                                startActivity(intent);
                                // Finishing removes this screen, so Back from MainActivity doesn't
                                // return to it.
                                finish();
                            }else{
                                ToastUtils.s(SmsLogin.this,myJsonObject.getString("info"));
                            }
                        } catch (JSONException e) {
                            ToastUtils.s(SmsLogin.this,"登录失败");
                        }
                    }
                });
            }
        });
    }
    /**
     * 显示加载动画
     */
    public static void showLoadingDialog(final Context context, String msg,
                                         boolean canBack) {
        // If a dialog is already showing the call does nothing, and the msg and canBack of the
        // later call are ignored.
        if (processDia == null || !processDia.isShowing()) {
            processDia = new ProgressDialog(context);
            // A window feature must be requested before the dialog is shown, so it comes before
            // show().
            processDia.requestWindowFeature(Window.FEATURE_NO_TITLE);
            processDia.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // canBack only governs touches outside the dialog, and setCancelable(true) below lets
            // Back cancel it in any case.
            processDia.setCanceledOnTouchOutside(canBack);
            processDia.setCancelable(true);
            processDia.setIndeterminate(true);
            processDia.setMessage(msg);
            processDia.show();
        }
    }

    /**
     * 关闭加载动画
     */
    public static void closeLoadingDialog() {
        if (processDia != null) {
            if (processDia.isShowing()) {
                processDia.cancel();
            }
            // Nulled even when not showing, so the next showLoadingDialog builds a new dialog for
            // its own context.
            processDia = null;
        }
    }
}
