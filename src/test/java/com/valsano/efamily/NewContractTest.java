/*
 * Robolectric tests that drive a bound account's contract signing from step 4 to the equity view
 * against the stub server, then check the video screen when the camera or storage fails, and the
 * share pages. The main test binds an account and uses the API and `audit` to push steps 1 to 3
 * through, so that Home_SignActivity offers step 4. It then follows each screen through `next`,
 * hands results back with `receiveResult`, and checks the node's state on `server`. Tests that
 * point `Uri` fields elsewhere restore them in `finally`, because those fields are static and
 * shared by later tests. `BusyCamera` and `FullStorage` replace the camera and the recorder only
 * in the tests whose `@Config` names them.
 */
package com.valsano.efamily;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.joanzapata.pdfview.PDFView;
import com.valsano.efamily.Sign.Home_SignActivity;
import com.valsano.efamily.Sign.Sign;
import com.valsano.efamily.Sign.SignName;
import com.valsano.efamily.Sign.TableShow;
import com.valsano.efamily.Sign.VideoAuth;
import com.valsano.efamily.Sign.VideoInfo;
import com.valsano.efamily.Sign.VideoShow;
import com.valsano.efamily.Sign.entity.BindAccountBean;
import com.valsano.efamily.Util.SharedPreferencesUtil;
import com.valsano.efamily.Util.Uri;
import com.valsano.efamily.sharesdk.onekeyshare.CustomerLogo;
import com.valsano.efamily.sharesdk.onekeyshare.OnekeyShareThemeImpl;
import com.valsano.efamily.sharesdk.onekeyshare.themes.classic.land.PlatformPageLand;
import com.valsano.efamily.sharesdk.onekeyshare.themes.classic.port.PlatformPagePort;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import cn.sharesdk.framework.Platform;
import okhttp3.Request;
import stubserver.StubServer;

import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NewContractTest extends AppTest {

    /** Step 4 signed on the PDF, filmed and sent for review; once passed, my equity shows. Signed again
     * with the login expired, each request sends the user to Login, its loading dialog closed; with no login, Sign sends none. */
    @Test
    public void signNewContractThenEquity() throws Exception {
        String id = newId();
        String mobile = register(id, "abc12345", "王五");
        MainActivity main = login(id, "abc12345");
        // The returned model goes in as the "model" extra, and its B_UserName is the key for this
        // contract's nodes on the server.
        BindAccountBean.BindAccountModel m = bindAtStep4(main, id, mobile);

        // The controller is kept so that `pause().resume()` later can make Home reload the step
        // states from the server.
        ActivityController<Home_SignActivity> hc = Robolectric.buildActivity(Home_SignActivity.class,
                new Intent(main, Home_SignActivity.class).putExtra("model", m).putExtra("sysType", "2")).setup();
        Home_SignActivity home = hc.get();
        final TextView status4 = home.findViewById(R.id.item_4).findViewById(R.id.tv_status);
        // The states load asynchronously. "签订" on item 4 shows the three steps set up by
        // `bindAtStep4` were read back.
        waitFor(() -> status4.getText().toString().equals("签订"));
        assertEquals("无需退还", ((TextView) home.findViewById(R.id.item_3).findViewById(R.id.tv_status)).getText().toString());
        status4.performClick();

        final Sign sign = next(home, Sign.class);
        final PDFView pdf = sign.findViewById(R.id.pdfView);
        // The description is set once the PDF has loaded. Keeping the unsigned value lets the test
        // detect when the signed PDF replaces it.
        waitFor(() -> pdf.getContentDescription() != null);
        final String unsigned = pdf.getContentDescription().toString();
        click(sign, R.id.bt_sign);
        // Signing before ll_agree is ticked is refused, so the first click must only toast.
        waitForToast("请先阅读并同意合同条款");
        click(sign, R.id.ll_agree);
        click(sign, R.id.bt_sign);
        SignName name = next(sign, SignName.class);
        click(name, R.id.bt_save);
        // Saving an empty pad is refused. `signed` then draws a real stroke.
        waitForToast("您没有签名");
        signed(name);
        // The loading dialog shown while saving must be closed by the time SignName finishes.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Robolectric does not route SignName's result back to Sign, so it is delivered by hand
        // with SignName's own result code and intent.
        shadowOf(sign).receiveResult(name.getIntent(), shadowOf(name).getResultCode(), shadowOf(name).getResultIntent());
        waitFor(() -> !unsigned.equals(pdf.getContentDescription().toString()));
        click(sign, R.id.bt_next);

        VideoInfo info = next(sign, VideoInfo.class);
        click(info, R.id.bt_auth);
        VideoAuth auth = next(info, VideoAuth.class);
        // Camera is asked first, then the microphone. `grant` checks that each request names
        // exactly that one permission.
        grant(auth, Manifest.permission.CAMERA);
        grant(auth, Manifest.permission.RECORD_AUDIO);
        click(auth, R.id.bt_video);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // The clock counts down from 30, so 6 seconds of idling gives 30 - 6 = 24, shown as "24
        // S".
        assertEquals("24 S", text(auth, R.id.tv_time));
        click(auth, R.id.bt_video);
        // the recorder stand-in writes nothing: the clip it would have left at VideoPath
        byte[] clip = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'};
        // `peek` leaves the VideoShow intent queued, so that `next` below can still open it.
        try (FileOutputStream out = new FileOutputStream(shadowOf(auth).peekNextStartedActivity().getStringExtra("VideoPath"))) {
            out.write(clip);
        }
        VideoShow show = next(auth, VideoShow.class);
        click(show, R.id.bt_upload);
        waitForToast("提交成功，请等待审核");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        StubServer.Node n4 = node(m.B_UserName, 4);
        // Node 4 is now awaiting review, which this contract's nodes record as AuditingStatus 3.
        assertEquals(3, n4.AuditingStatus);
        // The clip is fetched back through the attachment URL the server stored, and it must hold
        // the same bytes that were written.
        assertEquals(new String(clip), http(new Request.Builder().url(n4.att.get(0).get("AttUrl")).build()));
        hc.pause().resume();
        // Resuming reloads the states, and step 4 now reads "审核中".
        waitFor(() -> status4.getText().toString().equals("审核中"));

        // Node 4 of this contract is passed (1) with no remarks. After the reload, step 4 reads
        // "已签订" and tv_look appears.
        audit(n4.C_ID, 4, 1, "");
        hc.pause().resume();
        final View look = home.findViewById(R.id.tv_look);
        waitFor(() -> look.getVisibility() == View.VISIBLE);
        assertEquals("已签订", status4.getText().toString());
        look.performClick();
        TableShow table = next(home, TableShow.class);
        assertTrue(table.getIntent().getStringExtra("EquityImgUrl").endsWith(".png"));
        final ImageView iv = table.findViewById(R.id.iv_table);
        waitFor(() -> iv.getDrawable() != null);

        // The new Sign gets the first Sign's intent, so it works on the same model.
        Sign again = start(Sign.class, sign.getIntent());
        final PDFView pdf2 = again.findViewById(R.id.pdfView);
        waitFor(() -> pdf2.getContentDescription() != null);
        click(again, R.id.ll_agree);
        click(again, R.id.bt_sign);
        name = signed(next(again, SignName.class));
        // The server treats the stored token as expired, so the next request that sends it gets
        // the expired-login answer.
        server.expire((String) SharedPreferencesUtil.getParam(main, "", "Token", ""));
        // The signature arrives after expiry, so Sign's request fails as logged out and must send
        // the user to Login.
        shadowOf(again).receiveResult(name.getIntent(), shadowOf(name).getResultCode(), shadowOf(name).getResultIntent());
        toLogin(again);
        // A SignName started with no intent, once a stroke is saved, also ends at Login under the
        // expired token.
        toLogin(signed(start(SignName.class, null)));
        toLogin(start(Sign.class, sign.getIntent()));
        // With the token emptied, Sign must not start a request at all.
        SharedPreferencesUtil.setParam(main, "", "Token", "");
        Dialog last = ShadowDialog.getLatestDialog();
        Sign none = start(Sign.class, sign.getIntent());
        // The latest dialog is the same object as before, so Sign opened no loading dialog and so
        // started no request.
        assertSame(last, ShadowDialog.getLatestDialog());
        toLogin(none);
    }

    /** A page that is not JSON in answer to the clip's link fails as no answer does, the loading dialog closed. */
    @Test
    public void videoLinkAnsweredWithoutJson() throws Exception {
        String id = newId();
        register(id, "abc12345", "赵六");
        File clip = new File(login(id, "abc12345").getCacheDir(), "confirm.mp4");
        try (FileOutputStream out = new FileOutputStream(clip)) {
            out.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        }
        // The original address is kept so that `finally` puts it back even if an assertion fails.
        String node = Uri.ContractNode;
        Uri.ContractNode = Uri.No_Sign__Url; // a PDF, which the stub serves whatever the method
        try {
            VideoShow show = start(VideoShow.class, new Intent().putExtra("VideoPath", clip.getPath()).putExtra("cid", "1"));
            click(show, R.id.bt_upload);
            // A body that is not JSON ends with the same toast as a failed upload.
            waitForToast("提交视频失败");
        } finally {
            Uri.ContractNode = node;
        }
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** A camera request that is interrupted (no result) counts as refused; the microphone is asked next. */
    @Test
    public void videoCameraRequestInterrupted() throws Exception {
        VideoAuth auth = Robolectric.buildActivity(VideoAuth.class, new Intent().putExtra("cid", "1")).setup().get();
        // The first started activity is the camera permission request. Answering RESULT_CANCELED
        // with no data is how an interrupted request looks.
        shadowOf(auth).receiveResult(shadowOf(auth).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        waitForToast("请开启应用拍照权限");
        // After the refusal the microphone request follows, and `grant` checks that it asks for
        // only RECORD_AUDIO.
        grant(auth, Manifest.permission.RECORD_AUDIO);
    }

    /** A camera another app holds records nothing, and cancel still closes the screen. */
    @Test
    @Config(shadows = BusyCamera.class)
    public void videoWithBusyCamera() throws Exception {
        VideoAuth auth = video().get();
        click(auth, R.id.bt_video);
        // bt_end raises an AlertDialog. Idling lets it show before its positive button is pressed.
        click(auth, R.id.bt_end);
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Even though the camera never opened, confirming the dialog finishes VideoAuth.
        assertTrue(auth.isFinishing());
    }

    /** A recorder that cannot prepare its file (storage full) starts no clock and passes no clip on. */
    @Test
    @Config(shadows = FullStorage.class)
    public void videoToFullStorage() throws Exception {
        VideoAuth auth = video().get();
        click(auth, R.id.bt_video);
        // After 31 idle seconds the text is still the initial "30 S": a clock that had started
        // would have moved past it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals("30 S", text(auth, R.id.tv_time));
        // No VideoShow is started, because no clip was recorded.
        assertNull(shadowOf(auth).getNextStartedActivity());
    }

    /** Back while recording ends the recording; its clock then opens no VideoShow. */
    @Test
    public void videoLeftWhileRecording() throws Exception {
        ActivityController<VideoAuth> c = video();
        click(c.get(), R.id.bt_video);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // Back is pressed mid-recording, then the activity is destroyed.
        c.get().onBackPressed();
        c.pause().stop().destroy();
        // The 30 seconds run out any clock still posted. A clock left running would start
        // VideoShow.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertNull(shadowOf(c.get()).getNextStartedActivity());
    }

    /** A share page over an activity shows platforms and logos; a logo runs its listener, a platform shares. */
    @Test
    public void sharePage() throws Exception {
        final Activity activity = Robolectric.setupActivity(Activity.class);
        final OnekeyShareThemeImpl theme = new OnekeyShareThemeImpl();
        Platform wechat = new Platform("微信");
        theme.platforms.add(wechat);
        final CustomerLogo logo = new CustomerLogo();
        logo.label = "复制链接";
        final boolean[] copied = {false};
        logo.listener = v -> copied[0] = true;
        theme.customerLogos.add(logo);
        theme.shareParamsMap.put("text", "efamily");
        // The callback runs for the platform being shared to and adds a title from its name: for
        // "微信" the title is "给微信".
        theme.customizeCallback = (platform, params) -> params.set("title", "给" + platform.getName());

        new PlatformPagePort(theme).show(activity);
        assertEquals(SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
        GridView grid = cells();
        // Platforms take the first cells and customer logos follow, so the logo is cell 1.
        assertEquals("微信", ((TextView) grid.getChildAt(0)).getText().toString());
        assertEquals("复制链接", ((TextView) grid.getChildAt(1)).getText().toString());
        grid.getChildAt(1).performClick();
        assertTrue(copied[0]);

        new PlatformPageLand(theme).show(activity);
        assertEquals(SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        // Tapping the platform cell in the landscape page shares through `wechat`. `shared`
        // records the params: the map's text plus the callback's title.
        cells().getChildAt(0).performClick();
        assertEquals(1, wechat.shared.size());
        assertEquals("efamily", wechat.shared.get(0).get("text"));
        assertEquals("给微信", wechat.shared.get(0).get("title"));
    }

    /** Binds dp200002 as CheckAccountActivity does; steps 1-3 sent as their screens send them and passed, the
     * machine as not to be returned (5): step 4 open. */
    private static BindAccountBean.BindAccountModel bindAtStep4(MainActivity main, String id, String mobile) throws Exception {
        // Both values are written to preferences by `login`.
        String token = (String) SharedPreferencesUtil.getParam(main, "", "Token", "");
        String uid = (String) SharedPreferencesUtil.getParam(main, "", "U_ID", "");
        succeed("AddBusinessUser", null, "uid", uid, "sysType", "2", "username", id, "bUserName", "dp200002", "pwd", "Dp654321",
                "paypwd", "314159", "userphone", mobile, "token", token);
        // A fresh user has bound only this account, so entry 0 of GetBindingUser's data is the one
        // just added.
        BindAccountBean.BindAccountModel m = new Gson().fromJson(succeed("GetBindingUser", null, "uid", uid, "username", id,
                "sysType", "2", "token", token).toString(), BindAccountBean.class).data.get(0);
        // Node 1 is sent with an empty attachment list ("[]") and contract status 1, which creates
        // the contract on the server.
        succeed("ContractFirstNode", "[]", "uid", uid, "username", id, "bid", m.B_ID, "bUserName", m.B_UserName, "sysType", "2",
                "contractStatus", "1", "token", token);
        // The contract id is read from its first node. `audit` and the later ContractNode calls
        // need it.
        String cid = server.nodes(m.B_UserName).get(0).C_ID;
        audit(cid, 1, 1, "");
        // Nodes 2 and 3 are each sent with contract status 4 and a waybill number, each after the
        // node before it is passed.
        succeed("ContractNode", "[]", "cid", cid, "username", id, "contractStatus", "4", "expressNo", "SF1002", "token", token);
        audit(cid, 2, 1, "");
        succeed("ContractNode", "[]", "cid", cid, "username", id, "contractStatus", "4", "expressNo", "SF1003", "token", token);
        // The extra "5" marks the machine as not to be returned. Home then shows "无需退还" for item
        // 3.
        audit(cid, 3, 1, "", "5");
        return m;
    }

    /** The system's dialog for the one permission that a asks for now, answered "allow" as on a new phone. */
    private static void grant(Activity a, String permission) {
        // Robolectric shows a permission request as a started activity. Taking it removes it from
        // the queue, so the next call sees the following request.
        Intent ask = shadowOf(a).getNextStartedActivity();
        assertArrayEquals(new String[]{permission}, ask.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
        // The grant is set on the application before the result arrives, so later permission
        // checks also see it as allowed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
        shadowOf(a).receiveResult(ask, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{permission})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_GRANTED}));
    }

    /** Draws a stroke on the pad of name and saves it; waits for the screen to close. */
    private static SignName signed(SignName name) throws Exception {
        View pad = name.findViewById(R.id.view);
        // Down at (20,20), a move to (150,90), then up gives a non-empty stroke, so saving is
        // accepted.
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 20, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 150, 90, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 60, MotionEvent.ACTION_UP, 150, 90, 0));
        click(name, R.id.bt_save);
        // Saving finishes the screen asynchronously, so the caller must not send its result back
        // before this wait.
        waitFor(name::isFinishing);
        return name;
    }

    /** a sent the user to Login, its loading dialog closed. */
    private static void toLogin(Activity a) throws Exception {
        assertEquals(Login.class.getName(), started(a).getComponent().getClassName());
        // The loading dialog for the failed request must be closed, not left spinning over Login.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** VideoAuth opened from VideoInfo, both permissions allowed. */
    private static ActivityController<VideoAuth> video() {
        // Only the cid extra is passed. `setup()` runs the activity up to its first permission
        // request.
        ActivityController<VideoAuth> c = Robolectric.buildActivity(VideoAuth.class, new Intent().putExtra("cid", "1")).setup();
        grant(c.get(), Manifest.permission.CAMERA);
        grant(c.get(), Manifest.permission.RECORD_AUDIO);
        return c;
    }

    /** A front camera that another app holds: it does not open. */
    @Implements(Camera.class)
    public static class BusyCamera extends ShadowCamera {
        @Implementation
        protected static Camera open(int cameraId) {
            // Opening any camera fails as it does when another app holds it.
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    /** Storage with no room left: the recorder cannot prepare its output file. */
    @Implements(MediaRecorder.class)
    public static class FullStorage {
        @Implementation
        protected void prepare() throws IOException {
            // `prepare` fails as it does when the disk is full, so recording never starts.
            throw new IOException("No space left on device");
        }
    }

    /** The grid of the page last shown. */
    private static GridView cells() {
        // Idling lets the page's dialog show first. The grid is the first child of that dialog's
        // content view.
        shadowOf(Looper.getMainLooper()).idle();
        return (GridView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
    }

    private static StubServer.Node node(String bUserName, int code) {
        // Returns the first node with that code, or null if the contract has none.
        for (StubServer.Node n : server.nodes(bUserName)) if (n.NodeCode == code) return n;
        return null;
    }

    /** A call of the app's API that must succeed. */
    private static JSONObject succeed(String name, String att, String... kv) throws Exception {
        JSONObject a = api("/PalmarEFamily/API/" + name, att, kv);
        // The whole answer is the assertion message, so a failed call shows what the server
        // returned.
        assertEquals(a.toString(), 200, a.getInt("code"));
        return a;
    }
}
