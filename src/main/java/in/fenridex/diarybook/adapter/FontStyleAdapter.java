/*
 * Lists every font in ColorResolver.fontStyles, one row per entry, with each row's label drawn in
 * its own typeface. A check icon marks the row at the index given to the constructor. A tap
 * reports the tapped index to the FontPickListener; because selectedIndex is final, the check only
 * moves when a new adapter is built. The row layout is chosen as light or dark when each row is
 * inflated.
 */
package in.fenridex.diarybook.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.skydot.privatenotepad.withlock.R;

import in.fenridex.diarybook.dialog.FontPickListener;
import in.fenridex.diarybook.ui.addentry.richedittext.ColorResolver;
import in.fenridex.diarybook.util.LApplication;

public class FontStyleAdapter extends RecyclerView.Adapter {

    private final LayoutInflater inflater;
    private final FontPickListener listener;
    private final Context context;
    private final int selectedIndex;

    public FontStyleAdapter(FontPickListener listener, Context context, int selectedIndex) {
        this.listener = listener;
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.selectedIndex = selectedIndex;
    }

    /**
     * Builds a new typeface on every call, from the app assets or by family name in normal style;
     * position is an index into fontStyles, the same array entries use through fontIndex.
     */
    private Typeface loadTypeface(int position) {
        FontStyle font = ColorResolver.fontStyles[position];
        Typeface tf;
        if (font.isFromAsset()) {
            tf = Typeface.createFromAsset(context.getAssets(), font.getFontPath());
        } else {
            tf = Typeface.create(font.getFontPath(), Typeface.NORMAL);
        }
        return tf;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateHolder(parent, viewType);
    }

    public FontViewHolder inflateHolder(ViewGroup parent, int viewType) {
        View itemView;
        // A light/dark setting of 1 selects the light row layout, and any other value selects the
        // dark one.
        if (1 == LApplication.getLightDark()) {
            itemView = inflater.inflate(R.layout.item_font_style, parent, false);
        } else {
            itemView = inflater.inflate(R.layout.item_font_style_dark, parent, false);
        }
        return new FontViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((FontViewHolder) holder, position);
    }

    public void bindHolder(FontViewHolder holder, int position) {
        holder.nameView.setTypeface(loadTypeface(position));
        if (position == selectedIndex) {
            holder.checkIcon.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the icon's space, so every label lines up whether or not its row is
            // checked.
            holder.checkIcon.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        // A null font array yields an empty list instead of a crash.
        return (null != ColorResolver.fontStyles ? ColorResolver.fontStyles.length : 0);
    }

    class FontViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView nameView;
        private ImageView checkIcon;

        FontViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.tv_text);
            checkIcon = itemView.findViewById(R.id.iv_done);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            listener.onFontSelected(getAdapterPosition());
        }
    }

}
