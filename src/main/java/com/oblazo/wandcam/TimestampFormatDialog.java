/*
 * Applies a timestamp format chosen from a radio list. The chosen item's text, not its index, is
 * stored under "format", and the label shows the same text. Cancelling changes nothing.
 */
package com.oblazo.wandcam;

import com.oblazo.wandcam.view.RadioListDialog;

import java.util.ArrayList;

class TimestampFormatDialog extends RadioListDialog {

    final TimestampFormatListener listener;

    TimestampFormatDialog(TimestampFormatListener listener, String title, ArrayList<String> items,
                           ArrayList<String> itemSubtitles, int selectedIndex) {

        // selectedIndex is -1 when the stored format is not found in the item list.
        super(title, items, itemSubtitles, selectedIndex);

        this.listener = listener;
    }

    @Override
    public void onItemSelected(int selectedIndex) {
        // The setting is saved before the label and overlay are refreshed.
        listener.settings.putString("format", listener.items.get(selectedIndex));
        listener.activity.saveOverlays();
        listener.textView.setText(listener.items.get(selectedIndex));
        listener.activity.refreshOverlay();
    }

    @Override
    public void onCancelled() {}

}
