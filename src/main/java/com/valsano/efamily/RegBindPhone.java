/*
 * Runs the phone-binding step of registration. Typing a valid mobile number fetches a picture
 * captcha, and typing that captcha enables the SMS button. The SMS request starts a 60-second
 * countdown, and the next button posts the SMS code and opens RegFaceCheck. OkHttp replies arrive
 * on background threads and reach the views through runOnUiThread or one of the two Handlers. The
 * flags isdao (countdown running) and PhoneCode (an SMS send returned 200) are shared by the text
 * watchers, the countdown and the callbacks. Each request carries an MD5 sign over its field
 * values followed by Uri.CheckCode.
 */
package com.valsano.efamily;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class RegBindPhone extends Activity {
    private EditText et_imgcode, et_phone, et_phonecode;
    private LinearLayout ll_back;
    private ImageView iv_clear, iv_imgcode;
    private Button button_code,bt_next;
    private Timer mTimer;
    private TimerTask mTimerTask;
    /**
     * Seconds left on the countdown. 0 means idle, and the first timer tick after 0 reloads it
     * with MAX_TIME.
     */
    private int DTime = 0;
    /**
     * True from the SMS button tap until the countdown ends or the send fails. While it is true,
     * the captcha watcher does not re-enable the button.
     */
    private Boolean isdao = false;
    private int MAX_TIME = 60;
    /**
     * Set to true only when the SMS send reply has code 200. Nothing here sets it back to false,
     * so once true it stays true for this activity.
     */
    private boolean PhoneCode = false;
    private String IdNo="",Token="",Uid="", Name = "";
    /**
     * Static, so every instance of this class shares one dialog reference.
     */
    private static ProgressDialog processDia;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.regbind);
        init();

        Intent intent = getIntent();
        if (intent != null) {
        	IdNo = intent.getStringExtra("IdNo");
            Name = intent.getStringExtra("Name");
        }
        // A missing preference yields the default "", which the check below treats as missing.
        Token = (String) SharedPreferencesUtil.getParam(RegBindPhone.this, "", "token", "");
        Uid = (String) SharedPreferencesUtil.getParam(RegBindPhone.this, "", "uid", "");
        // finish() does not stop onCreate, but nothing runs after it here.
        if (IdNo.isEmpty() || Token.isEmpty() || Uid.isEmpty() || Name.isEmpty()) {
            finish();
        }
        
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only cancelled: a reply that comes later still calls mTimer.cancel().
        if (mTimer != null) {
            mTimer.cancel();
        }
        // Drops queued countdown ticks, so mHandler does not update the views after the activity
        // is gone.
        mHandler.removeCallbacksAndMessages(null);
    }

    private void init() {
        iv_imgcode = (ImageView) findViewById(R.id.iv_imgcode);
        et_imgcode = (EditText) findViewById(R.id.et_imgcode);
        // The captcha field stays locked until a picture decodes in the handler below.
        editTextable(et_imgcode, false);
        et_imgcode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The SMS button is enabled only when the phone is a valid mobile, the captcha is
                // non-empty and no countdown is running. Any other state disables it.
                if (PublicMethod.isMobile(et_phone.getText().toString()) && et_imgcode.length() > 0) {
                    if (!isdao) {
                        button_code.setBackgroundResource(R.drawable.shape_check_button_y);
                        button_code.setEnabled(true);
                    }
                } else {
                    button_code.setBackgroundResource(R.drawable.shape_check_button_h);
                    button_code.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        et_phone = (EditText) findViewById(R.id.et_phone);
        et_phonecode = (EditText) findViewById(R.id.et_phonecode);
        // Each edit that leaves a valid mobile number fetches a fresh captcha picture. Other edits
        // clear and lock the captcha field.
        et_phone.addTextChangedListener(new TextFilter(et_phone));
        iv_clear = (ImageView) findViewById(R.id.iv_clear);
        iv_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                et_phone.setText("");
            }
        });
        button_code = (Button) findViewById(R.id.button_code);
        button_code.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling first blocks a second tap from sending twice. A cancelled
                // java.util.Timer cannot take new tasks, and a TimerTask can be scheduled only
                // once, so both are rebuilt on every tap.
                button_code.setEnabled(false);
                button_code.setBackgroundResource(R.drawable.shape_check_button_h);
                isdao = true;
                destroyTimer();
                initTimer();
                // The first tick runs at once with DTime 0 and sets it to 60, so the label shows
                // 60 right away. It then drops by 1 each second until it shows 0, about 60 seconds
                // later, and mHandler resets the button.
                mTimer.schedule(mTimerTask, 0, 1000);
                SendPhoneCode();
            }
        });
        button_code.setEnabled(false);
        bt_next = (Button) findViewById(R.id.bt_next);
        bt_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Moving on requires a successful SMS send. The loading dialog is closed in
            	// BindPhoneNext's callbacks.
            	if(PhoneCode){
            		showLoadingDialog(RegBindPhone.this, "正在操作...", false);
                    BindPhoneNext();
            	}else{
            		ToastUtils.s(getApplicationContext(), "请选获取短信验证码!");
            	}
            }
        });

        ll_back = (LinearLayout) findViewById(R.id.ll_back);
        ll_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks before leaving. Only the positive button finishes the activity.
                AlertDialog dialog = new AlertDialog.Builder(RegBindPhone.this)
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

    private void GetImgCode() {
        // The key is the MD5 of the phone number followed by Uri.CheckCode. The number goes into
        // the query as typed.
        String imgurl = Uri.GetValidateCode+"?Phone=" + et_phone.getText() + "&Key=" + PublicMethod.md5(et_phone.getText() + Uri.CheckCode);
        OkHttpClient okHttpClient = new OkHttpClient();
        Request request = new Request.Builder().url(imgurl).build();
        Call call = okHttpClient.newCall(request);
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtils.s(RegBindPhone.this, "获取图片验证码失败");
                    }
                });
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // onResponse runs on an OkHttp thread, so the whole body is passed to the
                // main-thread handler as what 1 instead of touching the view here.
                byte[] Picture_bt = response.body().bytes();
                Message message = handler.obtainMessage();
                message.obj = Picture_bt;
                message.what = 1;
                handler.sendMessage(message);
            }
        });
    }

    /**
     * Bound to the main looper and separate from mHandler, so both can use what 1 without
     * clashing.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    byte[] Picture = (byte[]) msg.obj;
                    // decodeByteArray returns null when the bytes are not an image. The view is
                    // then cleared and the captcha field stays locked.
                    Bitmap bitmap = BitmapFactory.decodeByteArray(Picture, 0, Picture.length);
                    iv_imgcode.setImageBitmap(bitmap);
                    if (bitmap != null) {
                        editTextable(et_imgcode, true);
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };

    class TextFilter implements TextWatcher {
        private EditText editText;
        private String rt;

        public TextFilter(EditText editText) {
            this.editText = editText;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Reads et_phone directly rather than s. It is the same field, because this watcher is
            // only attached to et_phone.
            if (PublicMethod.isMobile(et_phone.getText().toString())) {
                GetImgCode();
            } else {
                iv_imgcode.setImageBitmap(null);
                // Clearing the captcha text fires its own watcher, which disables the SMS button
                // because the field is now empty.
                et_imgcode.setText("");
                editTextable(et_imgcode, false);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

    /**
     * Cancels and nulls both the timer and the task. It does nothing when neither exists.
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
     * The task runs on the Timer's own thread, so it only changes DTime and posts a message; all
     * view updates happen in mHandler. This method does not schedule the task; the button click
     * does.
     */
    public void initTimer() {
        mTimerTask = new TimerTask() {
            @Override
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
     * Runs on the main thread once per tick. It shows the remaining seconds, and at 0 it restores
     * the idle state.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    button_code.setText(DTime + "秒重试");
                    if (DTime <= 0) {
                        isdao = false;
                        mTimer.cancel();
                        DTime = 0;
                        button_code.setEnabled(true);
                        button_code.setBackgroundResource(R.drawable.shape_check_button_y);
                        button_code.setText("获取验证码");
                        et_imgcode.setText("");
                        // The captcha is cleared and a new picture is fetched, so the next send
                        // uses a fresh picture code. Clearing the text disables the button again
                        // until a new code is typed.
                        GetImgCode();
                    }
                    break;
            }
        }
    };

    /**
     * The sign is the MD5 of phone, picture code, Token and Uri.CheckCode, joined in that order.
     * The countdown is already running when this is called, so mTimer is set.
     */
    private void SendPhoneCode() {
        OkHttpClient mOkHttpClient = new OkHttpClient();
        RequestBody formBody = new FormBody.Builder()
                .add("Phone", et_phone.getText().toString())
                .add("ValidCode", et_imgcode.getText().toString())
                .add("token", Token)
                .add("sign", PublicMethod.md5(et_phone.getText().toString() + et_imgcode.getText().toString() + Token + Uri.CheckCode))
                .build();
        Request request = new Request.Builder().url(Uri.SendPhoneCode).post(formBody).build();
        Call call = mOkHttpClient.newCall(request);
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("netlog", "失败");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A network failure stops the countdown, restores the button, shows a
                        // message and fetches a new captcha, the same reset the countdown does at
                        // 0.
                        isdao = false;
                        mTimer.cancel();
                        DTime = 0;
                        button_code.setEnabled(true);
                        button_code.setBackgroundResource(R.drawable.shape_check_button_y);
                        button_code.setText("获取验证码");
                        ToastUtils.s(getApplicationContext(), "发送验证码失败");
                        GetImgCode();
                        et_imgcode.setText("");
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String responseBody = response.body().string();
                Log.e("netlog", responseBody);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject myJsonObject = new JSONObject(responseBody);
                            // A parsed reply whose code is not 200 gets the same reset as a
                            // failure, but shows the server's info text.
                            if (myJsonObject.getInt("code") != 200) {
                                isdao = false;
                                mTimer.cancel();
                                DTime = 0;
                                button_code.setEnabled(true);
                                button_code.setBackgroundResource(R.drawable.shape_check_button_y);
                                button_code.setText("获取验证码");
                                ToastUtils.s(getApplicationContext(), myJsonObject.getString("info"));
                                GetImgCode();
                                et_imgcode.setText("");
                            }else{
                            	// On success the countdown keeps running, and the button stays
                            	// disabled until it reaches 0.
                            	PhoneCode=true;
                            }
                        } catch (JSONException e) {
                            // A body that is not JSON, or lacks code, is treated like a network
                            // failure.
                            isdao = false;
                            mTimer.cancel();
                            DTime = 0;
                            button_code.setEnabled(true);
                            button_code.setBackgroundResource(R.drawable.shape_check_button_y);
                            button_code.setText("获取验证码");
                            ToastUtils.s(getApplicationContext(), "发送验证码失败");
                            GetImgCode();
                            et_imgcode.setText("");
                        }
                    }
                });
            }
        });
    }

    /**
     * Focusable, focusable-in-touch-mode and clickable are switched together. With all three off,
     * the field cannot take focus, so it cannot be typed into.
     */
    private void editTextable(EditText mEditText, boolean able) {
        if (!able) {// 不可编辑
            mEditText.setFocusable(false);
            mEditText.setFocusableInTouchMode(false);
            mEditText.setClickable(false);
        } else {// 可编辑
            mEditText.setFocusable(true);
            mEditText.setFocusableInTouchMode(true);
            mEditText.setClickable(true);
        }
    }
    
    /**
     * The sign is the MD5 of Uid, phone, IdNo, SMS code, Token and Uri.CheckCode, joined in that
     * order.
     */
    private void BindPhoneNext() {
        OkHttpClient mOkHttpClient = new OkHttpClient();
        RequestBody formBody = new FormBody.Builder()
                .add("uid", Uid)
                .add("mobile", et_phone.getText().toString())
                .add("username", IdNo)
                .add("smsCode", et_phonecode.getText().toString())
                .add("token", Token)
                .add("sign", PublicMethod.md5(Uid + et_phone.getText().toString() + IdNo + et_phonecode.getText().toString() + Token + Uri.CheckCode))
                .build();
        Request request = new Request.Builder().url(Uri.BindPhone).post(formBody).build();
        Call call = mOkHttpClient.newCall(request);
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("netlog", "失败");
                // The dialog is closed on the OkHttp thread, before the toast is posted to the
                // main thread.
                closeLoadingDialog();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtils.s(RegBindPhone.this, "提交失败");
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String responseBody = response.body().string();
                Log.e("netlog", responseBody);
                closeLoadingDialog();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject myJsonObject = new JSONObject(responseBody);
                            // With code 200, IdNo and Name go to RegFaceCheck and this screen
                            // finishes. Any other code shows the server's info text and leaves the
                            // form as it is for another try.
                            if (myJsonObject.getInt("code") == 200) {
                            	Intent intent = new Intent(RegBindPhone.this, RegFaceCheck.class);
                                intent.putExtra("IdNo",IdNo);
                                intent.putExtra("Name",Name);
                                startActivity(intent);
                                finish();
                            } else {
                                ToastUtils.s(RegBindPhone.this ,myJsonObject.getString("info"));
                            }
                        } catch (JSONException e) {
                            ToastUtils.s(RegBindPhone.this, "提交失败");
                        }
                    }
                });
            }
        });
    }
    
    /**
     * A new dialog is built only when none is showing, so a call while one is visible keeps the
     * old message. The back key can cancel it, and flag controls whether a touch outside also
     * cancels it.
     */
    public static void showLoadingDialog(Context context, String msg, boolean flag) {
        if (processDia == null || !processDia.isShowing()) {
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

    /**
     * Nulling the reference makes the next show build a new dialog for the context it is given.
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
