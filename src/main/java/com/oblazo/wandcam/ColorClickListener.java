/*
 * Opens a color picker dialog for one color setting, starting from the value stored under key. The
 * picked color is handled by ColorPickerListener, which reads this listener's fields.
 */
package com.oblazo.wandcam;

import android.view.View;
import android.widget.TextView;

import com.oblazo.wandcam.util.JsonObjectWrapper;

import yuku.ambilwarna.AmbilWarnaDialog;

class ColorClickListener implements View.OnClickListener {

    /**
     * Shared with ColorPickerListener, which writes the picked color back through these fields.
     */
    final CameraActivity activity;
    final JsonObjectWrapper settings;
    final String key;
    final TextView textView;

    ColorClickListener(CameraActivity activity, JsonObjectWrapper settings, String key,
                       TextView textView) {

        this.activity = activity;
        this.settings = settings;
        this.key = key;
        this.textView = textView;
    }

    @Override
    public void onClick(View v) {

        new AmbilWarnaDialog(activity.context, settings.getInt(key), new ColorPickerListener(this)).show();
    }

}
