/*
 * Drives a RecyclerView of diary entries: setEntries supplies the list, setEntryStore supplies the
 * database, and bindHolder renders each entry's text, font, date, day-header spacing, thumbnail,
 * star and mood. Tapping a row opens the entry viewer. A long press offers edit, copy, share,
 * delete, star toggle and save, which go through the store and report back through the
 * AdapterListener that the hosting context must implement. Removing an entry that carries the
 * firstInSection header flag passes that flag to the following entry. The most recently removed
 * entry is kept so restoreRemoved can undo one deletion.
 */
package in.fenridex.diarybook.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.skydot.privatenotepad.withlock.R;

import in.fenridex.diarybook.database.EntryDatabase;
import in.fenridex.diarybook.listener.AdapterListener;
import in.fenridex.diarybook.model.DiaryEntry;
import in.fenridex.diarybook.model.Entry;
import in.fenridex.diarybook.ui.addentry.ActivityRichText;
import in.fenridex.diarybook.ui.addentry.ActivityRichTextDark;
import in.fenridex.diarybook.ui.addentry.richedittext.ColorResolver;
import in.fenridex.diarybook.ui.addentry.richedittext.SpanTagHandler;
import in.fenridex.diarybook.ui.viewentry.ActivityViewEntry;
import in.fenridex.diarybook.util.AppTheme;
import in.fenridex.diarybook.util.DiaryUtils;
import in.fenridex.diarybook.util.LApplication;
import in.fenridex.diarybook.util.SmileyRegistry;

import java.util.ArrayList;
import java.util.Calendar;

public class EntryListAdapter extends RecyclerView.Adapter {

    private static final String TAG = EntryListAdapter.class.getSimpleName();
    final private Context context;
    final private LayoutInflater inflater;
    final private AdapterListener listener;

    /**
     * Set to true whenever a row starts another activity; nothing in this class clears it, so
     * whoever reads it must reset it.
     */
    public boolean hasNavigated;
    /**
     * When 1, starring or unstarring an entry also removes it from this list (see updateFlag).
     */
    private int viewMode;
    /**
     * Index and entry of the last removeEntry call, kept for restoreRemoved; each new deletion
     * overwrites both.
     */
    private int removedPosition;
    private ArrayList<Entry> entries;
    private Entry removedEntry;
    /**
     * Must be set through setEntryStore before any deletion, star change, copy, share or save,
     * since all of them call it.
     */
    private EntryDatabase store;
    private final int themeId;
    /**
     * Read once from the light_dark preference, default 1; the value 1 selects the light dialog
     * styles and light editor, and any other value selects the dark ones.
     */
    private final int lightDarkMode;
    /**
     * Light color of the theme picked by the theme_id preference (default 9), used to tint the
     * star icon.
     */
    private final int themeColor;
    /**
     * Held by the adapter rather than each holder, so the tap debounce applies across the whole
     * list, not per row.
     */
    private long lastClickTime;

    public EntryListAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        // The context must implement AdapterListener, otherwise this cast throws
        // ClassCastException.
        listener = (AdapterListener) context;

        themeId = LApplication.getPrefInt("theme_id", 9);
        lightDarkMode = LApplication.getPrefInt("light_dark", 1);
        themeColor = AppTheme.themes.get(themeId).lightColor;
    }

    /**
     * Persists the new starred value, mirrors it on the in-memory entry, notifies the listener and
     * redraws the row. In viewMode 1 the entry is then also removed from the list, handing its
     * date header to the next entry just as removeEntry does.
     */
    private void updateFlag(int position, int flag) {
        store.updateStarred(entries.get(position).id, flag);
        entries.get(position).starred = flag;
        listener.onStarChanged();
        notifyItemChanged(position);
        if (1 == viewMode) {
            boolean showHeaderForNext = false;
            if (entries.get(position).firstInSection) {
                // Throws IndexOutOfBoundsException when the entry is the last one; that is
                // swallowed because there is no next row to take the header.
                try {
                    entries.get(position + 1).firstInSection = true;
                } catch (Exception e) {
                    //if next item does not exists, this block will be executed
                }
                showHeaderForNext = true;
            }
            entries.remove(position);
            if (0 == entries.size()) {
                listener.onListEmpty();
            }
            //If the removed item was the last entry for the day, need to set the date to next header entry
            if (showHeaderForNext) {
                // A full refresh is needed because the next row's header changed too, not only the
                // removed row.
                notifyDataSetChanged();
            } else {
                notifyItemRemoved(position);
            }
        }
    }

    /**
     * Puts an entry back at the given index, or appends it when position is -1, then tells the
     * listener the list changed.
     */
    private void insertEntry(Entry e, int position) {
        if (-1 == position) {
            entries.add(e);
            notifyItemInserted(entries.size() - 1);
        } else {
            entries.add(position, e);
            // If the restored entry carries the day header, the entry now after it gives up its
            // own flag when it has the same headerIndex and day. Example: restoring the first of
            // two day-14 entries at index 3 clears the flag that removeEntry had moved to index 4,
            // leaving that day with one header.
            if (e.firstInSection) { //if removed item is a header
                //the next item of the same day no longer shows the date header
                try {
                    if (entries.get(position + 1).headerIndex == e.headerIndex && entries.get(position + 1).day == e.day) {
                        entries.get(position + 1).firstInSection = false;
                    }
                    notifyDataSetChanged();
                } catch (Exception ex) {
                    //if next item does not exists, this block will be executed
                }
            }
            notifyItemInserted(position);
        }
        listener.onListChanged();
    }

    /**
     * Removes the entry at position from both the list and the store, saving it and its index for
     * restoreRemoved.
     */
    public void removeEntry(final int position) {
        removedEntry = entries.get(position);
        removedPosition = position;
        // Done before removal so that position + 1 still points at the entry that must now show
        // the date header; for the last entry the lookup throws and is ignored.
        if (removedEntry.firstInSection) { //if removed item is a header
            //need to show header for the next item
            try {
                entries.get(position + 1).firstInSection = true;
            } catch (Exception ex) {
                //if next item does not exists, this block will be executed
            }
        }
        entries.remove(position);
        store.deleteEntry(removedEntry.id, false);

        listener.onEntryDeleted();
        // onEntryDeleted fires for every removal, and onListEmpty only once the last row is gone.
        if (0 == entries.size()) {
            listener.onListEmpty();
        }
        //If the removed item was the last entry for the day, need to set the date to next header entry
        if (removedEntry.firstInSection) {
            notifyDataSetChanged();
        } else {
            notifyItemRemoved(position);
        }
    }

    /**
     * Every visible property is set or reset here, because holders are recycled and may still show
     * a previous entry's state.
     */
    public void bindHolder(EntryListAdapter.EntryViewHolder holder, int position) {
        final Entry entry = entries.get(position);

        // Dark background and text colors are applied for any mode other than 1; the mode is fixed
        // for the adapter's lifetime, so light rows never need them undone.
        if (1 != lightDarkMode) {
            holder.updateDialogLayout.setBackgroundResource(R.drawable.rounded_corner_dark);
            holder.titleView.setTextColor(ContextCompat.getColor(this.context, R.color.dark_theme_text_color));
            holder.descriptionView.setTextColor(ContextCompat.getColor(this.context, R.color.dark_theme_text_color));
            holder.dateView.setTextColor(ContextCompat.getColor(this.context, R.color.dark_theme_text_color));
        }

        if (2 == entry.type) {
            // Type 2 entries hold HTML. Each background-color span is rewritten into a custom tag
            // named after its hex color so SpanTagHandler can render it; for example <span
            // style="background-color:#ffff00;">hi</span> becomes <_ffff00>hi</_ffff00>. The text
            // is also prefixed with a zero-width joiner entity.
            final String desc = "&zwj;" + entry.text.replaceAll("<span style=\"background-color:#([a-fA-F0-9]{6}).*?>(.*?)</span>", "<_$1>$2</_$1>");
            SpannableString ss = new SpannableString(DiaryUtils.fromHtmlCompat(desc, new SpanTagHandler()));
            // Trailing whitespace from the converted HTML is trimmed so the preview does not end
            // in blank lines.
            holder.descriptionView.setText(DiaryUtils.trimTrailingWhitespace(ss));

            if (DiaryUtils.isNotEmpty(entry.title)) {
                holder.titleView.setVisibility(View.VISIBLE);
                holder.titleView.setText(entry.title);
            } else {
                holder.titleView.setVisibility(View.GONE);
                holder.titleView.setText("");
            }

        } else { //plain text
            // Plain entries show no title, only their raw text.
            holder.titleView.setVisibility(View.GONE);
            holder.titleView.setText("");
            holder.descriptionView.setText(entry.text);
        }

        // fontIndex indexes the same ColorResolver.fontStyles array that the font picker lists; a
        // typeface is built on every bind, either from the app assets or by family name.
        FontStyle font = ColorResolver.fontStyles[entry.fontIndex];
        Typeface tf;
        if (font.isFromAsset()) {
            tf = Typeface.createFromAsset(this.context.getAssets(), font.getFontPath());
        } else {
            tf = Typeface.create(font.getFontPath(), Typeface.NORMAL);
        }
        holder.descriptionView.setTypeface(tf);
        holder.titleView.setTypeface(tf);

        String date;
        holder.dateView.setText("");
        final Calendar c = Calendar.getInstance();
        c.setTimeInMillis(entry.getDateTime());
        // Year and month come from the entry's timestamp but the day from entry.day. The result is
        // compared against the localized today and yesterday strings, so only an exact match takes
        // those labels.
        String relativeDate = DiaryUtils.getRelativeDate(context, c.get(Calendar.YEAR), c.get(Calendar.MONTH), entry.day);
        if (relativeDate.equals(this.context.getString(R.string.text_today))) {
            date = this.context.getString(R.string.text_today);
        } else if (relativeDate.equals(this.context.getString(R.string.text_yesterday))) {
            date = this.context.getString(R.string.text_yesterday);
        } else {
            // Example: day 14 with dayName "Mon" that is neither today nor yesterday gives "14
            // Mon, " followed by formatTime's output.
            date = entry.day + " " + entry.dayName;
        }
        date += ", " + DiaryUtils.formatTime(entry.hour, entry.minute);
        holder.dateView.setText(date);

        // Only the first entry of a day gets header_padding on top; the others are reset to zero
        // because a recycled view may still carry that padding.
        if (entry.firstInSection) { //set top margin if it is first entry for that day
            int top = (int) this.context.getResources().getDimension(R.dimen.header_padding);
            holder.itemView.setPadding(0, top, 0, 0);
        } else {
            holder.itemView.setPadding(0, 0, 0, 0);
        }

        if (entry.hasThumb) { //has thumbnail
            holder.thumbIcon.setVisibility(View.VISIBLE);
            Glide.with(this.context).load(entry.thumbPath).centerCrop().into(holder.thumbIcon);
        } else {
            holder.thumbIcon.setVisibility(View.GONE);
        }

        if (1 == entry.starred) {
            // In mode 2 the star keeps its drawable's own color; any other mode tints it with the
            // theme color.
            if (2 != lightDarkMode) {
                holder.starredIcon.setColorFilter(themeColor);
            }
            holder.starredIcon.setVisibility(View.VISIBLE);
        } else {
            holder.starredIcon.setVisibility(View.GONE);
        }

        if (DiaryUtils.isNotEmpty(entry.mood)) {
            holder.moodIcon.setVisibility(View.VISIBLE);
            // The mood string is mapped to a drawable through SmileyRegistry and loaded with
            // Glide.
            Glide.with(this.context).load(SmileyRegistry.findSmileyResource(entry.mood)).into(holder.moodIcon);
        } else {
            holder.moodIcon.setVisibility(View.GONE);
        }

    }

    public void setEntryStore(EntryDatabase store) {
        this.store = store;
    }

    public void setEntries(ArrayList<Entry> entries) {
        this.entries = entries;
        notifyDataSetChanged();
    }

    /**
     * Reinserts the last removed entry under the id the caller passes, which replaces the id it
     * had before deletion; only the most recent removeEntry can be undone.
     */
    public void restoreRemoved(int entryId) {
        removedEntry.id = entryId;
        insertEntry(removedEntry, removedPosition);
    }

    @Override
    public int getItemCount() {
        // Zero until setEntries is called.
        return (null != entries ? entries.size() : 0);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((EntryListAdapter.EntryViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateHolder(parent, viewType);
    }

    public EntryViewHolder inflateHolder(ViewGroup parent, int viewType) {
        View itemView = inflater.inflate(R.layout.item_entry, parent, false);
        return new EntryViewHolder(itemView);
    }

    /**
     * Clicks and long presses are registered on the ll_update_dialog view rather than on the whole
     * item view.
     */
    class EntryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        final TextView titleView;
        final TextView descriptionView;
        final TextView dateView;
        final View updateDialogLayout;
        final ImageView thumbIcon;
        final ImageView starredIcon;
        final ImageView tagsIcon;
        final ImageView moodIcon;

        EntryViewHolder(View itemView) {
            super(itemView);

            titleView = itemView.findViewById(R.id.tv_title);
            descriptionView = itemView.findViewById(R.id.tv_description);
            dateView = itemView.findViewById(R.id.tv_date);
            updateDialogLayout = itemView.findViewById(R.id.ll_update_dialog);

            starredIcon = itemView.findViewById(R.id.iv_starred);
            tagsIcon = itemView.findViewById(R.id.iv_has_tags);
            thumbIcon = itemView.findViewById(R.id.iv_thumb);
            moodIcon = itemView.findViewById(R.id.iv_mood);

            updateDialogLayout.setOnClickListener(this);
            updateDialogLayout.setOnLongClickListener(this);
        }

        /**
         * Lists the save_as options; the chosen index is passed to onSaveEntry together with the
         * full DiaryEntry, loaded fresh from the store.
         */
        private void showSaveDialog(final int position) {
            AlertDialog.Builder builder;
            if (1 == lightDarkMode) {
                builder = new AlertDialog.Builder(context, R.style.AlertDialogLight);
            } else {
                builder = new AlertDialog.Builder(context, R.style.AlertDialogDark);
            }
            builder.setItems(context.getResources().getStringArray(R.array.save_as), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    DiaryEntry e = store.getEntry(entries.get(position).id);
                    listener.onSaveEntry(e, which);
                }
            });
            builder.show();
        }

        @Override
        public void onClick(View view) {
            // NO_POSITION means the row is being removed or not yet laid out, so there is nothing
            // to open.
            if (RecyclerView.NO_POSITION == getAdapterPosition()) {
                return;
            }
            // Each discarded tap also resets lastClickTime, so a rapid series stays blocked until
            // a 300 ms gap: taps at 0, 200 and 450 ms open once, because 450 is only 250 ms after
            // the discarded tap at 200.
            if (SystemClock.elapsedRealtime() - lastClickTime < 300) { //multiple taps, discard
                lastClickTime = SystemClock.elapsedRealtime();
                return;
            }
            lastClickTime = SystemClock.elapsedRealtime();
            Intent i = new Intent(context, ActivityViewEntry.class);
            // The viewer receives only the entry id, under entry_id.
            i.putExtra("entry_id", entries.get(getAdapterPosition()).id);
            context.startActivity(i);
            hasNavigated = true;
            view.setSelected(true);
        }

        @Override
        public boolean onLongClick(View view) {
            if (RecyclerView.NO_POSITION == getAdapterPosition()) {
                return false;
            }
            final int starred;
            AlertDialog.Builder builder;
            if (1 == lightDarkMode) {
                builder = new AlertDialog.Builder(context, R.style.AlertDialogLight);
            } else {
                builder = new AlertDialog.Builder(context, R.style.AlertDialogDark);
            }

            // Captured when the menu opens, so the Star/Unstar label and the later toggle in case
            // 4 agree.
            starred = entries.get(getAdapterPosition()).starred;

            String starText;
            if (0 == starred) {
                starText = context.getString(R.string.option_star);
            } else {
                starText = context.getString(R.string.option_unstar);
            }

            // The order of these items must match the switch cases 0 to 5 below.
            builder.setItems(new String[]{context.getString(R.string.option_edit),
                    context.getString(R.string.option_copy),
                    context.getString(R.string.share),
                    context.getString(R.string.option_delete),
                    starText, context.getString(R.string.option_save)},
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Intent it;
                            int starFlag;
                            switch (i) {
                                case 0:
                                    // Opens the light or dark editor to match lightDarkMode,
                                    // passing entry_action 2 and the entry id.
                                    if (1 == lightDarkMode) {
                                        it = new Intent(context, ActivityRichText.class);
                                    } else {
                                        it = new Intent(context, ActivityRichTextDark.class);
                                    }
                                    it.putExtra("entry_action", 2);
                                    it.putExtra("entry_id", entries.get(getAdapterPosition()).id);
                                    hasNavigated = true;
                                    context.startActivity(it);
                                    break;
                                case 1: //copy to clip
                                    DiaryUtils.copyEntryText(entries.get(getAdapterPosition()).id, store);
                                    break;
                                case 2:
                                    it = new Intent(Intent.ACTION_SEND);
                                    it.setType("text/plain");
                                    it.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
                                    // Shares the entry's text from the store as plain text through
                                    // a chooser titled share_using, with the app name as subject.
                                    it.putExtra(Intent.EXTRA_TEXT, store.getEntryText(entries.get(getAdapterPosition()).id));
                                    hasNavigated = true;
                                    context.startActivity(Intent.createChooser(it, context.getString(R.string.share_using)));
                                    break;
                                case 3:
                                    AlertDialog.Builder builder;
                                    if (1 == lightDarkMode) {
                                        builder = new AlertDialog.Builder(context, R.style.AlertDialogLight);
                                    } else {
                                        builder = new AlertDialog.Builder(context, R.style.AlertDialogDark);
                                    }
                                    builder.setMessage(context.getString(R.string.message_delete_entry));
                                    builder.setPositiveButton(context.getString(R.string.button_delete), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The position is read when Delete is confirmed, so it
                                            // reflects any changes to the list made while the
                                            // dialog was open.
                                            removeEntry(getAdapterPosition());
                                        }
                                    });
                                    builder.setNegativeButton(context.getString(R.string.button_cancel), null);
                                    builder.show();
                                    break;
                                case 4:
                                    // Toggles: 0 becomes 1 and any other value becomes 0.
                                    if (0 == starred) {
                                        starFlag = 1;
                                    } else {
                                        starFlag = 0;
                                    }
                                    updateFlag(getAdapterPosition(), starFlag);
                                    break;
                                case 5:
                                    showSaveDialog(getAdapterPosition());
                                    break;
                            }
                        }
                    });

            builder.show();
            return true;
        }
    }
}
