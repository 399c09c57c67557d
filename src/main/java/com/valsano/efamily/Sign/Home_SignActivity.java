/*
 * Shows a four-step signing progress screen for one bound account, loads each step's review state
 * from a server and lets the user open the screen for a step. initView reads the token, the system
 * type and the account model passed in the Intent, wires the header and the four step rows, and
 * loads the avatar. onResume then calls getData, which posts a signed form, stores the returned
 * nodes in temps and calls changeStatus to redraw the rows. The step-row click handlers and
 * getNewSign read temps to find the node whose NodeCode matches the step, and pass its C_ID on to
 * the next screen. Both network calls run on OkHttp's background thread, and every view change is
 * handed back to the main thread.
 */
package com.valsano.efamily.Sign;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.valsano.efamily.Login;
import com.valsano.efamily.R;
import com.valsano.efamily.Sign.custom.GlideCircleTransform;
import com.valsano.efamily.Sign.entity.BindAccountBean;
import com.valsano.efamily.Sign.entity.HomeSignBean;
import com.valsano.efamily.Sign.entity.UrlBean;
import com.valsano.efamily.Util.PublicMethod;
import com.valsano.efamily.Util.SharedPreferencesUtil;
import com.valsano.efamily.Util.ToastUtils;
import com.google.gson.Gson;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class Home_SignActivity extends Activity implements View.OnClickListener{
    private RefreshLayout mRefreshLayout;
    private TextView tv_call;//拨打电话
    private TextView tv_name;//称呼
    private TextView tv_phone;//手机号
    private ImageView iv_photo;//用户头像
    private TextView tv_look;//查看我的权益
    private TextView tv_right_now;//立即签订
    /**
     * One progress marker per step row. changeStatus shows the dian image for steps that have a
     * node and dian2 for the rest.
     */
    private ImageView iv_dian_1,iv_dian_2,iv_dian_3,iv_dian_4;
    //上传签约申请表
    private TextView tv_temp_1;
    private TextView tv_status_1;
    /**
     * Each row's remarks box is hidden by changeStatus on every redraw. It is shown only when that
     * row's node has AuditingStatus 2 and a non-empty Remarks.
     */
    private LinearLayout ll_remarks_1;
    private TextView tv_remarks_1;
    //退还原合同
    private TextView tv_temp_2;
    private TextView tv_temp_2_2;
    private TextView tv_status_2;
    private LinearLayout ll_remarks_2;
    private TextView tv_remarks_2;
    //退还创富机
    private TextView tv_temp_3;
    private TextView tv_temp_3_3;
    private TextView tv_status_3;
    private LinearLayout ll_remarks_3;
    private TextView tv_remarks_3;
    //签订新合同
    private TextView tv_temp_4;
    private TextView tv_temp_4_4;
    private TextView tv_status_4;
    private LinearLayout ll_remarks_4;
    private TextView tv_remarks_4;

    /**
     * Login token read in initView. It is sent as a form field with both requests and is also
     * mixed into their md5 sign.
     */
    private String token="";
    /**
     * Nodes from the last successful getData reply, one per step the server returned. The list is
     * replaced as a whole on each reply and read by the row click handlers and getNewSign, all on
     * the main thread, so it is empty until the first reply arrives.
     */
    private List<HomeSignBean.HomeSignModel> temps=new ArrayList<>();
    /**
     * Account passed in the Intent under "model". initView dereferences it at once, so the caller
     * must always supply it. It provides the B_ID and UserName used in every request and is
     * forwarded to the upload screen.
     */
    private BindAccountBean.BindAccountModel bindAccountModel;
    private String sysType="";//1为远程盛旺系统签约，2店铺管理系统签约
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_sign);
        initView();
    }

    private void initView() {
        findViewById(R.id.ll_top_back).setOnClickListener(this);
        tv_call=findViewById(R.id.tv_call);
        tv_call.setOnClickListener(this);
        TextView tv=findViewById(R.id.tv_top_text);
        // Falls back to an empty string when no Token is stored, and the requests are still sent
        // with it.
        token= (String) SharedPreferencesUtil.getParam(this,"","Token","");
        // The Intent must carry sysType, because equals on null throws. Values other than "1" and
        // "2" leave the title as the layout sets it. The value is also forwarded to Sign from row
        // four.
        sysType=getIntent().getStringExtra("sysType");
        if (sysType.equals("1")){     //远程盛旺管理系统签约
            tv.setText("远程盛旺管理系统签约");
        }else if (sysType.equals("2")){     //店铺管理系统签约
            tv.setText("店铺管理系统签约");
        }
        mRefreshLayout = findViewById(R.id.refreshLayout);
        mRefreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                // Pull-to-refresh reloads the nodes. finishRefresh(2000) closes the spinner after
                // a fixed two seconds, whether or not the reply has arrived.
                getData();
                mRefreshLayout.finishRefresh(2000);
            }
        });
        findViewById(R.id.tv_logout).setOnClickListener(this);
        tv_name=findViewById(R.id.tv_name);
        tv_phone=findViewById(R.id.tv_phone);
        iv_photo=findViewById(R.id.iv_photo);
        tv_look=findViewById(R.id.tv_look);
        tv_right_now=findViewById(R.id.tv_right_now);
        bindAccountModel= (BindAccountBean.BindAccountModel) getIntent().getSerializableExtra("model");
        tv_name.setText(bindAccountModel.B_UserName);
        // HeadImg is read as a local file path, and Glide loads it as a file Uri. When that file
        // cannot be loaded, the error image chosen below is shown instead.
        String HeadImg= (String) SharedPreferencesUtil.getParam(this,"","HeadImg","");
        // Picks the placeholder avatar from one character of UserName: index 14 (the last
        // character) for a 15-character name, otherwise index 16. An even digit picks woman_1 and
        // an odd digit picks man_1; for example, a '7' at index 16 gives 7 % 2 = 1, so man_1.
        // UserName must have 15 characters, or at least 17, with a digit at that place, or
        // substring or parseInt throws here.
        int shu=0;
        if (bindAccountModel.UserName.length()==15){
            shu = Integer.parseInt(bindAccountModel.UserName.substring(14,15));
        }else {
            shu = Integer.parseInt(bindAccountModel.UserName.substring(16,17));
        }
        int res=0;
        if (shu%2==0){
            res=R.mipmap.woman_1;
        }else {
            res=R.mipmap.man_1;
        }
        // The transforms run in the order given, CenterCrop first. The same res is used as both
        // placeholder and error image.
        Glide.with(this).load(Uri.fromFile(new File(HeadImg))).transform(new CenterCrop(this),new GlideCircleTransform(this))
                .placeholder(res).error(res).diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(iv_photo);
        // All four rows use the same included layout, so their views are found inside each item
        // view by shared ids. Row one keeps the layout's default texts, while rows two to four
        // overwrite tv_1 and tv_1_1.
        View item1=findViewById(R.id.item_1);
        iv_dian_1=item1.findViewById(R.id.iv_dian);
        tv_temp_1=item1.findViewById(R.id.tv_1);
        tv_status_1=item1.findViewById(R.id.tv_status);
        ll_remarks_1=item1.findViewById(R.id.ll_remarks);
        tv_remarks_1=item1.findViewById(R.id.tv_remarks);
        // Row one needs no node lookup: it opens the upload screen with the account model alone.
        // setOnClickListener also makes a view clickable, so the status views respond to taps
        // until changeStatus first runs.
        tv_status_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(Home_SignActivity.this,UpLoadContractActivity.class);
                intent.putExtra("model",bindAccountModel);
                startActivity(intent);
            }
        });

        View item2=findViewById(R.id.item_2);
        iv_dian_2=item2.findViewById(R.id.iv_dian);
        tv_temp_2=item2.findViewById(R.id.tv_1);
        tv_temp_2.setText("退还原合同");
        tv_temp_2_2=item2.findViewById(R.id.tv_1_1);
        tv_temp_2_2.setText("使用顺丰快递将原合同快递至指定地点，并上传凭证。");
        tv_status_2=item2.findViewById(R.id.tv_status);
        ll_remarks_2=item2.findViewById(R.id.ll_remarks);
        tv_remarks_2=item2.findViewById(R.id.tv_remarks);
        tv_status_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Takes the C_ID and ContractStatus of the first node with NodeCode 2. If temps
                // has no such node, because no reply has come yet or the step is missing, both
                // stay empty strings and are still passed on. ContractStatus is an int turned into
                // text by concatenation.
                String cid="";
                String ContractStatus="";
                for (int i = 0; i <temps.size() ; i++) {
                    if (temps.get(i).NodeCode==2){
                        cid=temps.get(i).C_ID;
                        ContractStatus=temps.get(i).ContractStatus+"";
                        break;
                    }
                }
                Intent intent=new Intent(Home_SignActivity.this,ReturnSignActivity.class);
                intent.putExtra("c_id",cid);
                intent.putExtra("contractStatus",ContractStatus);
                startActivity(intent);
            }
        });

        View item3=findViewById(R.id.item_3);
        iv_dian_3=item3.findViewById(R.id.iv_dian);
        tv_temp_3=item3.findViewById(R.id.tv_1);
        tv_temp_3.setText("退还创富机");
        tv_temp_3_3=item3.findViewById(R.id.tv_1_1);
        tv_temp_3_3.setText("若创富机未退还，需将机器寄回公司指定仓库，并上传凭证。");
        tv_status_3=item3.findViewById(R.id.tv_status);
        ll_remarks_3=item3.findViewById(R.id.ll_remarks);
        tv_remarks_3=item3.findViewById(R.id.tv_remarks);
        tv_status_3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same lookup as row two, but for NodeCode 3, and it opens ReturnMachineActivity.
                String cid="";
                String ContractStatus="";
                for (int i = 0; i <temps.size() ; i++) {
                    if (temps.get(i).NodeCode==3){
                        cid=temps.get(i).C_ID;
                        ContractStatus=temps.get(i).ContractStatus+"";
                        break;
                    }
                }
                Intent intent=new Intent(Home_SignActivity.this,ReturnMachineActivity.class);
                intent.putExtra("c_id",cid);
                intent.putExtra("contractStatus",ContractStatus);
                startActivity(intent);
            }
        });

        View item4=findViewById(R.id.item_4);
        iv_dian_4=item4.findViewById(R.id.iv_dian);
        tv_temp_4=item4.findViewById(R.id.tv_1);
        tv_temp_4.setText("签订新合同");
        tv_temp_4_4=item4.findViewById(R.id.tv_1_1);
        tv_temp_4_4.setText("签订新合同，视频验证确认自愿办理转股手续。");
        tv_status_4=item4.findViewById(R.id.tv_status);
        ll_remarks_4=item4.findViewById(R.id.ll_remarks);
        tv_remarks_4=item4.findViewById(R.id.tv_remarks);
        tv_status_4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing opens until a reply has loaded the nodes: none has come yet, or the
                // request failed.
                if (temps.isEmpty()) return;
                // cid stays empty when no node has NodeCode 4. B_ID and BUserName are taken from
                // the first node in temps, whichever step that node belongs to.
                String cid="";
                for (int i = 0; i <temps.size() ; i++) {
                    if (temps.get(i).NodeCode==4){
                        cid=temps.get(i).C_ID;
                        break;
                    }
                }
                Intent intent=new Intent(Home_SignActivity.this,Sign.class);
                intent.putExtra("bid",temps.get(0).B_ID);
                intent.putExtra("sysType",sysType);
                intent.putExtra("b_username",temps.get(0).BUserName);
                intent.putExtra("cid",cid);
                startActivity(intent);
            }
        });

        findViewById(R.id.tv_look).setOnClickListener(this);
        findViewById(R.id.tv_right_now).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The top back button sets result 101 before finish, so the calling screen gets the same
        // code as from the back key in onKeyDown. tv_logout only finishes and sets no result,
        // which leaves the default RESULT_CANCELED.
        switch(v.getId()){
            case R.id.ll_top_back:
                setResult(101);
                finish();
                break;
            case R.id.tv_call:
                // The number dialled is whatever text tv_call currently shows, trimmed.
                Tel(tv_call.getText().toString().trim(),Home_SignActivity.this);
                break;
            case R.id.tv_logout:
                finish();
                break;
            case R.id.tv_look:
                // tv_look is visible only after step four reports AuditingStatus 1, as set in
                // changeStatus.
                getNewSign();
                break;
            case R.id.tv_right_now:
                ToastUtils.s(this,"此App暂不支持确权");
                break;
        }
    }

    //拨打电话
    public static void Tel(final String strTel, final Activity context) {
        // Shows a confirmation dialog titled with the number, and only the positive button places
        // the call. ACTION_CALL dials without opening the dialer, so the app needs the CALL_PHONE
        // permission at runtime, or startActivity throws a SecurityException. strTel goes into the
        // tel: Uri unchanged.
        String strTitle="确认拨打电话:"+strTel+"？";
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(strTitle);

        // 添加选择按钮并注册监听
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Uri uri = Uri.parse("tel:" + strTel);
                Intent it = new Intent(Intent.ACTION_CALL, uri);

                context.startActivity(it);
            }
        });

        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // 创建与显示
        builder.show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Result 101 is set before super handles the key, and that default handling finishes the
        // activity. The caller therefore sees the same result as from the top back button.
        if (keyCode== KeyEvent.KEYCODE_BACK){
            System.out.println("按下了back键   onKeyDown()");
            setResult(101);
        }
        return super.onKeyDown(keyCode, event);
    }

    private void changeStatus(){
        // Every row is first reset to its default: row one enabled with the upload label, rows two
        // to four grey and disabled, all remarks hidden and tv_look hidden. The loop below only
        // touches rows whose node is in temps, so without this reset a step missing from the reply
        // would keep the labels from an earlier reply.
        iv_dian_1.setImageResource(R.mipmap.dian);
        iv_dian_2.setImageResource(R.mipmap.dian2);
        iv_dian_3.setImageResource(R.mipmap.dian2);
        iv_dian_4.setImageResource(R.mipmap.dian2);

        tv_status_1.setBackgroundResource(R.drawable.btn_6c519c);
        tv_status_1.setText("上传");
        tv_status_1.setTextColor(getResources().getColor(R.color.tv_6c519c));
        tv_status_1.setClickable(true);

        tv_status_2.setBackgroundResource(R.drawable.btn_999999);
        tv_status_2.setText("未退还");
        tv_status_2.setTextColor(getResources().getColor(R.color.tv_999999));
        tv_status_2.setClickable(false);

        tv_status_3.setBackgroundResource(R.drawable.btn_999999);
        tv_status_3.setText("未退还");
        tv_status_3.setTextColor(getResources().getColor(R.color.tv_999999));
        tv_status_3.setClickable(false);

        tv_status_4.setBackgroundResource(R.drawable.btn_999999);
        tv_status_4.setText("未签订");
        tv_status_4.setTextColor(getResources().getColor(R.color.tv_999999));
        tv_status_4.setClickable(false);

        tv_look.setVisibility(View.GONE);

        ll_remarks_1.setVisibility(View.GONE);
        ll_remarks_2.setVisibility(View.GONE);
        ll_remarks_3.setVisibility(View.GONE);
        ll_remarks_4.setVisibility(View.GONE);

        // Each node updates its own row by AuditingStatus. Status 0 enables the action, 1 shows a
        // done label and disables it, 2 enables a retry label and shows non-empty Remarks, and 3
        // shows the under-review label on white and disables it. Any other status leaves the row
        // at its default, and if two nodes share a NodeCode, the later one's styling wins.
        for (int i = 0; i <temps.size() ; i++) {
            switch (temps.get(i).NodeCode){
                case 1:
                    switch (temps.get(i).AuditingStatus){
                        case 0:
                            tv_status_1.setBackgroundResource(R.drawable.btn_6c519c);
                            tv_status_1.setText("上传");
                            tv_status_1.setTextColor(getResources().getColor(R.color.tv_6c519c));
                            tv_status_1.setClickable(true);
                            break;
                        case 1:
                            tv_status_1.setBackgroundResource(R.drawable.btn_999999);
                            tv_status_1.setText("审核通过");
                            tv_status_1.setTextColor(getResources().getColor(R.color.tv_999999));
                            tv_status_1.setClickable(false);
                            break;
                        case 2:
                            tv_status_1.setBackgroundResource(R.drawable.btn_6c519c);
                            tv_status_1.setText("重新上传");
                            tv_status_1.setTextColor(getResources().getColor(R.color.tv_6c519c));
                            tv_status_1.setClickable(true);
                            if (!TextUtils.isEmpty(temps.get(i).Remarks)){
                                ll_remarks_1.setVisibility(View.VISIBLE);
                                tv_remarks_1.setText(temps.get(i).Remarks);
                            }
                            break;
                        case 3:
                            tv_status_1.setBackgroundResource(R.color.white);
                            tv_status_1.setText("审核中");
                            tv_status_1.setTextColor(getResources().getColor(R.color.tv_6c519c));
                            tv_status_1.setClickable(false);
                            break;
                    }
                    break;
                case 2:
                    // A node present for step two, three or four switches that row's marker to
                    // dian. Row one's marker is set to dian in the reset regardless of whether its
                    // node is present.
                    iv_dian_2.setImageResource(R.mipmap.dian);
                    switch (temps.get(i).AuditingStatus){
                        case 0:
                            tv_status_2.setBackgroundResource(R.drawable.btn_6c519c);
                            tv_status_2.setText("退还");
                            tv_status_2.setTextColor(getResources().getColor(R.color.tv_6c519c));
                            tv_status_2.setClickable(true);
                            break;
                        case 1:
                            tv_status_2.setBackgroundResource(R.drawable.btn_999999);
                            tv_status_2.setText("已退还");
                            // When step two is approved with ContractStatus 5, row three's label
                            // is changed as well. A later NodeCode 3 node in temps overwrites that
                            // text through its own switch; otherwise the label stays, and row
                            // three keeps the grey, disabled styling from the reset.
                            if (temps.get(i).ContractStatus==5){
                                tv_status_3.setText("无需退还");
                            }
                            tv_status_2.setTextColor(getResources().getColor(R.color.tv_999999));
                            tv_status_2.setClickable(false);
                            break;
                        case 2:
                            tv_status_2.setBackgroundResource(R.drawable.btn_6c519c);
                            tv_status_2.setText("重新提交");
                            tv_status_2.setTextColor(getResources().getColor(R.color.tv_6c519c));
                            tv_status_2.setClickable(true);
                            if (!TextUtils.isEmpty(temps.get(i).Remarks)){
                                ll_remarks_2.setVisibility(View.VISIBLE);
                                tv_remarks_2.setText(temps.get(i).Remarks);
                            }
                            break;
                        case 3:
                            tv_status_2.setBackgroundResource(R.color.white);
                            tv_status_2.setText("审核中");
                            tv_status_2.setTextColor(getResources().getColor(R.color.tv_6c519c));
                            tv_status_2.setClickable(false);
                            break;
                    }
                    break;
                case 3:
                    iv_dian_3.setImageResource(R.mipmap.dian);
                    switch (temps.get(i).AuditingStatus){
                        case 0:
                            tv_status_3.setBackgroundResource(R.drawable.btn_6c519c);
                            tv_status_3.setText("退还");
                            tv_status_3.setTextColor(getResources().getColor(R.color.tv_6c519c));
                            tv_status_3.setClickable(true);
                            break;
                        case 1:
                            tv_status_3.setBackgroundResource(R.drawable.btn_999999);
                            tv_status_3.setText("已退还");
                            // Here ContractStatus 5 replaces only the approved label, and the
                            // styling stays that of any approved row.
                            if (temps.get(i).ContractStatus==5){
                                tv_status_3.setText("无需退还");
                            }
                            tv_status_3.setTextColor(getResources().getColor(R.color.tv_999999));
                            tv_status_3.setClickable(false);
                            break;
                        case 2:
                            tv_status_3.setBackgroundResource(R.drawable.btn_6c519c);
                            tv_status_3.setText("重新提交");
                            tv_status_3.setTextColor(getResources().getColor(R.color.tv_6c519c));
                            tv_status_3.setClickable(true);
                            if (!TextUtils.isEmpty(temps.get(i).Remarks)){
                                ll_remarks_3.setVisibility(View.VISIBLE);
                                tv_remarks_3.setText(temps.get(i).Remarks);
                            }
                            break;
                        case 3:
                            tv_status_3.setBackgroundResource(R.color.white);
                            tv_status_3.setText("审核中");
                            tv_status_3.setTextColor(getResources().getColor(R.color.tv_6c519c));
                            tv_status_3.setClickable(false);
                            break;
                    }
                    break;
                case 4:
                    iv_dian_4.setImageResource(R.mipmap.dian);
                    switch (temps.get(i).AuditingStatus){
                        case 0:
                            tv_status_4.setBackgroundResource(R.drawable.btn_6c519c);
                            tv_status_4.setText("签订");
                            tv_status_4.setTextColor(getResources().getColor(R.color.tv_6c519c));
                            tv_status_4.setClickable(true);
                            break;
                        case 1:
                            tv_status_4.setBackgroundResource(R.drawable.btn_999999);
                            tv_status_4.setText("已签订");
                            tv_status_4.setTextColor(getResources().getColor(R.color.tv_999999));
                            tv_status_4.setClickable(false);
                            // An approved step four reveals tv_look, whose click runs getNewSign.
                            tv_look.setVisibility(View.VISIBLE);
                            break;
                        case 2:
                            tv_status_4.setBackgroundResource(R.drawable.btn_6c519c);
                            tv_status_4.setText("重新签订");
                            tv_status_4.setTextColor(getResources().getColor(R.color.tv_6c519c));
                            tv_status_4.setClickable(true);
                            if (!TextUtils.isEmpty(temps.get(i).Remarks)){
                                ll_remarks_4.setVisibility(View.VISIBLE);
                                tv_remarks_4.setText(temps.get(i).Remarks);
                            }
                            break;
                        case 3:
                            tv_status_4.setBackgroundResource(R.color.white);
                            tv_status_4.setText("审核中");
                            tv_status_4.setTextColor(getResources().getColor(R.color.tv_6c519c));
                            tv_status_4.setClickable(false);
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading here, rather than only in onCreate, redraws the rows each time the user
        // returns from a step screen opened by this activity.
        getData();
    }

    private void getData(){
        // A new OkHttpClient is built for each request. The form carries bid, username, token and
        // sign.
        OkHttpClient mOkHttpClient=new OkHttpClient();
        // sign is the md5 of B_ID, UserName, token and Uri.CheckCode concatenated in that order
        // with no separators. Changing the form fields means putting the same values, in the same
        // order, into this hash.
        RequestBody formBody = new FormBody.Builder()
                .add("bid",bindAccountModel.B_ID)
                .add("username",bindAccountModel.UserName)
                .add("token",token)
                .add("sign", PublicMethod.md5(bindAccountModel.B_ID+bindAccountModel.UserName+token+com.valsano.efamily.Util.Uri.CheckCode))
                .build();
        final Request request=new Request.Builder().url(com.valsano.efamily.Util.Uri.GetSignHome).post(formBody).build();
        final Call call=mOkHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // onFailure runs on OkHttp's thread after a network error, so the toast is posted
                // to the main thread. temps and the rows keep their previous contents.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtils.s(Home_SignActivity.this,"请求失败");
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read on the background thread. Since it can be read only once, str
                // is reused for both JSON passes on the main thread.
                final String str=response.body().string();
                Log.e("wangshu",str);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The string is parsed first only to read code, and Gson then maps the
                            // same string to HomeSignBean. A missing code field or a body that is
                            // not JSON throws JSONException and shows the failure toast.
                            JSONObject myJsonObject=new JSONObject(str);
                            if (myJsonObject.getInt("code")==200){
                                Gson gson=new Gson();
                                HomeSignBean base=gson.fromJson(str,HomeSignBean.class);
                                // clear followed by addAll replaces the nodes completely, so steps
                                // absent from the new reply drop out before changeStatus redraws.
                                // base.data must not be null, since addAll throws on null.
                                temps.clear();
                                temps.addAll(base.data);
                                changeStatus();//根据每个节点的审核状态改变界面显示
                            }else if (myJsonObject.getInt("code")==401){
                                Toast.makeText(getApplicationContext(),"登录失效，请重新登录",Toast.LENGTH_SHORT).show();
                                Intent intent=new Intent(Home_SignActivity.this,Login.class);
                                startActivity(intent);
                                finish();
                            }else {
                                // Other codes show the server's info text. If info is missing,
                                // getString throws JSONException, which falls through to the
                                // failure toast.
                                ToastUtils.s(Home_SignActivity.this,myJsonObject.getString("info"));
                            }
                        }catch (JSONException e){
                            ToastUtils.s(Home_SignActivity.this,"请求失败");
                        }
                    }
                });

            }
        });
    }

    private void getNewSign(){
        // Uses the C_ID of the first NodeCode 4 node, or an empty string when there is none. Its
        // sign hashes cid, UserName, token and CheckCode in that order.
        String cid="";
        for (int i = 0; i <temps.size() ; i++) {
            if (temps.get(i).NodeCode==4){
                cid=temps.get(i).C_ID;
                break;
            }
        }
        OkHttpClient mOkHttpClient=new OkHttpClient();
        RequestBody formBody = new FormBody.Builder()
                .add("cid",cid)
                .add("username",bindAccountModel.UserName)
                .add("token",token)
                .add("sign", PublicMethod.md5(cid+bindAccountModel.UserName+token+com.valsano.efamily.Util.Uri.CheckCode))
                .build();
        final Request request=new Request.Builder().url(com.valsano.efamily.Util.Uri.GetSignNewContract).post(formBody).build();
        final Call call=mOkHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtils.s(Home_SignActivity.this,"请求失败");
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String str=response.body().string();
                Log.e("wangshu",str);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject myJsonObject=new JSONObject(str);
                            // On code 200, the same string is mapped to UrlBean, and its data.url
                            // is passed to TableShow under the key EquityImgUrl.
                            if (myJsonObject.getInt("code")==200){
                                Gson gson=new Gson();
                                UrlBean base=gson.fromJson(str,UrlBean.class);
                                if (base.getCode()==200){
                                    Intent intent2=new Intent(Home_SignActivity.this,TableShow.class);
                                    intent2.putExtra("EquityImgUrl",base.data.url);
                                    startActivity(intent2);
                                }else if (base.getCode()==401){
                                    Toast.makeText(getApplicationContext(),"登录失效，请重新登录",Toast.LENGTH_SHORT).show();
                                    Intent intent=new Intent(Home_SignActivity.this,Login.class);
                                    startActivity(intent);
                                    finish();
                                }else {
                                    ToastUtils.s(Home_SignActivity.this,base.getInfo());
                                }
                            }else {
                                // Any code other than 200 shows the server's info text. A missing
                                // info field throws JSONException and ends in the failure toast.
                                ToastUtils.s(Home_SignActivity.this,myJsonObject.getString("info"));
                            }
                        }catch (JSONException e){
                            ToastUtils.s(Home_SignActivity.this,"请求失败");
                        }
                    }
                });
            }
        });
    }
}
