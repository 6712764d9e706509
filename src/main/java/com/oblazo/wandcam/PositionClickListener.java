/*
 * Opens the overlay position picker with the currently stored position preselected.
 * OverlayPositionDialog reads these fields to update the settings, the controls in panel and the
 * label in positionView.
 */
package com.oblazo.wandcam;

import android.view.View;
import android.widget.TextView;

import com.oblazo.wandcam.util.JsonObjectWrapper;

class PositionClickListener implements View.OnClickListener {

    final CameraActivity activity;
    /**
     * Indexed by the stored position value, so its order must follow the 0 to 8 grid numbering.
     */
    final String[] positions;
    final JsonObjectWrapper settings;
    final View panel;
    final TextView positionView;

    PositionClickListener(CameraActivity activity, String[] positions,
                                 JsonObjectWrapper settings, View panel, TextView positionView) {

        this.activity = activity;
        this.positions = positions;
        this.settings = settings;
        this.panel = panel;
        this.positionView = positionView;
    }

    @Override
    public void onClick(View v) {
        new OverlayPositionDialog(this, positions, settings.getInt("position"));
    }

}
