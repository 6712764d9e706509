/*
 * Pins the plain rules beneath the camera screen's features with direct calls and fixed numbers:
 * view fitting, preview-size choice, ratio and megapixel texts, image overlays drawn into a
 * bitmap, template zips, brightening, file and template names, settings JSON fallbacks and launch
 * tracking. Each test builds its own input. CameraActivity's chooseOptimalSize is reached by name
 * through reflection. The zip test checks for leaked descriptors through the process's /proc
 * entries, so it needs Linux.
 */
package com.oblazo.wandcam;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Size;

import com.oblazo.wandcam.app.AppState;
import com.oblazo.wandcam.app.LaunchTracker;
import com.oblazo.wandcam.util.BitmapUtils;
import com.oblazo.wandcam.util.FileUtils;
import com.oblazo.wandcam.util.JsonObjectWrapper;
import com.oblazo.wandcam.util.ZipUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static com.oblazo.wandcam.Launch.freshProcess;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

/** The rules under the jobs: fitting, sizes, templates on disk, settings JSON and launch tracking. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void fitKeepsOneSideAndRoundsTheDerivedSideUpToEven() {
        // Width 1080 is kept, and 3:4 gives 1080 × 4 / 3 = 1440, which fits within 1920. The next
        // line keeps height 1080, and the width becomes 1440.
        assertEquals(new Size(1080, 1440), AutoFitTextureView.computeFitSize(1080, 1920, 3, 4));
        assertEquals(new Size(1440, 1080), AutoFitTextureView.computeFitSize(1920, 1080, 4, 3));
        // 505 × 16 / 9 ≈ 897.8 becomes 898, the even value above it. The kept odd width 505 stays
        // as given.
        assertEquals(new Size(505, 898), AutoFitTextureView.computeFitSize(505, 1000, 9, 16));
        // A zero in the ratio leaves the given size unchanged.
        assertEquals(new Size(500, 300), AutoFitTextureView.computeFitSize(500, 300, 0, 4));
    }

    /**
     * Because chooseOptimalSize is called by name through reflection, renaming it or changing its
     * parameter types breaks this helper only when the tests run, not at compile time. The list is
     * fixed: one 16:9 size first, then three 4:3 sizes from large to small.
     */
    static Size optimal(int viewWidth, int viewHeight, Size ratio) {
        Size[] choices = {new Size(1920, 1080), new Size(1440, 1080), new Size(1280, 960), new Size(640, 480)};
        return ReflectionHelpers.callStaticMethod(CameraActivity.class, "chooseOptimalSize", from(Size[].class, choices),
                from(int.class, viewWidth), from(int.class, viewHeight), from(int.class, 1920), from(int.class, 1080),
                from(Size.class, ratio));
    }

    @Test
    public void previewSizeIsTheSmallestOfTheRatioThatCoversTheViewElseTheLargestElseTheFirst() {
        // Of the 4:3 sizes, 1440 × 1080 and 1280 × 960 cover 1000 × 700, and 640 × 480 does not,
        // so the smaller cover wins.
        assertEquals(new Size(1280, 960), optimal(1000, 700, new Size(4000, 3000)));
        // No 4:3 size covers 2000 × 1500, so the largest 4:3 one is expected.
        assertEquals(new Size(1440, 1080), optimal(2000, 1500, new Size(4000, 3000)));
        // No choice is 5:4, so the first in the list comes back.
        assertEquals(new Size(1920, 1080), optimal(100, 100, new Size(5, 4)));
    }

    @Test
    public void resolutionTextsGiveRatioAndMegapixels() {
        CameraActivity activity = new CameraActivity();
        // 4000:3000 and 1920:1080 reduce by their common divisors, 1000 and 120.
        assertEquals("4:3", activity.aspectRatioText(4000, 3000));
        assertEquals("16:9", activity.aspectRatioText(1920, 1080));
        // 4000 × 3000 is 12 million pixels. The expected text uses the same String.format call, so
        // the decimal separator follows the default locale on both sides.
        assertEquals(String.format("%.1f", 12.0f) + "MP", activity.formatMegapixels(4000, 3000));
    }

    @Test
    public void imageOverlayAtSizeTwentySpansTheShorterSideAndOffsetsFollowTheirSign() throws Exception {
        freshProcess();
        CameraActivity activity = new CameraActivity();
        Bitmap red = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        // The PNG is saved under the bare name "red", the same name drawImageOverlay is then
        // given.
        File image = new File(FileUtils.getCurrentDir(), "red");
        try (FileOutputStream out = new FileOutputStream(image)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Bitmap picture = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        // The 200 × 100 image is scaled to span the 300 px shorter side, so it is expected at 300
        // × 150 from the top-left. x 297 is inside, x 303 is past it, and y 153 is below it.
        activity.drawImageOverlay(picture, "red", 20, 0, 0, false, 0, false, 0);
        assertEquals(Color.RED, picture.getPixel(297, 10));
        assertEquals(0, Color.alpha(picture.getPixel(303, 10)));
        assertEquals(0, Color.alpha(picture.getPixel(10, 153)));

        // Bottom-right, pulled in by 10/100 of the shorter side (30 px) on both axes.
        picture.eraseColor(Color.TRANSPARENT);
        // The expected box is still 300 × 150, with its right edge at 400 − 30 = 370 and its
        // bottom at 300 − 30 = 270. So (368, 268) is red, while 372 or 272 is just outside.
        activity.drawImageOverlay(picture, "red", 20, 0, 8, true, 10, true, 10);
        assertEquals(Color.RED, picture.getPixel(368, 268));
        assertEquals(0, Color.alpha(picture.getPixel(372, 268)));
        assertEquals(0, Color.alpha(picture.getPixel(368, 272)));
    }

    @Test
    public void templateZipsKeepFoldersAndUnzipRefusesEntriesOutsideTheTargetAndClosesTheArchive() throws Exception {
        File from = Files.createTempDirectory("from").toFile();
        new File(from, "sub").mkdirs();
        Files.write(new File(from, "settings").toPath(), "{}".getBytes());
        Files.write(new File(from, "sub/img").toPath(), new byte[]{1, 2});
        // The archive is placed beside the source folder, not inside it, so it is not among the
        // files it packs.
        File zip = new File(from.getParentFile(), from.getName() + ".zip");
        ZipUtils.zipDirectory(from, zip);
        File to = Files.createTempDirectory("to").toFile();
        ZipUtils.unzip(zip, to);
        assertEquals("{}", new String(Files.readAllBytes(new File(to, "settings").toPath())));
        assertEquals(2, new File(to, "sub/img").length());
        // unzip must have closed the archive after reading it.
        assertFalse(isOpen(zip));

        File evil = new File(to, "evil.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(evil))) {
            // From to/target this entry resolves one level up, to to/outside, which unzip must
            // reject with SecurityException before writing anything.
            out.putNextEntry(new ZipEntry("../outside"));
            out.write(1);
        }
        try {
            ZipUtils.unzip(evil, new File(to, "target"));
            fail();
        } catch (SecurityException expected) {
            assertFalse(new File(to, "outside").exists());
        }
        // The archive is closed even when unzip ends by throwing.
        assertFalse(isOpen(evil));
    }

    /** Whether this process holds a file descriptor on the file (Linux's /proc). */
    static boolean isOpen(File file) throws Exception {
        // Descriptor links in /proc point at resolved paths, so the file is compared by its
        // canonical path. A temporary folder reached through a symbolic link would otherwise never
        // match.
        String path = file.getCanonicalPath();
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                // A descriptor may close between the listing and this read, and that entry is then
                // skipped.
                if (Files.readSymbolicLink(fd.toPath()).toString().equals(path)) return true;
            } catch (java.io.IOException closedMeanwhile) {
            }
        }
        return false;
    }

    @Test
    public void brightenKeepsThePictureAndAddsTheColour() {
        Bitmap picture = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.rgb(100, 110, 120));
        // Each channel gains 20, so 100, 110, 120 become 120, 130, 140. The result is read from
        // the returned bitmap.
        assertEquals(Color.rgb(120, 130, 140), BitmapUtils.brighten(picture, Color.rgb(20, 20, 20)).getPixel(0, 0));
    }

    @Test
    public void fileNamesAndTemplateNames() {
        freshProcess();
        // Only the last extension goes, so "a.b.png" keeps "a.b". A name that merely starts with a
        // dot stays whole.
        assertEquals("a.b", FileUtils.stripExtension("a.b.png"));
        assertEquals(".nomedia", FileUtils.stripExtension(".nomedia"));
        assertFalse(CameraActivity.TemplateStore.isValidTemplateName(""));
        assertFalse(CameraActivity.TemplateStore.isValidTemplateName("no/such/folder"));
        assertTrue(CameraActivity.TemplateStore.isValidTemplateName("Holidays 2"));
        // Checking a name must not create the template's file.
        assertFalse(new File(FileUtils.getTemplatesDir(), "Holidays 2.wandcam").exists());
    }

    @Test
    public void settingsJsonFallsBackToEmptyValues() {
        JsonObjectWrapper broken = new JsonObjectWrapper("{not json");
        // Unparsable text gives an empty default from every getter instead of an exception.
        assertEquals(0, broken.getInt("size"));
        assertEquals("", broken.getString("text"));
        assertFalse(broken.getBoolean("visible"));
        assertEquals(0, broken.getArray("overlays_list").size());
        JsonObjectWrapper color = new JsonObjectWrapper("{\"color\":-1}");
        // 0xFFFFFFFF is −1 as a Java int, so opaque white stored as −1 reads back unchanged.
        assertEquals(0xFFFFFFFF, color.getInt("color"));
    }

    @Test
    public void launchTrackingMarksNewVersionsAndFirstLaunchDateOnce() {
        freshProcess();
        // LaunchTracker keeps its data in AppState.state, so the context is set before the first
        // launch.
        AppState.setContext(org.robolectric.RuntimeEnvironment.getApplication());
        LaunchTracker.onAppLaunch();
        assertTrue(AppState.state.getBoolean("is_new_version"));
        long first = AppState.state.getLong("date_of_first_launch");
        assertTrue(first > 0);
        LaunchTracker.onAppLaunch();
        assertFalse(AppState.state.getBoolean("is_new_version"));
        // With two launches of one version, the flag clears on the second and the counter reaches
        // 2.
        assertEquals(2, AppState.state.getInt("launch_count"));

        // An app update (a raised version code) is a new version, but the first-launch date stays.
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        android.content.pm.PackageInfo info = org.robolectric.Shadows.shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName());
        // Robolectric's mutable package info lets the installed versionCode be raised in place.
        info.versionCode = 2;
        LaunchTracker.onAppLaunch();
        assertTrue(AppState.state.getBoolean("is_new_version"));
        assertEquals(2, AppState.state.getInt("current_version"));
        assertEquals(first, AppState.state.getLong("date_of_first_launch"));
        // All launches happen within the test, so zero days have passed since the stored first
        // date.
        assertEquals(0, LaunchTracker.daysSinceFirstLaunch());
    }
}
