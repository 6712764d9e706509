/*
 * Tracks app launches in AppState.state and offers rating and sharing. onAppLaunch records the
 * previous and installed version codes, counts the launch, and stamps first-launch dates when the
 * version is new. On every fourth launch it shows the rate dialog unless the user has opted out.
 * The day counters turn the stored timestamps into whole elapsed days. The dialog's controls open
 * the store listing, share a link, dismiss the dialog, or set the opt-out flag and save it.
 */
package com.oblazo.wandcam.app;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblazo.wandcam.R;

public class LaunchTracker {

    public static int daysSinceFirstLaunch() {
        long diff = System.currentTimeMillis() - AppState.state.getLong("date_of_first_launch");
        // Integer division floors to whole days; for example, 36 hours gives 1.
        return (int)(diff / (1000 * 60 * 60 * 24));

    }

    public static int daysSinceVersionFirstLaunch() {
        long diff = System.currentTimeMillis()
                - AppState.state.getLong("date_of_first_launch_of_current_version");
        return (int)(diff / (1000 * 60 * 60 * 24));
    }

    public static void onAppLaunch() {

        // The previous value must be copied before current_version is overwritten on the next
        // line.
        AppState.state.putInt("last_run_version", AppState.state.getInt("current_version"));
        // "current_version" holds the installed app's version code, so is_new_version becomes true
        // when the app is updated.
        AppState.state.putInt("current_version", getVersionCode(AppState.getContext()));
        // A failed lookup gives 0, which never counts as newer than a stored non-negative version
        // code.
        AppState.state.putBoolean("is_new_version",
                AppState.state.getInt("current_version") > AppState
                        .state.getInt("last_run_version"));

        AppState.state.addInt("launch_count", 1);

        if (AppState.state.getBoolean("is_new_version") ) {
            // date_of_first_launch is set only when the first counted launch is also a new
            // version, while the per-version date is reset on every update.
            if (AppState.state.getInt("launch_count") == 1) {
                AppState.state.putLong("date_of_first_launch", System.currentTimeMillis());
            }
            AppState.state.putLong("date_of_first_launch_of_current_version",
                    System.currentTimeMillis());
        }

        // Cleared on each launch so that the flag describes only the current run.
        AppState.state.putBoolean("rate_share__dialog_was_shown", false);

        // Example: launch counts 4, 8 and 12 show the dialog, while counts 1 to 3 do not. The day
        // check passes for any date_of_first_launch that is not in the future.
        if (!AppState.state.getBoolean("rate_share__dont_show_again")
                && daysSinceFirstLaunch() >= 0 && AppState.state.getInt("launch_count") % 4 == 0) {

            showRateDialog(AppState.getContext());
            AppState.state.putBoolean("rate_share__dialog_was_shown", true);
            AppState.savePrefs();
        }

        AppState.savePrefs();

    }

    public static void showRateDialog(final Context context) {

        // Android dialogs need a context that can host a window, usually an activity, so the
        // context passed in must be one.
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.rate_share);
        dialog.setCancelable(true);

        ImageView image = dialog.findViewById(R.id.loRateApp);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openStore(context);
            }
        });

        image = dialog.findViewById(R.id.loShareApp);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareApp(context);
            }
        });

        TextView text = dialog.findViewById(R.id.loRateLater);
        text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        text = dialog.findViewById(R.id.loRateNever);
        text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The opt-out is saved at once, so it persists even if no later save happens.
                AppState.state.putBoolean("rate_share__dont_show_again", true);
                AppState.savePrefs();
                dialog.dismiss();
            }
        });

        dialog.show();

    }

    public static String getVersionName(Context context) {

        String ret = "";

        try {
            PackageInfo pInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            ret = pInfo.versionName;
        } catch (Exception e) {}

        return ret;

    }

    public static int getVersionCode(Context context) {

        // Returns 0 if the package lookup fails.
        try {
            return context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            return 0;
        }

    }

    public static void openStore(Context context) {

        // The market scheme opens the store app's listing; startActivity throws if no installed
        // app handles the intent.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
                + "com.oblazo.wandcam")));
    }

    public static void shareApp(Context context) {

        String shareText = context.getResources().getString(R.string.help__share_txt)
                + "\nhttps://play.google.com/store/apps/details?id=com.oblazo.wandcam";

        // The share text is also shown as a toast through the Screen from AppState, so the stored
        // context must be a Screen.
        AppState.getScreen().showShortToast(shareText);

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        sendIntent.setType("text/plain");
        // createChooser asks the user to pick the receiving app each time.
        context.startActivity(Intent.createChooser(sendIntent,
                context.getResources().getString(R.string.help__share_via)));
    }

}
