/*
 * Shows a dialog of nine fixed text cells labelled from labels. It reports the tapped index, 0 to
 * 8, through onPositionSelected, or calls onCancelled when the dialog is cancelled. The cell at
 * selectedIndex gets the accent background.
 */
package com.oblazo.wandcam.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.oblazo.wandcam.R;
import com.oblazo.wandcam.app.AppState;
import com.oblazo.wandcam.util.ViewUtils;

public abstract class PositionDialog {
    Context context;
    Dialog dialog;
    public PositionDialog(String[] labels,int selectedIndex) {
        this.context=AppState.getContext();
        dialog = new Dialog(context){
            public void cancel(){
                super.cancel();
                onCancelled();
            }
        };
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View inflatedView = ViewUtils.inflateLayout(context, R.layout.dialog_position);
        dialog.setContentView(inflatedView);
        dialog.setCancelable(true);
        // labels must hold at least nine strings, and labels[i] goes to cell tv i.
        int[] ids=new int[]{R.id.tv0,R.id.tv1,R.id.tv2,R.id.tv3,R.id.tv4,R.id.tv5,R.id.tv6,R.id.tv7,R.id.tv8};
        for(int i=0;i<=8;i++){
            final int position=i;
            TextView tv=dialog.findViewById(ids[i]);
            tv.setText(labels[i]);
            // A selectedIndex outside 0 to 8, such as -1, highlights no cell.
            if(i==selectedIndex){
                tv.setBackgroundColor(context.getResources().getColor(R.color.colorAccent));
            }
            tv.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // dismiss does not go through the overridden cancel, so a pick skips
                    // onCancelled.
                    dialog.dismiss();
                    onPositionSelected(position);
                }
            });
        }

        dialog.show();
    }
    public abstract void onCancelled();
    public abstract void onPositionSelected(int position);
}
