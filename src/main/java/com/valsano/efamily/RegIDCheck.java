/*
 * Second registration step: photographs both sides of the ID card through a scanner activity and
 * checks the front with an OCR service against the number typed on the previous screen. It then
 * uploads both images and submits the resulting image URLs with the user's uid and token. State
 * passes through instance fields: IdNo comes from the intent, Token and Uid from shared
 * preferences, PImgPath and OImgPath from scan results, and PImgUrl and OImgUrl from the uploads.
 * Next runs the strict chain LoadPImgUrl, LoadOImgUrl, checkUserCard, each started from the
 * previous success callback, with one loading dialog spanning the chain.
 */
package com.valsano.efamily;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.valsano.efamily.Util.PublicMethod;
import com.valsano.efamily.Util.SharedPreferencesUtil;
import com.valsano.efamily.Util.ToastUtils;
import com.valsano.efamily.Util.Uri;
import com.megvii.idcardlib.IDCardScanActivity;
import com.megvii.idcardquality.IDCardQualityLicenseManager;
import com.megvii.licensemanager.Manager;
import com.megvii.livenesslib.util.ConUtil;

import java.io.File;
import java.io.IOException;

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

public class RegIDCheck extends Activity {
    /**
     * Request code for the camera permission prompt, matched again in onRequestPermissionsResult.
     */
    public static final int REQ_CAMERA_CODE = 10;
    /**
     * Request code for the scanner activity, matched again in onActivityResult.
     */
    private static final int INTO_IDCARDSCAN_PAGE = 100;
    /**
     * Static, so one dialog is shared by every call in this class; the helpers below replace and
     * clear it.
     */
    private static ProgressDialog processDia = null;
    /**
     * Content type sent with every image part, both to the OCR endpoint and to the image upload
     * endpoint.
     */
    private static final MediaType MEDIA_TYPE_JPG = MediaType.parse("image/jpg");
    private LinearLayout ll_back;
    private ImageView iv_positive, iv_side;
    private Button bt_next;
    /**
     * An empty string means "not set yet". Next tests the two paths for emptiness, and LoadOImgUrl
     * tests the two URLs the same way.
     */
    private String IdNo = "", Name = "", PImgPath = "", OImgPath = "", PImgUrl = "", OImgUrl = "", Token = "", Uid = "";
    /**
     * Remembers the side last tapped (0 front, 1 back) so the permission callback, which arrives
     * later, can open the scanner for that side.
     */
    int mSide = 0;
    /**
     * Address of the OCR endpoint used by Check, built through Uri.server.
     */
    String checkuri = Uri.server("https://api.faceid.com/faceid/v1/ocridcard");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.regcheck);
        init();
        // The license fetch starts at creation so it can run while the user is still choosing
        // which card side to scan.
        network();

        Intent intent = getIntent();
        if (intent != null) {
            IdNo = intent.getStringExtra("IdNo");
        }
        Token = (String) SharedPreferencesUtil.getParam(RegIDCheck.this, "", "token", "");
        Uid = (String) SharedPreferencesUtil.getParam(RegIDCheck.this, "","uid", "");
        // Leaves the screen when the ID number, token or uid is empty, since every later request
        // needs all three.
        if (IdNo.isEmpty() || Token.isEmpty() || Uid.isEmpty()) {
            finish();
        }
    }

    private void init() {
        ll_back = (LinearLayout) findViewById(R.id.ll_back);
        ll_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        iv_positive = (ImageView) findViewById(R.id.iv_positive);
        iv_positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Side 0 is the front; the value travels to the scanner and comes back in its
                // result.
                requestCameraPerm(0);
            }
        });
        iv_side = (ImageView) findViewById(R.id.iv_side);
        iv_side.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Side 1 is the back of the card.
                requestCameraPerm(1);
            }
        });
        bt_next = (Button) findViewById(R.id.bt_next);
        bt_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // PImgPath is non-empty only after Check has accepted the front, so Next stays
                // blocked until the front is verified and the back has been scanned.
                if (!PImgPath.isEmpty() && !OImgPath.isEmpty()) {
                    // False blocks touch-outside dismissal, but the back key can still cancel the
                    // dialog while the uploads continue.
                    showLoadingDialog(RegIDCheck.this, "正在上传...", false);
                    LoadPImgUrl();
                } else {
                    ToastUtils.s(RegIDCheck.this, "请上传身份证正反面");
                }
            }
        });
    }

    // Fetches the ID card scanner license in the background
    private void network() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Manager manager = new Manager(RegIDCheck.this);
                IDCardQualityLicenseManager idCardLicenseManager = new IDCardQualityLicenseManager(RegIDCheck.this);
                manager.registerLicenseManager(idCardLicenseManager);
                String uuid = ConUtil.getUUIDString(RegIDCheck.this);
                // Runs on this separate thread because it goes to the network. The result is only
                // logged: a cachedLicense value above 0 is logged as success, and nothing in this
                // class waits on it before opening the scanner.
                manager.takeLicenseFromNetwork(uuid);
                String contextStr = manager.getContext(uuid);
                Log.w("ceshi", "contextStr====" + contextStr);
                Log.w("ceshi", "idCardLicenseManager.checkCachedLicense()===" + idCardLicenseManager.checkCachedLicense());
                if (idCardLicenseManager.checkCachedLicense() > 0) {
                    Log.e("111", "联网成功");
                } else {
                    Log.e("111", "联网失败");
                }
            }
        }).start();
    }

    /**
     * On API 23 and above the camera permission is requested at runtime and the scanner opens from
     * the callback once it is granted. Below 23 the scanner opens directly.
     */
    private void requestCameraPerm(int side) {
        mSide = side;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int hasCameraPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
            if (hasCameraPermission != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQ_CAMERA_CODE);
            } else {
                enterNextPage(side);
            }
        } else {
            enterNextPage(side);
        }
    }

    private void enterNextPage(int side) {
        Intent intent = new Intent(RegIDCheck.this, IDCardScanActivity.class);
        intent.putExtra("side", side);
        // Asks the scanner for its non-vertical capture mode.
        intent.putExtra("isvertical", false);
        startActivityForResult(intent, INTO_IDCARDSCAN_PAGE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQ_CAMERA_CODE) {
            // An empty grantResults array, which Android delivers when the prompt is interrupted,
            // is treated as a denial.
            if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                ToastUtils.s(RegIDCheck.this, "获取相机权限失败");
            } else {
                enterNextPage(mSide);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed scans are ignored, which leaves the previous preview and path in
        // place.
        if (requestCode == INTO_IDCARDSCAN_PAGE && resultCode == Activity.RESULT_OK) {
            int side = data.getIntExtra("side", 0);
            byte[] imageBytes = data.getByteArrayExtra("idcardImg");
            Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
            // For the front, PImgPath is cleared first, so a new front scan must pass Check again
            // before Next works; the saved JPG file is handed to Check. For the back, the saved
            // file path is accepted without any check.
            if (side == 0) {
                PImgPath = "";
                iv_positive.setImageBitmap(bitmap);
                Check(ConUtil.saveJPGFile(RegIDCheck.this, imageBytes, "id_positive"));
            } else {
                OImgPath = ConUtil.saveJPGFile(RegIDCheck.this, imageBytes, "id_opposite");
                iv_side.setImageBitmap(bitmap);
            }
        }
    }

    // Runs OCR on the front side and compares the card number with the one entered at registration;
    // only a front that passes becomes PImgPath
    private void Check(final String path) {
        // Multipart form with the API key and secret, legality set to "1", and the saved front
        // image as a JPG part.
        File image_best = new File(path);
        OkHttpClient mOkHttpClient = new OkHttpClient();
        MultipartBody.Builder multipartBodyBuilder = new MultipartBody.Builder();
        multipartBodyBuilder.setType(MultipartBody.FORM);
        multipartBodyBuilder.addFormDataPart("api_key", "YOUR_API_KEY");
        multipartBodyBuilder.addFormDataPart("api_secret", "YOUR_API_SECRET");
        multipartBodyBuilder.addFormDataPart("legality", "1");
        multipartBodyBuilder.addFormDataPart("image", image_best.getName(), RequestBody.create(MEDIA_TYPE_JPG, image_best));
        RequestBody requestBody = multipartBodyBuilder.build();
        Request.Builder RequestBuilder = new Request.Builder();
        RequestBuilder.url(checkuri);
        RequestBuilder.post(requestBody);
        Request request = RequestBuilder.build();
        Call call = mOkHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // On a network failure the front preview is reset; PImgPath stays empty from
                // onActivityResult, so Next remains blocked.
                RegIDCheck.closeLoadingDialog();
                RegIDCheck.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.e("222222", "识别失败");
                        ToastUtils.s(RegIDCheck.this, "身份证检测失败，请重试");
                        iv_positive.setImageResource(R.mipmap.id_1);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String responseText = response.body().string();
                closeLoadingDialog();
                RegIDCheck.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject resjson = new JSONObject(responseText);
                            // Worked example: an "ID Photo" score of 0.95 passes; a score of
                            // exactly 0.8, or 0.6, fails with the scan-the-original toast and
                            // resets both previews.
                            double Prob = resjson.getJSONObject("legality").getDouble("ID Photo");
                            if (Prob > 0.8) {
                                if (resjson.has("id_card_number")) {
                                    String IdN = resjson.getString("id_card_number");
                                    // On a mismatch both paths are cleared, so both sides must be
                                    // scanned again before Next will proceed.
                                    if (!IdN.equals(IdNo)) {
                                        ToastUtils.s(RegIDCheck.this, "请确保身份证号和注册时填写身份证号一致");
                                        PImgPath = "";
                                        OImgPath = "";
                                        iv_positive.setImageResource(R.mipmap.id_1);
                                        iv_side.setImageResource(R.mipmap.id_2);
                                    } else {
                                        // The OCR name is kept for RegBindPhone; the path is
                                        // accepted only on this branch.
                                        Name = resjson.getString("name");
                                        PImgPath = path;
                                    }
                                } else {
                                    ToastUtils.s(RegIDCheck.this, "身份证检测失败，请重试");
                                }
                            } else {
                                ToastUtils.s(RegIDCheck.this, "请扫描身份证原件");
                                iv_positive.setImageResource(R.mipmap.id_1);
                                iv_side.setImageResource(R.mipmap.id_2);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            ToastUtils.s(RegIDCheck.this, "身份证检测失败，请重试");
                            iv_positive.setImageResource(R.mipmap.id_1);
                        }
                    }
                });
            }
        });
    }

    /**
     * Unlike RegHome's version, this one also replaces a held dialog that is no longer showing,
     * for example after the back key cancelled it. A new message therefore appears whenever none
     * is visible.
     */
    public static void showLoadingDialog(Context content, String tip, boolean cancel) {
        if (processDia == null || !processDia.isShowing()) {
            processDia = new ProgressDialog(content);
            processDia.requestWindowFeature(Window.FEATURE_NO_TITLE);
            processDia.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            processDia.setCanceledOnTouchOutside(cancel);
            processDia.setCancelable(true);
            processDia.setIndeterminate(true);
            processDia.setMessage(tip);
            processDia.show();
        }
    }

    /**
     * Drops the reference even if the dialog was already cancelled, so the next show builds a new
     * one.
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
     * First link of the upload chain. The sign hashes Token followed by Uri.CheckCode: for token
     * "t1" the hashed string is "t1" plus the check code. The dialog stays open on success and is
     * closed on every failure branch.
     */
    private void LoadPImgUrl() {
        File img = new File(PImgPath);
        OkHttpClient mOkHttpClient = new OkHttpClient();
        MultipartBody.Builder multipartBodyBuilder = new MultipartBody.Builder();
        multipartBodyBuilder.setType(MultipartBody.FORM);
        multipartBodyBuilder.addFormDataPart("sign", PublicMethod.md5(Token+ Uri.CheckCode));
        multipartBodyBuilder.addFormDataPart("token", Token);
        multipartBodyBuilder.addFormDataPart("image", img.getName(), RequestBody.create(MEDIA_TYPE_JPG, img));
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
                RegIDCheck.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtils.s(getApplicationContext(), "上传身份证失败");
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String responseText = response.body().string();
                Log.e("wangshu", responseText);
                RegIDCheck.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject myJsonObject = new JSONObject(responseText);
                            if(myJsonObject.getInt("code")==200){
                                // The data field is the stored image URL. It must be saved before
                                // LoadOImgUrl runs, because checkUserCard reads it.
                                PImgUrl = myJsonObject.getString("data");
                                LoadOImgUrl();
                            }else{
                                closeLoadingDialog();
                                ToastUtils.s(getApplicationContext(), "上传身份证失败");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            closeLoadingDialog();
                            ToastUtils.s(getApplicationContext(), "上传身份证失败");
                        }
                    }
                });
            }
        });
    }

    /**
     * Second link of the chain, with the same form as LoadPImgUrl but using the back image at
     * OImgPath.
     */
    private void LoadOImgUrl() {
        File img = new File(OImgPath);
        OkHttpClient mOkHttpClient = new OkHttpClient();
        MultipartBody.Builder multipartBodyBuilder = new MultipartBody.Builder();
        multipartBodyBuilder.setType(MultipartBody.FORM);
        multipartBodyBuilder.addFormDataPart("sign", PublicMethod.md5(Token+ Uri.CheckCode));
        multipartBodyBuilder.addFormDataPart("token", Token);
        multipartBodyBuilder.addFormDataPart("image", img.getName(), RequestBody.create(MEDIA_TYPE_JPG, img));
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
                RegIDCheck.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtils.s(getApplicationContext(), "上传身份证失败");
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String responseText = response.body().string();
                Log.e("wangshu", responseText);
                RegIDCheck.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject myJsonObject = new JSONObject(responseText);
                            if(myJsonObject.getInt("code")==200){
                                OImgUrl = myJsonObject.getString("data");
                                // Both URLs must be non-empty before the final submission; an
                                // empty data string from either upload ends the chain here.
                                if(!PImgUrl.isEmpty()&&!OImgUrl.isEmpty()){
                                    checkUserCard();
                                }else{
                                    closeLoadingDialog();
                                    ToastUtils.s(getApplicationContext(), "上传身份证失败");
                                }
                            }else{
                                closeLoadingDialog();
                                ToastUtils.s(getApplicationContext(), "上传身份证失败");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            closeLoadingDialog();
                            ToastUtils.s(getApplicationContext(), "上传身份证失败");
                        }
                    }
                });
            }
        });
    }

    /**
     * Final link of the chain. The sign hashes IdNo, PImgUrl, OImgUrl, Uid and Token joined in
     * that order, followed by Uri.CheckCode.
     */
    private void checkUserCard() {
        OkHttpClient mOkHttpClient = new OkHttpClient();
        RequestBody formBody = new FormBody.Builder()
                .add("username", IdNo)
                .add("cardPositive", PImgUrl)
                .add("cardBack", OImgUrl)
                .add("uid", Uid)
                .add("token", Token)
                .add("sign", PublicMethod.md5(IdNo+PImgUrl+OImgUrl+Uid+Token+ Uri.CheckCode))
                .build();
        final Request request = new Request.Builder()
                .url(Uri.CheckUserCard)
                .post(formBody)
                .build();
        Log.e("11111", formBody.toString());
        Call call = mOkHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                closeLoadingDialog();
                RegIDCheck.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtils.s(RegIDCheck.this, "提交失败");
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String responseText = response.body().string();
                Log.e("wangshu", responseText);
                // Closing the dialog here ends the spinner that has spanned the whole upload chain
                // since Next was pressed.
                closeLoadingDialog();
                RegIDCheck.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject myJsonObject = new JSONObject(responseText);
                            if (myJsonObject.getInt("code") == 200) {
                                Intent intent = new Intent(RegIDCheck.this, RegBindPhone.class);
                                intent.putExtra("IdNo", IdNo);
                                intent.putExtra("Name", Name);
                                startActivity(intent);
                                // Finishing removes this screen, so pressing back on RegBindPhone
                                // does not return to the card scan.
                                finish();
                            } else {
                                // On a non-200 code all fields are kept, so pressing Next again
                                // uploads both images anew and resubmits.
                                ToastUtils.s(RegIDCheck.this, myJsonObject.getString("info"));
                            }
                        } catch (JSONException e) {
                            ToastUtils.s(RegIDCheck.this, "提交失败");
                        }
                    }
                });
            }
        });
    }
}
