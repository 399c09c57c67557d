/*
 * First step of password recovery: the user enters an ID card number, which is posted as the user
 * name to look up the bound account. A tap on next shows the spinner, and GetPhone enqueues a
 * signed form post; the callback closes the spinner and switches to the UI thread. On code 200,
 * the uid, mobile and token from data, plus the entered number, go as extras to ForgetCheck, and
 * this screen finishes. A 401 reply sends the user to Login, and other codes show the server's
 * info text.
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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.valsano.efamily.Util.PublicMethod;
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

public class ForgetUser extends Activity {

	private EditText et_id;
	private Button bt_next;
	private LinearLayout ll_back;
	/**
	 * A static dialog shared across instances. Unlike the other screens, showLoadingDialog here
	 * also replaces a stored dialog that is no longer showing.
	 */
	private static ProgressDialog processDia;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.farget_user);
		init();
	}

	private void init() {
		ll_back = (LinearLayout) findViewById(R.id.ll_back);
		// Asks before leaving. The negative button only closes the dialog, and the positive one
		// finishes the activity.
		ll_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AlertDialog dialog = new AlertDialog.Builder(ForgetUser.this).setTitle("提示")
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
								finish();
								dialog.dismiss();
							}
						})
						.create();
				dialog.show();
			}
		});
		et_id = (EditText) findViewById(R.id.et_id);
		bt_next = (Button) findViewById(R.id.bt_next);
		bt_next.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// An empty field stops here with a toast and sends no request; the text is not
				// checked for length or format.
				if (et_id.getText().toString().isEmpty()) {
					ToastUtils.s(getApplicationContext(), "请输入身份证号");
					return;
				} else {
					showLoadingDialog(ForgetUser.this, "获取绑定手机号...", true);
					GetPhone();
				}
			}
		});
	}

	/**
	 * The sign is md5 of the entered number followed by Uri.CheckCode; for example, "123" is
	 * hashed as "123" plus the check code.
	 */
	private void GetPhone() {

		OkHttpClient mOkHttpClient = new OkHttpClient();
		// sign is the md5 of the user name followed by the shared check code
		RequestBody formBody = new FormBody.Builder()
				.add("username", et_id.getText().toString())
				.add("sign", PublicMethod.md5(et_id.getText().toString() + Uri.CheckCode))
				.build();
		Request request = new Request.Builder()
				.url(Uri.GetUserMobile).post(formBody)
				.build();
		Log.e("11111", formBody.toString());
		Call call = mOkHttpClient.newCall(request);
		// Both callbacks run on OkHttp worker threads, so toasts and navigation are posted through
		// runOnUiThread.
		call.enqueue(new Callback() {

			@Override
			public void onFailure(Call call, IOException e) {
				// I/O and network failures close the spinner, then post a generic failure toast.
				closeLoadingDialog();
				runOnUiThread(new Runnable() {
					public void run() {
						ToastUtils.s(getApplicationContext(), "获取失败");
					}
				});
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				// The body is read once on the worker thread and captured as a final string for
				// the UI runnable.
				final String str = response.body().string();
				closeLoadingDialog();
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						try {
							JSONObject myJsonObject = new JSONObject(str);
							// On code 200, data must contain uid, mobile and token. A missing key
							// throws before any navigation and ends in the generic failure toast
							// below.
							if (myJsonObject.getInt("code") == 200) {
								JSONObject mydata = myJsonObject.getJSONObject("data");
								String uid = mydata.getString("uid");
								String mobile = mydata.getString("mobile");
								String token = mydata.getString("token");
								Intent intent = new Intent(ForgetUser.this, ForgetCheck.class);
								intent.putExtra("uid", uid);
								intent.putExtra("mobile", mobile);
								intent.putExtra("token", token);
								// The user name extra is read from the field again instead of
								// being kept from the request, so it matches what was sent unless
								// the field was edited meanwhile.
								intent.putExtra("username", et_id.getText().toString());
								startActivity(intent);
								finish();
							} else if (myJsonObject.getInt("code") == 401) {
								Toast.makeText(getApplicationContext(), "登录失效，请重新登录", Toast.LENGTH_SHORT).show();
								Intent intent = new Intent(ForgetUser.this, Login.class);
								startActivity(intent);
								finish();
							} else {
								// Other codes show the server's info text and keep this screen
								// open.
								ToastUtils.s(getApplicationContext(), myJsonObject.getString("info"));
							}

						} catch (JSONException e) {
							ToastUtils.s(getApplicationContext(), "获取失败");
						}
					}
				});
			}
		});
	}

	public static void showLoadingDialog(Context context, String message, boolean isCancelable) {
		// A new dialog is built when none is stored or the stored one was dismissed, for example
		// with back. A dialog that is still showing is left alone and keeps its message.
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
	 * Resets the field so the next call builds a new dialog.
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
