/*
 * Runs FontManager against a local HTTP server on the configured font-service port and follows one
 * font from listing to drawing. The path covers paging, search, the classification filter,
 * preview, the info link, download, uninstall, reinstall and the camera's font picker using it.
 * The second test serves classifications but fails the font list. Both tests bind the same port
 * and stop their server in finally, since a server left running would keep the other from binding.
 * Asynchronous loading is awaited with waitFor rather than fixed sleeps.
 */
package com.oblazo.wandcam.view;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.oblazo.wandcam.CameraActivity;
import com.oblazo.wandcam.R;
import com.oblazo.wandcam.app.AppState;
import com.oblazo.wandcam.host.FontServer;
import com.oblazo.wandcam.util.FileUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import static com.oblazo.wandcam.Launch.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The font manager against the font-server stand-in that the build's setting points it at. */
@RunWith(RobolectricTestRunner.class)
public class FontManagerTest {

    /** The port of the font-service setting, where the tests start their server. */
    static final int PORT = java.net.URI.create(FontManager.FONT_SERVER).getPort();

    @Before
    public void setUp() {
        freshProcess();
    }

    /** 34 families from the app's own font copies: the .ttf ones "Sans Serif", the others "Script". */
    static File fontFolder() throws Exception {
        // The source path is relative to the working directory, so the run must start from the
        // module folder holding src/main/assets/fonts. The test later selects "Script" by name, so
        // the folder names must match it.
        Path folder = Files.createTempDirectory("fonts");
        for (File font : new File("src/main/assets/fonts").listFiles()) {
            Path kind = folder.resolve(font.getName().endsWith(".ttf") ? "Sans Serif" : "Script");
            Files.createDirectories(kind);
            Files.copy(font.toPath(), kind.resolve(font.getName()));
        }
        return folder.toFile();
    }

    static String name(FontManager manager, int index) {
        // The name comes straight from the activity's fonts list, which holds whatever the last
        // load or search produced.
        return manager.fonts.get(index).displayName;
    }

    static View row(FontManager manager, int index) {
        RecyclerView list = manager.findViewById(R.id.recyclerView);
        // The holder is null until the RecyclerView has laid out and bound that position, so
        // callers poll for it.
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(index);
        return holder == null ? null : holder.itemView;
    }

    @Test
    public void listsPagesFiltersPreviewsInstallsAndUninstallsAndThePickerDrawsWithTheFont() throws Exception {
        HttpServer server = FontServer.start(PORT, fontFolder());
        try {
            CameraActivity camera = startApp();
            camera.findViewById(R.id.ivSettings).performClick();
            ((CheckBox) camera.findViewById(R.id.cbText1)).setChecked(true);
            View textBlock = camera.findViewById(R.id.llText1Settings);
            textBlock.findViewById(R.id.tvFont).performClick();
            dialog().findViewById(R.id.llFontManager).performClick();
            Intent open = shadowOf(camera).getNextStartedActivityForResult().intent;
            assertEquals(FontManager.class.getName(), open.getComponent().getClassName());
            assertEquals("font_manager", AppState.state.getString("current_action"));

            // FontManager is built from the camera's own intent, so it starts as the font dialog
            // starts it.
            FontManager manager = Robolectric.buildActivity(FontManager.class, open).setup().get();
            assertTrue(((TextView) manager.findViewById(R.id.tvInfo)).getText().toString().contains(FileUtils.getFontsDir()));
            // The first page holds 30 of the 34 families. Scrolling to its last row, position 29,
            // loads the remaining 4.
            waitFor(() -> manager.fonts.size() == 30);
            assertEquals(View.GONE, manager.findViewById(R.id.rlLoading).getVisibility());
            // Two served folders give three entries: the list holds one more than the server
            // names, just as one served entry gives two in the failure test.
            assertEquals(3, manager.classifications.size());

            RecyclerView list = manager.findViewById(R.id.recyclerView);
            list.scrollToPosition(29);
            waitFor(() -> manager.fonts.size() == 34);

            ((EditText) manager.findViewById(R.id.etSearchTerm)).setText("PAC");
            manager.findViewById(R.id.ivSearch).performClick();
            waitFor(() -> manager.fonts.size() == 1);
            assertEquals("pacifico", name(manager, 0));
            // The wait lasts until the row is bound and its preview image has loaded.
            waitFor(() -> row(manager, 0) != null && ((ImageView) row(manager, 0).findViewById(R.id.ivImage)).getDrawable() != null);

            row(manager, 0).findViewById(R.id.ivInfo).performClick();
            assertEquals(FontManager.FONT_SERVER + "/fonts/pacifico", shadowOf(manager).getNextStartedActivity().getDataString());
            row(manager, 0).findViewById(R.id.ivDownload).performClick();
            File installed = new File(FileUtils.getFontsDir(), "pacifico.ttf");
            // Download saves the font as pacifico.ttf in the fonts folder, then shows a toast and
            // lists the font for uninstall.
            waitFor(installed::exists);
            assertEquals("Installed pacifico.ttf", ShadowToast.getTextOfLatestToast());
            ListView uninstall = manager.findViewById(R.id.lvFontsToUninstall);
            assertEquals("pacifico.ttf", uninstall.getAdapter().getItem(0));

            ((EditText) manager.findViewById(R.id.etSearchTerm)).setText("");
            ((Spinner) manager.findViewById(R.id.spinClassification)).setSelection(manager.classifications.indexOf("Script"));
            // 13 of the 34 copied files are not .ttf, so the Script filter with an empty search
            // leaves 13.
            waitFor(() -> manager.fonts.size() == 13);

            // Uninstall removes the file; installing again brings it back for the picker.
            uninstall.getAdapter().getView(0, null, uninstall).findViewById(R.id.ivDelete).performClick();
            assertFalse(installed.exists());
            assertEquals(0, uninstall.getAdapter().getCount());
            ((EditText) manager.findViewById(R.id.etSearchTerm)).setText("pacifico");
            ((Spinner) manager.findViewById(R.id.spinClassification)).setSelection(0);
            // Index 0 drops the Script filter, and the row must be bound before its download icon
            // is clicked.
            waitFor(() -> manager.fonts.size() == 1 && row(manager, 0) != null);
            row(manager, 0).findViewById(R.id.ivDownload).performClick();
            waitFor(installed::exists);
            manager.onBackPressed();

            TextView font = textBlock.findViewById(R.id.tvFont);
            Bitmap before = render(camera);
            font.performClick();
            pickFont("pacifico");
            // The picked font is stored as a file name, not a display name, in entry 4 of
            // overlays_list.
            assertEquals("pacifico.ttf", AppState.currentSettings.getArray("overlays_list").get(4).getString("font_filename"));
            // Drawn in pacifico, the text covers a different number of pixels in the band that ink
            // counts.
            assertNotEquals(ink(before), ink(render(camera)));
        } finally {
            server.stop(0);
        }
    }

    /**
     * Counts non-transparent pixels across the full width but only in the top 60 rows. A bitmap
     * under 60 rows high would make getPixel throw.
     */
    static int ink(Bitmap bitmap) {
        int count = 0;
        for (int x = 0; x < bitmap.getWidth(); x++)
            for (int y = 0; y < 60; y++)
                if (Color.alpha(bitmap.getPixel(x, y)) > 0) count++;
        return count;
    }

    @Test
    public void aFailedFontListLeavesTheListEmptyAndHidesTheLoadingIndicator() throws Exception {
        // The service answers the classifications, then fails the font list.
        HttpServer server = HttpServer.create(new java.net.InetSocketAddress(PORT), 0);
        server.createContext("/api/classifications",
                exchange -> FontServer.sendJson(exchange, "[{\"name\":\"Script\",\"count\":1}]"));
        java.util.concurrent.atomic.AtomicBoolean listAsked = new java.util.concurrent.atomic.AtomicBoolean();
        server.createContext("/api/fontlist", exchange -> {
            listAsked.set(true);
            // Length −1 tells HttpServer there is no body, so the client gets a bare 500, and
            // closing the exchange ends it.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        server.start();
        try {
            startApp();
            FontManager manager = Robolectric.buildActivity(FontManager.class).setup().get();
            // The indicator shows before the list is asked for; only the failure can hide it again.
            waitFor(() -> listAsked.get() && manager.findViewById(R.id.rlLoading).getVisibility() == View.GONE);
            // This is one served classification plus the list's extra entry.
            assertEquals(2, manager.classifications.size());
            assertEquals(0, manager.fonts.size());
        } finally {
            // The server is stopped in finally, so the port is free for the other test even after
            // a failed assertion.
            server.stop(0);
        }
    }
}
