/*
 * Shows tags parsed from a semicolon-separated string, and joinTags writes them back in the same
 * form. In removable mode each row's icon removes its tag. In add mode the icon shows an add
 * graphic, and a tap also takes the tag out of this list after reporting it through onTagRemoved.
 * addTag and setTags change the list from outside, and the listener hears about every removal.
 */
package in.fenridex.diarybook.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.skydot.privatenotepad.withlock.R;

import in.fenridex.diarybook.util.DiaryUtils;
import in.fenridex.diarybook.util.LApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;

public class TagAdapter extends RecyclerView.Adapter<TagAdapter.TagViewHolder> {

    /**
     * Fixed at construction; when true, every row shows the remove icon and a tap on it removes
     * the tag.
     */
    private final boolean removable;
    private TagAdapter.TagListener listener;
    ArrayList<String> tags = new ArrayList<>();
    Context context;
    /**
     * Read only in the TagViewHolder constructor, so it affects holders created after setAddMode;
     * rows that already exist keep their icon.
     */
    private boolean addMode;
    /**
     * Refreshed from preferences on every inflateViewHolder call, before the holder constructor
     * reads it to choose the add icon.
     */
    private int themeMode;

    public interface TagListener {
        void onTagRemoved(String tag);
        void onTagsEmpty();
    }

    public TagAdapter(Context context, TagAdapter.TagListener listener, boolean removable, String tags) {
        this.context = context;
        this.removable = removable;
        this.listener = listener;

        try {
            // For example, "work;home" gives ["work","home"]. The trailing ";" that joinTags
            // produces adds no empty element, because String.split drops trailing empty strings.
            if (DiaryUtils.isNotEmpty(tags)) {
                String[] tagParts = tags.split(";");
                this.tags = new ArrayList<>(Arrays.asList(tagParts));
            }
        } catch (Exception e) {
        }
    }

    public TagViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        themeMode = LApplication.getPrefInt("light_dark", 1);

        View view = 1 == themeMode ? LayoutInflater.from(context).inflate(R.layout.item_tag, parent, false) :
                LayoutInflater.from(context).inflate(R.layout.item_tag_night, parent, false);

        return new TagViewHolder(view);
    }

    /**
     * Every tag is followed by ";", including the last: ["a","b"] gives "a;b;", and an empty list
     * gives "".
     */
    public String joinTags() {
        StringBuilder joinedTags = new StringBuilder();

        for (String eachTag : tags) {
            joinedTags.append(eachTag);
            joinedTags.append(";");
        }

        return joinedTags.toString();
    }

    public void setListener(TagListener listener) {
        this.listener = listener;
    }

    public void bindHolder(TagViewHolder holder, int position) {
        holder.label.setText(tags.get(position));
    }

    public void addTag(String tag) {
        // Duplicates are rejected by exact, case-sensitive String equality. A new tag is appended
        // at the end and is not sorted.
        if (!tags.contains(tag)) {
            tags.add(tag);
            notifyDataSetChanged();
        }
    }

    /**
     * Replaces the contents and sorts them in natural String order, whatever order the Set
     * iterates in.
     */
    public void setTags(Set<String> tags) {
        this.tags.clear();
        this.tags.addAll(tags);
        Collections.sort(this.tags);
        notifyDataSetChanged();
    }

    public void setAddMode(boolean addMode) {
        this.addMode = addMode;
    }

    @Override
    public TagViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull TagViewHolder holder, int position) {
        bindHolder(holder, position);
    }

    @Override
    public int getItemCount() {
        return tags.size();
    }

    public class TagViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final TextView label;
        private final ImageView removeIcon;

        public TagViewHolder(View itemView) {
            super(itemView);
            this.label = itemView.findViewById(R.id.tvTitle);
            this.removeIcon = itemView.findViewById(R.id.iv_close);

            this.removeIcon.setOnClickListener(this);

            // The removable flag sets visibility first; add mode then forces the icon visible and
            // swaps in the add drawable for the current theme mode.
            if (removable) {
                removeIcon.setVisibility(View.VISIBLE);
            } else {
                removeIcon.setVisibility(View.GONE);
            }

            if (addMode) {
                removeIcon.setVisibility(View.VISIBLE);
                if (1 == themeMode) {
                    removeIcon.setImageResource(R.drawable.ic_add_circle_24dp);
                } else {
                    removeIcon.setImageResource(R.drawable.ic_add_circle_night_24dp);
                }
            }
        }

        @Override
        public void onClick(View v) {

            // When both flags are set, the removable branch wins on click.
            if (removable) {
                int position = getAdapterPosition();

                if ((tags.size() >= position) && (RecyclerView.NO_POSITION != position)) {
                    // The listener is called before removal so it still receives the tag's text;
                    // notifyItemRemoved then updates just that row.
                    listener.onTagRemoved(tags.get(position));
                    tags.remove(position);
                    notifyItemRemoved(position);
                }

                // onTagsEmpty is reported only on the removable path, once the last tag is gone.
                if (tags.isEmpty()) {
                    listener.onTagsEmpty();
                }

            } else if (addMode) {
                int position = getAdapterPosition();

                if ((tags.size() >= position) && (RecyclerView.NO_POSITION != position)) {
                    listener.onTagRemoved(tags.get(position));
                    tags.remove(position);
                    notifyItemRemoved(position);
                }
            }
        }
    }
}
