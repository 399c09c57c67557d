/*
 * Checks the user's phone before a new password is set. The user reads an image captcha, requests
 * an SMS code to the mobile passed in the Intent, then submits that code. onCreate reads uid,
 * mobile, token and username from the Intent, wires the views in init and fetches the first
 * captcha with GetImgCode. Tapping the code button starts a 60-second countdown, driven by a Timer
 * posting to mHandler, and calls SendPhoneCode. Only after a 200 reply does PhoneCode let bt_next
 * call CheckMobile, which moves on to ForgetSetPwd. Replies are handled on the main thread, and a
 * failed send resets the countdown and loads a new captcha.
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
import android.widget.TextView;
import android.widget.Toast;

import com.valsano.efamily.Util.PublicMethod;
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

public class ForgetCheck extends Activity {

    private LinearLayout ll_back;
    private Button bt_next;
    private ImageView iv_imgcode;
    private EditText et_imgcode, et_phonecode;
    /**
     * onCreate replaces these defaults with getStringExtra results, which are null for missing
     * extras. ReMobile in init calls toCharArray on Mobile, so the launching screen has to supply
     * it.
     */
    private String Uid = "", Mobile = "", Token = "", UserName = "";
    private Button button_code;
    /**
     * PhoneCode is set true only when SendPhoneCode gets code 200. Nothing sets it back, so it
     * stays true for the rest of this screen's life.
     */
    private boolean PhoneCode = false;
    /**
     * DTime holds the seconds left in the countdown, and 0 means idle. The TimerTask writes it on
     * the Timer thread, and mHandler reads it on the main thread.
     */
    private int DTime = 0;

    private Timer mTimer;
    private TimerTask mTimerTask;
    /**
     * isdao is true while a countdown runs. It stops the image-code watcher from re-enabling
     * button_code during the countdown.
     */
    private Boolean isdao = false;
    private int MAX_TIME = 60;

    private TextView tv_text;


    /**
     * Because the field is static, one loading dialog is shared by every instance.
     * showLoadingDialog and closeLoadingDialog are the only writers.
     */
    private static ProgressDialog processDia;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.faget_check);
        Intent intent = getIntent();
        if (intent != null) {
            Uid = intent.getStringExtra("uid");
            Mobile = intent.getStringExtra("mobile");
            Token = intent.getStringExtra("token");
            UserName = intent.getStringExtra("username");
        }
        init();
        GetImgCode();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only cancelled: a reply that comes later still calls mTimer.cancel().
        if (mTimer != null) {
            mTimer.cancel();
        }
        // This removes queued countdown ticks so that handleMessage does not touch the views after
        // destroy.
        mHandler.removeCallbacksAndMessages(null);
    }

    private void init() {
        et_phonecode = (EditText) findViewById(R.id.et_phonecode);
        ll_back = (LinearLayout) findViewById(R.id.ll_back);
        ll_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back asks for confirmation first, and only the positive button finishes the
                // activity.
                AlertDialog dialog = new AlertDialog.Builder(ForgetCheck.this)
                        .setTitle("提示")
                        .setMessage("是否确定放弃找回密码")
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ForgetCheck.this.finish();
                                dialog.dismiss();
                            }
                        }).create();
                dialog.show();
            }
        });
        bt_next = (Button) findViewById(R.id.bt_next);
        bt_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The SMS-code field is not checked for content, so an empty entry is sent as an
                // empty smsCode.
                if (!PhoneCode) {
                    ToastUtils.s(ForgetCheck.this.getApplicationContext(), "请先获取短信验证码");
                } else {
                    // Outside touches do not close the dialog, but back still can, because
                    // showLoadingDialog always sets cancelable to true.
                    showLoadingDialog(ForgetCheck.this, "检测中...", false);
                    CheckMobile();
                }
            }
        });
        button_code = (Button) findViewById(R.id.button_code);
        button_code.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The order matters here. The button is locked and isdao set before the countdown
                // starts. destroyTimer discards any previous Timer, since a cancelled Timer or
                // TimerTask cannot be scheduled again. initTimer must run before schedule because
                // it creates both objects. A delay of 0 makes the first tick fire at once.
                button_code.setEnabled(false);
                button_code.setBackgroundResource(R.drawable.shape_check_button_h);
                isdao = true;
                destroyTimer();
                initTimer();
                mTimer.schedule(mTimerTask, 0, 1000);
                SendPhoneCode();
            }
        });
        // The button starts disabled, and the watcher below enables it once the image-code field
        // has text.
        button_code.setEnabled(false);
        tv_text = (TextView) findViewById(R.id.tv_text);
        tv_text.setText("您绑定的手机号码是" + ReMobile(Mobile) + ",请点击获取验证码。");
        iv_imgcode = (ImageView) findViewById(R.id.iv_imgcode);
        et_imgcode = (EditText) findViewById(R.id.et_imgcode);
        et_imgcode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The button is enabled only when Mobile passes PublicMethod.isMobile, the
                // image-code field is not empty and no countdown is running. Emptying the field
                // disables it again.
                if (PublicMethod.isMobile(Mobile) && et_imgcode.length() > 0) {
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
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    /**
     * Cancels and forgets both timer objects, and does nothing when neither exists.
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
     * Builds a fresh task and Timer without scheduling them. With MAX_TIME at 60, the first tick
     * finds DTime at 0 and sets it to 60. Each later tick subtracts one, so the tick about 60
     * seconds in brings it to 0 and mHandler ends the countdown.
     */
    public void initTimer() {
        mTimerTask = new TimerTask() {
            public void run() {
                if (DTime == 0) {
                    DTime = MAX_TIME;
                } else {
                    DTime--;
                }

                // Views may only be changed on the main thread, so the task posts what 1 to
                // mHandler instead of updating the button itself.
                Message message = new Message();
                message.what = 1;
                mHandler.sendMessage(message);
            }
        };

        mTimer = new Timer();
    }

    /**
     * The handler is created as a field while the activity is built on the main thread, so it is
     * bound to the main looper.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // The label is set on every tick, so "0秒后重试" appears for a moment before the
                    // idle text replaces it.
                    button_code.setText(DTime + "秒后重试");
                    if (DTime <= 0) {
                        // At zero the handler stops the timer and restores the idle button. It
                        // then clears the field and reloads the captcha, so the next request is
                        // made against a new image.
                        isdao = false;
                        mTimer.cancel();
                        DTime = 0;

                        button_code.setEnabled(true);
                        button_code.setBackgroundResource(R.drawable.shape_check_button_y);
                        button_code.setText("获取验证码");

                        et_imgcode.setText("");
                        GetImgCode();
                    }
                    break;
            }
        }
    };

    private void GetImgCode() {
        // The captcha comes from a GET request whose Key is the MD5 of Mobile followed by
        // Uri.CheckCode.
        String imgurl = Uri.GetValidateCode + "?Phone=" + Mobile + "&Key=" + PublicMethod.md5(Mobile+Uri.CheckCode);
        OkHttpClient okHttpClient = new OkHttpClient();
        Request request = new Request.Builder()
                .url(imgurl)
                .build();
        Call call = okHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtils.s(ForgetCheck.this, "获取图片验证码失败");
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The bytes are read on the OkHttp thread and handed to mhHandler, which decodes
                // them on the main thread. The body is passed on whatever the HTTP status.
                byte[] Picture_bt = response.body().bytes();

                Message message = mhHandler.obtainMessage();
                message.obj = Picture_bt;
                message.what = 1; //标志是哪个线程传数据
                mhHandler.sendMessage(message); //将Message对象发送出去
            }
        });
    }

    private Handler mhHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    byte[] Picture = (byte[]) msg.obj;
                    // decodeByteArray returns null for bytes that are not an image, and
                    // setImageBitmap(null) then clears the view.
                    Bitmap bitmap = BitmapFactory.decodeByteArray(Picture, 0, Picture.length);
                    iv_imgcode.setImageBitmap(bitmap);
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Masks indices 3 through 6, since the loop tests i > 2 and i < 7 and the long literals only
     * widen the comparison. For example, "abcdefghijk" becomes "abc****hijk". A string of three
     * characters or fewer comes back unchanged.
     */
    private String ReMobile(String mobile) {
        char[] m = mobile.toCharArray();
        for (int i = 0; i < m.length; i++) {
            if (i > 2l && i < 7l) {
                m[i] = '*';
                ;
            }
        }
        return String.valueOf(m);
    }

    private void SendPhoneCode() {
        OkHttpClient mOkHttpClient = new OkHttpClient();
        // Both the body and the sign read et_imgcode when the request is built. The sign is the
        // MD5 of Phone, ValidCode and token in this order plus Uri.CheckCode, so the body and the
        // sign must change together.
        RequestBody formBody = new FormBody.Builder()
                .add("Phone", Mobile)
                .add("ValidCode", et_imgcode.getText().toString())
                .add("token", Token)
                .add("sign", PublicMethod.md5(Mobile + et_imgcode.getText().toString() + Token + Uri.CheckCode))
                .build();
        Request request = new Request.Builder()
                .url(Uri.SendPhoneCode)
                .post(formBody)
                .build();
        Call call = mOkHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure undoes the countdown that the click started and fetches a new
                // captcha. PhoneCode keeps its current value.
                Log.e("devuser", "失败");
                ForgetCheck.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        isdao = false;
                        mTimer.cancel();
                        DTime = 0;
                        button_code.setEnabled(true);
                        button_code.setBackgroundResource(R.drawable.shape_check_button_y);
                        button_code.setText("获取验证码");
                        ToastUtils.s(ForgetCheck.this.getApplicationContext(), "发送验证码失败");
                                    GetImgCode();//刷新验证码
                                    //重置输入框
                                    et_imgcode.setText("");


                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String str = response.body().string();
                Log.e("devuser", str);
                ForgetCheck.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject myJsonObject = new JSONObject(str);
                            // A 200 reply marks the SMS as sent and lets the countdown run on, and
                            // a 401 opens Login. Any other code resets the button and the captcha
                            // as a network failure does. So does a body that is not JSON or lacks
                            // an integer code.
                            if (myJsonObject.getInt("code") != 200 && myJsonObject.getInt("code") != 401) {
                                isdao = false;
                                mTimer.cancel();
                                DTime = 0;
                                button_code.setEnabled(true);
                                button_code.setBackgroundResource(R.drawable.shape_check_button_y);
                                button_code.setText("获取验证码");
                                ToastUtils.s(ForgetCheck.this.getApplicationContext(), "发送验证码失败");
                                GetImgCode();//刷新验证码
                                //重置输入框
                                et_imgcode.setText("");
                            } else if (myJsonObject.getInt("code") == 401) {
                                Toast.makeText(getApplicationContext(), "登录失效，请重新登录", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(ForgetCheck.this, Login.class);
                                startActivity(intent);
                                finish();
                            } else {
                                PhoneCode = true;
                            }
                        } catch (JSONException e1) {
                            isdao = false;
                            mTimer.cancel();
                            DTime = 0;

                            button_code.setEnabled(true);
                            button_code.setBackgroundResource(R.drawable.shape_check_button_y);
                            button_code.setText("获取验证码");

                            ToastUtils.s(ForgetCheck.this.getApplicationContext(), "发送验证码失败");
                            GetImgCode();//刷新验证码
                            //重置输入框
                            et_imgcode.setText("");
                        }
                    }
                });
            }
        });
    }

    /**
     * Posts username, mobile and the typed SMS code, signed with the MD5 of those three and the
     * token in field order plus Uri.CheckCode. On a 200 reply, the four Intent values are
     * forwarded to ForgetSetPwd and this screen closes.
     */
    private void CheckMobile() {
        OkHttpClient mOkHttpClient = new OkHttpClient();
        RequestBody formBody = new FormBody.Builder()
                .add("username", UserName)
                .add("mobile", Mobile)
                .add("smsCode", et_phonecode.getText().toString())
                .add("token", Token)
                .add("sign", PublicMethod.md5(UserName + Mobile + et_phonecode.getText().toString() + Token + Uri.CheckCode))
                .build();
        Request request = new Request.Builder()
                .url(Uri.CheckSms)
                .post(formBody)
                .build();
        Call call = mOkHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("devuser", "失败");
                // In both callbacks, closeLoadingDialog runs on the OkHttp thread before the hop
                // to the main thread.
                closeLoadingDialog();
                ForgetCheck.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtils.s(ForgetCheck.this, "检测失败");
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String str = response.body().string();
                Log.e("devuser", str);
                closeLoadingDialog();
                ForgetCheck.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject myJsonObject = new JSONObject(str);
                            if (myJsonObject.getInt("code") == 200) {
                                Intent intent = new Intent(ForgetCheck.this, ForgetSetPwd.class);
                                intent.putExtra("uid", Uid);
                                intent.putExtra("mobile", Mobile);
                                intent.putExtra("token", Token);
                                intent.putExtra("username", UserName);
                                startActivity(intent);
                                finish();
                            } else if (myJsonObject.getInt("code") == 401) {
                                Toast.makeText(getApplicationContext(), "登录失效，请重新登录", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(ForgetCheck.this, Login.class);
                                startActivity(intent);
                                finish();
                            } else {
                                // Any other code shows the server's info text. If info is missing,
                                // getString throws and the catch shows the generic failure toast.
                                ToastUtils.s(ForgetCheck.this, myJsonObject.getString("info"));
                            }
                        } catch (JSONException e1) {
                            ToastUtils.s(ForgetCheck.this, "检测失败");
                        }
                    }
                });
            }
        });
    }

    /**
     * A dialog is created only when none is showing, so a second call during a check is ignored
     * and the first message stays. The dialog can always be cancelled with back; the flag controls
     * only outside touches.
     */
    public static void showLoadingDialog(Context mContext, String msg, boolean isCanceledOnTouchOutside) {
        if (processDia == null || !processDia.isShowing()) {
            processDia = new ProgressDialog(mContext);
            processDia.requestWindowFeature(Window.FEATURE_NO_TITLE);
            processDia.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            processDia.setCanceledOnTouchOutside(isCanceledOnTouchOutside);
            processDia.setCancelable(true);
            processDia.setIndeterminate(true);
            processDia.setMessage(msg);
            processDia.show();

        }
    }

    /**
     * Close dialog.
     */
    public static void closeLoadingDialog() {
        // Cancels the dialog if it is visible and always drops the static reference, so the next
        // showLoadingDialog builds a new one.
        if (processDia != null) {
            if (processDia.isShowing()) {
                processDia.cancel();
            }
            processDia = null;
        }
    }

}
