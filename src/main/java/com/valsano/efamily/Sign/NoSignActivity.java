/*
 * Lets the user photograph or pick one declaration image, upload it, and file it as a contract
 * status for a bound account. The "from" intent extra sets the titles, the template link and the
 * status code. The camera entry opens a chooser that starts the image picker for request 100, and
 * onActivityResult stores the result in selImageList and shows a thumbnail. Tapping the thumbnail
 * opens a preview (request 101) where it can be deleted. Submitting uploads the image as
 * multipart, then toCimmit posts a form carrying the returned URL. The requests share the token,
 * status, urls and the progress dialog.
 */
package com.valsano.efamily.Sign;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.valsano.efamily.AppContext;
import com.valsano.efamily.Login;
import com.valsano.efamily.R;
import com.valsano.efamily.Sign.custom.GlideRoundTransform;
import com.valsano.efamily.Sign.custom.SelectDialog;
import com.valsano.efamily.Sign.entity.Base;
import com.valsano.efamily.Sign.entity.BindAccountBean;
import com.valsano.efamily.Sign.entity.ImageBean;
import com.valsano.efamily.Util.GlideImageLoader;
import com.valsano.efamily.Util.PublicMethod;
import com.valsano.efamily.Util.SharedPreferencesUtil;
import com.valsano.efamily.Util.StringUtil;
import com.valsano.efamily.Util.ToastUtils;
import com.valsano.efamily.Util.Uri;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.lzy.imagepicker.ImagePicker;
import com.lzy.imagepicker.bean.ImageItem;
import com.lzy.imagepicker.ui.ImageGridActivity;
import com.lzy.imagepicker.ui.ImagePreviewDelActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * describe 未签合同 / 合同遗失声明
 */
public class NoSignActivity extends Activity implements View.OnClickListener {
    /**
     * With the value 1, take_pic sets the picker limit to 1 minus the selected count: 1 while
     * nothing is chosen, 0 once a photo is held.
     */
    public static int maxImgCount = 1;//允许选择图片最大数
    /**
     * Holds the last list returned by the picker or the preview; onActivityResult reassigns it
     * each time.
     */
    private ArrayList<ImageItem> images = new ArrayList<>();
    /**
     * The chosen photo. Only index 0 is shown, previewed and uploaded.
     */
    private ArrayList<ImageItem> selImageList = new ArrayList<>();
    private LinearLayout ll_camera;
    private RelativeLayout rl_pic;
    private TextView tv;
    private TextView tv_desc;
    private TextView tv_how;
    /**
     * how and how_url are set per "from" value in initView and passed on to the template screen.
     */
    private String how = "";
    private String how_url = "";
    private ImageView iv_photo;

    private AppContext appContext;
    private String token = "";
    /**
     * Read from the "model" extra; its fields fill the submit form and its sign hash, so toCimmit
     * needs it present.
     */
    private BindAccountBean.BindAccountModel bindAccountModel;
    private String status = "";
    /**
     * Uploaded images as ImageBean entries; Gson turns the list into the JSON sent as the att
     * field.
     */
    private List<ImageBean> urls = new ArrayList<>();
    private RequestManager glideRequest;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_sign);
        // The activity is handed to appContext, whose closeAll() is called after a successful
        // submit.
        appContext = (AppContext) getApplication();
        appContext.addActivity(this);
        // The picker is a process-wide singleton, so its settings are applied here before take_pic
        // adjusts the select limit.
        initImagePicker();
        initView();
    }

    private void initView() {
        glideRequest = Glide.with(this);

        findViewById(R.id.ll_top_back).setOnClickListener(this);
        tv = (TextView) findViewById(R.id.tv_top_text);
        tv_desc = (TextView) findViewById(R.id.tv_desc);
        tv_how = (TextView) findViewById(R.id.tv_how);
        // Token comes from SharedPreferences under "Token", defaulting to an empty string. It is
        // sent with both requests and hashed into both sign values.
        token = (String) SharedPreferencesUtil.getParam(this, "", "Token", "");
        bindAccountModel = (BindAccountBean.BindAccountModel) getIntent().getSerializableExtra("model");
        String from = getIntent().getStringExtra("from");
        if (from.equals("no_sign")) {
            // status is "2" for no_sign, "3" for sign_miss and "1" for remove_sign (the signing
            // application). It is sent as contractStatus and is part of the signature. For any
            // other "from" value, status, how and how_url stay empty.
            status = "2";
            tv.setText("未签合同声明");
            tv_desc.setText("上传未签合同声明");
            tv_how.setText("如何写未签合同声明？");
            how = "未签合同声明模板";
            how_url = Uri.No_Sign__Url;
        } else if (from.equals("sign_miss")) {
            status = "3";
            tv.setText("合同遗失声明");
            tv_desc.setText("上传合同遗失声明");
            tv_how.setText("如何写合同遗失声明？");
            how = "合同遗失声明模板";
            how_url = Uri.Sign_Miss_Url;
        } else if (from.equals("remove_sign")) {
            status = "1";
            tv.setText("解除合同承诺函");
            tv_desc.setText("上传解除合同承诺函");
            tv_how.setText("如何写解除合同承诺函？");
            how = "解除合同承诺函模板";
            how_url = Uri.Remove_Sign_Url;
        }
        // ll_camera (the add-photo entry) and rl_pic (the thumbnail with its delete button) are
        // shown alternately, depending on whether a photo is selected.
        ll_camera = (LinearLayout) findViewById(R.id.ll_camera);
        ll_camera.setOnClickListener(this);
        tv_how.setOnClickListener(this);
        iv_photo = (ImageView) findViewById(R.id.iv_photo);
        iv_photo.setOnClickListener(this);
        findViewById(R.id.iv_del).setOnClickListener(this);
        rl_pic = (RelativeLayout) findViewById(R.id.rl_pic);
        findViewById(R.id.tv_cimmit).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_camera:
                take_pic();
                break;
            case R.id.ll_top_back:
                finish();
                break;
            case R.id.tv_how:
                // Opens the template screen with the title and link chosen in initView for this
                // "from" value.
                Intent intent = new Intent(this, SignModelActivity.class);
                intent.putExtra("how", how);
                intent.putExtra("how_url", how_url);
                startActivity(intent);
                break;
            case R.id.iv_photo:
                // The preview gets the whole list at position 0 and answers on request 101 with
                // the list that is left, which onActivityResult applies.
                Intent intentPreview = new Intent(this, ImagePreviewDelActivity.class);
                intentPreview.putExtra("extra_image_items", selImageList);
                intentPreview.putExtra("selected_image_position", 0);
                intentPreview.putExtra("extra_from_items", true);
                startActivityForResult(intentPreview, 101);
                break;
            case R.id.iv_del:
                // Drops the single photo and swaps the thumbnail back for the add-photo entry.
                selImageList.remove(0);
                ll_camera.setVisibility(View.VISIBLE);
                rl_pic.setVisibility(View.GONE);
                break;
            case R.id.tv_cimmit:
                // Submitting takes two chained requests: the image upload, then toCimmit from the
                // upload callback. The dialog is dismissed once either request fails or the submit
                // succeeds; a 401 on the upload closes the screen with it.
                if (selImageList.size() > 0) {
                    // The dialog is kept in a field so that the callbacks of both requests can
                    // dismiss it.
                    dialog = new ProgressDialog(this);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    dialog.setMessage("正在提交...");
                    dialog.show();
                    // Cleared first, so a repeated submit sends only this photo, not an earlier one.
                    urls.clear();
                    UploadImg(selImageList.get(0).path);
                } else {
                    // The hint is built from tv_desc, e.g. 请上传未签合同声明照片 on the no_sign screen.
                    ToastUtils.s(this, "请" + tv_desc.getText().toString().trim() + "照片");
                }
                break;
        }
    }

    OkHttpClient mOkHttpClient;
    ProgressDialog dialog;

    private void UploadImg(String image) {
        // A new client for each upload, with 100-second connect, read and write timeouts to allow
        // for a large image body.
        mOkHttpClient = new OkHttpClient.Builder()
                .connectTimeout(100, TimeUnit.SECONDS)
                .readTimeout(100, TimeUnit.SECONDS)
                .writeTimeout(100, TimeUnit.SECONDS)
                .build();
        MultipartBody.Builder multipartBodyBuilder = new MultipartBody.Builder();
        multipartBodyBuilder.setType(MultipartBody.FORM);

        // The upload sign is the MD5 of the token followed directly by Uri.CheckCode.
        multipartBodyBuilder.addFormDataPart("sign", PublicMethod.md5(token + Uri.CheckCode));
        multipartBodyBuilder.addFormDataPart("token", token);
        File file = new File(image);
        // compressBitmap is given the source path and the same File before that file is attached
        // below.
        StringUtil.compressBitmap(image, file);
        // The file goes in the part named "image", under its own file name, with the media type
        // taken from UpLoadContractActivity.MEDIA_TYPE_PNG.
        multipartBodyBuilder.addFormDataPart("image", file.getName(),
                RequestBody.create(UpLoadContractActivity.MEDIA_TYPE_PNG, file));
        RequestBody requestBody = multipartBodyBuilder.build();
        Request request = new Request.Builder()
                .url(Uri.PostFiles)//地址
                .post(requestBody)
                .build();

        // enqueue runs the callbacks on an OkHttp background thread, which is why UI work below
        // goes through runOnUiThread.
        final Call call = mOkHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure on the upload only closes the dialog; no toast is shown.
                Log.e("wangshu", "失败");
                if (dialog != null) {
                    dialog.dismiss();
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // string() reads the whole body, and it can be read only once.
                String str = response.body().string();
                Log.e("wangshu", str);
                // A refused upload or a reply that is not JSON: the dialog closes, the user may
                // submit again.
                Runnable uploadFailed = new Runnable() {
                    @Override
                    public void run() {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        Toast.makeText(getApplicationContext(), "上传失败", Toast.LENGTH_SHORT).show();
                    }
                };
                try {
                    JSONObject myJsonObject = new JSONObject(str);
                    // On code 200, "data" holds the URL of the stored file. getInt and getString
                    // throw JSONException when a key is missing, which also ends in uploadFailed.
                    if (myJsonObject.getInt("code") == 200) {
                        String url = myJsonObject.getString("data");
                        Gson gson = new Gson();
                        ImageBean ib = new ImageBean();
                        // AttName is the screen title, e.g. 合同遗失声明 for sign_miss.
                        ib.AttName = tv.getText().toString().trim();
                        ib.AttUrl = url;
                        urls.add(ib);
                        // After urls.clear() in onClick this is a JSON array with a single element
                        // describing the one upload.
                        String jsonstr = gson.toJson(urls);
                        // Still on the background thread; toCimmit only builds and enqueues the
                        // second request, so no UI is touched here.
                        toCimmit(jsonstr);
                    } else if (myJsonObject.getInt("code") == 401) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(), "登录失效，请重新登录", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(NoSignActivity.this, Login.class);
                                startActivity(intent);
                                finish();
                            }
                        });
                    } else {
                        runOnUiThread(uploadFailed);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    runOnUiThread(uploadFailed);
                }
            }
        });
    }

    //未签合同上传，或者合同遗失上传
    private void toCimmit(String jsonstr) {
        // Uses a default client, so its timeouts are shorter than the 100 seconds used for the
        // upload.
        OkHttpClient mOkHttpClient = new OkHttpClient();
        // The sign hashes uid, username, bid, bUserName, sysType, status, token and CheckCode,
        // concatenated in that order with no separators; att is not part of it. Changing the field
        // order changes the hash.
        RequestBody formBody = new FormBody.Builder()
                .add("uid", bindAccountModel.U_ID)
                .add("username", bindAccountModel.UserName)
                .add("bid", bindAccountModel.B_ID)
                .add("bUserName", bindAccountModel.B_UserName)
                .add("sysType", bindAccountModel.UserType)
                .add("att", jsonstr)
                .add("contractStatus", status)
                .add("token", token)
                .add("sign", PublicMethod.md5(bindAccountModel.U_ID + bindAccountModel.UserName + bindAccountModel.B_ID + bindAccountModel.B_UserName + bindAccountModel.UserType + status + token + Uri.CheckCode))
                .build();
        Request request = new Request.Builder()
                .url(Uri.ContractFirstNode)//地址
                .post(formBody)
                .build();
        // Logs the form as a query string, leaving out token and sign.
        Log.e("11111", Uri.ContractFirstNode + "?uid=" + bindAccountModel.U_ID + "&username=" + bindAccountModel.UserName + "&bid=" + bindAccountModel.B_ID + "&bUserName=" + bindAccountModel.B_UserName + "&sysType=" + bindAccountModel.UserType + "&att=" + jsonstr + "&contractStatus=" + status);
        Call call = mOkHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure on the submit closes the dialog and shows a toast, back on the
                // UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        ToastUtils.s(NoSignActivity.this, "请求失败");
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Read on the background thread and made final so that the UI Runnable can use it.
                final String str = response.body().string();
                Log.e("wangshu", str);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        Gson gson = new Gson();
                        Base base;
                        try {
                            // Gson yields null for an empty body, so base can be null even without
                            // an exception.
                            base = gson.fromJson(str, Base.class);
                        } catch (JsonSyntaxException e) {
                            base = null; // not JSON, e.g. an error page; empty gives null too
                        }
                        if (base == null) {
                            ToastUtils.s(NoSignActivity.this, "请求失败");
                        } else if (base.getCode() == 200) {
                            ToastUtils.s(NoSignActivity.this, base.getInfo());
                            appContext.closeAll();
                            finish();
                        } else if (base.getCode() == 401) {
                            Toast.makeText(getApplicationContext(), "登录失效，请重新登录", Toast.LENGTH_SHORT).show();
                            Intent intent = new Intent(NoSignActivity.this, Login.class);
                            startActivity(intent);
                            finish();
                        } else {
                            ToastUtils.s(NoSignActivity.this, base.getInfo());
                        }
                    }
                });
            }
        });
    }

    //弹出提示框
    private SelectDialog showDialog(SelectDialog.SelectDialogListener listener, List<String> names) {
        // The local dialog shadows the ProgressDialog field of the same name. show() is skipped
        // while the activity is finishing, but the dialog is still returned.
        SelectDialog dialog = new SelectDialog(this, R.style.transparentFrameWindowStyle,
                listener, names);
        if (!isFinishing()) {
            dialog.show();
        }
        return dialog;
    }

    /**
     * 配置 ImagePicker
     */
    private void initImagePicker() {
        // Settings on this shared instance stay in effect until changed; take_pic later overrides
        // the select limit.
        ImagePicker imagePicker = ImagePicker.getInstance();
        imagePicker.setImageLoader(new GlideImageLoader());   //设置图片加载器
        imagePicker.setShowCamera(true);                      //显示拍照按钮
        imagePicker.setCrop(false);                           //不允许裁剪
        imagePicker.setSelectLimit(maxImgCount);              //选中数量限制
        imagePicker.setOutPutX(1000);//保存文件的宽度。单位像素
        imagePicker.setOutPutY(1000);//保存文件的高度。单位像素
    }

    private void take_pic() {
        List<String> names = new ArrayList<>();
        names.add("拍照");
        names.add("相册选择");
        showDialog(new SelectDialog.SelectDialogListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case 0://拍照
                        // Example: with nothing selected the limit becomes 1 - 0 = 1.
                        ImagePicker.getInstance().setSelectLimit(maxImgCount - selImageList.size());          //改变最大选择张数
                        Intent intent = new Intent(NoSignActivity.this, ImageGridActivity.class);
                        intent.putExtra("TAKE", true); // 是否是直接打开相机
                        startActivityForResult(intent, 100);
                        break;
                    case 1: //打开相册
                        ImagePicker.getInstance().setSelectLimit(maxImgCount - selImageList.size());//改变最大选择张数
                        // Opens the gallery grid without the TAKE extra. The result comes back on
                        // the same request code, 100, as the camera.
                        Intent intent1 = new Intent(NoSignActivity.this, ImageGridActivity.class);
                        startActivityForResult(intent1, 100);
                        break;
                }
            }
        }, names);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_CODE_ITEMS marks a return from the picker (request 100), and RESULT_CODE_BACK a
        // return from the preview (request 101).
        if (resultCode == ImagePicker.RESULT_CODE_ITEMS) { //返回
            if ((data != null) && (requestCode == 100)) {
                images = (ArrayList<ImageItem>) data.getSerializableExtra("extra_result_items");
                if (images != null) {
                    // New items go to the front, so index 0, which is shown and uploaded, is the
                    // latest pick.
                    selImageList.addAll(0, images);
                    ll_camera.setVisibility(View.GONE);
                    rl_pic.setVisibility(View.VISIBLE);
                    // The thumbnail is center-cropped and then rounded with a radius of 10.
                    Glide.with(this)
                            .load(android.net.Uri.fromFile(new File(selImageList.get(0).path)))
                            .transform(new CenterCrop(this), new GlideRoundTransform(this, 10))
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .into(iv_photo);
                }
            }
        } else if (resultCode == ImagePicker.RESULT_CODE_BACK) { //删除按钮
            if ((data != null) && (requestCode == 101)) {
                // The preview returns what is left, which replaces the selection wholesale.
                images = (ArrayList<ImageItem>) data.getSerializableExtra("extra_image_items");
                if (images != null) {
                    selImageList.clear();
                    selImageList.addAll(images);
                    if (selImageList.size()>0){
                        ll_camera.setVisibility(View.GONE);
                        rl_pic.setVisibility(View.VISIBLE);
                        Glide.with(this)
                                .load(android.net.Uri.fromFile(new File(selImageList.get(0).path)))
                                .transform(new CenterCrop(this), new GlideRoundTransform(this, 10))
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .into(iv_photo);
                    }else {
                        ll_camera.setVisibility(View.VISIBLE);
                        rl_pic.setVisibility(View.GONE);
                    }
                }
            }
        }
    }
}
