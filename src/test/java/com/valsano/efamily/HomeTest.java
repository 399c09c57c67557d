/*
 * Checks the home screen after a real login: user details and avatar, notice, hotline, the update
 * offer and its download, logout, shop accounts and a Token the server never issued. home
 * registers a fresh user, logs in and waits for the update offer that MainActivity shows on start;
 * each test then dismisses or confirms that offer. accounts taps an entry and waits for a dialog
 * different from the last one, because the list arrives from the server later.
 */
package com.valsano.efamily;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.valsano.efamily.Sign.Home_SignActivity;
import com.valsano.efamily.Sign.entity.BindAccountBean;
import com.valsano.efamily.Util.PublicMethod;
import com.valsano.efamily.Util.SharedPreferencesUtil;
import com.valsano.efamily.Util.Uri;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeTest extends AppTest {
    /** Registers and logs in that user; waits for the update offer MainActivity shows on start. */
    private static MainActivity home(String id) throws Exception {
        register(id, "abc12345", "李四");
        MainActivity main = login(id, "abc12345");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
                // The title identifies the update offer, so any other dialog shown first does not
                // end the wait.
                return d != null && d.isShowing() && "efamily 2.0".equals(shadowOf(d).getTitle().toString());
            }
        });
        return main;
    }

    private static AlertDialog confirm(String title) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, shadowOf(d).getTitle().toString());
        // The positive button is pressed only after the title matches, so the wrong dialog makes
        // the test fail rather than be confirmed.
        assertTrue(d.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
        return d;
    }

    private static int avatar(MainActivity main) {
        // This reads the resource the avatar drawable was made from, which the tests compare with
        // the woman or man mipmap.
        return shadowOf(((android.widget.ImageView) main.findViewById(R.id.iv_photo)).getDrawable()).getCreatedFromResId();
    }

    /** The home shows the user, a woman's avatar and the notice; the notice and the hotline. */
    @Test
    public void homeNoticeAndHotline() throws Exception {
        // An even 17th digit marks a woman, which the avatar check below relies on.
        String id = newId(4);
        final MainActivity main = home(id);
        // The update offer is closed before the home screen is used.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        assertEquals("李四", text(main, R.id.tv_name));
        assertEquals(server.user(id).mobile, text(main, R.id.tv_phone));
        assertEquals(R.mipmap.woman_1, avatar(main));
        // The notice is loaded after the screen starts, so the test waits for its text to appear.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return text(main, R.id.tv_gonggao).startsWith("签约公告：原合同解约");
            }
        });

        click(main, R.id.ll_laba);
        GongGaoActivity notice = next(main, GongGaoActivity.class);
        assertEquals(text(main, R.id.tv_gonggao), text(notice, R.id.tv_tt));

        click(main, R.id.tv_call);
        confirm("确认拨打电话:400-000-0000？");
        Intent call = started(main);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:400-000-0000", call.getDataString());
    }

    /** A newer version on the server is offered, may be put off, and downloads to an install. */
    @Test
    public void updateOfferDownloadsAndInstalls() throws Exception {
        MainActivity main = home(newId(1));
        // An odd 17th digit gives the man avatar.
        assertEquals(R.mipmap.man_1, avatar(main));
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(offer).getMessage().toString().contains("签约流程优化"));
        // A visible negative button means the update can be put off.
        assertTrue(offer.getButton(DialogInterface.BUTTON_NEGATIVE).isShown());
        confirm("efamily 2.0");
        Intent install = started(main);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(install.getDataString().endsWith("efamily-2.apk"));
        // The downloaded APK must exist and be non-empty before the install intent counts.
        assertTrue(new File(PublicMethod.getFilePath(main, "APK"), "efamily-2.apk").length() > 0);
    }

    /** Logging out clears the Token and goes back to Login. */
    @Test
    public void logout() throws Exception {
        MainActivity main = home(newId(3));
        click(main, R.id.tv_logout);
        confirm("确定退出登录吗？");
        next(main, Login.class);
        assertTrue(main.isFinishing());
        // The default "x" is returned only when Token is missing, so "" shows it was written as
        // empty.
        assertEquals("", SharedPreferencesUtil.getParam(main, "", "Token", "x"));
    }

    private static ListView accounts(final MainActivity main, int entry) throws Exception {
        // The last dialog is remembered so the wait below ends only when a new one shows.
        final Dialog before = ShadowDialog.getLatestDialog();
        click(main, entry);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Dialog d = ShadowDialog.getLatestDialog();
                return d != before && d.isShowing();
            }
        });
        return (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listview);
    }

    /** Bind a shop account in CheckAccountActivity (fields checked, refusal shown), then open it. */
    @Test
    public void bindThenOpenAccount() throws Exception {
        MainActivity main = home(newId(6));
        // A new user starts with no shop accounts.
        assertEquals(0, accounts(main, R.id.rl_store).getCount());
        click(ShadowDialog.getLatestDialog(), R.id.tv_bind_new);
        // Tapping bind new account closes the list dialog before the form opens.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        CheckAccountActivity check = next(main, CheckAccountActivity.class);
        click(check, R.id.bt_next);
        waitForToast("请输入账户名");
        type(check, R.id.et_account, "dp200001");
        click(check, R.id.bt_next);
        waitForToast("请输入密码");
        type(check, R.id.et_pw, "Dp654321");
        click(check, R.id.bt_next);
        waitForToast("请输入支付密码");
        type(check, R.id.et_pay_pw, "112358");
        String bind = Uri.AddBusinessUser;
        Uri.AddBusinessUser = Uri.Sign_Miss_Url; // answers a PDF, not JSON
        click(check, R.id.bt_next);
        waitForToast("请求失败");
        // The real address is restored, so the following taps reach the server's account check.
        Uri.AddBusinessUser = bind;
        click(check, R.id.bt_next);
        // The server refuses this password; Dp123456 is then accepted.
        waitForToast("账户名或密码错误");
        type(check, R.id.et_pw, "Dp123456");
        click(check, R.id.bt_next);
        waitForToast("绑定成功");
        assertTrue(check.isFinishing());

        // The other entry's list stays empty, so the binding shows only under the shop entry.
        assertEquals(0, accounts(main, R.id.rl_ycsw).getCount());
        ListView list = accounts(main, R.id.rl_store);
        assertEquals(1, list.getCount());
        // The row is built straight from the adapter, so its text can be read without a layout
        // pass.
        TextView row = (TextView) list.getAdapter().getView(0, null, list);
        assertEquals("dp200001", row.getText().toString());
        list.performItemClick(row, 0, 0);
        Home_SignActivity sign = next(main, Home_SignActivity.class);
        assertEquals("2", sign.getIntent().getStringExtra("sysType"));
        assertEquals("dp200001", ((BindAccountBean.BindAccountModel) sign.getIntent().getSerializableExtra("model")).B_UserName);
        click(sign, R.id.ll_top_back);
        // The back button finishes with result code 101, which is then delivered to the home
        // screen.
        assertEquals(101, shadowOf(sign).getResultCode());
        assertTrue(sign.isFinishing());
        shadowOf(main).receiveResult(sign.getIntent(), 101, null);
        // After the 101 result the account dialog is no longer shown.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // The current dialog is kept so the wait below sees when the tap has replaced it.
        final Object shown = ReflectionHelpers.getField(main, "dialog");
        click(main, R.id.rl_store);
        main.finish(); // left before the accounts arrive
        waitFor(() -> ReflectionHelpers.getField(main, "dialog") != shown);
        // The dialog built after finish must not be left showing.
        assertFalse(ReflectionHelpers.<Dialog>getField(main, "dialog").isShowing());
    }

    private static void click(Dialog d, int id) {
        assertTrue(d.findViewById(id).performClick());
    }

    /** A Token the server never issued: opening the accounts sends the user to Login. */
    @Test
    public void foreignTokenGoesToLogin() throws Exception {
        MainActivity main = home(newId(5));
        // The stored Token is replaced, and the restart below makes the home screen read it.
        SharedPreferencesUtil.setParam(main, "", "Token", "not-issued");
        main = start(MainActivity.class, null);
        click(main, R.id.rl_store);
        waitForToast("登录失效，请重新登录");
        next(main, Login.class);
        assertTrue(main.isFinishing());
    }

    /** ChooseAccountActivity shows both lists whole and goes on to CheckAccountActivity, whose form
     *  (no system handed on) the server refuses. */
    @Test
    public void chooseAccount() throws Exception {
        String id = newId(8);
        register(id, "abc12345", "李四");
        login(id, "abc12345");
        ChooseAccountActivity choose = start(ChooseAccountActivity.class, null);
        ListView one = (ListView) choose.findViewById(R.id.listview_1);
        ListView two = (ListView) choose.findViewById(R.id.listview_2);
        // Both rows of the first list are laid out, so the list is shown whole.
        assertEquals(2, one.getChildCount());
        assertEquals("5464654684", ((TextView) two.getChildAt(1)).getText().toString());
        click(choose, R.id.tv_next);
        CheckAccountActivity check = next(choose, CheckAccountActivity.class);
        // The fields hold valid values, yet this form carries no system from the previous screen,
        // so the server refuses it.
        type(check, R.id.et_account, "dp200001");
        type(check, R.id.et_pw, "Dp123456");
        type(check, R.id.et_pay_pw, "112358");
        click(check, R.id.bt_next);
        waitForToast("账户名或密码错误");
    }
}
