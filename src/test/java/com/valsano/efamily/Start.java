package com.valsano.efamily;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.valsano.efamily.Util.SharedPreferencesUtil;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in Robolectric as the launcher does: Welcome, past its 2 s splash, then the
 * screen it opens. Prints that activity and saves a PNG of it under target/. The server address
 * comes from -Defamily.server; arguments key=value are stored in the app's preferences first
 * (for example a Token, as a login leaves it).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    public static void main(String[] args) {
        // the test runs in Robolectric's own class loader: hand the arguments over as a property
        System.setProperty("start.prefs", String.join("\n", args));
        System.exit(JUnitCore.runClasses(Start.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        for (String kv : System.getProperty("start.prefs", "").split("\n")) {
            String[] p = kv.split("=", 2);
            if (p.length < 2) continue;
            SharedPreferencesUtil.setParam(RuntimeEnvironment.getApplication(), "", p[0], p[1]);
        }
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), Welcome.class);
        Activity welcome = Robolectric.buildActivity(Welcome.class, launch).setup().get();
        shadowOf(welcome.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent next = shadowOf(welcome).getNextStartedActivity();
        Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        Activity screen = Robolectric.buildActivity(cls, next).setup().get();
        for (int i = 0; i < 40; i++) { // lets the screen's first requests answer
            shadowOf(screen.getMainLooper()).idle();
            Thread.sleep(50);
        }
        System.out.println("Landed on " + cls.getName());
        View root = screen.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target", "start-" + cls.getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to " + png.getPath());
    }
}
