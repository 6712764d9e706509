package com.oblazo.wandcam;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;

import com.oblazo.wandcam.app.AppState;
import com.oblazo.wandcam.host.AppHost;
import com.oblazo.wandcam.util.FileUtils;
import com.oblazo.wandcam.util.JsonArrayWrapper;
import com.oblazo.wandcam.util.JsonObjectWrapper;
import com.oblazo.wandcam.view.AboutScreen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {

    CameraActivity activity;

    /** A new process: the app's static state starts empty, as on a device. */
    static void freshProcess() {
        AppState.state = new JsonObjectWrapper();
        AppState.cameraProperties = new JsonObjectWrapper();
        AppState.currentSettings = new JsonObjectWrapper();
        AppState.appSettings = new JsonArrayWrapper();
        AppState.externalStorageDir = Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /** Starts the app and waits until the first launch is set up and the preview runs. */
    static CameraActivity startApp() throws Exception {
        freshProcess();
        CameraActivity activity = (CameraActivity) AppHost.launch();
        assertTrue(AppHost.runUntil(() -> ReflectionHelpers.getField(activity, "captureSession") != null
                && AppState.state.getString("current_template").equals("Sample 1")
                && activity.findViewById(R.id.rlPleaseWait).getVisibility() != android.view.View.VISIBLE, 10000));
        return activity;
    }

    @Before
    public void setUp() throws Exception {
        activity = startApp();
    }

    @Test
    public void firstLaunchCountsCopiesSamplesLoadsSample1AndOpensAbout() {
        assertEquals(1, AppState.state.getInt("launch_count"));
        for (int i = 1; i <= 9; i++) {
            assertTrue(new File(FileUtils.getTemplatesDir(), "Sample " + i + ".wandcam").exists());
        }
        assertTrue(AppState.currentSettings.getArray("overlays_list").get(0).getBoolean("visible"));
        Intent about = shadowOf(activity).getNextStartedActivity();
        assertEquals(AboutScreen.class.getName(), about.getComponent().getClassName());
    }

    @Test
    public void shutterSavesJpegWithOverlaysInPicturesAlbum() throws Exception {
        activity.findViewById(R.id.ivTakePicture).performClick();
        assertTrue(AppHost.runUntil(() -> !AppState.state.getString("last_picture_taken").isEmpty()
                && !(boolean) ReflectionHelpers.getField(activity, "capturePending"), 20000));

        File picture = new File(AppState.state.getString("last_picture_taken"));
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "WandCam"),
                picture.getParentFile());
        Bitmap saved = BitmapFactory.decodeFile(picture.getPath());
        assertEquals(1600, saved.getWidth());
        assertEquals(1200, saved.getHeight());
        // Sample 1's black vignette darkens the sky-blue frame's corner, not its centre.
        int corner = saved.getPixel(3, 3);
        int centre = saved.getPixel(800, 600);
        assertTrue(Color.blue(corner) < 60);
        assertTrue(Color.blue(centre) > 90);
        assertEquals(1, AppState.state.getInt("today_pic_count"));
        assertEquals(1, AppState.state.getInt("total_pic_count"));
    }
}
