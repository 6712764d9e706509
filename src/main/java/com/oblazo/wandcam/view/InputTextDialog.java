/*
 * Shows a dialog with a title, a description and an editable text box prefilled with currentText.
 * It reports onConfirmed with the typed text, or onCancelled. The constructor shows it at once,
 * and a clear icon empties the box.
 */
package com.oblazo.wandcam.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.oblazo.wandcam.R;

public abstract class InputTextDialog {
    public InputTextDialog(Context context,String title,String description,String currentText) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_input_text);
        dialog.setCancelable(true);

        TextView tvTitle=dialog.findViewById(R.id.dialogTitle);
        tvTitle.setText(title);

        TextView tvDesc=dialog.findViewById(R.id.dialogText);
        tvDesc.setText(description);

        View.OnClickListener buttonListener=new View.OnClickListener(){
            public void onClick(View v) {
                // The buttons dismiss rather than cancel, so the cancel listener below does not
                // also fire and each way of closing reports once.
                dialog.dismiss();
                if(v.getId()==R.id.positiveButton){
                    // The box is read at click time, by which point the field assigned further
                    // down has been set.
                    onConfirmed(inputBox.getText().toString());
                }else{
                    onCancelled();
                }
            }
        };
        dialog.findViewById(R.id.positiveButton).setOnClickListener(buttonListener);
        dialog.findViewById(R.id.negativeButton).setOnClickListener(buttonListener);

        // Handles the back key and other cancels, which bypass both buttons.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
            public void onCancel(DialogInterface dialog) {
                onCancelled();
            }
        });

        inputBox=dialog.findViewById(R.id.etInputBox);
        inputBox.setText(currentText);
        dialog.findViewById(R.id.ivClearText).setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                inputBox.setText("");
            }
        });

        dialog.show();
    }

    EditText inputBox;

    public abstract void onCancelled();
    public abstract void onConfirmed(String s);
}
