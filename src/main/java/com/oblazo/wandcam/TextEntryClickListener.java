/*
 * Opens a text entry dialog prefilled with the string stored under key, titled with the text
 * resource and given an empty hint. TextEntryResultDialog reads this listener's fields to store
 * the confirmed value and update textView.
 */
package com.oblazo.wandcam;

import android.view.View;
import android.widget.TextView;

import com.oblazo.wandcam.app.AppState;
import com.oblazo.wandcam.util.JsonObjectWrapper;

class TextEntryClickListener implements View.OnClickListener {

    final CameraActivity activity;
    final JsonObjectWrapper settings;
    final String key;
    final TextView textView;

    TextEntryClickListener(CameraActivity activity, JsonObjectWrapper settings, String key,
                           TextView textView) {

        this.activity = activity;
        this.settings = settings;
        this.key = key;
        this.textView = textView;
    }

    @Override
    public void onClick(View v) {

        // The dialog is built on the context held in AppState rather than on the activity passed
        // in.
        new TextEntryResultDialog(this, AppState.getContext(), activity.getString(R.string.text),
                "", settings.getString(key));
    }

}
