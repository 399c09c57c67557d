/*
 * Password login screen that also links to password recovery, SMS login and registration. The user
 * name field is prefilled from the saved LoginName value. A tap on next with both fields filled
 * shows a spinner, and LoginUser enqueues a signed post; the callback closes the spinner and
 * parses the reply on the UI thread. On code 200, the token and profile fields are saved to
 * preferences before MainActivity opens and this screen ends; any other code shows the server's
 * info text.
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
import android.widget.TextView;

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

public class Login extends Activity {

	private EditText et_id;
	private EditText et_pw;
	private TextView tv_wpw;
	private LinearLayout ll_back;
	private LinearLayout ll_regedit;
	private Button bt_next;
	/**
	 * A static spinner shared by all instances; it is built only while null and reset to null when
	 * closed.
	 */
	private static ProgressDialog processDia;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		init();
	}

	private void init() {
		ll_back = (LinearLayout) findViewById(R.id.ll_back);
		ll_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		tv_wpw = (TextView) findViewById(R.id.tv_wpw);
		tv_wpw.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Login.this, ForgetUser.class);
				startActivity(intent);
			}
		});
		findViewById(R.id.tv_sms_login).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(Login.this, SmsLogin.class));
			}
		});
		et_id = (EditText) findViewById(R.id.et_id);
		// Restores the name saved by the last successful login in LoginUser; an empty value leaves
		// the field as the layout sets it.
		String UserNameStr = (String) SharedPreferencesUtil.getParam(this, "", "LoginName", "");
		if(!UserNameStr.isEmpty()){
			et_id.setText(UserNameStr);
		}
		et_pw = (EditText) findViewById(R.id.et_pw);
		ll_regedit = (LinearLayout) findViewById(R.id.ll_regedit);
		ll_regedit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Login.this, RegHome.class);
				startActivity(intent);
			}
		});
		bt_next = (Button) findViewById(R.id.bt_next);
		bt_next.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Both fields must be non-empty, otherwise a toast is shown and no request is
				// sent.
				if (et_id.getText().toString().isEmpty() || et_pw.getText().toString().isEmpty()) {
					ToastUtils.s(Login.this, "账号或密码为空!");
					return;
				} else {
					showLoadingDialog(Login.this, "正在登录...", true);
					LoginUser();
				}
			}
		});
	}

	/**
	 * While a dialog is stored, further calls do nothing, even if that dialog was cancelled with
	 * back and closeLoadingDialog has not run yet.
	 */
	public static void showLoadingDialog(Context context, String message, boolean isCancelable) {
		if (processDia == null) {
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
	 * Cancels the dialog if it is still showing and clears the field so the next login attempt
	 * gets a new dialog.
	 */
	public static void closeLoadingDialog() {
		if (processDia != null) {
			if (processDia.isShowing()) {
				processDia.cancel();
			}
			processDia = null;
		}
	}

	/**
	 * The sign is md5 of user name, then password, then Uri.CheckCode; for example, user a with
	 * password b is hashed as "ab" followed by the check code.
	 */
	private void LoginUser() {

		OkHttpClient mOkHttpClient = new OkHttpClient();
		// sign is the md5 of user name and password followed by the shared check code
		RequestBody formBody = new FormBody.Builder()
				.add("username", et_id.getText().toString())
				.add("pwd", et_pw.getText().toString())
				.add("sign", PublicMethod.md5(et_id.getText().toString() + et_pw.getText().toString() + Uri.CheckCode))
				.build();
		Request request = new Request.Builder()
				.url(Uri.LoginUser).post(formBody)
				.build();
		Log.e("11111", formBody.toString());
		Call call = mOkHttpClient.newCall(request);
		// Callbacks run off the UI thread, so the spinner is closed there but toasts and
		// navigation go through runOnUiThread.
		call.enqueue(new Callback() {

			@Override
			public void onFailure(Call call, IOException e) {
				closeLoadingDialog();
				runOnUiThread(new Runnable() {
					public void run() {
						ToastUtils.s(Login.this, "登录失败");
					}
				});
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				// The whole body is read on the worker thread; an OkHttp body can only be consumed
				// once.
				final String str = response.body().string();
				closeLoadingDialog();
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						try {
							JSONObject myJsonObject = new JSONObject(str);
							// Only code 200 counts as success. Unlike the recovery screens there
							// is no 401 branch, so every other code shows the info toast.
							if (myJsonObject.getInt("code") == 200) {
								JSONObject mydata = myJsonObject.getJSONObject("data");
								// On success the token travels in the top-level info field, not
								// inside data.
								String Token = myJsonObject.getString("info");
								String U_ID = mydata.getString("U_ID");
								String UserName = mydata.getString("UserName");
								String RealName = mydata.getString("RealName");
								String Mobile = mydata.getString("Mobile");
								String HeadImg = mydata.getString("HeadImg");

								// All reads above come before any write, so a missing key in data
								// throws before anything is saved, and the catch shows the failure
								// toast.
								SharedPreferencesUtil.setParam(Login.this, "", "Token", Token);
								SharedPreferencesUtil.setParam(Login.this, "", "U_ID", U_ID);
								SharedPreferencesUtil.setParam(Login.this, "", "UserName", UserName);
								SharedPreferencesUtil.setParam(Login.this, "", "RealName", RealName);
								SharedPreferencesUtil.setParam(Login.this, "", "Mobile", Mobile);
								SharedPreferencesUtil.setParam(Login.this, "", "HeadImg", HeadImg);
								// Saves the name as typed, which may differ from the server's
								// UserName, and this is what prefills the field next time.
								SharedPreferencesUtil.setParam(Login.this, "", "LoginName", et_id.getText().toString());
								Intent intent = new Intent(Login.this, MainActivity.class);
								startActivity(intent);
								finish();
							} else {
								ToastUtils.s(Login.this, myJsonObject.getString("info"));
							}

						} catch (JSONException e) {
							// Reached when the body is not JSON or a required key is missing.
							ToastUtils.s(Login.this, "登录失败");
						}
					}
				});
			}
		});
	}
}
