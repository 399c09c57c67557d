/*
 * Lets the user return an original contract by entering a courier tracking number, typed or
 * scanned, and attaching up to three photos, then sends both to the server. onCreate sets up the
 * shared ImagePicker singleton and wires the views, reads the token, contract id and user name,
 * and then loads the return address to display. On commit, each selected photo is uploaded as its
 * own OkHttp request, and every successful reply hands its URL to handler on the main thread.
 * handler collects the URLs in urls and calls toCimmit once their count matches the selection, and
 * toCimmit posts the tracking number, attachment JSON and an MD5 sign. A server code of 401 in any
 * reply sends the user to Login and closes the screen.
 */
package com.valsano.efamily.Sign;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.valsano.efamily.Login;
import com.valsano.efamily.R;
import com.valsano.efamily.Sign.adapter.MyAdapter;
import com.valsano.efamily.Sign.custom.GridViewForScrollView;
import com.valsano.efamily.Sign.custom.SelectDialog;
import com.valsano.efamily.Sign.entity.AddressesBean;
import com.valsano.efamily.Sign.entity.Base;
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
import okhttp3.FormBody;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click listener, so a single switch in onClick serves the back, scan,
 * camera and commit views.
 */
public class ReturnSignActivity extends Activity implements View.OnClickListener {

    private GridViewForScrollView gridView;
    /**
     * Used both as the picker's overall limit and to refuse the camera row once the selection is
     * full; take_pic lowers the picker limit to the slots still free.
     */
    public static int maxImgCount = 3;
    /**
     * Holds only the last list returned by the picker or the preview screen; onActivityResult
     * copies its items into selImageList.
     */
    private ArrayList<ImageItem> images = new ArrayList<>();
    /**
     * Backs the thumbnail grid and is also the list that gets uploaded; handler compares the
     * number of collected URLs against its size.
     */
    private ArrayList<ImageItem> selImageList = new ArrayList<>();//当前选择的所有图片
    private MyAdapter adapter;

    private TextView tv_address, tv_name, tv_phone;
    private EditText order_no;

    /**
     * contractStatus is fixed at "4" and sent and signed with every submission; title is the
     * screen's title and its attachments' name.
     */
    private String cid = "", username = "", contractStatus = "4";
    protected String title = "退还原合同";
    /**
     * Upload results for the current submission, one ImageBean per uploaded photo, turned into the
     * att JSON by toCimmit.
     */
    private List<ImageBean> urls = new ArrayList<>();

    private String token = "";
    private String sysType = "";

    /**
     * Spinner shown while a submission runs; a new one is created on each commit and dismissed by
     * handler or by an upload failure.
     */
    ProgressDialog dialog;
    /**
     * Replaced for every upload with a client using 100 second timeouts; toCimmit and getData
     * build their own default clients instead.
     */
    OkHttpClient mOkHttpClient;

    /**
     * Address entries returned by getData, refilled on each successful reply.
     */
    private List<AddressesBean.AddressesModel> datas = new ArrayList<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // initView must run before getData, because it loads the username and token that getData
        // puts into its form and its sign.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_return_sign);
        initImagePicker();
        initView();

        getData();
    }

    private void initView() {

        findViewById(R.id.ll_top_back).setOnClickListener(this);
        findViewById(R.id.tv_commit).setOnClickListener(this);
        findViewById(R.id.iv_saomiao).setOnClickListener(this);

        ((TextView) findViewById(R.id.tv_top_text)).setText(title);

        // Token and user name come from shared preferences with empty defaults, while the contract
        // id comes from the launching intent's "c_id" extra.
        token = (String) SharedPreferencesUtil.getParam(this, "", "Token", "");
        Intent intent = getIntent();
        cid = intent.getStringExtra("c_id");
        sysType = intent.getStringExtra("sysType");

        username = (String) SharedPreferencesUtil.getParam(this, "", "UserName", "");

        tv_name = (TextView) findViewById(R.id.tv_name);
        tv_phone = (TextView) findViewById(R.id.tv_phone);
        tv_address = (TextView) findViewById(R.id.tv_address);
        order_no = (EditText) findViewById(R.id.order_no);

        findViewById(R.id.rl_camera).setOnClickListener(this);
        gridView = (GridViewForScrollView) findViewById(R.id.gridview);

        //取消默认选择器
        gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        // The adapter is bound to the same list object that commit uploads, so what the grid shows
        // is what gets sent.
        adapter = new MyAdapter(this, selImageList);
        gridView.setAdapter(adapter);

        // Tapping a thumbnail opens the picker's preview and delete screen at that position;
        // request code 101 routes its reply to the branch in onActivityResult that replaces the
        // whole list.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intentPreview = new Intent(ReturnSignActivity.this, ImagePreviewDelActivity.class);
                intentPreview.putExtra("extra_image_items", selImageList);
                intentPreview.putExtra("selected_image_position", position);
                intentPreview.putExtra("extra_from_items", true);
                startActivityForResult(intentPreview, 101);
            }
        });

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            //返回
            case R.id.ll_top_back:
                finish();
                break;

            //扫码
            case R.id.iv_saomiao:
                // The scanner's reply is recognised in onActivityResult by result code 1, not by
                // this request code 0.
                Intent intent = new Intent(this, MipcaActivityCapture.class);
                startActivityForResult(intent, 0);
                break;

            case R.id.rl_camera:
                // For example, with 2 photos chosen, 2 < 3 opens the picker; with 3 chosen, only
                // the limit toast appears.
                if (selImageList.size() < maxImgCount) {
                    take_pic();
                } else {
                    ToastUtils.s(this, "最多上传" + maxImgCount + "张照片");
                }
                break;

            case R.id.tv_commit:
                // The tracking number is trimmed, so a value of only spaces counts as empty;
                // toCimmit reads the field again later for both the form and the sign.
                String order = order_no.getText().toString().trim();
                if (TextUtils.isEmpty(order)) {
                    ToastUtils.s(this, "请填写物流单号");
                    return;
                }
                dialog = new ProgressDialog(ReturnSignActivity.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setCanceledOnTouchOutside(false);
                dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                dialog.setMessage("正在提交...");
                dialog.show();

                // urls is cleared so handler's count starts from zero; all uploads start at once
                // and finish in any order, so URLs may be collected in a different order from the
                // photos.
                urls.clear();
                if (selImageList.size() > 0) {
                    for (int i = 0; i < selImageList.size(); i++) {
                        UploadImg(selImageList.get(i).path);
                    }
                } else {
                    // With no photos there is nothing to wait for, so the form is posted straight
                    // away with an empty att.
                    toCimmit();
                }

                break;

        }
    }

    /**
     * Uploads one photo as a multipart form with its own sign and token; success feeds handler,
     * and failure closes the dialog.
     */
    private void UploadImg(String image) {

        mOkHttpClient = new OkHttpClient.Builder()
                .connectTimeout(100, TimeUnit.SECONDS)//设置连接超时时间
                .readTimeout(100, TimeUnit.SECONDS)//设置读取超时时间
                .writeTimeout(100, TimeUnit.SECONDS)//设置写入超时时间
                .build();
        MultipartBody.Builder multipartBodyBuilder =
                new MultipartBody.Builder();
        multipartBodyBuilder.setType(MultipartBody.FORM);

        // The upload sign is the MD5 of the token followed by Uri.CheckCode.
        multipartBodyBuilder.addFormDataPart("sign", PublicMethod.md5(token + Uri.CheckCode));
        multipartBodyBuilder.addFormDataPart("token", token);
        File file = new File(image);
        // The file is handed to StringUtil.compressBitmap before it is attached, so the request
        // carries whatever that call leaves at the path; the part is always sent with the PNG
        // media type from UpLoadContractActivity.
        StringUtil.compressBitmap(image, file);
        multipartBodyBuilder.addFormDataPart("image", file.getName(), RequestBody.create(UpLoadContractActivity.MEDIA_TYPE_PNG, file));

        RequestBody requestBody = multipartBodyBuilder.build();
        Request request = new Request.Builder()
                .url(Uri.PostFiles)
                .post(requestBody)
                .build();
        Call call = mOkHttpClient.newCall(request);
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("ReturnSign", "失败");
                // A failed upload only closes the dialog. Its URL never arrives, so the count in
                // handler is not reached and no submission follows.
                if (dialog != null) {
                    dialog.dismiss();
                }

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // This callback runs on OkHttp's background thread, which is why UI work below
                // goes through runOnUiThread or handler.
                String str = response.body().string();
                Log.e("ReturnSign", str);
                try {
                    JSONObject myJsonObject = new JSONObject(str);
                    // On code 200 the uploaded file's URL is in "data"; passing it through a
                    // Message means urls is only changed on the main thread.
                    if (myJsonObject.getInt("code") == 200) {
                        String url = myJsonObject.getString("data");
                        Message msg = Message.obtain();
                        msg.obj = url;
                        handler.sendMessage(msg);
                    } else if (myJsonObject.getInt("code") == 401) {
                        // On 401 the dialog is not dismissed here; the activity finishes and the
                        // user is taken to Login.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(), "登录失效，请重新登录", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(ReturnSignActivity.this, Login.class);
                                startActivity(intent);
                                finish();
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dialog.dismiss();
                                Toast.makeText(getApplicationContext(), "上传失败", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A reply that is not JSON fails the upload as a refused one does.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialog.dismiss();
                            Toast.makeText(getApplicationContext(), "上传失败", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    // 收集上传后的图片地址，全部上传完成后提交
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String u = (String) msg.obj;
            ImageBean ib = new ImageBean();
            // Each attachment is tagged with the contract id and the screen title as its name.
            ib.C_ID = cid;
            ib.AttName = title;
            ib.AttUrl = u;
            urls.add(ib);

            if (urls.size() == selImageList.size()) {
                dialog.dismiss();
                toCimmit();
            }

        }
    };

    /**
     * Posts the return to the contract-node endpoint with contractStatus "4", the tracking number,
     * an empty courier company and the attachments.
     */
    private void toCimmit() {

        String jsonstr = "";
        // att is a Gson JSON array of the collected ImageBean objects, or an empty string when no
        // photos were uploaded.
        if (urls.size() > 0) {
            Gson gson = new Gson();
            jsonstr = gson.toJson(urls);
        }

        OkHttpClient mOkHttpClient = new OkHttpClient();
        RequestBody formBody = new FormBody.Builder()
                .add("cid", cid)
                .add("username", username)
                .add("contractStatus", contractStatus)
                .add("expressNo", order_no.getText().toString().trim())
                .add("expressCompany", "")
                .add("att", jsonstr)
                .add("token", token)
                .add("sign", PublicMethod.md5(cid + username + contractStatus + order_no.getText().toString().trim() + token + Uri.CheckCode))
                .build();
        Request request = new Request.Builder().url(Uri.ContractNode)
                .post(formBody)
                .build();

        // Logs the request as a query string for debugging only; the request itself is sent as a
        // POST form.
        Log.e("11111", Uri.ContractNode + "?cid=" + cid + "&username=" + username + "&contractStatus=" + contractStatus + "&expressNo=" + order_no.getText().toString().trim() + "&expressCompany=&att=" + jsonstr);

        Call call = mOkHttpClient.newCall(request);
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtils.s(ReturnSignActivity.this, "请求失败");
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String str = response.body().string();
                Log.e("ReturnSign", str);

                // The body is read on the background thread and parsed on the UI thread, so toasts
                // and finish run where they are allowed.
                ReturnSignActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Gson gson = new Gson();
                        Base base;
                        try {
                            base = gson.fromJson(str, Base.class);
                        } catch (JsonSyntaxException e) {
                            base = null; // not JSON, e.g. an error page; empty gives null too
                        }
                        if (base == null) {
                            ToastUtils.s(ReturnSignActivity.this, "请求失败");
                        } else if (base.getCode() == 200) {
                            ToastUtils.s(ReturnSignActivity.this, base.getInfo());
                            finish();
                        } else if (base.getCode() == 401) {
                            Toast.makeText(getApplicationContext(), "登录失效，请重新登录", Toast.LENGTH_SHORT).show();
                            Intent intent = new Intent(ReturnSignActivity.this, Login.class);
                            startActivity(intent);
                            finish();
                        } else {
                            // Any other code shows the server's info message and leaves the screen
                            // open, so the user can submit again.
                            ToastUtils.s(ReturnSignActivity.this, base.getInfo());
                        }

                    }
                });
            }
        });
    }

    /**
     * Loads the return address as a data-item group with a fixed id; its sign is the MD5 of that
     * id, username, token and Uri.CheckCode.
     */
    private void getData() {

        OkHttpClient mOkHttpClient = new OkHttpClient();
        RequestBody formBody = new FormBody.Builder()
                .add("data", "1001006")
                .add("username", username)
                .add("token", token)
                .add("sign", PublicMethod.md5("1001006" + username + token + Uri.CheckCode))
                .build();
        Request request = new Request.Builder().url(Uri.GetDataItem)
                .post(formBody)
                .build();
        Call call = mOkHttpClient.newCall(request);
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                ReturnSignActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtils.s(ReturnSignActivity.this, "请求失败");
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String str = response.body().string();
                Log.e("ReturnSign", str);

                ReturnSignActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            JSONObject myJsonObject = new JSONObject(str);
                            // The code is read first with JSONObject, and only a 200 body is
                            // parsed into AddressesBean with Gson.
                            if (myJsonObject.getInt("code") == 200) {
                                Gson gson = new Gson();
                                AddressesBean base = gson.fromJson(str, AddressesBean.class);
                                if (base.getCode() == 200) {
                                    datas.clear();
                                    datas.addAll(base.data);

                                    // Each entry is matched by its text label to the name, phone
                                    // or address view; other labels are ignored, and if a label
                                    // repeats, the last one shown wins.
                                    for (int i = 0; i < datas.size(); i++) {

                                        if (datas.get(i).text.equals("收件人")) {
                                            tv_name.setText(datas.get(i).value);
                                        } else if (datas.get(i).text.equals("电话")) {
                                            tv_phone.setText(datas.get(i).value);
                                        } else if (datas.get(i).text.equals("地址")) {
                                            tv_address.setText(datas.get(i).value);
                                        }

                                    }

                                } else if (base.getCode() == 401) {
                                    Toast.makeText(getApplicationContext(), "登录失效，请重新登录", Toast.LENGTH_SHORT).show();
                                    Intent intent = new Intent(ReturnSignActivity.this, Login.class);
                                    startActivity(intent);
                                    finish();
                                } else {
                                    ToastUtils.s(ReturnSignActivity.this, base.getInfo());
                                }
                            } else {
                                // A non-200 code shows the server's info; if "info" is missing,
                                // getString throws and the catch shows the generic failure toast.
                                ToastUtils.s(ReturnSignActivity.this, myJsonObject.getString("info"));
                            }

                        } catch (JSONException e) {
                            ToastUtils.s(ReturnSignActivity.this, "请求失败");
                        }
                    }
                });
            }
        });

    }

    /**
     * The dialog is shown only while the activity is not finishing, but it is returned either way.
     */
    private SelectDialog showDialog(SelectDialog.SelectDialogListener listener, List<String> names) {
        SelectDialog dialog = new SelectDialog(this, R.style.transparentFrameWindowStyle,
                listener, names);
        if (!this.isFinishing()) {
            dialog.show();
        }
        return dialog;
    }

    private void initImagePicker() {
        // ImagePicker is a singleton, so these settings are applied again each time this screen is
        // created and may be changed later by take_pic.
        ImagePicker imagePicker = ImagePicker.getInstance();
        imagePicker.setImageLoader(new GlideImageLoader());   //设置图片加载器
        imagePicker.setShowCamera(true);  //显示拍照按钮
        imagePicker.setCrop(false);        //不裁剪
        imagePicker.setSelectLimit(maxImgCount);    //选中数量限制
        imagePicker.setOutPutX(1000);//保存文件的宽度。单位像素
        imagePicker.setOutPutY(1000);//保存文件的高度。单位像素
    }

    /**
     * Offers camera or gallery; both set the picker limit to the slots left, e.g. 3 - 1 = 2 with
     * one photo already chosen, and use request code 100.
     */
    private void take_pic() {
        List<String> names = new ArrayList<>();
        names.add("拍照");
        names.add("相册选择");
        showDialog(new SelectDialog.SelectDialogListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case 0: // 拍照
                        ImagePicker.getInstance().setSelectLimit(maxImgCount - selImageList.size());
                        Intent intent = new Intent(ReturnSignActivity.this, ImageGridActivity.class);
                        // The "TAKE" extra makes the picker's grid screen open the camera directly
                        // instead of the gallery.
                        intent.putExtra("TAKE", true); // 是否是直接打开相机
                        startActivityForResult(intent, 100);
                        break;
                    case 1: // 相册选择
                        ImagePicker.getInstance().setSelectLimit(maxImgCount - selImageList.size());
                        Intent intent1 = new Intent(ReturnSignActivity.this, ImageGridActivity.class);
                        startActivityForResult(intent1, 100);
                        break;
                }
            }
        }, names);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 1 comes from the scanner; the scanned code becomes the tracking number and
        // the cursor is moved to its end.
        if (resultCode == 1) {//扫码
            String code = data.getStringExtra("code");
            order_no.setText(code);
            order_no.setSelection(order_no.getText().toString().trim().length());
        } else if (resultCode == ImagePicker.RESULT_CODE_ITEMS) {//选择图片:1004
            if (data != null && requestCode == 100) {
                images = (ArrayList<ImageItem>) data.getSerializableExtra("extra_result_items");
                if (images != null) {
                    // New picks are inserted at the front, ahead of photos already chosen.
                    selImageList.addAll(0, images);

                    // A fresh adapter is set rather than notifying the old one, so the grid
                    // redraws from the updated list.
                    adapter = new MyAdapter(this, selImageList);
                    gridView.setAdapter(adapter);
                }
            }
        } else if (resultCode == ImagePicker.RESULT_CODE_BACK) {//批量删除,预览:1005
            if (data != null && requestCode == 101) {
                images = (ArrayList<ImageItem>) data.getSerializableExtra("extra_image_items");
                if (images != null) {
                    // The preview screen returns the full list left after deletions, so it
                    // replaces the selection instead of adding to it.
                    selImageList.clear();
                    selImageList.addAll(images);
                    adapter = new MyAdapter(this, selImageList);
                    gridView.setAdapter(adapter);
                }
            }
        } else {
            // Any other result, such as a cancelled picker, only rebinds the grid to the current
            // selection.
            adapter = new MyAdapter(this, selImageList);
            gridView.setAdapter(adapter);
        }
    }

}
