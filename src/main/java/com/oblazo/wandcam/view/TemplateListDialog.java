/*
 * Lists saved template names in a dialog titled with load_template and marks the one stored under
 * current_template in AppState.state. Tapping a name reports its position through
 * onTemplateSelected. Each row also has a delete icon that asks for confirmation, deletes the
 * template through CameraActivity.TemplateStore and removes it from the templates list. The list
 * passed in is the one the adapter shows and the one deletion edits.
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

import com.oblazo.wandcam.CameraActivity;
import com.oblazo.wandcam.R;
import com.oblazo.wandcam.app.AppState;
import com.oblazo.wandcam.util.ViewUtils;

import java.util.ArrayList;

public abstract class TemplateListDialog {
    Context context;
    Dialog dialog;
    ListView listView;
    ArrayList<String> templates;
    TemplateAdapter adapter;
    public TemplateListDialog(ArrayList<String> templates) {
        this.context=AppState.getContext();
        this.templates=templates;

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
        tvTitle.setText(AppState.getResourceString(R.string.load_template));

        listView =dialog.findViewById(R.id.lvList);
        adapter =new TemplateAdapter();
        listView.setAdapter(adapter);

        dialog.show();
    }
    public abstract void onCancelled();
    public abstract void onTemplateSelected(int position);

    public class TemplateAdapter extends ArrayAdapter<String> {
        public TemplateAdapter() {
            super(context,-1,templates);
        }
        public View getView(final int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(R.layout.list_item__title_and_delete, parent, false);
            TextView tv=rowView.findViewById(R.id.tvText);
            String templateName=templates.get(position);
            tv.setText(templateName);

            // The current name is read again for every row bound, and only an exact,
            // case-sensitive match gets the accent text colour.
            String currentName=AppState.state.getString("current_template");
            if(templateName.equals(currentName)){
                tv.setTextColor(context.getResources().getColor(R.color.colorAccent));
            }
            // Only the title text loads a template, so taps on the delete icon do not also select
            // it.
            tv.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dialog.dismiss();
                    onTemplateSelected(position);
                }
            });
            rowView.findViewById(R.id.ivDelete).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    deleteTemplate(position);
                }
            });
            return rowView;
        }
    }

    /**
     * position is the index at bind time; notifyDataSetChanged after each removal rebinds the
     * rows, so the captured indexes stay in step with the list.
     */
    void deleteTemplate(int position){
        final String name=templates.get(position);
        new ConfirmDialog(context.getString(R.string.delete_template)+" '"+name+"'"){
            public void onConfirmed() {
                CameraActivity.TemplateStore.deleteTemplate(name);
                // Removing from templates also changes what the adapter shows, because the adapter
                // was built over this same list.
                templates.remove(position);
                adapter.notifyDataSetChanged();
                // Deleting the last template closes the dialog and reports it as cancelled, since
                // nothing is left to pick.
                if(templates.size()==0) {
                    dialog.dismiss();
                    onCancelled();
                }
            }
        };
    }
}
