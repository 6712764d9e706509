/*
 * Holds app-wide state in static fields and persists it. loadPrefs fills state, cameraProperties
 * and currentSettings from one JSON string in private shared preferences, and falls back to a raw
 * default settings resource when nothing is saved. savePrefs writes the three objects back under
 * the same key. setContext must be called before any helper that uses the stored context, and
 * getScreen needs that context to be a Screen.
 */
package com.oblazo.wandcam.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.oblazo.wandcam.R;
import com.oblazo.wandcam.util.FileUtils;
import com.oblazo.wandcam.util.JsonArrayWrapper;
import com.oblazo.wandcam.util.JsonObjectWrapper;
import com.oblazo.wandcam.util.RemoteConfigHelper;
import com.oblazo.wandcam.view.Screen;

public class AppState {

    public static String appName = "WandCam";
    public static String appTag = "WandCam_NorthwindSoft";
    /**
     * Read once, when the class is first loaded.
     */
    public static String externalStorageDir = Environment.getExternalStorageDirectory()
            .getAbsolutePath();
    public static String lastSavedPath = "";
    /**
     * Set through setContext; getResourceString, getScreen, the no-argument savePrefs and both
     * analytics helpers use it.
     */
    private static Context appContext = null;

    public static JsonArrayWrapper appSettings = new JsonArrayWrapper();
    /**
     * state holds flags and counters such as launch data, consent and picture counts.
     * cameraProperties and currentSettings are the other two persisted objects.
     */
    public static JsonObjectWrapper state = new JsonObjectWrapper();
    public static JsonObjectWrapper cameraProperties = new JsonObjectWrapper();
    public static JsonObjectWrapper currentSettings = new JsonObjectWrapper();

    public static boolean enabled;

    public static String getResourceString(int res) {
        return appContext.getString(res);
    }

    public static Context getContext() {
        return appContext;
    }
    public static void setContext(Context context) {
        appContext = context;
    }

    public static boolean isPremium() {
        return state.getBoolean("is_premium");
    }

    /**
     * True during days 0 and 1 after the current version's first launch, or at any time while the
     * remote flag is on.
     */
    public static boolean shouldShowPromotion() {
        return LaunchTracker.daysSinceVersionFirstLaunch() < 2
                || RemoteConfigHelper.getBooleanFlag("is_promotion_on");
    }

    public static void savePrefs() {
        savePrefs(getContext());
    }

    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    public static void loadPrefs(Context context) {

        SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        String prefsJson = prefs.getString("prefs", "");

        // An empty string means nothing has been saved yet.
        if (!prefsJson.equals("")) {

            JsonObjectWrapper json = new JsonObjectWrapper(prefsJson);

            // Each section is copied only if it is present. The static objects are filled in place
            // rather than replaced, so references to them held elsewhere stay valid.
            if (json.hasKey("state")) {
                state.parseJson(json.getObject("state").toJsonString());
            }
            if (json.hasKey("cameraProperties")) {
                cameraProperties.parseJson(json.getObject("cameraProperties").toJsonString());
            }
            if (json.hasKey("currentSettings")) {
                currentSettings.parseJson(json.getObject("currentSettings").toJsonString());
            }

        }

        else {

            // Only currentSettings receives defaults on this path; state and cameraProperties are
            // left as they are.
            String defaultSettings = FileUtils.readRawResource(
                    context, R.raw.default_settings);
            currentSettings.parseJson(defaultSettings);
        }
    }

    public static void savePrefs(Context context) {

        SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        JsonObjectWrapper json = new JsonObjectWrapper();
        json.putObject("state", state);
        json.putObject("cameraProperties", cameraProperties);
        json.putObject("currentSettings", currentSettings);

        editor.putString("prefs", json.toJsonString());
        // apply writes asynchronously, so this method returns before the data reaches disk.
        editor.apply();

    }

    public static Screen getScreen() {
        return (Screen)appContext;
    }

    public static void resetDailyPicCount() {
        // Both times are reduced to whole days since the epoch in UTC. Example: a picture at 23:30
        // UTC and a check at 00:30 UTC the next day give a today value one higher, which resets
        // the count.
        long lastPicturedDay = state.getLong("last_picture_datetime") / (3600 * 24 * 1000);
        long today = System.currentTimeMillis() / (3600 * 24 * 1000);
        if (today > lastPicturedDay) {
            state.putInt("today_pic_count", 0);
        }
    }

    /**
     * Applies the stored EULA choice to analytics collection and keeps it.
     */
    public static void applyConsent() {
        FirebaseAnalytics.getInstance(getContext())
                .setAnalyticsCollectionEnabled(state.getBoolean("consent_given"));
        savePrefs();
    }

    public static void logAnalyticsEvent(String event) {
        Bundle bundle = new Bundle();
        FirebaseAnalytics.getInstance(getContext()).logEvent(event, bundle);
    }
}
