/*
 * Drives the login, SMS login, registration and password-reset screens under Robolectric against
 * the stub server. Each test checks every refusal by the toast it shows and each success by the
 * screen that opens next. Every test uses a freshly numbered ID card number, so the tests share no
 * user. The helpers wait for a captcha image, type its code and request an SMS code. They also
 * build the intent the ID card scan screen would return, with the card's number and name written
 * into the image itself.
 */
package com.valsano.efamily;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.megvii.idcardlib.IDCardScanActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Password login refusals, SMS login, registration and the forgotten password, on their screens. */
public class AuthTest extends AppTest {

    /** An empty field is refused on the screen, a wrong password by the server with its info. */
    @Test
    public void passwordLoginRefusals() throws Exception {
        String id = newId();
        // Registration goes over the API, so this test covers only the login screen.
        register(id, "abc12345", "李四");
        Login login = start(Login.class, null);
        type(login, R.id.et_id, id);
        click(login, R.id.bt_next);
        waitForToast("账号或密码为空!");
        // This is one character longer than the registered password, so the screen accepts it and
        // only the server refuses it.
        type(login, R.id.et_pw, "abc123456");
        click(login, R.id.bt_next);
        waitForToast("身份证号或密码错误");
        // After the two refusals no screen has been started.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    /** Captcha, CheckMobile (an unknown number refused), SendCode, SMS code, SmsLogin, home. */
    @Test
    public void smsLogin() throws Exception {
        String id = newId();
        String mobile = register(id, "abc12345", "王五");
        Login login = start(Login.class, null);
        click(login, R.id.tv_sms_login);
        SmsLogin sms = next(login, SmsLogin.class);
        type(sms, R.id.et_phone, "13700000000");
        // The captcha is fetched for the typed number, so the test waits until both the image and
        // the stub server's code for that number exist.
        waitFor(() -> image(sms) && server.lastCaptcha("13700000000") != null);
        type(sms, R.id.et_imgcode, server.lastCaptcha("13700000000"));
        click(sms, R.id.button_code);
        waitForToast("该手机号未注册");

        type(sms, R.id.et_phone, ""); // drops the old captcha image
        type(sms, R.id.et_phone, mobile);
        type(sms, R.id.et_phonecode, smsCode(sms, mobile));
        click(sms, R.id.bt_next);
        // The home screen's name field proves the SMS login reached the registered user.
        assertEquals("王五", text(next(sms, MainActivity.class), R.id.tv_name));
    }

    /** RegHome's rules, the scan (refused by the SDK screen, then handed its result), OCR (a front it can't
     *  check doesn't count; the card's number isn't logged), phone, liveness. */
    @Test
    public void register() throws Exception {
        // The mobile is "138" plus the ID's last eight characters, with X replaced by 0: an ID
        // ending 0301001X gives 13803010010. This prefix differs from the "139" that API
        // registration uses.
        String id = newId(), mobile = "138" + id.substring(10, 18).replace('X', '0');
        Login login = start(Login.class, null);
        click(login, R.id.ll_regedit);
        RegHome home = next(login, RegHome.class);
        click(home, R.id.bt_next);
        waitForToast("身份证号或密码不能为空");
        // The last character is changed to 2 if it was 1 and to 1 otherwise, so the check
        // character is always wrong.
        type(home, R.id.et_id, id.substring(0, 17) + (id.endsWith("1") ? "2" : "1"));
        type(home, R.id.et_pw, "abc12345");
        click(home, R.id.bt_next);
        waitForToast("无效身份证号");
        type(home, R.id.et_id, id);
        // This password has digits only, so it breaks the digits-and-letters rule named in the
        // toast.
        type(home, R.id.et_pw, "12345678");
        click(home, R.id.bt_next);
        waitForToast("密码由8-16位数字和字母或符号组成");
        type(home, R.id.et_pw, "abc12345");
        click(home, R.id.bt_next);
        final RegIDCheck check = next(home, RegIDCheck.class);

        // Camera permission is granted first, so tapping the front image opens the scan screen,
        // which the next line asserts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        click(check, R.id.iv_positive);
        IDCardScanActivity scan = next(check, IDCardScanActivity.class);

        // The real OCR address is kept and restored after the failing cases.
        String ocr = check.checkuri;
        check.checkuri = ocr.replace("ocridcard", "none"); // an error answer, without legality
        shadowOf(check).receiveResult(scan.getIntent(), Activity.RESULT_OK, card(0, id, "赵六"));
        waitForToast("身份证检测失败，请重试");
        // waitForToast compares only the latest toast's text, so without this reset the repeated
        // text would match at once.
        ShadowToast.reset();
        check.checkuri = "http://127.0.0.1:1/"; // unreachable
        shadowOf(check).receiveResult(scan.getIntent(), Activity.RESULT_OK, card(0, id, "赵六"));
        waitForToast("身份证检测失败，请重试");
        // A back side (side 1) is taken, but the failed front does not count, so the following tap
        // is refused.
        shadowOf(check).receiveResult(scan.getIntent(), Activity.RESULT_OK, card(1, id, "赵六"));
        click(check, R.id.bt_next);
        waitForToast("请上传身份证正反面");
        check.checkuri = ocr;

        // A card scanned with a different ID number is refused even though OCR succeeds.
        shadowOf(check).receiveResult(scan.getIntent(), Activity.RESULT_OK, card(0, newId(), "赵六"));
        waitForToast("请确保身份证号和注册时填写身份证号一致");
        shadowOf(check).receiveResult(scan.getIntent(), Activity.RESULT_OK, card(0, id, "赵六"));
        shadowOf(check).receiveResult(scan.getIntent(), Activity.RESULT_OK, card(1, id, "赵六"));
        // Both sides pass once the name from the card appears in the screen's Name field.
        waitFor(() -> "赵六".equals(ReflectionHelpers.getField(check, "Name")));
        // No log line may contain the card's number.
        for (ShadowLog.LogItem log : ShadowLog.getLogs()) assertFalse(log.msg, log.msg.contains(id));
        click(check, R.id.bt_next);

        RegBindPhone bind = next(check, RegBindPhone.class);
        type(bind, R.id.et_phone, mobile);
        String code = smsCode(bind, mobile);
        // This picks whichever of 000000 and 000001 is not the real code, so the code is always
        // wrong.
        type(bind, R.id.et_phonecode, code.equals("000000") ? "000001" : "000000");
        click(bind, R.id.bt_next);
        waitForToast("短信验证码错误");
        type(bind, R.id.et_phonecode, code);
        click(bind, R.id.bt_next);

        RegFaceCheck face = next(bind, RegFaceCheck.class);
        click(face, R.id.bt_finish);
        Intent liveness = shadowOf(face).getNextStartedActivity();
        // Result code 100 with an ImgUrl extra stands for a finished liveness check, which
        // completes the registration.
        shadowOf(face).receiveResult(liveness, 100, new Intent().putExtra("ImgUrl", "face_best.jpg"));
        waitForToast("注册成功，请登录");
        // The server's record confirms that the screens sent the name from the card and the bound
        // mobile.
        StubServer.User user = server.user(id);
        assertTrue(user.active);
        assertEquals("赵六", user.realName);
        assertEquals(mobile, user.mobile);

        login = next(face, Login.class);
        click(login, R.id.ll_regedit);
        home = next(login, RegHome.class);
        type(home, R.id.et_id, id);
        type(home, R.id.et_pw, "abc12345");
        click(home, R.id.bt_next);
        // Registering the same ID number a second time is refused.
        waitForToast("该身份证号已注册");
    }

    /** ForgetUser, ForgetCheck (captcha, SMS, CheckSms), ForgetSetPwd; the spent reset token then answers 401. */
    @Test
    public void forgottenPassword() throws Exception {
        String id = newId();
        String mobile = register(id, "abc12345", "孙七");
        Login login = start(Login.class, null);
        click(login, R.id.tv_wpw);
        ForgetUser user = next(login, ForgetUser.class);
        type(user, R.id.et_id, id);
        click(user, R.id.bt_next);
        ForgetCheck check = next(user, ForgetCheck.class);
        // The mobile is masked from index 3 to index 6: 13903010010 shows as 139****0010.
        assertEquals("您绑定的手机号码是" + mobile.substring(0, 3) + "****" + mobile.substring(7) + ",请点击获取验证码。", text(check, R.id.tv_text));
        type(check, R.id.et_phonecode, smsCode(check, mobile));
        click(check, R.id.bt_next);
        ForgetSetPwd set = next(check, ForgetSetPwd.class);
        type(set, R.id.et_pw, "xyz98765");
        click(set, R.id.bt_next);
        waitForToast("重置密码成功");
        next(set, Login.class);
        assertEquals("孙七", text(login(id, "xyz98765"), R.id.tv_name));

        // Reopening with the same intent reuses the reset token already spent, which the server
        // answers with 401.
        set = start(ForgetSetPwd.class, set.getIntent());
        type(set, R.id.et_pw, "abc12345");
        click(set, R.id.bt_next);
        waitForToast("登录失效，请重新登录");
        next(set, Login.class);
    }

    /** A captcha bitmap is shown (a dropped image leaves a drawable without one). */
    private static boolean image(Activity a) {
        Drawable d = ((ImageView) a.findViewById(R.id.iv_imgcode)).getDrawable();
        return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null;
    }

    /** Waits for the captcha image, types its code, taps 获取验证码 and waits until the screen has the SMS sent; its code. */
    private static String smsCode(final Activity a, final String phone) throws Exception {
        waitFor(() -> image(a) && server.lastCaptcha(phone) != null);
        type(a, R.id.et_imgcode, server.lastCaptcha(phone));
        click(a, R.id.button_code);
        // The PhoneCode field turns true once the screen has sent the SMS request, and only after
        // that does lastSms hold the code.
        waitFor(() -> ReflectionHelpers.<Boolean>getField(a, "PhoneCode"));
        return server.lastSms(phone);
    }

    /** What the ID card scan screen returns: the side and a JPEG whose comment carries the card's number and name. */
    private static Intent card(int side, String id, String name) throws Exception {
        ByteArrayOutputStream jpg = new ByteArrayOutputStream(), out = new ByteArrayOutputStream();
        Bitmap.createBitmap(64, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpg);
        byte[] b = jpg.toByteArray(), com = ("id_card_number=" + id + ";name=" + name).getBytes(StandardCharsets.UTF_8);
        // The first two bytes are the JPEG start-of-image marker, and the comment segment must
        // follow them.
        out.write(b, 0, 2);
        // FF FE is the JPEG comment marker, followed by a big-endian length that counts its own
        // two bytes: a 40-byte comment is written as 00 2A.
        out.write(new byte[]{(byte) 0xFF, (byte) 0xFE, (byte) ((com.length + 2) >> 8), (byte) (com.length + 2)});
        out.write(com);
        out.write(b, 2, b.length - 2);
        return new Intent().putExtra("side", side).putExtra("idcardImg", out.toByteArray());
    }
}
