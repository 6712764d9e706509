/*
 * Checks the settings panel's per-overlay controls against both the stored overlay entries and
 * pictures rendered from them. setUp opens the panel on a fresh first launch, so every test starts
 * from Sample 1's overlays. overlay(i) reads entry i of overlays_list, and render draws all
 * visible overlays onto a blank 400x300 bitmap whose drawn area opaquePixels counts. slide and
 * pickColour work the seek bars and the colour picker through the listeners the views hold.
 */
package com.oblazo.wandcam;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.oblazo.wandcam.app.AppState;
import com.oblazo.wandcam.util.FileUtils;
import com.oblazo.wandcam.util.JsonObjectWrapper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import static com.oblazo.wandcam.Launch.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The pattern, image, timestamp and text overlays, set in the settings panel. */
@RunWith(RobolectricTestRunner.class)
public class OverlaysTest {

    CameraActivity activity;
    /** When the settings panel opened, which takes the timestamp formats' previews. */
    Date panelOpened;

    @Before
    public void setUp() throws Exception {
        freshProcess();
        activity = startApp();
        // Taken just before the panel opens, so the HH:mm preview shows this minute or a later
        // one.
        panelOpened = new Date();
        activity.findViewById(R.id.ivSettings).performClick();
        // 400 ms lets the panel's opening work finish before tests reach into its views.
        run(400);
    }

    static JsonObjectWrapper overlay(int index) {
        return AppState.currentSettings.getArray("overlays_list").get(index);
    }

    Bitmap render() {
        return Launch.render(activity);
    }

    /**
     * Counts pixels with any alpha in the half-open box from left to right and top to bottom. 0
     * means nothing was drawn there.
     */
    static int opaquePixels(Bitmap bitmap, int left, int top, int right, int bottom) {
        int count = 0;
        for (int x = left; x < right; x++)
            for (int y = top; y < bottom; y++)
                if (Color.alpha(bitmap.getPixel(x, y)) > 0) count++;
        return count;
    }

    static void slide(View block, int seekBarId, int value) {
        SeekBar bar = block.findViewById(seekBarId);
        // Besides setting the progress, the helper calls onStopTrackingTouch, where a drag by a
        // finger would end.
        bar.setProgress(value);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    static void pickColour(View block, int value) {
        TextView label = block.findViewById(R.id.tvColor);
        label.performClick();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // The label's click listener is wrapped in a ColorPickerListener and onOk is called with
        // the value, as confirming the shown picker would. The label's text colour must then carry
        // that value.
        new ColorPickerListener((ColorClickListener) shadowOf(label).getOnClickListener()).onOk(null, value);
        assertEquals(value, label.getCurrentTextColor());
    }

    @Test
    public void patternListDrawsEveryThumbnailAndAPickedPatternTakesItsDefaultsButKeepsColours() throws Exception {
        View block = activity.findViewById(R.id.llPatternSettings);
        LinearLayout list = block.findViewById(R.id.llPatternList);
        // Seventeen pattern rows. The picked child 12 stores pattern_id 13, so ids run one above
        // the child index.
        assertEquals(17, list.getChildCount());
        run(400);
        for (int i = 0; i < 17; i++) {
            ImageView thumbnail = list.getChildAt(i).findViewById(R.id.ivImage);
            assertNotNull(((BitmapDrawable) thumbnail.getDrawable()).getBitmap());
        }
        // The second size bar is hidden for Sample 1's pattern and must appear once pattern 13 is
        // picked.
        assertEquals(View.GONE, block.findViewById(R.id.llSize2).getVisibility());
        pickColour(block, 0xFF00FF00);

        // The pick loads pattern 13's size 3 and size2 2 but keeps the green colour set just
        // before.
        list.getChildAt(12).performClick();
        assertEquals(13, overlay(0).getInt("pattern_id"));
        assertEquals(3, overlay(0).getInt("size"));
        assertEquals(2, overlay(0).getInt("size2"));
        assertEquals(0xFF00FF00, overlay(0).getInt("color"));
        assertEquals(View.VISIBLE, block.findViewById(R.id.llSize2).getVisibility());
        assertEquals(View.VISIBLE, list.getChildAt(12).findViewById(R.id.ivCheck).getVisibility());
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.ivCheck).getVisibility());
        slide(block, R.id.sbSize, 7);
        slide(block, R.id.sbTransparency2, 4);
        assertEquals(7, overlay(0).getInt("size"));
        assertEquals(4, overlay(0).getInt("transparency2"));

        ((CheckBox) activity.findViewById(R.id.cbTimestamp)).setChecked(false);
        // With the timestamp off, every drawn pixel in these renders comes from the pattern just
        // clicked.
        for (int i = 0; i < 17; i++) {
            list.getChildAt(i).performClick();
            assertTrue("pattern " + (i + 1), opaquePixels(render(), 0, 0, 400, 300) > 0);
        }
        ((CheckBox) activity.findViewById(R.id.cbPattern)).setChecked(false);
        assertEquals(View.GONE, block.getVisibility());
        // Only the top-left 200 by 150 quarter is checked after the pattern is switched off.
        assertEquals(0, opaquePixels(render(), 0, 0, 200, 150));
    }

    @Test
    public void imagePickedFromGalleryIsCopiedPlacedAndAReplacementCancelledBringsTheFirstBack() throws Exception {
        ((CheckBox) activity.findViewById(R.id.cbImage1)).setChecked(true);
        View block = activity.findViewById(R.id.llImage1Settings);
        block.findViewById(R.id.ivImage).performClick();
        // The image tap starts an open-document request for images. Its intent is the one answered
        // by receiveResult below.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.getAction());
        assertEquals("image/*", request.intent.getType());

        Bitmap red = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.PNG, 100, png);
        // The content URI is registered on the shadow resolver, so opening it yields the PNG bytes
        // of a 200 by 100 red picture.
        Uri uri = Uri.parse("content://media/external/images/media/7");
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri));

        // The picked picture is copied into the current directory under an img_ name, and the
        // overlay keeps that name.
        String copied = overlay(1).getString("filename");
        assertTrue(copied.startsWith("img_"));
        assertTrue(new File(FileUtils.getCurrentDir(), copied).exists());

        // From bottom-right to bottom-left flips the x offset's sign; to the top flips y's; the
        // centre clears both offsets.
        TextView position = block.findViewById(R.id.tvPosition);
        position.performClick();
        dialog().findViewById(R.id.tv6).performClick();
        assertFalse(overlay(1).getBoolean("offset_x_is_negative"));
        assertTrue(overlay(1).getBoolean("offset_y_is_negative"));
        position.performClick();
        dialog().findViewById(R.id.tv0).performClick();
        assertFalse(overlay(1).getBoolean("offset_y_is_negative"));
        assertEquals("Top-Left", position.getText().toString());
        // The sign toggle sets the x offset negative, and the centre pick after it must leave both
        // offset values at 0.
        block.findViewById(R.id.ivOffsetXSign).performClick();
        assertTrue(overlay(1).getBoolean("offset_x_is_negative"));
        position.performClick();
        dialog().findViewById(R.id.tv4).performClick();
        assertEquals(0, overlay(1).getInt("offset_x_value"));
        assertEquals(0, overlay(1).getInt("offset_y_value"));

        // At size 20 and transparency 0, the red picture covers the centre pixel (200, 150) while
        // (200, 60) above it stays clear.
        slide(block, R.id.sbSize, 20);
        slide(block, R.id.sbTransparency, 0);
        Bitmap picture = render();
        assertEquals(Color.RED, picture.getPixel(200, 150));
        assertEquals(0, Color.alpha(picture.getPixel(200, 60)));

        // Done keeps the image. Another pick, cancelled, brings the first back and drops its own copy.
        activity.findViewById(R.id.ivDone).performClick();
        run(400);
        activity.findViewById(R.id.ivSettings).performClick();
        run(400);
        Thread.sleep(1000); // copies are named to the second
        activity.findViewById(R.id.llImage1Settings).findViewById(R.id.ivImage).performClick();
        // A new stream is registered because the first ByteArrayInputStream was read to its end by
        // the earlier copy.
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(uri));
        String second = overlay(1).getString("filename");
        // The second pick deletes the first copy at once, so cancelling has to bring that file
        // back.
        assertFalse(new File(FileUtils.getCurrentDir(), copied).exists());
        run(500);
        // Back cancels the panel and restores the overlays as they were when it opened, the first
        // image included.
        activity.onBackPressed();
        run(400);
        assertEquals(copied, overlay(1).getString("filename"));
        assertEquals(Color.RED, render().getPixel(200, 150));
        // Cancelling also deletes the copy made by the cancelled pick.
        assertFalse(new File(FileUtils.getCurrentDir(), second).exists());
    }

    @Test
    public void timestampFormatFontColourAndShadowAreSetFromTheirPickers() throws Exception {
        View block = activity.findViewById(R.id.llTimestampSettings);
        TextView format = block.findViewById(R.id.tvFormat);
        format.performClick();
        // Row 2 of the format list shows the pattern HH:mm, with the current time rendered in it
        // as the second text.
        assertEquals("HH:mm", rowText(2, R.id.tvText));
        // The preview is the time the panel opened; the test may since have crossed into the next minute.
        SimpleDateFormat hhmm = new SimpleDateFormat("HH:mm");
        assertTrue(java.util.Arrays.asList(hhmm.format(panelOpened), hhmm.format(new Date())).contains(rowText(2, R.id.tvText2)));
        pickRow(2);
        assertEquals("HH:mm", overlay(3).getString("format"));
        assertEquals("HH:mm", format.getText().toString());
        // Reopened, the list ticks the format just picked.
        format.performClick();
        android.widget.ListView list = dialog().findViewById(R.id.lvList);
        // The reopened list ticks row 2, the format just stored.
        assertEquals(View.VISIBLE, list.getAdapter().getView(2, null, list).findViewById(R.id.ivRadioChecked).getVisibility());
        // Cancelled so that the font picker opened next becomes the latest dialog.
        dialog().cancel();

        TextView font = block.findViewById(R.id.tvFont);
        font.performClick();
        pickFont("Pacific");
        // font_id stores the picked entry's id, and the label shows its name.
        assertEquals(838, overlay(3).getInt("font_id"));
        assertEquals("Pacific", font.getText().toString());

        pickColour(block, 0xFFFF0000);
        assertEquals(0xFFFF0000, overlay(3).getInt("color"));
        ((CheckBox) block.findViewById(R.id.cbShadow)).setChecked(false);
        assertFalse(overlay(3).getBoolean("shadow"));
        // Sample 1's timestamp sits at the bottom right.
        assertTrue(opaquePixels(render(), 300, 240, 400, 300) > 0);
    }

    @Test
    public void textEnteredIsDrawnWhereItIsPlacedAndSized() throws Exception {
        ((CheckBox) activity.findViewById(R.id.cbText2)).setChecked(true);
        View block = activity.findViewById(R.id.llText2Settings);
        TextView text = block.findViewById(R.id.tvText);
        text.performClick();
        // A short run lets the input dialog lay out before its text box's width is read.
        run(50);
        // The dialog is wide enough to show its text box.
        assertTrue(dialog().findViewById(R.id.etInputBox).getWidth() > 0);
        enterText("Hello");
        assertEquals("Hello", overlay(5).getString("text"));
        assertEquals("Hello", text.getText().toString());

        ((CheckBox) activity.findViewById(R.id.cbPattern)).setChecked(false);
        ((CheckBox) activity.findViewById(R.id.cbTimestamp)).setChecked(false);
        // With the pattern and timestamp off, the centre box counts only the text. Size 2 must
        // then cover fewer pixels than size 10.
        slide(block, R.id.sbSize, 10);
        int centre = opaquePixels(render(), 100, 100, 300, 200);
        assertTrue(centre > 0);
        slide(block, R.id.sbSize, 2);
        assertTrue(opaquePixels(render(), 100, 100, 300, 200) < centre);

        block.findViewById(R.id.tvPosition).performClick();
        dialog().findViewById(R.id.tv0).performClick();
        // After a top-left pick, text appears in the 120 by 60 corner and nothing in the
        // bottom-right box from 250 to 400 by 200 to 300.
        assertTrue(opaquePixels(render(), 0, 0, 120, 60) > 0);
        assertEquals(0, opaquePixels(render(), 250, 200, 400, 300));
    }
}
