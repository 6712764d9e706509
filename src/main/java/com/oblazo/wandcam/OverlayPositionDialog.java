/*
 * Handles a choice of overlay position on a 3x3 grid, numbered row by row from 0 at the top left
 * to 8 at the bottom right. When the overlay moves to the opposite side, the sign of the matching
 * offset is flipped. When it moves into the centre column or row, that offset is set to zero. Each
 * change goes into the listener's settings and refreshes its control in the panel; then the
 * position is stored and saved, the label is updated, and the overlay is redrawn.
 */
package com.oblazo.wandcam;

class OverlayPositionDialog extends com.oblazo.wandcam.view.PositionDialog {

    final PositionClickListener listener;

    OverlayPositionDialog(PositionClickListener listener, String[] positions, int selectedPosition) {

        super(positions, selectedPosition);

        this.listener = listener;

    }

    @Override
    public void onPositionSelected(int position) {

        // The previous position is read before it is overwritten at the end, because the flips
        // below compare old and new positions.
        int oldPosition = listener.settings.getInt("position" );

        boolean isOldTopBandOfScreen = oldPosition == 0 || oldPosition == 1 || oldPosition == 2;
        boolean isOldBottomBandOfScreen = oldPosition == 6 || oldPosition == 7 || oldPosition == 8;
        boolean isTopBandOfScreen = position == 0 || position == 1 || position == 2;
        boolean isBottomBandOfScreen = position == 6 || position == 7 || position == 8;
        boolean isOldLeftBandOfScreen = oldPosition == 0 || oldPosition == 3 || oldPosition == 6;
        boolean isLeftBandOfScreen = position == 0 || position == 3 || position == 6;
        boolean isOldRightBandOfScreen = oldPosition == 2 || oldPosition == 5 || oldPosition == 8;
        boolean isRightBandOfScreen = position == 2 || position == 5 || position == 8;

        // Example: moving from 3 (left) to 5 (right) flips the x sign, so the same offset now
        // points the other way. Moving from 3 to 4, or staying on one side, leaves the sign
        // unchanged.
        if (isOldLeftBandOfScreen && isRightBandOfScreen
                || isOldRightBandOfScreen && isLeftBandOfScreen) {
            listener.settings.putBoolean("offset_x_is_negative",
                    !listener.settings.getBoolean("offset_x_is_negative"));
            listener.activity.setupPlusMinusButton(listener.settings, "offset_x_is_negative",
                    listener.panel, R.id.ivOffsetXSign);
        }

        if (isOldTopBandOfScreen && isBottomBandOfScreen || isOldBottomBandOfScreen
                && isTopBandOfScreen) {
            listener.settings.putBoolean("offset_y_is_negative",
                    !listener.settings.getBoolean("offset_y_is_negative"));
            listener.activity.setupPlusMinusButton(listener.settings, "offset_y_is_negative",
                    listener.panel, R.id.ivOffsetYSign);
        }

        // A position in the centre column (1, 4, 7) resets the x offset to 0, and a position in
        // the centre row (3, 4, 5) resets y; position 4 resets both.
        if (position == 1 || position == 4 || position == 7) {
            listener.settings.putInt("offset_x_value", 0);
            listener.activity.setupSeekBar(listener.settings, "offset_x_value", listener.panel,
                    R.id.sbOffsetXvalue);
        }

        if (position == 3 || position == 4 || position == 5) {
            listener.settings.putInt("offset_y_value", 0);
            listener.activity.setupSeekBar(listener.settings, "offset_y_value", listener.panel,
                    R.id.sbOffsetYvalue);
        }

        // Saving comes after all offset changes so that one write covers them; positions must hold
        // an entry for every index from 0 to 8.
        listener.settings.putInt("position", position);
        listener.activity.saveOverlays();
        listener.positionView.setText(listener.positions[position]);
        listener.activity.refreshOverlay();

    }

    @Override
    public void onCancelled() {}

}
