/*
 * Asks a yes/no question in an alert titled with the are_you_sure string, and calls the subclass's
 * onConfirmed only when Yes is tapped; No just dismisses the alert. Constructing an instance
 * builds and shows the dialog at once against AppState.getContext(), so that context must be an
 * activity that can show a dialog when the constructor runs.
 */
package com.oblazo.wandcam.view;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.oblazo.wandcam.R;
import com.oblazo.wandcam.app.AppState;

//------------------------------------------------------------------------

public abstract class ConfirmDialog  {

    /**
     * Runs from the Yes click after the dialog is dismissed, which is after construction has
     * finished, so fields set in a subclass constructor are in place by then.
     */
    public abstract void onConfirmed();

    //------------------------------------------------------------------------
    public ConfirmDialog(String question){
        AlertDialog.Builder builder = new AlertDialog.Builder(AppState.getContext());

        builder.setTitle(AppState.getResourceString(R.string.are_you_sure));
        builder.setMessage(question);

        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                onConfirmed();
            }
        });

        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.show();
    }


}
