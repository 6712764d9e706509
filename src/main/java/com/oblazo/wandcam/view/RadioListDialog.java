/*
 * Shows a titled single-choice list dialog. Each row shows an item and an optional subtitle, and
 * the row at selectedIndex also shows a check mark. Tapping a row dismisses the dialog and reports
 * its position through onItemSelected, while cancelling reports onCancelled. The dialog is built
 * and shown in the constructor, using the context from AppState.
 */
package com.oblazo.wandcam.view;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.oblazo.wandcam.R;
import com.oblazo.wandcam.app.AppState;
import com.oblazo.wandcam.util.ViewUtils;

import java.util.ArrayList;

public abstract class RadioListDialog {
    Context context;
    Dialog dialog;
    ListView listView;
    ArrayList<String> items;
    ArrayList<String> subtitles;
    RadioAdapter adapter;
    int selectedIndex;
    public RadioListDialog(String title,ArrayList<String> items,ArrayList<String> subtitles,int selectedIndex) {
        this.context= AppState.getContext();
        this.items =items;
        this.subtitles=subtitles;
        this.selectedIndex=selectedIndex;

        dialog = new Dialog(context){
            public void cancel(){
                super.cancel();
                onCancelled();
            }
        };
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View inflatedView = ViewUtils.inflateLayout(context, R.layout.dialog_listview);
        dialog.setContentView(inflatedView);
        dialog.setCancelable(true);

        TextView tvTitle=dialog.findViewById(R.id.dialogTitle);
        tvTitle.setText(title);

        listView =dialog.findViewById(R.id.lvList);
        adapter =new RadioAdapter();
        listView.setAdapter(adapter);

        dialog.show();
    }
    public abstract void onCancelled();
    public abstract void onItemSelected(int position);

    public class RadioAdapter extends ArrayAdapter<String> {
        public RadioAdapter() {
            // The resource id is -1 because getView inflates its own row layout and never uses
            // ArrayAdapter's default view.
            super(context,-1, items);
        }
        /**
         * Inflates a new row on every call instead of reusing convertView, so each row is bound
         * from scratch.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(R.layout.list_item_texts_and_radios, parent, false);
            TextView tv=rowView.findViewById(R.id.tvText);
            tv.setText(RadioListDialog.this.items.get(position));
            TextView tv2=rowView.findViewById(R.id.tvText2);
            // When subtitles is null every second line is empty; otherwise subtitles needs an
            // entry for each item position.
            tv2.setText(subtitles==null?"":subtitles.get(position));
            // The check mark is hidden on every row except selectedIndex, so an out-of-range index
            // leaves all rows unchecked.
            if(position!=selectedIndex)rowView.findViewById(R.id.ivRadioChecked).setVisibility(View.GONE);

            rowView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dialog.dismiss();
                    onItemSelected(position);
                }
            });
            return rowView;
        }
    }
}
