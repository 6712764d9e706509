/*
 * Stores confirmed text under the listener's key, saves the overlays, shows the text in the
 * listener's label and redraws the overlay; cancelling leaves everything unchanged.
 */
package com.oblazo.wandcam;

import android.content.Context;

import com.oblazo.wandcam.view.InputTextDialog;

class TextEntryResultDialog extends InputTextDialog {

    final TextEntryClickListener listener;

    TextEntryResultDialog(TextEntryClickListener listener, Context context, String title,
                          String hint, String value) {

        super(context, title, hint, value);

        this.listener = listener;
    }

    @Override
    public void onConfirmed(String value) {
        // The value is stored as entered, so an empty string replaces the old text.
        listener.settings.putString(listener.key, value);
        listener.activity.saveOverlays();
        listener.textView.setText(value);
        listener.activity.refreshOverlay();
    }

    @Override
    public void onCancelled() {}

}
