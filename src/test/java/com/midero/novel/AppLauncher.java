package com.midero.novel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.midero.novel.service.InitializeService;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * README's start command: starts the stub server, opens the launcher activity (or the activity
 * given as the first argument, with key=value extras after it) in Robolectric, follows the
 * activities it starts and writes a PNG of each screen to target/screens/.
 * mvn -q test-compile exec:java [-Dlaunch="com.midero.novel.page.login.LoginActivity key=value"]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    public static void main(String[] a) {
        // the test runs in Robolectric's own class loader: hand the arguments over as a property
        if (a.length > 0) System.setProperty("launch", String.join(" ", a));
        Result r = JUnitCore.runClasses(AppLauncher.class);
        // Prints each failure's trace before the summary line.
        r.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.out.println(r.wasSuccessful() ? "app ran OK" : "app FAILED");
        // Robolectric and Fresco leave non-daemon threads behind
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        System.out.println("stub server at " + StubServerHolder.get().url());
        // XsApp starts InitializeService for the start-up work: run it as Android would
        Intent init = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Flags 0 and start id 1, as for a first start of the service.
        if (init != null) Robolectric.buildService(InitializeService.class, init).create().startCommand(0, 1);
        String launch = System.getProperty("launch", "").trim();
        // Split on whitespace, so an extra's value cannot contain spaces.
        String[] args = launch.isEmpty() ? new String[0] : launch.split("\\s+");
        String name = args.length > 0 ? args[0] : "com.midero.novel.page.splash.SplashActivity";
        Intent intent = new Intent();
        for (int i = 1; i < args.length; i++) {
            // An argument without "=" throws here. Whole numbers become int extras ("page=3");
            // anything else, such as "3.5", stays a string.
            String[] kv = args[i].split("=", 2);
            if (kv[1].matches("-?\\d+")) intent.putExtra(kv[0], Integer.parseInt(kv[1]));
            else intent.putExtra(kv[0], kv[1]);
        }
        Class<?> cls = Class.forName(name);
        // Follows at most 5 screens and stops when a screen starts nothing or starts an intent
        // without a component.
        for (int screen = 1; cls != null && screen <= 5; screen++) {
            intent.setClassName("com.midero.novel", cls.getName());
            @SuppressWarnings("unchecked")
            Activity activity = Robolectric.buildActivity((Class<Activity>) cls, intent).setup().visible().get();
            // Runs main-looper work posted up to 3 seconds ahead, so delayed starts and stub
            // replies arrive before the capture.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            // A finishing screen is not captured, but the screen it started is still followed.
            if (!activity.isFinishing()) {
                File png = screenshot(activity.getWindow().getDecorView(), screen + "-" + cls.getSimpleName());
                System.out.println("screen " + cls.getSimpleName() + ": " + png.getAbsolutePath());
            }
            Intent next = shadowOf(activity).getNextStartedActivity();
            cls = next == null || next.getComponent() == null ? null : Class.forName(next.getComponent().getClassName());
            // The started intent is reused as is, extras included, for the next screen.
            intent = next;
        }
    }

    /** Lays out and draws a window's root view into target/screens/NAME.png. */
    static File screenshot(View root, String name) throws Exception {
        // A view not yet laid out is drawn at 480 x 800.
        int w = root.getWidth() > 0 ? root.getWidth() : 480, h = root.getHeight() > 0 ? root.getHeight() : 800;
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screens/" + name + ".png");
        out.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(out)) {
            // PNG is lossless; the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        return out;
    }
}
