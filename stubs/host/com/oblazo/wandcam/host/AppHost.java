// The app's host here: Android loads the app through its launcher activity, and Robolectric plays
// that part. Run it with `mvn test -Dtest=AppHost`: it grants the permissions, registers the camera
// stand-in, launches the manifest's launcher activity, gives the preview its surface, runs the main
// looper for a few seconds and writes a screenshot of the window.
package com.oblazo.wandcam.host;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.os.Environment;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppHost {

    /** Starts the app as the host does, the user granting its permissions. */
    public static ActivityController<? extends Activity> launch() throws Exception {
        return launch(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Starts the app with just the given permissions granted; returns the launcher activity's controller. */
    public static ActivityController<? extends Activity> launch(String... granted) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Permissions are granted outright here. On a device with runtime permissions, the user
        // answers the app's request in a system dialog, which this launch never shows.
        shadowOf(app).grantPermissions(granted);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        CameraStandIn.install(app);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> type = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, launcher).setup();
        TextureView preview = find(controller.get().getWindow().getDecorView(), TextureView.class);
        // On a device, a TextureView gets its SurfaceTexture from the hardware-accelerated window
        // once attached. Here a detached one is set by hand.
        preview.setSurfaceTexture(new SurfaceTexture(false));
        return controller;
    }

    /**
     * Runs the main looper (and lets background work go on) until done holds, for at most the given
     * time, and at most two minutes of real time, so that a stuck app fails a test instead of
     * holding the run.
     */
    public static boolean runUntil(BooleanSupplier done, long millis) throws InterruptedException {
        long giveUp = System.nanoTime() + Duration.ofMinutes(2).toNanos();
        for (long waited = 0; waited < millis && System.nanoTime() < giveUp; waited += 50) {
            if (done.getAsBoolean()) return true;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        return done.getAsBoolean();
    }

    static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Draws the activity's window into a PNG file. */
    public static File screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target", name).getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void start() throws Exception {
        Activity activity = launch().get();
        runUntil(() -> false, 3000);
        System.out.println("Screenshot: " + screenshot(activity, "screenshot.png"));
    }
}
