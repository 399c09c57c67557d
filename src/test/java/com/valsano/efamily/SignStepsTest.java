package com.valsano.efamily;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.Camera;
import android.support.v4.widget.SwipeRefreshLayout;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ListView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;
import com.lzy.imagepicker.bean.ImageItem;
import com.lzy.imagepicker.ui.ImageGridActivity;
import com.valsano.efamily.Sign.Home_SignActivity;
import com.valsano.efamily.Sign.MipcaActivityCapture;
import com.valsano.efamily.Sign.NoSignActivity;
import com.valsano.efamily.Sign.ReturnMachineActivity;
import com.valsano.efamily.Sign.ReturnSignActivity;
import com.valsano.efamily.Sign.SignModelActivity;
import com.valsano.efamily.Sign.UpLoadContractActivity;
import com.valsano.efamily.Util.PublicMethod;
import com.valsano.efamily.Util.SharedPreferencesUtil;
import com.valsano.efamily.Util.Uri;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The sign-up steps of one bound account, walked in order (the data file has few
 * accounts, so one contract serves every step): each test starts from MainActivity.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SignStepsTest extends AppTest {
    private static final String PWD = "abc12345";
    private static String id, sysType, bUser;
    private static Activity uploadScreen;
    /** The server's addresses that a test points elsewhere for a while (a closed port, a path answering no JSON). */
    private static final String POST_FILES = Uri.PostFiles, FIRST_NODE = Uri.ContractFirstNode, NODE = Uri.ContractNode,
            SIGN_HOME = Uri.GetSignHome;

    /** Gives those addresses back, also after a test that failed while one pointed elsewhere. */
    @After
    public void serverAddresses() {
        Uri.PostFiles = POST_FILES;
        Uri.ContractFirstNode = FIRST_NODE;
        Uri.ContractNode = NODE;
        Uri.GetSignHome = SIGN_HOME;
    }

    /** NoSignActivity's tv_how downloads its template and shows it. */
    @Test
    public void a_templatePdf() throws Exception {
        NoSignActivity noSign = step1("tv_no_sign");
        assertEquals("未签合同声明", text(noSign, R.id.tv_top_text));
        click(noSign, R.id.tv_how);
        final SignModelActivity model = next(noSign, SignModelActivity.class);
        assertEquals("未签合同声明模板", text(model, R.id.tv_top_text));
        waitFor(() -> "PDF: 未签合同声明.pdf, page 1".equals(String.valueOf(model.findViewById(R.id.pdfView).getContentDescription())));
        File pdf = new File(PublicMethod.getFilePath(model, "Equity"), "未签合同声明.pdf");
        assertEquals("%PDF", new String(java.nio.file.Files.readAllBytes(pdf.toPath()), 0, 4, StandardCharsets.US_ASCII));
    }

    /** The application with a picked photo goes up, sent again after a refused upload and a
     * submit answered with no JSON; both screens close, node 1 is under review with that one photo. */
    @Test
    public void b_stepOneUpload() throws Exception {
        final NoSignActivity noSign = step1("tv_remove_sign");
        final Activity upload = uploadScreen;
        assertEquals("解除合同承诺函", text(noSign, R.id.tv_top_text));
        click(noSign, R.id.tv_cimmit);
        waitForToast("请上传解除合同承诺函照片");
        pickPhoto(noSign, R.id.ll_camera);
        assertEquals(View.VISIBLE, noSign.findViewById(R.id.rl_pic).getVisibility());
        Uri.PostFiles = POST_FILES + "x"; // a path the server lacks: code 404
        click(noSign, R.id.tv_cimmit);
        waitForToast("上传失败");
        Uri.PostFiles = POST_FILES;
        Uri.ContractFirstNode = Uri.No_Sign__Url; // a PDF where JSON is due
        click(noSign, R.id.tv_cimmit);
        waitForToast("请求失败");
        Uri.ContractFirstNode = FIRST_NODE;
        click(noSign, R.id.tv_cimmit);
        waitFor(() -> noSign.isFinishing() && upload.isFinishing());
        StubServer.Node n = server.nodes(bUser).get(0);
        assertEquals(1, n.NodeCode);
        assertEquals(3, n.AuditingStatus);
        assertEquals(1, n.ContractStatus);
        assertEquals(1, n.att.size());
        assertEquals("解除合同承诺函", n.att.get(0).get("AttName"));
    }

    /** Step 4 opens nothing while no states are loaded; the four step states as the server
     * holds them, reloaded by a pull; tv_right_now. */
    @Test
    public void c_homeStates() throws Exception {
        Uri.GetSignHome = "http://127.0.0.1:1/"; // nothing listens there: the first load fails
        final Home_SignActivity home = home();
        Uri.GetSignHome = SIGN_HOME;
        waitForToast("请求失败");
        View step4 = home.findViewById(R.id.item_4).findViewById(R.id.tv_status);
        assertTrue(step4.isClickable() && step4.performClick());
        assertNull(shadowOf(home).getNextStartedActivity());
        pull(home);
        assertEquals(sysType.equals("1") ? "远程盛旺管理系统签约" : "店铺管理系统签约", text(home, R.id.tv_top_text));
        waitFor(() -> status(home, R.id.item_1).equals("审核中"));
        assertEquals("未退还", status(home, R.id.item_2));
        assertFalse(home.findViewById(R.id.item_2).findViewById(R.id.tv_status).isClickable());
        click(home, R.id.tv_right_now);
        waitForToast("此App暂不支持确权");

        audit(1, 2, "照片不清晰");
        pull(home);
        waitFor(() -> status(home, R.id.item_1).equals("重新上传"));
        View remarks = home.findViewById(R.id.item_1).findViewById(R.id.ll_remarks);
        assertEquals(View.VISIBLE, remarks.getVisibility());
        assertEquals("照片不清晰", text(remarks, R.id.tv_remarks));

        StubServer.Node n = server.nodes(bUser).get(0);
        JSONObject again = api("/PalmarEFamily/API/ContractFirstNode", null, "uid", pref("U_ID"), "username", id, "bid", n.B_ID,
                "bUserName", bUser, "sysType", sysType, "contractStatus", "1", "token", pref("Token"));
        assertEquals(again.toString(), 200, again.getInt("code"));
        audit(1, 1, "");
        pull(home);
        waitFor(() -> status(home, R.id.item_1).equals("审核通过") && status(home, R.id.item_2).equals("退还"));
        assertEquals(View.GONE, remarks.getVisibility());
    }

    /** The scanner decodes a preview frame holding the waybill's barcode; its code fills order_no. */
    @Test
    public void d_waybillScan() throws Exception {
        ReturnSignActivity ret = step(R.id.item_2, "退还", ReturnSignActivity.class);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        click(ret, R.id.iv_saomiao);
        MipcaActivityCapture cap = next(ret, MipcaActivityCapture.class);
        SurfaceView sv = cap.findViewById(R.id.sv_preview);
        for (SurfaceHolder.Callback c : shadowOf(sv).getFakeSurfaceHolder().getCallbacks()) c.surfaceCreated(sv.getHolder());
        Camera camera = ReflectionHelpers.getField(cap, "camera");
        shadowOf(camera).invokePreviewCallback(frame(camera, "SF1029384756"));
        assertTrue(cap.isFinishing());
        assertEquals(1, shadowOf(cap).getResultCode());
        shadowOf(ret).receiveResult(cap.getIntent(), 1, shadowOf(cap).getResultIntent());
        assertEquals("SF1029384756", text(ret, R.id.order_no));
    }

    /** Addresses shown, the waybill is required, then waybill and photo go up (again after an
     * upload and a submit answered with no JSON); node 2 under review. */
    @Test
    public void e_stepTwoReturnContract() throws Exception {
        final ReturnSignActivity ret = step(R.id.item_2, "退还", ReturnSignActivity.class);
        assertEquals("退还原合同", text(ret, R.id.tv_top_text));
        waitFor(() -> text(ret, R.id.tv_name).equals("合同管理部 李经理"));
        assertEquals("13900000900", text(ret, R.id.tv_phone));
        assertEquals("广东省广州市天河区示例大道100号合同管理部", text(ret, R.id.tv_address));
        click(ret, R.id.tv_commit);
        waitForToast("请填写物流单号");
        type(ret, R.id.order_no, "SF5566778899");
        pickPhoto(ret, R.id.rl_camera);
        assertEquals(1, ((android.widget.GridView) ret.findViewById(R.id.gridview)).getAdapter().getCount());
        Uri.PostFiles = Uri.No_Sign__Url; // a PDF where JSON is due
        click(ret, R.id.tv_commit);
        waitForToast("上传失败");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        Uri.PostFiles = POST_FILES;
        Uri.ContractNode = Uri.No_Sign__Url;
        click(ret, R.id.tv_commit);
        waitForToast("请求失败");
        Uri.ContractNode = NODE;
        click(ret, R.id.tv_commit);
        waitFor(ret::isFinishing);
        StubServer.Node n = server.nodes(bUser).get(1);
        assertEquals(2, n.NodeCode);
        assertEquals(3, n.AuditingStatus);
        assertEquals(4, n.ContractStatus);
        assertEquals("SF5566778899", n.ExpressNo);
        assertEquals("退还原合同", n.att.get(0).get("AttName"));
    }

    /** After node 2 passed, the machine's waybill goes up with status 4; node 3 under review. */
    @Test
    public void f_stepThreeReturnMachine() throws Exception {
        audit(2, 1, "");
        final ReturnSignActivity ret = step(R.id.item_3, "退还", ReturnMachineActivity.class);
        assertEquals("退还创富机", text(ret, R.id.tv_top_text));
        type(ret, R.id.order_no, "SF1122334455");
        click(ret, R.id.tv_commit);
        waitFor(ret::isFinishing);
        StubServer.Node n = server.nodes(bUser).get(2);
        assertEquals(3, n.NodeCode);
        assertEquals(3, n.AuditingStatus);
        assertEquals(4, n.ContractStatus);
        assertEquals("SF1122334455", n.ExpressNo);
    }

    /** The returned machine, once passed, reads 已退还; step 4 opens. */
    @Test
    public void g_homeMachineReturned() throws Exception {
        audit(3, 1, "");
        final Home_SignActivity home = home();
        waitFor(() -> status(home, R.id.item_3).equals("已退还"));
        assertEquals("已退还", status(home, R.id.item_2));
        assertEquals("签订", status(home, R.id.item_4));
    }

    /** Logs in the one user of this class (registered and bound to a free account of the data
     * file the first time) and opens his account from MainActivity's dialog. */
    private static Home_SignActivity home() throws Exception {
        if (id == null) {
            id = newId();
            register(id, PWD, "李四");
        }
        MainActivity main = login(id, PWD);
        if (bUser == null) bind();
        click(main, sysType.equals("1") ? R.id.rl_ycsw : R.id.rl_store);
        // the account list, which MainActivity's update offer may have come after
        waitFor(() -> ReflectionHelpers.getField(main, "dialog") != null);
        shadowOf((ListView) ReflectionHelpers.<Dialog>getField(main, "dialog").findViewById(R.id.listview)).clickFirstItemContainingText(bUser);
        return next(main, Home_SignActivity.class);
    }

    /** AddBusinessUser as CheckAccountActivity sends it, for the first account no one holds. */
    private static void bind() throws Exception {
        JSONArray accounts = new JSONObject(new String(StubServer.class.getResourceAsStream("data.json").readAllBytes(),
                StandardCharsets.UTF_8)).getJSONArray("accounts");
        for (int i = 0; i < accounts.length() && bUser == null; i++) {
            JSONObject a = accounts.getJSONObject(i);
            if (api("/PalmarEFamily/API/AddBusinessUser", null, "uid", pref("U_ID"), "sysType", a.getString("sysType"), "username", id,
                    "bUserName", a.getString("username"), "pwd", a.getString("pwd"), "paypwd", a.getString("paypwd"),
                    "userphone", pref("Mobile"), "token", pref("Token")).getInt("code") == 200) {
                sysType = a.getString("sysType");
                bUser = a.getString("username");
            }
        }
        assertTrue("no free account", bUser != null);
    }

    /** Home → item_1 → UpLoadContractActivity → the row of that id → NoSignActivity. */
    private static NoSignActivity step1(String row) throws Exception {
        uploadScreen = step(R.id.item_1, "上传", UpLoadContractActivity.class);
        click(uploadScreen, uploadScreen.getResources().getIdentifier(row, "id", uploadScreen.getPackageName()));
        return next(uploadScreen, NoSignActivity.class);
    }

    /** Home → the step's tv_status, once it offers that action → its screen. */
    private static <T extends Activity> T step(int item, final String action, Class<T> type) throws Exception {
        Home_SignActivity home = home();
        final android.widget.TextView status = home.findViewById(item).findViewById(R.id.tv_status);
        waitFor(() -> status.isClickable() && status.getText().toString().equals(action));
        assertTrue(status.performClick());
        return next(home, type);
    }

    /** The camera tile → 相册选择 → the picker answers 1004 with a real small PNG. */
    private static void pickPhoto(Activity a, int tile) throws Exception {
        click(a, tile);
        ListView names = ShadowDialog.getLatestDialog().findViewById(R.id.lv_select);
        shadowOf(names).clickFirstItemContainingText("相册选择");
        Intent pick = shadowOf(a).getNextStartedActivity();
        assertEquals(ImageGridActivity.class.getName(), pick.getComponent().getClassName());
        File png = File.createTempFile("waybill", ".png");
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
        ImageItem item = new ImageItem();
        item.path = png.getPath();
        ArrayList<ImageItem> items = new ArrayList<>();
        items.add(item);
        shadowOf(a).receiveResult(pick, 1004, new Intent().putExtra("extra_result_items", items));
    }

    /** A user's pull on the refresh layout: down, a long drag, up; then its listener reloads. */
    private static void pull(Activity a) throws Exception {
        SwipeRefreshLayout r = a.findViewById(R.id.refreshLayout);
        long t = SystemClock.uptimeMillis();
        r.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 20; y <= 1000; y += 20) r.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        r.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 1000, 0));
        assertTrue(r.isRefreshing());
        // The spinner's animation ends in a frame, which calls the listener; Robolectric draws no frames.
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(r, "mListener")).onRefresh();
    }

    /** A landscape NV21 preview frame whose picture, turned upright, shows the code as Code 128. */
    private static byte[] frame(Camera camera, String code) throws Exception {
        Camera.Size s = camera.getParameters().getPreviewSize();
        int w = s.width, h = s.height;
        BitMatrix bars = new Code128Writer().encode(code, BarcodeFormat.CODE_128, h - 40, 120);
        byte[] nv21 = new byte[w * h * 3 / 2];
        java.util.Arrays.fill(nv21, (byte) 128);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int col = h - 1 - y - 20, row = x - (w - 120) / 2; // where the upright picture shows it
                boolean black = col >= 0 && col < bars.getWidth() && row >= 0 && row < 120 && bars.get(col, row);
                nv21[y * w + x] = (byte) (black ? 0 : 255);
            }
        }
        return nv21;
    }

    private static String status(Activity a, int item) {
        return text(a.findViewById(item), R.id.tv_status);
    }

    private static String text(View v, int id) {
        return ((android.widget.TextView) v.findViewById(id)).getText().toString();
    }

    private static String pref(String key) {
        return (String) SharedPreferencesUtil.getParam(RuntimeEnvironment.getApplication(), "", key, "");
    }

    /** The back office passes (1) or sends back (2) a node of this class's contract. */
    private static void audit(int node, int status, String remarks) throws Exception {
        audit(server.nodes(bUser).get(0).C_ID, node, status, remarks);
    }
}
