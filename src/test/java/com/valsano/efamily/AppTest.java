package com.valsano.efamily;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.valsano.efamily.Util.PublicMethod;
import com.valsano.efamily.Util.Uri;

import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import okhttp3.FormBody;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import stubserver.StubServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Runs the app in Robolectric against one stub server, which efamily.server points Uri at. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static final StubServer server;
    private static int ids = 100;

    static {
        try {
            server = StubServer.start(0);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        System.setProperty("efamily.server", "http://127.0.0.1:" + server.getPort());
    }

    /** Idles the main looper until the condition holds (the app's requests answer on it). */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
        }
        assertTrue("timed out", condition.call());
    }

    protected static void waitForToast(final String text) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    /** The intent that a started next: waits for it. */
    protected static Intent started(final Activity a) throws Exception {
        final Intent[] started = new Intent[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return (started[0] = shadowOf(a).getNextStartedActivity()) != null;
            }
        });
        return started[0];
    }

    /** The activity that a started: waits for it and creates it as the system would. */
    protected static <T extends Activity> T next(final Activity a, Class<T> type) throws Exception {
        Intent started = started(a);
        assertTrue(started.getComponent().getClassName(), started.getComponent().getClassName().equals(type.getName()));
        return Robolectric.buildActivity(type, started).setup().get();
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        if (intent == null) intent = new Intent();
        intent.setClass(RuntimeEnvironment.getApplication(), type);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    protected static void click(Activity a, int id) {
        View v = a.findViewById(id);
        assertTrue(v.performClick());
    }

    protected static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** A new 18-digit ID number with a valid check digit; the 17th digit odd (a man). */
    protected static String newId() {
        return newId(1);
    }

    /** A new 18-digit ID number with a valid check digit and that 17th digit (odd: a man, even: a woman). */
    protected static String newId(int digit17) {
        String base = "1101011990030" + (ids++) + digit17;
        int[] w = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) sum += (base.charAt(i) - '0') * w[i];
        return base + "10X98765432".charAt(sum % 11);
    }

    /** Registers a citizen over the API, as the register screens do, and returns his mobile. */
    protected static String register(String id, String pwd, String name) throws Exception {
        JSONObject reg = call("/PalmarEFamily/API/register", "username", id, "pwd", pwd).getJSONObject("data");
        String token = reg.getString("token"), uid = reg.getString("uid");
        String front = upload(token), back = upload(token);
        call("/PalmarEFamily/API/checkUserCard", "username", id, "cardPositive", front, "cardBack", back, "uid", uid, "token", token);
        String mobile = "139" + id.substring(10, 18).replace('X', '0');
        http(new Request.Builder().url(Uri.GetValidateCode + "?Phone=" + mobile + "&Key=" + PublicMethod.md5(mobile + Uri.CheckCode)).build());
        call("/Api/SendCode", "Phone", mobile, "ValidCode", server.lastCaptcha(mobile), "token", token);
        call("/PalmarEFamily/API/subMobile", "uid", uid, "mobile", mobile, "username", id, "smsCode", server.lastSms(mobile), "token", token);
        call("/PalmarEFamily/API/faceSwiping", "uid", uid, "userName", id, "realName", name, "isFaceSwiping", "1", "AnnexesFile", "face.jpg", "token", token);
        return mobile;
    }

    /** Logs in on the Login screen as a user would; the stored login then serves the later screens. */
    protected static MainActivity login(String id, String pwd) throws Exception {
        Login login = start(Login.class, null);
        type(login, R.id.et_id, id);
        type(login, R.id.et_pw, pwd);
        click(login, R.id.bt_next);
        return next(login, MainActivity.class);
    }

    /** A form call signed as the app signs it: the md5 of the values in order, then CheckCode; att (if any) sent unsigned. */
    protected static JSONObject api(String path, String att, String... kv) throws Exception {
        FormBody.Builder form = new FormBody.Builder();
        StringBuilder sign = new StringBuilder();
        for (int i = 0; i < kv.length; i += 2) {
            form.add(kv[i], kv[i + 1]);
            sign.append(kv[i + 1]);
        }
        if (att != null) form.add("att", att);
        form.add("sign", PublicMethod.md5(sign + Uri.CheckCode));
        return new JSONObject(http(new Request.Builder().url("http://127.0.0.1:" + server.getPort() + path).post(form.build()).build()));
    }

    /** As api, and the call must succeed. */
    protected static JSONObject call(String path, String... kv) throws Exception {
        JSONObject answer = api(path, null, kv);
        assertTrue(answer.toString(), answer.getInt("code") == 200);
        return answer;
    }

    /** The back office passes (status 1, the node then holding contractStatus if given) or sends back (2, with the remark) a node of a contract. */
    protected static void audit(String cid, int node, int status, String remarks, String... contractStatus) throws Exception {
        JSONObject a = new JSONObject(http(new Request.Builder().url("http://127.0.0.1:" + server.getPort() + "/admin/audit?cid=" + cid
                + "&node=" + node + "&status=" + status + "&remarks=" + java.net.URLEncoder.encode(remarks, "UTF-8")
                + (contractStatus.length > 0 ? "&contractStatus=" + contractStatus[0] : "")).build()));
        assertTrue(a.toString(), a.getInt("code") == 200);
    }

    private static String upload(String token) throws Exception {
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("sign", PublicMethod.md5(token + Uri.CheckCode)).addFormDataPart("token", token)
                .addFormDataPart("image", "card.png", RequestBody.create(null, new byte[]{1, 2, 3})).build();
        return new JSONObject(http(new Request.Builder().url(Uri.PostFiles).post(body).build())).getString("data");
    }

    protected static String http(Request request) throws Exception {
        return new OkHttpClient().newCall(request).execute().body().string();
    }
}
