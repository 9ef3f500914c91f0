/*
 * Lists every smiley in SmileyRegistry.SMILEYS and tracks a single selected position. The position
 * changes either through selectMood, given a mood id, or through a tap on a row. Both paths save
 * the old position before overwriting it, then rebind the new and old rows so that only the new
 * one shows its indicator. getSelectedPosition lets the host read the choice.
 */
package in.fenridex.diarybook.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.skydot.privatenotepad.withlock.R;

import in.fenridex.diarybook.util.SmileyRegistry;

public class MoodAdapter extends RecyclerView.Adapter<MoodAdapter.MoodViewHolder> {

    private static final String TAG = ColorAdapter2.class.getSimpleName();

    private final Context context;
    private final LayoutInflater inflater;

    /**
     * -1 means nothing is selected yet; it stays that way until selectMood or a tap sets it.
     */
    private int selectedPosition = -1;

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public MoodAdapter(Context context, String mode) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    public MoodViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_mood, parent, false);
        return new MoodViewHolder(view);
    }

    public void bindHolder(MoodViewHolder holder, int position) {
        Mood.MoodItem item = SmileyRegistry.SMILEYS.get(position);
        holder.moodIcon.setImageResource(item.getDrawableId());
        // GONE takes the indicator out of the layout for every row other than the selected one.
        holder.selectedIndicator.setVisibility(position == selectedPosition? View.VISIBLE : View.GONE);
    }

    @Override
    public MoodViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull MoodViewHolder holder, int position) {
        bindHolder(holder, position);
    }

    public void selectMood(String moodId) {
        // The old value is kept so both rows rebind; for example, selecting index 3 while 1 was
        // selected rebinds rows 3 and 1.
        int oldPos = selectedPosition;
        selectedPosition = SmileyRegistry.indexOfSmiley(moodId);
        notifyItemChanged(selectedPosition);
        notifyItemChanged(oldPos);
    }

    @Override
    public int getItemCount() {
        // A null registry list is shown as zero rows instead of throwing.
        return SmileyRegistry.SMILEYS != null ? SmileyRegistry.SMILEYS.size() : 0;
    }

    class MoodViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final View selectedIndicator;
        private final ImageView moodIcon;

        MoodViewHolder(View itemView) {
            super(itemView);
            selectedIndicator = itemView.findViewById(R.id.view_selected);
            moodIcon = itemView.findViewById(R.id.iv_pic);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // deselect old item
            int oldPos = selectedPosition;
            // getAdapterPosition returns the holder's current position in this adapter, which
            // becomes the new selection.
            selectedPosition = getAdapterPosition();
            notifyItemChanged(selectedPosition);
            notifyItemChanged(oldPos);
        }
    }

}
