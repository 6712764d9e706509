/*
 * Shows a grid dialog of the built-in fonts from FontStyle plus every non-folder file in the fonts
 * directory, sorted by name, and reports the user's choice through abstract callbacks. The
 * constructor builds the FontEntry list, wires the manage-fonts row and the grid adapter, then
 * shows the dialog, so creating a subclass instance is enough to open it. FontGridAdapter renders
 * previews lazily on a background ProgressTask and caches each bitmap in its FontEntry. Picking a
 * font or opening font management dismisses the dialog; only a cancel reaches onCancelled.
 */
package com.oblazo.wandcam.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblazo.wandcam.R;
import com.oblazo.wandcam.util.FileUtils;
import com.oblazo.wandcam.util.FontStyle;
import com.oblazo.wandcam.util.ProgressTask;
import com.oblazo.wandcam.util.ViewUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public abstract class FontPickerDialog {
    /**
     * One grid cell. preview starts null and is filled once rendered, and fileName is empty for
     * built-in fonts. Files from the fonts directory get fontId 0 and are matched by fileName
     * instead.
     */
    public class FontEntry {
        public String name;
        public Bitmap preview;
        public int fontId;
        public String fileName;
        public FontEntry(Bitmap prev,String n,int id,String fn) {
            preview=prev; name=n;fontId=id;fileName=fn;
        }
    }
    ArrayList<FontEntry> fonts=new ArrayList<FontEntry>();
    Dialog dialog;
    String currentFont;
    int fontId;
    public FontPickerDialog(Context context,int fontId,String currentFontFileName) {
        this.fontId =fontId;
        this.currentFont =currentFontFileName;

        // Overriding cancel makes cancels such as the back key call onCancelled, while the dismiss
        // used on a selection skips it.
        dialog = new Dialog(context){
            public void cancel(){
                super.cancel();
                onCancelled();
            }
        };
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View inflatedView = ViewUtils.inflateLayout(context, R.layout.dialog_font);
        dialog.setContentView(inflatedView);
        dialog.setCancelable(true);
        FontStyle fontStyle=new FontStyle();
        int numInternalFonts=fontStyle.fontCount;
        if(numInternalFonts>0) {
            for (int font = 0; font < numInternalFonts; font++) {
                int id=fontStyle.fontIds[font];
                String name=fontStyle.fontNames[font];
                // Built-in fonts get an empty fileName and are told apart by their FontStyle id.
                fonts.add(new FontEntry(null,name,id,""));
            }
        }
        File dir=new File(FileUtils.getFontsDir());
        String[] filenames = dir.list();
        for (int i = 0; i < filenames.length; i++) {
            String fileName=filenames[i];
            File f=new File(dir,fileName);
            if(f.isDirectory()){continue;}// skip folders
            // Strips .ttf or .TTF wherever it occurs in the name, so Roboto.ttf becomes Roboto.
            // Other extensions, such as .otf, stay in the label, and fileName keeps the full name.
            String name=fileName.replace(".ttf", "").replace(".TTF", "");
            FontEntry fe=new FontEntry(null,name,0,fileName);
            fonts.add(fe);
        }
        Collections.sort(fonts, new Comparator<FontEntry>() {
            public int compare(FontEntry lhs, FontEntry rhs) {
                // Sorts case-insensitively so lower and upper case names interleave, then breaks
                // ties case-sensitively: Abc comes before abc because 'A' sorts below 'a', which
                // gives a fixed order.
                int diff=String.CASE_INSENSITIVE_ORDER.compare(lhs.name, rhs.name);
                return diff==0 ? lhs.name.compareTo(rhs.name) : diff;
            }
        });

        View llFontManager=dialog.findViewById(R.id.llFontManager);
        // Below API 12 the manage-fonts row is hidden and gets no listener.
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.HONEYCOMB_MR1){llFontManager.setVisibility(View.GONE);}else {
            llFontManager.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This uses dismiss rather than cancel, so onCancelled is not called before
                    // onManageFonts.
                    dialog.dismiss();
                    onManageFonts();
                }
            });
        }

        FontGridAdapter adapter=new FontGridAdapter(context, R.layout.dialog_font_row_grid, fonts);
        GridView gridView=dialog.findViewById(R.id.gridViewFonts);
        gridView.setAdapter( adapter );

        dialog.show();
    }// end c'tor

    public abstract void onCancelled();
    public abstract void onFontSelected(int fontId,String filename,String name);
    public abstract void onManageFonts();

    public class FontGridAdapter extends ArrayAdapter<FontEntry> {
        ArrayList<FontEntry> items =new ArrayList<FontEntry>();
        int layoutId;Context context;
        public FontGridAdapter(Context context,int layoutResourceId,ArrayList<FontEntry> items) {
            super(context, layoutResourceId,items);
            this.layoutId =layoutResourceId;
            this.context=context;
            this.items =items;
        }
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final FontEntry entry = items.get(position);
            View inflatedLayout=convertView;
            final FontItemHolder holder;
            if(inflatedLayout==null) {
                inflatedLayout= ViewUtils.inflateLayout(context, layoutId);
                ImageView preview = inflatedLayout.findViewById(R.id.item_image);
                TextView label = inflatedLayout.findViewById(R.id.item_text);
                holder = new FontItemHolder(preview, label);
                inflatedLayout.setTag(holder);
            } else {
                holder = (FontItemHolder)inflatedLayout.getTag();
            }
            // Only entries without a cached preview start a render. The bitmap is stored on the
            // entry, so later binds of that entry reuse it even in another recycled cell.
            if(entry.preview==null) {
                new ProgressTask(){
                    protected Integer doInBackground(String... strings) {
                        FontStyle fontStyle=new FontStyle();
                        entry.preview=fontStyle.renderPreview(context,entry.fontId,entry.fileName);
                        return null;
                    }
                    protected void onPostExecute(Integer result) {
                        // A recycled cell that now shows another entry keeps that entry's preview.
                        if(holder!=null && holder.preview!=null && holder.preview.getTag()==entry){
                            if(entry!=null && entry.preview!=null) {
                                holder.preview.setImageBitmap(entry.preview);
                            }
                        }
                    }
                }.start(context);
            }
            // A null preview clears the image a recycled cell had from another entry.
            holder.preview.setTag(entry);
            holder.preview.setImageBitmap(entry.preview);
            holder.label.setText(entry.name);
            // Entries with fontId above 0 match the dialog's fontId, and the rest match
            // currentFont by file name. For example, fontId 0 with fileName Foo.ttf is highlighted
            // when currentFontFileName is Foo.ttf.
            boolean matched=(entry.fontId>0 ? entry.fontId==fontId : entry.fileName.equals(currentFont));
            if(matched){
                holder.label.setBackgroundColor(context.getResources().getColor(R.color.colorAccent));
            } else {
                // The else branch resets a recycled cell that was highlighted for another entry to
                // the grey background.
                holder.label.setBackgroundColor(0xFF606060);
            }
            // A new listener on each bind captures this position's entry and replaces the one a
            // recycled view carried.
            inflatedLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dialog.dismiss();
                    onFontSelected(entry.fontId,entry.fileName,entry.name);
                }
            });
            return inflatedLayout;
        }
        private class FontItemHolder {
            final ImageView preview;
            final TextView label;
            public FontItemHolder(ImageView preview, TextView label) {
                this.preview=preview; this.label=label;
            }
        }
    }
}
