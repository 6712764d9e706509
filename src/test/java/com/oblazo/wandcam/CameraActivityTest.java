/*
 * Drives CameraActivity from launch to saved files under Robolectric and checks what each action
 * leaves behind: JPEG files, counters in AppState.state, and the intents or dialogs the activity
 * raises. Each test starts from an empty static state through freshProcess and then launches
 * through startApp. The Launch helpers pump the main and camera loopers until a condition holds,
 * so assertions run only after asynchronous capture and session work has finished. nextStarted and
 * interstitialsShown are shared with PanelsTest.
 */
package com.oblazo.wandcam;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.view.View;

import com.oblazo.wandcam.app.AppState;
import com.oblazo.wandcam.host.AppHost;
import com.oblazo.wandcam.util.FileUtils;
import com.oblazo.wandcam.view.AboutScreen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static com.oblazo.wandcam.Launch.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {

    @Before
    public void setUp() {
        // AppState keeps its data in static fields. Without this reset, an earlier test's
        // counters, template and camera properties would carry over and change the launch and
        // picture counts checked below.
        freshProcess();
    }

    @Test
    public void firstLaunchCountsCopiesSamplesLoadsSample1AndOpensAbout() throws Exception {
        // startApp returns only after the preview session is configured and the wait view is
        // hidden, so the first-launch work has already run by the time the asserts read it.
        CameraActivity activity = startApp();
        assertEquals(1, AppState.state.getInt("launch_count"));
        // The sample templates are copied into the templates directory under the names Sample 1 to
        // Sample 9.
        for (int i = 1; i <= 9; i++) {
            assertTrue(new File(FileUtils.getTemplatesDir(), "Sample " + i + ".wandcam").exists());
        }
        assertEquals("Sample 1", AppState.state.getString("current_template"));
        // Index 0 of overlays_list is the pattern overlay, and Sample 1 has it visible.
        assertTrue(AppState.currentSettings.getArray("overlays_list").get(0).getBoolean("visible"));
        // The screen event is found through the analytics log tag, whose message contains screen_
        // followed by the activity class name.
        assertTrue(org.robolectric.shadows.ShadowLog.getLogsForTag("FirebaseAnalytics").stream()
                .anyMatch(log -> log.msg.contains("screen_" + CameraActivity.class.getName())));
        // The About screen is started on a first launch. nextStarted skips it whenever a later
        // intent is wanted instead.
        Intent about = shadowOf(activity).getNextStartedActivity();
        assertEquals(AboutScreen.class.getName(), about.getComponent().getClassName());
    }

    @Test
    public void shutterSavesUprightJpegWithOverlaysInPicturesAlbumAndCountsTheDay() throws Exception {
        // Yesterday's pictures leave today's count at zero; the total goes on.
        AppState.state.putInt("today_pic_count", 5);
        AppState.state.putInt("total_pic_count", 7);
        // One day is 86400000 ms, so the last picture falls on another day. The expected counts
        // then run today 5, reset, then 1, and total 7 to 8.
        AppState.state.putLong("last_picture_datetime", System.currentTimeMillis() - 86400000L);
        CameraActivity activity = startApp();
        // takePicture returns the path stored in last_picture_taken once total_pic_count has risen
        // and capturePending is clear.
        File picture = new File(takePicture(activity));

        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "WandCam"),
                picture.getParentFile());
        // Held upright, the back camera's sideways sensor gives a portrait picture.
        Bitmap saved = BitmapFactory.decodeFile(picture.getPath());
        assertEquals(1200, saved.getWidth());
        assertEquals(1600, saved.getHeight());
        // Sample 1's black vignette darkens the sky-blue frame's corner, not its centre.
        assertTrue(Color.blue(saved.getPixel(3, 3)) < 60);
        // (600, 800) is the exact centre of the 1200 by 1600 portrait picture, half of each side.
        assertTrue(Color.blue(saved.getPixel(600, 800)) > 90);
        assertEquals(1, AppState.state.getInt("today_pic_count"));
        assertEquals(8, AppState.state.getInt("total_pic_count"));

        // The qualifiers turn to landscape and the configuration change goes through the
        // controller kept by startApp. The next capture must then come out 1600 wide by 1200 high.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        Bitmap landscape = BitmapFactory.decodeFile(takePicture(activity));
        assertEquals(1600, landscape.getWidth());
        assertEquals(1200, landscape.getHeight());
        // This is still the same day, so the day count climbs from 1 to 2 with no reset.
        assertEquals(2, AppState.state.getInt("today_pic_count"));

        // An image overlay whose file can't be decoded fails the save; the shutter works again.
        FileUtils.writeFile("not a picture", FileUtils.getCurrentDir() + "/img_broken");
        // Index 1 is the first image overlay. Each edit is written back through putArray so that
        // currentSettings holds it before the shutter is pressed.
        com.oblazo.wandcam.util.JsonArrayWrapper overlays = AppState.currentSettings.getArray("overlays_list");
        overlays.get(1).putString("filename", "img_broken");
        overlays.get(1).putBoolean("visible", true);
        AppState.currentSettings.putArray("overlays_list", overlays);
        // The shutter is clicked directly rather than through takePicture. A failed save never
        // raises total_pic_count, so takePicture would wait until its 20000 ms limit and fail.
        activity.findViewById(R.id.ivTakePicture).performClick();
        waitFor(() -> "Error!".equals(ShadowToast.getTextOfLatestToast()));
        // A further 200 ms lets the failure path finish hiding the wait view before its visibility
        // is read.
        run(200);
        assertEquals(View.GONE, activity.findViewById(R.id.rlPleaseWait).getVisibility());
        // With the broken overlay hidden again, the next capture must save. This shows the failure
        // freed the shutter. The count goes from 2 to 3, and the failed shot adds nothing.
        overlays.get(1).putBoolean("visible", false);
        AppState.currentSettings.putArray("overlays_list", overlays);
        takePicture(activity);
        assertEquals(3, AppState.state.getInt("today_pic_count"));
    }

    @Test
    public void refusedCameraPermissionShowsToastAndNothingStarts() throws Exception {
        // The launch uses an empty String array and waits only for the permission request.
        // startApp cannot be used here, because it waits for a configured session that never comes
        // without the camera permission.
        CameraActivity activity = (CameraActivity) AppHost.launch(new String[0]).get();
        waitFor(() -> shadowOf(activity).getLastRequestedPermission() != null);
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // Request code 1 with a single denied CAMERA result is handed straight to the activity, as
        // the system would deliver a refusal.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.sorry_need_permission__camera), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.permissionsGranted);
        // launch_count stays 0 after a refusal, whereas the first-launch test shows it reaching 1
        // once the preview runs.
        assertEquals(0, AppState.state.getInt("launch_count"));
    }

    @Test
    public void rateDialogOnEveryFourthLaunchRatesSharesAndStopsOnNever() throws Exception {
        // The count starts at 3, so this launch makes it 4, one of the fourth launches that show
        // the rate dialog.
        AppState.state.putInt("launch_count", 3);
        CameraActivity activity = startApp();
        Dialog rate = dialog();
        assertTrue(rate.isShowing());
        assertTrue(AppState.state.getBoolean("rate_share__dialog_was_shown"));

        rate.findViewById(R.id.loRateApp).performClick();
        // nextStarted skips the About intent left by the launch, so the intent read here is the
        // rate row's store intent.
        assertEquals("market://details?id=com.oblazo.wandcam", nextStarted().getDataString());
        rate.findViewById(R.id.loShareApp).performClick();
        assertEquals(Intent.ACTION_CHOOSER, nextStarted().getAction());
        // Later only dismisses the dialog: the never flag is still false afterwards.
        rate.findViewById(R.id.loRateLater).performClick();
        assertFalse(rate.isShowing());
        assertFalse(AppState.state.getBoolean("rate_share__dont_show_again"));
        rate.findViewById(R.id.loRateNever).performClick();
        assertTrue(AppState.state.getBoolean("rate_share__dont_show_again"));

        // The eighth launch stays quiet after "never".
        AppState.state.putInt("launch_count", 7);
        com.oblazo.wandcam.app.LaunchTracker.onAppLaunch();
        assertFalse(AppState.state.getBoolean("rate_share__dialog_was_shown"));
    }

    @Test
    public void withoutThePromotionTheBuyEntryShowsNoOffer() throws Exception {
        // A launch count of 1 and the current version's first launch three days back (3 × 86400000
        // ms) make shouldShowPromotion return false. PanelsTest shows the promotion on a true
        // first launch.
        AppState.state.putInt("launch_count", 1);
        AppState.state.putInt("current_version", AppState.getSdkVersion());
        AppState.state.putLong("date_of_first_launch_of_current_version", System.currentTimeMillis() - 3 * 86400000L);
        CameraActivity later = startApp();
        assertFalse(AppState.shouldShowPromotion());
        assertEquals(View.GONE, later.findViewById(R.id.ivPrecioPromocion).getVisibility());
        assertEquals(View.VISIBLE, later.findViewById(R.id.llBuyPremium).getVisibility());
    }

    /**
     * Returns the next activity intent recorded on the application, after dropping About screen
     * intents. An intent without a component, such as a chooser or a data view, ends the loop and
     * is returned. Null means nothing else was started.
     */
    static Intent nextStarted() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (intent != null && AboutScreen.class.getName().equals(
                intent.getComponent() == null ? null : intent.getComponent().getClassName())) {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        return intent;
    }

    @Test
    public void previewFitsStoredResolutionDrawsGridAndSquareBandsAndRefitsOnRotation() throws Exception {
        CameraActivity activity = startApp();
        AutoFitTextureView texture = activity.findViewById(R.id.texture);
        // Portrait: the 4:3 JPEG resolution gives a 3:4 preview.
        assertEquals(3 * texture.getHeight(), 4 * texture.getWidth(), 8);
        // The bitmap field is read afresh at each check. The minute check at the end waits for a
        // different instance to appear in it.
        Bitmap overlay = ((MyImageView) activity.findViewById(R.id.ivOverlay)).bitmap;
        int w = overlay.getWidth(), h = overlay.getHeight();
        // A dash of the upper thirds line (dashes of 8 px every 12 px).
        assertTrue(Color.alpha(overlay.getPixel(122, Math.round(h / 3f))) > 0);
        // Row 1 at mid-width is not fully opaque before square mode. After the tap below, the same
        // pixel turns solid black.
        assertTrue(Color.alpha(overlay.getPixel(w / 2, 1)) < 255);

        // A redraw already under way may land first, so the wait is for the square band itself.
        activity.findViewById(R.id.ivSquare).performClick();
        waitFor(() -> ((MyImageView) activity.findViewById(R.id.ivOverlay)).bitmap.getPixel(w / 2, 1) == Color.BLACK);
        // A second tap turns square mode off, so the rotation check below sees the full 4:3 frame.
        activity.findViewById(R.id.ivSquare).performClick();

        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        // Layout after the configuration change is asynchronous, so the wait lasts until the
        // texture is wider than it is tall.
        waitFor(() -> texture.getWidth() > texture.getHeight());
        assertEquals(4 * texture.getHeight(), 3 * texture.getWidth(), 8);

        // Half a second lets pending redraws settle, so the bitmap kept next is stable and a later
        // change can only come from the minute check.
        run(500);
        Bitmap beforeMinute = ((MyImageView) activity.findViewById(R.id.ivOverlay)).bitmap;
        // The last minute seen is now a minute old, as when the clock turns to a new minute.
        activity.lastMinuteCheck -= 60000;
        waitFor(() -> ((MyImageView) activity.findViewById(R.id.ivOverlay)).bitmap != beforeMinute);
    }

    @Test
    public void squareResizedPictureWithCleanCopyScanThumbnailAndInterstitialEveryThird() throws Exception {
        CameraActivity activity = startApp();
        // square_on lives in AppState.state, while save_resolution and the clean-copy option
        // belong to the template's currentSettings.
        AppState.state.putBoolean("square_on", true);
        AppState.currentSettings.putInt("save_resolution", 640);
        AppState.currentSettings.putBoolean("also_save_clean_picture", true);

        String path = takePicture(activity);
        Bitmap saved = BitmapFactory.decodeFile(path);
        // save_resolution resizes the largest side. The square crop of the 1200 by 1600 portrait
        // is 1200 by 1200, scaled down to 640 by 640.
        assertEquals(640, saved.getWidth());
        assertEquals(640, saved.getHeight());
        // The crop keeps the middle: the frame's darker centre square spans 160 to 480 both ways.
        for (int at : new int[]{150, 170, 470, 490}) {
            // Each edge is probed 10 px on either side: 150 and 170 around 160, 470 and 490 around
            // 480. Only 170 and 470 count as inside.
            boolean inside = at > 160 && at < 480;
            assertEquals(inside, Color.blue(saved.getPixel(at, 320)) < 170);
            assertEquals(inside, Color.blue(saved.getPixel(320, at)) < 170);
        }
        // The clean copy is named with _org before .jpg. It is neither resized to 640 nor cropped
        // square, so its width stays 1600.
        Bitmap clean = BitmapFactory.decodeFile(path.replace(".jpg", "_org.jpg"));
        assertEquals(1600, clean.getWidth());
        // Two broadcasts are expected, one for each file written, the edited picture and the clean
        // copy.
        assertEquals(2, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ivLastPictureTaken).getVisibility());
        // The counter is read before the second picture, so the check below is relative to
        // whatever earlier launches added.
        int shown = interstitialsShown();

        // X = 3 by the defaults: the second picture of the day shows the interstitial, and its
        // closing hides the progress view again.
        takePicture(activity);
        assertEquals(shown + 1, interstitialsShown());
        // The wait view must be gone again, which only happens once the interstitial's closing has
        // run.
        assertEquals(View.GONE, activity.findViewById(R.id.rlPleaseWait).getVisibility());
    }

    static int interstitialsShown() {
        // Reads a private static counter by reflection. The generic return is unboxed to int by
        // the method's return type.
        return org.robolectric.util.ReflectionHelpers.getStaticField(com.oblazo.wandcam.util.InterstitialAds.class, "shownCount");
    }

    @Test
    public void lastPictureThumbnailOpensThePictureInAViewer() throws Exception {
        CameraActivity activity = startApp();
        String path = takePicture(activity);
        activity.findViewById(R.id.ivLastPictureTaken).performClick();
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("file://" + path, view.getDataString());
        assertEquals("image/*", view.getType());
    }

    @Test
    public void cameraControlsSwitchCameraCycleFlashAndPickResolution() throws Exception {
        CameraActivity activity = startApp();
        View flash = activity.findViewById(R.id.ivSwitchFlashMode);
        // Three taps cycle flashModeIndex from 0 through 1 and 2, then wrap back to 0.
        for (int expected : new int[]{1, 2, 0}) {
            flash.performClick();
            assertEquals(expected, AppState.cameraProperties.getInt("flashModeIndex"));
        }
        // Full alpha on the back camera. After the switch below, the button fades under 0.5 and a
        // tap leaves the index at 0.
        assertEquals(1f, flash.getAlpha(), 0.01);

        activity.findViewById(R.id.rlResolution).performClick();
        // Row 1 is 1280x720. 1280 × 720 = 921600 pixels, shown after the (16:9) ratio as 0.9MP.
        assertEquals("1280x720", rowText(1, R.id.tvText));
        assertTrue(rowText(1, R.id.tvText2).startsWith("(16:9)"));
        assertTrue(rowText(1, R.id.tvText2).endsWith("0.9MP"));
        pickRow(1);
        // The choice is stored per camera under keys that start with camera_0_ for the current
        // index 0.
        assertEquals(1280, AppState.cameraProperties.getInt("camera_0_current_resolution_width"));
        // The wait covers both the label and the session, because a new resolution reconfigures
        // the preview before the shutter can capture again.
        waitFor(() -> ((android.widget.TextView) activity.findViewById(R.id.tvResolution)).getText().toString().equals("0.9MP")
                && sessionConfigured(activity));

        activity.findViewById(R.id.ivSwitchCamera).performClick();
        // The switch stores index 1, and the front camera's settings are then read under keys that
        // start with camera_1_.
        assertEquals(1, AppState.cameraProperties.getInt("current_camera_index"));
        // The front camera's preview runs once its session is configured.
        waitFor(() -> flash.getAlpha() < 0.5f && sessionConfigured(activity));
        flash.performClick();
        assertEquals(0, AppState.cameraProperties.getInt("flashModeIndex"));
        assertEquals(1280, AppState.cameraProperties.getInt("camera_1_current_resolution_width"));
        // The front camera's sensor turns the other way; held upright its picture is upright too.
        Bitmap selfie = BitmapFactory.decodeFile(takePicture(activity));
        // The front picture is portrait, 960 wide and 1280 high, like the back camera's held
        // upright.
        assertEquals(960, selfie.getWidth());
        assertEquals(1280, selfie.getHeight());
    }
}
