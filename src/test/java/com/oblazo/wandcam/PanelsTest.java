/*
 * Exercises the screens around the camera on a fresh first launch: the drawer with its share,
 * rate, About and buy entries; premium owned at the store; the settings panel's keep and cancel
 * paths and its peek gestures; save-resolution choices; and saving, loading and deleting
 * templates. Touches go through the activity's dispatchTouchEvent at window coordinates, so the
 * view tree routes them as it would a finger. The sample templates copied on first launch give the
 * load and render checks known content.
 */
package com.oblazo.wandcam;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.oblazo.wandcam.app.AppState;
import com.oblazo.wandcam.billing.IabHelper;
import com.oblazo.wandcam.util.FileUtils;
import com.oblazo.wandcam.view.AboutScreen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static com.oblazo.wandcam.Launch.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/** The drawer, the settings panel, save options and templates. */
@RunWith(RobolectricTestRunner.class)
public class PanelsTest {

    CameraActivity activity;

    @Before
    public void setUp() throws Exception {
        freshProcess();
        activity = startApp();
    }

    /** A finger at (x, y) of the window, sent through the activity's window as the screen sends it. */
    void touchAt(int x, int y, int action) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, with meta state 0. One event per call, so a tap
        // is a DOWN followed by an UP.
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** A finger on the middle of the view as it lies in the window. */
    void touch(View view, int action) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The view's position in the window plus half its width and height gives its middle.
        touchAt(at[0] + view.getWidth() / 2, at[1] + view.getHeight() / 2, action);
    }

    @Test
    public void drawerShowsCountsSharesRatesOpensAboutAndBuyingReachesUnpaidStore() throws Exception {
        activity.findViewById(R.id.ivMenu).performClick();
        // The drawer slides in through draw(), so frames are drawn until it is open. 40 frames at
        // 20 ms each is about 800 ms.
        drawFrames(activity, 40);
        assertTrue(activity.drawerLayout.isDrawerOpen(Gravity.LEFT));
        assertEquals("0", ((TextView) activity.findViewById(R.id.tvPicturesTaken)).getText().toString());
        assertEquals("0", ((TextView) activity.findViewById(R.id.tvPicturesTakenToday)).getText().toString());

        activity.findViewById(R.id.llShare).performClick();
        assertEquals(Intent.ACTION_CHOOSER, CameraActivityTest.nextStarted().getAction());
        activity.findViewById(R.id.llRate).performClick();
        assertEquals("market://details?id=com.oblazo.wandcam", CameraActivityTest.nextStarted().getDataString());
        activity.findViewById(R.id.llAbout).performClick();
        assertEquals(AboutScreen.class.getName(), org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The first days after an install offer the promotion; the stand-in store answers unpaid.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ivPrecioPromocion).getVisibility());
        activity.findViewById(R.id.llBuyPremium).performClick();
        // Buying fails with a billing-unavailable result, so premium stays off and the buy entry
        // stays shown.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error: IabResult: Billing service unavailable"));
        assertFalse(AppState.isPremium());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llBuyPremium).getVisibility());
    }

    @Test
    public void ownedPremiumFromTheStoreHidesTheBuyEntryAndTheInterstitial() throws Exception {
        // The store reports sku_premium as owned until the finally block clears it again, so later
        // tests see no purchase.
        IabHelper.setOwnedSkuForTest("sku_premium");
        try {
            // setUp already launched without premium, so the process is reset and the app launched
            // again.
            freshProcess();
            CameraActivity premium = startApp();
            assertTrue(AppState.isPremium());
            assertEquals(View.GONE, premium.findViewById(R.id.llBuyPremium).getVisibility());
            // The day's second picture brings no interstitial for a premium user.
            AppState.state.putInt("today_pic_count", 1);
            AppState.state.putLong("last_picture_datetime", System.currentTimeMillis());
            int shown = CameraActivityTest.interstitialsShown();
            takePicture(premium);
            assertEquals(2, AppState.state.getInt("today_pic_count"));
            assertEquals(shown, CameraActivityTest.interstitialsShown());
        } finally {
            IabHelper.setOwnedSkuForTest(null);
        }
    }

    @Test
    public void settingsPanelDoneKeepsBackCancelsAndPeeksHideIt() throws Exception {
        View panel = activity.findViewById(R.id.rlSettings);
        // Tapping the tips hides them, so they no longer cover the views touched below.
        activity.findViewById(R.id.rlTips).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.rlTips).getVisibility());

        activity.findViewById(R.id.ivSettings).performClick();
        run(400);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertTrue(AppState.state.getBoolean("settings_on"));

        // The eye hides the panel only while it is held and shows it again on release.
        touch(activity.findViewById(R.id.ivEye), MotionEvent.ACTION_DOWN);
        assertEquals(View.GONE, panel.getVisibility());
        touch(activity.findViewById(R.id.ivEye), MotionEvent.ACTION_UP);
        assertEquals(View.VISIBLE, panel.getVisibility());
        // A hold on the picture below the panel.
        int[] at = new int[2];
        panel.getLocationInWindow(at);
        // 10 px under the panel's bottom edge and 20 px in from the left lands on the picture.
        int belowPanel = at[1] + panel.getHeight() + 10;
        touchAt(20, belowPanel, MotionEvent.ACTION_DOWN);
        assertEquals(View.GONE, panel.getVisibility());
        touchAt(20, belowPanel, MotionEvent.ACTION_UP);
        assertEquals(View.VISIBLE, panel.getVisibility());

        // Back cancels: the text turned on is off again.
        ((CheckBox) activity.findViewById(R.id.cbText1)).setChecked(true);
        assertTrue(AppState.currentSettings.getArray("overlays_list").get(4).getBoolean("visible"));
        activity.onBackPressed();
        run(400);
        // Back restores the overlay list held when the panel opened, so text 1 at index 4 is off
        // again.
        assertFalse(AppState.currentSettings.getArray("overlays_list").get(4).getBoolean("visible"));
        assertEquals(View.GONE, panel.getVisibility());
        assertFalse(AppState.state.getBoolean("settings_on"));

        // Done keeps it.
        activity.findViewById(R.id.ivSettings).performClick();
        run(400);
        ((CheckBox) activity.findViewById(R.id.cbText1)).setChecked(true);
        activity.findViewById(R.id.ivDone).performClick();
        run(400);
        assertTrue(AppState.currentSettings.getArray("overlays_list").get(4).getBoolean("visible"));
        assertFalse(AppState.state.getBoolean("settings_on"));
    }

    @Test
    public void saveResolutionFromListOrCustomValueAndCleanCopyOption() throws Exception {
        activity.findViewById(R.id.ivSettings).performClick();
        TextView label = activity.findViewById(R.id.tvGeneralSaveResolution);
        assertEquals(activity.getString(R.string.save_resolution__selected), label.getText().toString());

        label.performClick();
        // Row 6 resizes to 1024 pixels. Row 11, used below, asks for a custom value.
        assertEquals("Resized to 1024 pixels", rowText(6, R.id.tvText));
        pickRow(6);
        assertEquals(1024, AppState.currentSettings.getInt("save_resolution"));
        assertEquals("Resized to 1024 pixels (largest side)", label.getText().toString());

        label.performClick();
        pickRow(11);
        enterText("700");
        assertEquals(700, AppState.currentSettings.getInt("save_resolution"));
        label.performClick();
        pickRow(11);
        enterText("big");
        // Text that is not a number stores 0, which brings the default label back.
        assertEquals(0, AppState.currentSettings.getInt("save_resolution"));
        assertEquals(activity.getString(R.string.save_resolution__selected), label.getText().toString());

        ((CheckBox) activity.findViewById(R.id.cbGeneralAlsoSaveCleanPicture)).setChecked(true);
        assertTrue(AppState.currentSettings.getBoolean("also_save_clean_picture"));
    }

    @Test
    public void templatesSaveAskAgainOnBadNameOrDeclinedOverwriteLoadAndDelete() throws Exception {
        activity.findViewById(R.id.ivSave).performClick();
        Dialog first = dialog();
        // An empty name is refused with a toast, and a new input dialog opens so the user can type
        // again.
        enterText("");
        assertEquals(activity.getString(R.string.filename_is_invalid), ShadowToast.getTextOfLatestToast());
        assertNotSame(first, dialog());
        enterText("Mine");
        assertTrue(new File(FileUtils.getTemplatesDir(), "Mine.wandcam").exists());
        assertEquals("Mine", AppState.state.getString("current_template"));

        activity.findViewById(R.id.ivSave).performClick();
        enterText("Sample 2");
        // An existing name raises an overwrite alert above the input dialog. Declining opens a
        // fresh input dialog, and accepting saves over the sample.
        AlertDialog overwrite = ShadowAlertDialog.getLatestAlertDialog();
        Dialog input = dialog();
        overwrite.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // 50 ms lets the dialog posted after the click show before it is compared.
        run(50);
        assertNotSame(input, dialog());
        enterText("Sample 2");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(50);
        assertEquals("Sample 2", AppState.state.getString("current_template"));

        // Load from the list.
        activity.findViewById(R.id.ivLoad).performClick();
        // The row index comes from listTemplateNames, the same order the load list shows, so the
        // test does not rely on a fixed sorting.
        int sample5 = CameraActivity.TemplateStore.listTemplateNames().indexOf("Sample 5");
        android.widget.ListView templates = dialog().findViewById(R.id.lvList);
        templates.getAdapter().getView(sample5, null, templates).findViewById(R.id.tvText).performClick();
        assertEquals("Sample 5", AppState.state.getString("current_template"));
        // Sample 5's pattern overlay uses pattern 13.
        assertEquals(13, AppState.currentSettings.getArray("overlays_list").get(0).getInt("pattern_id"));

        // A double tap on the overlay opens the list too; delete asks first.
        Dialog before = dialog();
        // Two taps on the picture, below the tips and above the shutter.
        for (int tap = 0; tap < 2; tap++) {
            touchAt(160, 330, MotionEvent.ACTION_DOWN);
            touchAt(160, 330, MotionEvent.ACTION_UP);
        }
        // A new latest dialog means the two taps opened the template list.
        assertNotSame(before, dialog());
        int mine = CameraActivity.TemplateStore.listTemplateNames().indexOf("Mine");
        android.widget.ListView list = dialog().findViewById(R.id.lvList);
        list.getAdapter().getView(mine, null, list).findViewById(R.id.ivDelete).performClick();
        // The delete icon only asks. The file remains until the alert's positive button is
        // pressed.
        assertTrue(new File(FileUtils.getTemplatesDir(), "Mine.wandcam").exists());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(50);
        assertFalse(new File(FileUtils.getTemplatesDir(), "Mine.wandcam").exists());
    }

    @Test
    public void everySampleLoadsAndDrawsItsOwnOverlays() {
        java.util.List<Bitmap> drawn = new java.util.ArrayList<>();
        for (int i = 1; i <= 9; i++) {
            // loadTemplate returns true when it has replaced currentSettings, so render draws that
            // sample.
            assertTrue(CameraActivity.TemplateStore.loadTemplate("Sample " + i));
            Bitmap picture = render(activity);
            assertTrue("Sample " + i, OverlaysTest.opaquePixels(picture, 0, 0, 400, 300) > 0);
            // Each render is compared with all earlier ones, so no two of the nine samples may
            // draw the same picture.
            for (Bitmap other : drawn) assertFalse("Sample " + i, picture.sameAs(other));
            drawn.add(picture);
        }
    }

    @Test
    public void transparentTemplateIsAPngOfTheOverlaysAtCameraResolution() throws Exception {
        activity.findViewById(R.id.tvSaveTransparentTemplate).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Saved: "));
        // The saved path is read from the toast, after the Saved: prefix.
        File png = new File(ShadowToast.getTextOfLatestToast().substring("Saved: ".length()));
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "WandCam"),
                png.getParentFile());
        assertTrue(png.getName().endsWith(".png"));
        Bitmap bitmap = BitmapFactory.decodeFile(png.getPath());
        // The PNG is 1600 by 1200, the camera resolution, whatever the orientation of the screen.
        assertEquals(1600, bitmap.getWidth());
        assertEquals(1200, bitmap.getHeight());
        // Sample 1: the vignette's corner is drawn, its centre stays clear.
        assertTrue(Color.alpha(bitmap.getPixel(2, 2)) > 200);
        assertEquals(0, Color.alpha(bitmap.getPixel(800, 600)));
    }
}
