/*
 * Binds a list of FontInfo entries to RecyclerView rows, each with a preview image, a name and
 * info and download buttons. The two click listeners come from the caller, and every row's buttons
 * share them. Each button is tagged with its row position so a listener can tell which font was
 * tapped. Preview loading goes to FontManager.loadFamilyPreview along with the row's ImageView.
 */
package com.oblazo.wandcam.view;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblazo.wandcam.R;

import java.util.List;

public class FontListAdapter extends RecyclerView.Adapter<FontListAdapter.FontViewHolder> {
    private List<FontInfo> fonts;
    private View.OnClickListener infoListener;
    private View.OnClickListener downloadListener;
    public FontListAdapter(List<FontInfo> fonts, View.OnClickListener infoListener, View.OnClickListener downloadListener) {
        this.fonts =fonts;
        this.infoListener=infoListener;
        this.downloadListener=downloadListener;
    }

    public void onBindViewHolder(FontViewHolder viewHolder, int i) {
        // The tag is the adapter position at bind time, boxed as an Integer; a shared listener
        // reads it back with getTag to index the same list.
        viewHolder.infoButton.setTag(i);
        viewHolder.downloadButton.setTag(i);
        viewHolder.infoButton.setOnClickListener(infoListener);
        viewHolder.downloadButton.setOnClickListener(downloadListener);
        FontInfo font= fonts.get(i);
        viewHolder.nameText.setText(font.displayName);
        FontManager.loadFamilyPreview(font,viewHolder.preview);
    }

    public int getItemCount() { return fonts.size(); }

    @Override
    public FontViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view=LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_of_fonts__item,viewGroup,false);
        return new FontViewHolder(view);
    }

    class FontViewHolder extends RecyclerView.ViewHolder {
        public ImageView preview;
        public TextView nameText;
        public ImageView infoButton;
        public ImageView downloadButton;
        public FontViewHolder(View itemView) {
            super(itemView);
            preview =itemView.findViewById(R.id.ivImage);
            nameText=itemView.findViewById(R.id.tvText);
            infoButton=itemView.findViewById(R.id.ivInfo);
            downloadButton=itemView.findViewById(R.id.ivDownload);
        }
    }
}
