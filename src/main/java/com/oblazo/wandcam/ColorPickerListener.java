/*
 * Receives the color picker's result and applies it through the ColorClickListener that opened the
 * dialog; cancelling changes nothing.
 */
package com.oblazo.wandcam;

import yuku.ambilwarna.AmbilWarnaDialog;

class ColorPickerListener implements AmbilWarnaDialog.OnAmbilWarnaListener {

    final ColorClickListener clickListener;

    ColorPickerListener(ColorClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onOk(AmbilWarnaDialog dialog, int color) {
        // The color is stored and saved before the label color and the overlay are refreshed.
        clickListener.settings.putInt(clickListener.key, color);
        clickListener.activity.saveOverlays();
        clickListener.textView.setTextColor(color);
        clickListener.activity.refreshOverlay();

    }

    @Override
    public void onCancel(AmbilWarnaDialog dialog) {}

}
