/*
 * Opens the timestamp format list, preselecting the entry whose text equals the format currently
 * stored in settings. The lookup uses indexOf, so a stored format that is missing from items gives
 * -1. TimestampFormatDialog reads activity, items, settings and textView from this listener to
 * apply the choice.
 */
package com.oblazo.wandcam;

import android.view.View;
import android.widget.TextView;

import com.oblazo.wandcam.util.JsonObjectWrapper;

import java.util.ArrayList;

class TimestampFormatListener implements View.OnClickListener {

    final CameraActivity activity;
    /**
     * Passed together to the dialog as the item texts and their subtitles.
     */
    final ArrayList<String> items;
    final ArrayList<String> subtitles;
    /**
     * The index stored when the listener was built. Each click preselects the format stored in
     * settings at that moment instead.
     */
    final int selectedIndex;
    final JsonObjectWrapper settings;
    final TextView textView;

    TimestampFormatListener(CameraActivity activity, ArrayList<String> items,
                                   ArrayList<String> subtitles, int selectedIndex,
                                   JsonObjectWrapper settings, TextView textView) {
        this.activity = activity;
        this.items = items;
        this.subtitles = subtitles;
        this.selectedIndex = selectedIndex;
        this.settings = settings;
        this.textView = textView;
    }

    @Override
    public void onClick(View v) {
        new TimestampFormatDialog(this, activity.getString(R.string.timestamp_format),
                items, subtitles, items.indexOf(settings.getString("format")));
    }

}
