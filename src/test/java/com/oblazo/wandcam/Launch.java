/*
 * Shared static helpers that start the app through AppHost and drive it for the tests.
 * freshProcess must run before startApp: it replaces AppState's static wrappers and the analytics
 * instance. startApp then keeps its ActivityController in the static controller field that tests
 * use for configuration changes. Every wait goes through AppHost.runUntil, which waitFor bounds at
 * 20000 ms and asserts on. The dialog helpers always act on the latest dialog Robolectric
 * recorded, so each must follow the click that opens it.
 */
package com.oblazo.wandcam;

import android.app.Dialog;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.oblazo.wandcam.app.AppState;
import com.oblazo.wandcam.host.AppHost;
import com.oblazo.wandcam.util.JsonArrayWrapper;
import com.oblazo.wandcam.util.JsonObjectWrapper;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertTrue;

/** Starts the app through its host and drives its dialogs, for the tests. */
public class Launch {

    /**
     * Set by every startApp and so holds only the last launch. Tests call configurationChange on
     * it.
     */
    public static ActivityController<? extends android.app.Activity> controller;

    /** A new process: the app's static state starts empty, as on a device. */
    public static void freshProcess() {
        // New empty wrappers are assigned rather than old ones reused, so nothing an earlier
        // launch left in them is seen again.
        AppState.state = new JsonObjectWrapper();
        AppState.cameraProperties = new JsonObjectWrapper();
        AppState.currentSettings = new JsonObjectWrapper();
        AppState.appSettings = new JsonArrayWrapper();
        // Storage paths are rooted at Robolectric's external storage directory for this run.
        AppState.externalStorageDir = Environment.getExternalStorageDirectory().getAbsolutePath();
        // The analytics stand-in keeps one instance per process, collecting until a refusal.
        ReflectionHelpers.setStaticField(com.google.firebase.analytics.FirebaseAnalytics.class, "instance", null);
    }

    /** Starts the app (a first launch unless state was set) and waits until the preview runs. */
    public static CameraActivity startApp() throws Exception {
        // The no-argument launch. The refused-permission test calls the overload that takes a
        // String array.
        controller = AppHost.launch();
        CameraActivity activity = (CameraActivity) controller.get();
        // setupViews has run (it loads the shutter sound) and the preview session is configured.
        waitFor(() -> activity.shutterSound != null && sessionConfigured(activity)
                && activity.findViewById(R.id.rlPleaseWait).getVisibility() != View.VISIBLE);
        return activity;
    }

    /**
     * The camera's preview session is configured, so the shutter can capture. onConfigured goes on
     * to start the preview on the camera thread after it sets captureSession, so that thread is let
     * finish before a test touches the camera again, as it has long before a finger can.
     */
    public static boolean sessionConfigured(CameraActivity activity) {
        // The private field is read by reflection. A non-null value means onConfigured has run.
        boolean configured = ReflectionHelpers.getField(activity, "captureSession") != null;
        android.os.Handler cameraThread = ReflectionHelpers.getField(activity, "backgroundHandler");
        // Idling runs every task already queued on the camera looper, so the preview start posted
        // by onConfigured has finished before this returns.
        org.robolectric.Shadows.shadowOf(cameraThread.getLooper()).idle();
        return configured;
    }

    /** Draws the window frame by frame, as a screen would, so animations that run in draw() move on. */
    public static void drawFrames(android.app.Activity activity, int frames) throws InterruptedException {
        View root = activity.getWindow().getDecorView();
        // A canvas the size of the decor view. The frames drawn to it are discarded.
        android.graphics.Canvas canvas = new android.graphics.Canvas(
                android.graphics.Bitmap.createBitmap(root.getWidth(), root.getHeight(), android.graphics.Bitmap.Config.ARGB_8888));
        for (int i = 0; i < frames; i++) {
            root.draw(canvas);
            // Each frame is 20 ms apart so time-based animations advance. For example, 40 frames
            // span about 800 ms.
            run(20);
        }
    }

    public static void run(long millis) throws InterruptedException {
        // The condition is never true, so runUntil runs for the whole time and its result is
        // ignored.
        AppHost.runUntil(() -> false, millis);
    }

    public static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Fails the test when done has not turned true within 20000 ms, instead of hanging.
        assertTrue(AppHost.runUntil(done, 20000));
    }

    /** Presses the shutter and waits until the picture is saved and the shutter is free again. */
    public static String takePicture(CameraActivity activity) throws InterruptedException {
        // The total is read before pressing, so the wait ends on this picture's save and not on an
        // earlier one.
        int before = AppState.state.getInt("total_pic_count");
        activity.findViewById(R.id.ivTakePicture).performClick();
        waitFor(() -> AppState.state.getInt("total_pic_count") > before
                && !(boolean) ReflectionHelpers.getField(activity, "capturePending"));
        return AppState.state.getString("last_picture_taken");
    }

    /** Draws the current overlays on a blank 400x300 picture. */
    public static android.graphics.Bitmap render(CameraActivity activity) {
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(400, 300, android.graphics.Bitmap.Config.ARGB_8888);
        // Rendering fails the test when applyOverlays returns false.
        assertTrue(activity.applyOverlays(bitmap, true));
        return bitmap;
    }

    public static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Taps row index of the list in the latest list dialog. */
    public static void pickRow(int index) {
        ListView list = dialog().findViewById(R.id.lvList);
        // getView with a null convertView builds a fresh row view carrying the listener the
        // adapter sets, so clicking it picks that row without laying out the list.
        list.getAdapter().getView(index, null, list).performClick();
    }

    public static String rowText(int index, int textId) {
        ListView list = dialog().findViewById(R.id.lvList);
        return ((TextView) list.getAdapter().getView(index, null, list).findViewById(textId)).getText().toString();
    }

    /** Picks the font shown under the given name in the latest font picker. */
    public static void pickFont(String name) {
        android.widget.GridView grid = dialog().findViewById(R.id.gridViewFonts);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Entries are matched on their name field, and the first match is clicked.
            if (((com.oblazo.wandcam.view.FontPickerDialog.FontEntry) grid.getAdapter().getItem(i)).name.equals(name)) {
                grid.getAdapter().getView(i, null, grid).performClick();
                return;
            }
        }
        // A name that no entry has fails the test.
        throw new AssertionError("No font " + name);
    }

    /** Types text into the latest input dialog and confirms it. */
    public static void enterText(String text) {
        Dialog dialog = dialog();
        ((TextView) dialog.findViewById(R.id.etInputBox)).setText(text);
        // The text is set directly and the positive button clicked, as typing and confirming
        // would.
        dialog.findViewById(R.id.positiveButton).performClick();
    }
}
