/*
 * Lets the user browse, install and remove fonts from a remote font service in a three-tab screen:
 * an info page, a searchable and filterable remote list, and the font files in the local fonts
 * directory. onCreate does its setup through onCreateOptionsMenu. Picking a classification or
 * pressing search calls searchFonts, which rebuilds the list and calls loadFontList. The full list
 * JSON is fetched once into fontListJson, and appendFonts adds matches a page at a time, with more
 * added as the list scrolls. A row's icon downloads a font kit archive, and installFonts copies
 * its .ttf files into the fonts directory.
 */
package com.oblazo.wandcam.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.squareup.picasso.Picasso;
import com.oblazo.wandcam.R;
import com.oblazo.wandcam.app.AppState;
import com.oblazo.wandcam.util.FileDownloader;
import com.oblazo.wandcam.util.FileUtils;
import com.oblazo.wandcam.util.HtmlUtils;
import com.oblazo.wandcam.util.RequestManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


public class FontManager extends AppCompatActivity {
    /**
     * Every Volley request in this class is queued under this one tag.
     */
    static String requestTag = "com.oblazo.wandcam";
    int totalFonts = 0;
    List<FontInfo> fonts;
    FontListAdapter fontAdapter;
    int nextIndex = 0; // Index to next font from the full font list.
    /**
     * The most matching fonts that one appendFonts call adds.
     */
    int pageSize = 30;
    /**
     * visibleCount, totalCount and firstVisible are overwritten by the scroll listener on each
     * scroll event.
     */
    int visibleCount;
    int totalCount;
    int firstVisible;
    /**
     * Replaced on each setupFontList call; the scroll listener reads positions from it.
     */
    LinearLayoutManager layoutManager;
    EditText searchField;
    /**
     * An empty search text matches every name, since every string contains "".
     */
    String searchText = "";
    /**
     * "all" turns off the classification check in appendFonts; any other value must equal an
     * entry's classification exactly.
     */
    String classificationFilter = "all";
    ArrayList<String> classifications; // Font classifications.
    ArrayList<String> installedFonts; // Installed font file names (file names, but not path prefix).
    FontUninstallAdapter uninstallAdapter;
    /**
     * Stays null until the first list response arrives. Once it is set, later searches filter this
     * cached text instead of requesting the list again.
     */
    String fontListJson = null; //Full font list (json)
    /**
     * This activity, captured in onCreate for the inner adapter, the downloader and the toasts.
     */
    Context hostContext;

    /**
     * Supplies the uninstall tab's rows, each a file name with a delete icon.
     */
    private class FontUninstallAdapter extends ArrayAdapter<String> {
        ArrayList<String> fileNames;

        public FontUninstallAdapter(ArrayList<String> fonts) {
            // Resource id -1 is never used because getView inflates its own row. The list passed
            // in is the same object as installedFonts, so removals from installedFonts show after
            // notifyDataSetChanged.
            super(hostContext, -1, fonts);
            fileNames = fonts;
        }

        @Override
        public View getView(final int position, View preExistingView, ViewGroup parent) {
            // A new row is inflated on every call; preExistingView is not reused.
            View rowView = getLayoutInflater().inflate(R.layout.list_of_fonts_to_uninstall__item, parent, false);
            TextView tvFontName = rowView.findViewById(R.id.tvText);
            final String fileName = fileNames.get(position);
            tvFontName.setText(fileName);

            ImageView ivDelete = rowView.findViewById(R.id.ivDelete);
            ivDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The full path is rebuilt from the fonts directory and the bare file name, so
                    // "Foo.ttf" is deleted as <fonts dir>/Foo.ttf.
                    String fileNameWithPath = FileUtils.getFontsDir() + "/" + fileName;
                    FileUtils.deleteFile(fileNameWithPath);

                    // Refresh the uninstall font list (the list we just changed).
                    installedFonts.remove(position);
                    uninstallAdapter.notifyDataSetChanged();
                }
            });
            return rowView;
        }
    }


    // ---------------------------------------------------------------
    public void finishWithResult() {
        // Back and the home button both end here, so the caller always receives RESULT_OK, whether
        // or not fonts changed.
        setResult(RESULT_OK);
        finish();
    }

    // ---------------------------------------------------------------
    void searchFonts() {
        // The text is read, nextIndex is reset and setupFontList rebuilds the list, so each search
        // starts from an empty list at the top of the cached font list.
        searchText = searchField.getText().toString();
        nextIndex = 0;

        hideKeyboard(searchField);
        setupFontList();
        loadFontList();
    }


    void hideKeyboard(EditText editTextControl) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editTextControl.getWindowToken(), 0);

        //Also clear focus on the edit text control.
        editTextControl.clearFocus();
    }

    // ---------------------------------------------------------------
    // Loads the font list, but only if it hasn't been loaded yet. Satisfies from fonts already present if they are.
    public void loadFontList() {
        // searchFonts sets nextIndex to 0 before calling, so a new search always gets past this
        // check.
        if (nextIndex > 0 && nextIndex >= totalFonts) return;


        if (fontListJson == null) {
            // Fonts haven't been listed at all yet, so query the server for all of them.
            Response.Listener<String> listener = new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // The loading indicator is hidden on both success and error. An error leaves
                    // fontListJson null, so the next search requests the list again.
                    findViewById(R.id.rlLoading).setVisibility(View.GONE);
                    fontListJson = response;
                    appendFonts();
                }
            };

            Response.ErrorListener errListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    findViewById(R.id.rlLoading).setVisibility(View.GONE);
                }
            };

            StringRequest getRequest = new StringRequest(com.android.volley.Request.Method.GET, FONT_LIST_URL, listener, errListener);

            // Show the processing/loading indicator
            View loadingMsg = findViewById(R.id.rlLoading);
            loadingMsg.setVisibility(View.VISIBLE);

            // Volley delivers these listeners on the main thread, so they can touch views and the
            // font list directly.
            RequestManager.getInstance(getApplicationContext()).addToRequestQueue(getRequest, requestTag); //Queue up the new font list request.

        } else {
            // Fonts are already loaded, so just show the next page from them.
            appendFonts();
        }

    }

    // ---------------------------------------------------------------
    void appendFonts() {
        // The whole cached JSON text is parsed again on every call.
        JSONArray families = new JSONArray();

        try {
            families = new JSONArray(fontListJson);
            int fontCount = families.length();
            int fontsFound = 0;
            if (fontCount == 0) return;
            // Scanning resumes at nextIndex and stops after pageSize matches, and nextIndex
            // becomes the index after the last match. For example, if a call's 30th match is at
            // index 87, nextIndex becomes 88. Non-matching entries after the last match are
            // scanned again by the next call but add nothing.
            for (int i = nextIndex; i < fontCount; i++) {
                JSONObject fontInfo = families.getJSONObject(i);
                String name = fontInfo.getString("family_name");

                // The name test is a case-insensitive substring match, so "sans" matches "Open
                // Sans". The classification must match exactly unless the filter is "all".
                if (name.toUpperCase().contains(searchText.toUpperCase()) &&
                        (classificationFilter.equals("all") || classificationFilter.equals(fontInfo.getString("classification")))) {

                    FontInfo fi = new FontInfo();
                    fi.displayName = name;
                    // The URL name is kept as fileName and later appended to the family page, font
                    // kit and family info addresses.
                    fi.fileName = fontInfo.getString("family_urlname");
                    fontInfo.getString("classification");
                    fontInfo.getInt("family_count");
                    fonts.add(fi);
                    fontsFound++;
                    nextIndex = i + 1;

                    if (fontsFound >= pageSize) break;
                }
            }

            // A JSONException above returns through the catch and skips this notify, so entries
            // added before the error show only on a later refresh.
            fontAdapter.notifyDataSetChanged();
            return;

        } catch (JSONException err) {
            return;
        }

    }


    // Fetches the family info for a font if needed, then shows its preview image.
    public static void loadFamilyPreview(final FontInfo fi, final ImageView ivPreview) {
        // fi.url caches the raw family info response body. The request therefore runs only until
        // one succeeds for a FontInfo, and later calls go straight to showListingImage.
        if (fi.url == null) {
            String url = FontManager.FAMILY_INFO_URL + fi.fileName;

            Response.Listener<String> listener = new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    fi.url = response;
                    showListingImage(fi, ivPreview);
                }
            };

            Response.ErrorListener errListener = new Response.ErrorListener() {
                // Errors are ignored and leave fi.url null, so a later call requests the family
                // info again.
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            };

            StringRequest getRequest = new StringRequest(com.android.volley.Request.Method.GET, url, listener, errListener);

            // The method is static, so it queues the request through AppState's context rather
            // than an activity of its own.
            RequestManager.getInstance(AppState.getContext()).addToRequestQueue(getRequest, requestTag);
        } else {
            // The family info is already loaded, so just show the image.
            showListingImage(fi, ivPreview);
        }


    }

    public static void showListingImage(FontInfo fi, ImageView ivPreview) {
        if (fi != null && ivPreview != null) {
            try {
                // The cached response is parsed as a JSON array, and the first object's
                // listing_image is loaded. An empty value loads nothing, and a parse error only
                // prints a stack trace, leaving the image view unchanged.
                JSONArray urls = new JSONArray(fi.url);
                JSONObject familyInfo = urls.getJSONObject(0);

                String imgUrl = familyInfo.getString("listing_image");
                if (!imgUrl.equals("")) Picasso.with(AppState.getContext()).load(imgUrl).into(ivPreview);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    void showInfo() {
        String body = FileUtils.readRawResource(this, R.raw.font_manager);
        // Every FONTS_DIR placeholder in the info text is replaced with the fonts directory path
        // before rendering.
        body = body.replace("FONTS_DIR", FileUtils.getFontsDir());
        body = HtmlUtils.wrapInDivs(body);

        TextView tvBody = findViewById(R.id.tvInfo);
        HtmlUtils.setHtmlText(tvBody, body);
    }

    // ---------------------------------------------------------------
    void setupFontList() {
        // A fresh list and adapter replace the old ones, so rows from a previous search disappear.
        fonts = new ArrayList<>();

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The view's tag must hold the row's Integer position; the cast unboxes it to
                // index into fonts.
                int itemIndex = (int) v.getTag();
                String fontFileName = fonts.get(itemIndex).fileName;
                // Opens the family's page, for example FONT_SERVER + "/fonts/" + "open-sans", in
                // whatever app handles ACTION_VIEW.
                String fontFamilyPageUrl = FONT_SERVER + "/fonts/" + fontFileName;

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(fontFamilyPageUrl));
                startActivity(intent);
            }
        };

        View.OnClickListener iconListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int itemIndex = (int) v.getTag();
                String fontFileName = fonts.get(itemIndex).fileName;
                String fontZipUrl = FONT_SERVER + "/fontfacekit/" + fontFileName;
                // Each font in the list downloads to its own temp path. The archive is deleted
                // only after a successful download and install.
                final String zipPath = FileUtils.getTempDir() + "/fontziptemp" + itemIndex;
                // Installation and archive deletion happen only when onComplete reports success. A
                // failed download leaves any partial file at zipPath in place.
                new FileDownloader(hostContext, fontZipUrl, zipPath) {
                    @Override
                    public void onComplete(boolean succeeded) {
                        if (succeeded) {
                            installFonts(zipPath);
                            FileUtils.deleteFile(zipPath);
                        }
                    }
                };
            }
        };

        fontAdapter = new FontListAdapter(fonts, listener, iconListener);
        layoutManager = new LinearLayoutManager(this);
        RecyclerView fontList = findViewById(R.id.recyclerView);
        fontList.setAdapter(fontAdapter);
        fontList.setLayoutManager(layoutManager);

        // Runs on every setupFontList, so each rebuilt list gets a single scroll listener.
        attachScrollListener();

    }


    /**
     * Rebuilds installedFonts from the fonts directory and sets a new adapter; installFonts calls
     * it after each copied font.
     */
    void refreshInstalledFonts() {
        installedFonts = new ArrayList<>();
        File dir = new File(FileUtils.getFontsDir());
        String[] fileNames = dir.list();
        // The sort ignores case, so "b.ttf" follows "A.ttf" instead of following every capitalised
        // name.
        Arrays.sort(fileNames, String.CASE_INSENSITIVE_ORDER);
        String fileName;
        for (int i = 0; i < fileNames.length; i++) {
            fileName = fileNames[i];
            File f = new File(dir, fileName);
            if (!f.isDirectory()) {
                // Installed font (as a file)
                installedFonts.add(fileName);
            }
        }

        final ListView listView = findViewById(R.id.lvFontsToUninstall);
        uninstallAdapter = new FontUninstallAdapter(installedFonts);
        listView.setAdapter(uninstallAdapter);
    }

    void loadClassifications() {
        // Font classifications
        classifications = new ArrayList<>();
        // "all" is always the first spinner entry and is the value appendFonts treats as no
        // filter.
        classifications.add("all");

        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                JSONArray jsonFonts = new JSONArray();
                String title;
                try {
                    jsonFonts = new JSONArray(response);
                    for (int i = 0; i < jsonFonts.length(); i++) {
                        JSONObject fontInfo = jsonFonts.getJSONObject(i);
                        // Names are URL-decoded as UTF-8, so "Sans%20Serif" shows as "Sans Serif".
                        title = URLDecoder.decode(fontInfo.getString("name"), "UTF-8");

                        classifications.add(title);
                    }

                } catch (Exception e) {
                }


                // Reached even after a parse error, with whatever names were read before it, so
                // the spinner always gets at least "all" once a response arrives.
                Spinner spinner = findViewById(R.id.spinClassification);
                spinner.setAdapter(new ArrayAdapter<String>(getBaseContext(), android.R.layout.simple_spinner_dropdown_item, classifications));
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // A selection stores the filter and reruns the search from the first
                        // entry.
                        classificationFilter = parent.getItemAtPosition(position).toString();
                        FontManager.this.searchFonts();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });

            }
        };

        Response.ErrorListener errListener = new Response.ErrorListener() {
            // On an error, the spinner is never given an adapter, so no classification filter is
            // offered.
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        };

        StringRequest getRequest = new StringRequest(com.android.volley.Request.Method.GET, FONT_CLASSIFICATIONS, listener, errListener); //json
        RequestManager.getInstance(AppState.getContext()).addToRequestQueue(getRequest, requestTag);
    }

    // ---------------------------------------------------------------
    @Override
    public void onBackPressed() {
        finishWithResult();
    }

    // ---------------------------------------------------------------
    public void onClick(View view) {
        // Clearing the text does not rerun the search; only the search icon or the keyboard's
        // search action does.
        switch (view.getId()) {
            case R.id.ivClearText: {
                EditText e = findViewById(R.id.etSearchTerm);
                e.setText("");
                break;
            }
            case R.id.ivSearch: {
                searchFonts();
                break;
            }
        }
    }

    // ---------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hostContext = this;
        setContentView(R.layout.activity_font_manager);
        setTitle(getString(R.string.font_manager));
        // The setup lives in onCreateOptionsMenu and is called here directly with a null menu;
        // that method never reads its menu argument.
        onCreateOptionsMenu(null);

        // Logs the screen under its full class name, that is
        // "screen_com.oblazo.wandcam.view.FontManager".
        AppState.logAnalyticsEvent("screen_" + FontManager.class.getName());
    } // onCreate

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // setupFontList creates fonts and fontAdapter before anything can call appendFonts.
        // searchField is assigned further down, which is early enough because searchFonts runs
        // only from callbacks that fire after this method returns.
        showInfo();
        setupFontList();
        refreshInstalledFonts();
        loadClassifications();

        TabHost tabHost = findViewById(R.id.tabHost);
        // setup() must run before tabs are added when the TabHost is found by id rather than
        // hosted by a TabActivity.
        tabHost.setup();

        String title = getString(R.string.font_manager_tab_info);
        TabHost.TabSpec tabSpec = tabHost.newTabSpec(title);
        tabSpec.setContent(R.id.tab1);
        tabSpec.setIndicator(title);
        tabHost.addTab(tabSpec);

        title = getString(R.string.font_manager_tab_install);
        tabSpec = tabHost.newTabSpec(title);
        tabSpec.setContent(R.id.tab2);
        tabSpec.setIndicator(title);
        tabHost.addTab(tabSpec);

        title = getString(R.string.font_manager_tab_uninstall);
        tabSpec = tabHost.newTabSpec(title);
        tabSpec.setContent(R.id.tab3);
        tabSpec.setIndicator(title);
        tabHost.addTab(tabSpec);

        searchField = findViewById(R.id.etSearchTerm);

        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Run the search when the keyboard's search action is pressed.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // The search action runs searchFonts and returns true to mark the action as
                    // handled.
                    FontManager.this.searchFonts();
                    return true;
                }
                // Other editor actions return false, so their default handling still runs.
                return false;
            }
        });

        return true;
    }

    // ---------------------------------------------------------------
    private void attachScrollListener() {
        RecyclerView list = this.findViewById(R.id.recyclerView);
        final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // Allow loading more again once the user starts dragging.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    canLoadMore = true;
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // getChildCount counts only the rows currently laid out, not the whole list.
                visibleCount = layoutManager.getChildCount();
                totalCount = layoutManager.getItemCount();
                firstVisible = layoutManager.findFirstVisibleItemPosition();
                if (canLoadMore) {
                    // This fires when the last visible row is the last item. For example, 8
                    // visible rows starting at position 22 of 30 items give 8 + 22 == 30.
                    if (visibleCount + firstVisible == totalCount) {
                        // The flag is cleared here and set again on the next drag, so one fling to
                        // the end appends at most one page.
                        canLoadMore = false;

                        // Append the next page from the already loaded font list.
                        FontManager.this.appendFonts();
                    }
                }
            }
        };
        // A new search sets the list up again, so the previous search's listener is dropped.
        list.clearOnScrollListeners();
        list.addOnScrollListener(scrollListener);
    }

    private boolean canLoadMore = true; //A lock flag to avoid the end of the list triggering a load more than once.


    // ---------------------------------------------------------------
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                finishWithResult();
                return true;
            }
        }

        // Every item is reported as handled, so no item reaches the superclass.
        return true;
    }


    // ---------------------------------------------------------------
    // The font service's address; the system property "wandcam.font_server" points it elsewhere.
    public static final String FONT_SERVER = System.getProperty("wandcam.font_server", "https://www.fontsquirrel.com");
    /**
     * These addresses are built once, when the class is initialised, so the wandcam.font_server
     * property takes effect only if it is set before then.
     */
    public static final String FONT_LIST_URL = FONT_SERVER + "/api/fontlist/all";
    public static final String FAMILY_INFO_URL = FONT_SERVER + "/api/familyinfo/";
    public static final String FONT_CLASSIFICATIONS = FONT_SERVER + "/api/classifications"; // list of classifications for filtering.

    public void installFonts(String archivePath) {
        // try-with-resources closes the archive. Any error, including a bad archive, is swallowed
        // and ends the install, and the fonts copied before the error are kept.
        try (ZipFile file = new ZipFile(new File(archivePath))) {
            Enumeration<? extends ZipEntry> entries = file.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();

                if (entry.isDirectory()) continue; // Only copy files, not directories.

                String fileName = entry.getName();
                // Only entries ending in .ttf, in any letter case, are installed; other files in
                // the kit are skipped.
                if (fileName.toUpperCase().endsWith(".TTF")) {
                    // Copy this file into the fonts directory.
                    File outputFile = new File(fileName);
                    // The entry's folder and any "-webfont" text are dropped, so
                    // "kit/Foo-Regular-webfont.ttf" becomes "Foo-Regular.ttf" in the fonts
                    // directory, overwriting a file of that name.
                    fileName = outputFile.getName();
                    fileName = fileName.replace("-webfont", "");
                    outputFile = new File(FileUtils.getFontsDir(), fileName);
                    try (InputStream in = file.getInputStream(entry);
                            BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(outputFile))) {
                        // The file is copied in 8 KB chunks until read returns -1; both streams
                        // close at the end of the block.
                        byte[] buffer = new byte[8192];
                        int numInputBytes;
                        while (-1 != (numInputBytes = in.read(buffer))) {
                            out.write(buffer, 0, numInputBytes);
                        }
                    }
                    // A toast and an uninstall list rebuild follow each copied file, not each
                    // archive.
                    Toast.makeText(hostContext, getString(R.string.installed, fileName), Toast.LENGTH_SHORT).show();
                    refreshInstalledFonts();
                }
            }
        } catch (Exception err) {

        }
    }
}
