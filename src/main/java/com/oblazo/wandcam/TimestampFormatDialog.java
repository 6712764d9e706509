package com.oblazo.wandcam;

import com.oblazo.wandcam.view.RadioListDialog;

import java.util.ArrayList;

class TimestampFormatDialog extends RadioListDialog {

    final TimestampFormatListener listener;

    TimestampFormatDialog(TimestampFormatListener listener, String title, ArrayList items,
                           ArrayList itemSubtitles, int selectedIndex) {

        super(title, items, itemSubtitles, selectedIndex);

        this.listener = listener;
    }

    @Override
    public void onItemSelected(int selectedIndex) {
        // items is a raw list, so each element must be a String; the casts here rely on that. The
        // setting is saved before the label and overlay are refreshed.
        listener.settings.putString("format", (String)listener.items.get(selectedIndex));
        listener.activity.saveOverlays();
        listener.textView.setText((CharSequence)listener.items.get(selectedIndex));
        listener.activity.refreshOverlay();
    }

    @Override
    public void onCancelled() {}

}
