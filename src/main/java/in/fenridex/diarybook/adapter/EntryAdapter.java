/*
 * Backs a RecyclerView list of diary entries grouped by month, serving both entry rows and the
 * header rows a sticky-header host asks for. Rows live in entries, and each Entry points into
 * headers through headerIndex; the row flagged firstInSection gets top padding. Binding turns
 * stored HTML into styled text, highlights search matches, and sets the font, date line and icons.
 * Taps open the viewer and long presses offer edit, copy, share, delete, star and save; the star,
 * delete, copy, share and save actions call entryStore, so setEntryStore must run before them. The
 * Context passed in doubles as the AdapterListener that hears about list changes.
 */
package in.fenridex.diarybook.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.SystemClock;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.skydot.privatenotepad.withlock.R;

import in.fenridex.diarybook.database.EntryDatabase;
import in.fenridex.diarybook.listener.AdapterListener;
import in.fenridex.diarybook.model.DiaryEntry;
import in.fenridex.diarybook.model.Entry;
import in.fenridex.diarybook.model.MonthHeader;
import in.fenridex.diarybook.stickyheader.ListAdapterHost;
import in.fenridex.diarybook.ui.addentry.ActivityRichText;
import in.fenridex.diarybook.ui.addentry.ActivityRichTextDark;
import in.fenridex.diarybook.ui.addentry.richedittext.ColorResolver;
import in.fenridex.diarybook.ui.addentry.richedittext.SpanTagHandler;
import in.fenridex.diarybook.ui.viewentry.ActivityViewEntry;
import in.fenridex.diarybook.util.AppLog;
import in.fenridex.diarybook.util.AppTheme;
import in.fenridex.diarybook.util.DiaryUtils;
import in.fenridex.diarybook.util.LApplication;
import in.fenridex.diarybook.util.SmileyRegistry;

import java.util.ArrayList;

public class EntryAdapter extends RecyclerView.Adapter implements ListAdapterHost {
    private static final String TAG = EntryAdapter.class.getSimpleName();

    /**
     * Rows in display order; every position used by the adapter and the holders indexes this list.
     */
    private final ArrayList<Entry> entries;
    /**
     * Month headers in the order they were added; Entry.headerIndex is a position in this list.
     */
    private final ArrayList<MonthHeader> headers;
    private final Context context;
    private final LayoutInflater inflater;
    private final AdapterListener listener;
    private final int lightDarkMode;
    private final int themeId;
    private final int accentColor;

    /**
     * Only the most recent deletion is kept here, so restoreRemoved can undo just that one.
     */
    private int deletedPosition;
    private Entry deletedEntry;
    private String searchText;
    private Handler handler;
    private InsertTask insertTask;
    /**
     * When 1, any star change also removes the row from the list.
     */
    private int listMode;
    private EntryDatabase entryStore;
    private boolean searching;
    /**
     * Set to true whenever a row launches another activity (view, edit, share); it is never
     * cleared in this class.
     */
    public boolean entryOpened;

    /**
     * One timestamp on the adapter, so the tap debounce applies across all rows, not per row.
     */
    private long lastClickTime;

    /**
     * The context must implement AdapterListener, or the cast throws ClassCastException. Missing
     * preferences fall back to theme 9 and light_dark 1, and 1 counts as light mode throughout.
     * The accent colour is the chosen theme's lightColor.
     */
    public EntryAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.entries = new ArrayList<>();
        this.headers = new ArrayList<>();
        this.listener = (AdapterListener) context;
        this.handler = new Handler();
        this.insertTask = new InsertTask();
        themeId = LApplication.getPrefInt("theme_id", 9);
        lightDarkMode = LApplication.getPrefInt("light_dark", 1);
        accentColor = AppTheme.themes.get(themeId).lightColor;
    }

    /**
     * Writes the new star value to the store first, then to the in-memory row, then rebinds it.
     */
    private void setEntryStarred(int position, int star) {
        entryStore.updateStarred(entries.get(position).id, star);
        entries.get(position).starred = star;
        listener.onStarChanged();
        notifyItemChanged(position);
        // When the removed row was first in its section, the next row inherits the flag. The try
        // swallows the index error when the removed row was last. A full refresh follows, because
        // the next row's padding changes too.
        if (1 == listMode) {
            boolean showHeaderForNext = false;
            if (entries.get(position).firstInSection) {
                try {
                    entries.get(position + 1).firstInSection = true;
                } catch (Exception e) {
                }
                showHeaderForNext = true;
            }
            entries.remove(position);
            // Same thresholds as deleteEntry: 0 rows left calls onListEmpty, and 1 to 15 rows
            // calls onFewEntriesLeft (for example, 16 rows minus one gives 15).
            if (0 == entries.size()) {
                listener.onListEmpty();
            } else if (entries.size() <= 15) {
                listener.onFewEntriesLeft();
            }

            if (showHeaderForNext) notifyDataSetChanged();
            else notifyItemRemoved(position);
        }
    }

    /**
     * A position of -1 appends at the end; any other value inserts there and shifts later rows
     * down.
     */
    private void addEntry(Entry entry, int position) {
        if (-1 == position) {
            entries.add(entry);
            notifyItemInserted(entries.size() - 1);
        } else {
            entries.add(position, entry);
            // A restored section head takes the flag from the next row when both share a
            // headerIndex, so only one row per section carries header padding. Inserting at the
            // end leaves no next row, and the catch absorbs that.
            if (entry.firstInSection) {
                try {
                    if (entries.get(position + 1).headerIndex == entry.headerIndex)
                        entries.get(position + 1).firstInSection = false;
                    notifyDataSetChanged();
                } catch (Exception e) {
                    // IndexOutOfBoundException
                }
            }
            notifyItemInserted(position);
        }
        listener.onListChanged();
        if (0 == getItemCount()) {
            listener.onListEmpty();
        }
    }

    public HeaderViewHolder createHeaderViewHolder(ViewGroup parent) {
        View v = inflater.inflate(R.layout.item_header, parent, false);
        return new HeaderViewHolder(v);
    }

    public EntryViewHolder createEntryViewHolder(ViewGroup parent, int viewType) {
        View v = inflater.inflate(R.layout.item_entry, parent, false);
        return new EntryViewHolder(v);
    }

    public void refresh() {
        listener.onListChanged();
    }

    public void setListMode(int listMode) {
        this.listMode = listMode;
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindHeaderViewHolder((HeaderViewHolder) viewHolder, position);
    }

    /**
     * The header for a position is the one named by that row's headerIndex, and it shows year, two
     * spaces, then monthName. Dark colours are only ever applied, never undone, which works
     * because lightDarkMode is final for the adapter's life.
     */
    public void bindHeaderViewHolder(HeaderViewHolder viewHolder, int position) {
        int headerIndex = entries.get(position).headerIndex;
        AppLog.logInfo(TAG, "onBindHeaderViewHolder === " + position);
        if (1 != lightDarkMode) {
            viewHolder.headerView.setBackgroundColor(ContextCompat.getColor(context, R.color.dark_theme_header_color));
            viewHolder.yearMonthView.setTextColor(ContextCompat.getColor(context, R.color.dark_theme_text_color));
        }
        viewHolder.yearMonthView.setText(headers.get(headerIndex).year + "  " + headers.get(headerIndex).monthName);
    }

    /**
     * Every visual property is set on every bind, including hidden and empty states, because
     * holders are recycled between rows.
     */
    public void bindEntryViewHolder(EntryViewHolder viewHolder, int position) {
        Entry entry = entries.get(position);
        if (1 != lightDarkMode) {
            viewHolder.container.setBackgroundResource(R.drawable.rounded_corner_dark);
            viewHolder.titleView.setTextColor(ContextCompat.getColor(context, R.color.dark_theme_text_color));
            viewHolder.descriptionView.setTextColor(ContextCompat.getColor(context, R.color.dark_theme_text_color));
            viewHolder.dateView.setTextColor(ContextCompat.getColor(context, R.color.dark_theme_text_color));
        }
        // Type 2 entries hold HTML. Other types are shown as raw text with no title.
        if (2 == entry.type) {
            // Background-colour spans become custom tags that the tag handler renders
            String richString = "&zwj;" + entry.text.replaceAll("<span style=\"background-color:#([a-fA-F0-9]{6}).*?>(.*?)</span>", "<_$1>$2</_$1>");
            SpannableString styledDescription = new SpannableString(DiaryUtils.fromHtmlCompat(richString,
                    new SpanTagHandler()));
            // Highlighting runs on the parsed plain text and marks the same spannable, so match
            // offsets line up with what is displayed.
            if (searching && DiaryUtils.isNotEmpty(searchText)) {
                DiaryUtils.highlightMatches(searchText, styledDescription.toString(), styledDescription);
            }
            viewHolder.descriptionView.setText(DiaryUtils.trimTrailingWhitespace(styledDescription));
            if (DiaryUtils.isNotEmpty(entry.title)) {
                SpannableString styledTitle = new SpannableString(entry.title);
                viewHolder.titleView.setVisibility(View.VISIBLE);
                if (searching && DiaryUtils.isNotEmpty(searchText)) {
                    DiaryUtils.highlightMatches(searchText, styledTitle.toString(), styledTitle);
                }
                viewHolder.titleView.setText(styledTitle);
            } else {
                viewHolder.titleView.setVisibility(View.GONE);
                // Clearing the text as well as hiding it keeps a recycled holder from carrying an
                // old title.
                viewHolder.titleView.setText("");
            }
        } else {
            viewHolder.titleView.setVisibility(View.GONE);
            viewHolder.titleView.setText("");
            viewHolder.descriptionView.setText(entry.text);
        }
        // fontIndex must be a valid index into ColorResolver.fontStyles. An asset font loads from
        // its file path, and any other font is looked up by family name in normal style.
        FontStyle style = ColorResolver.fontStyles[entry.fontIndex];
        Typeface typeface;
        if (style.isFromAsset()) {
            typeface = Typeface.createFromAsset(context.getAssets(), style.getFontPath());
        } else {
            typeface = Typeface.create(style.getFontPath(), Typeface.NORMAL);
        }

        viewHolder.descriptionView.setTypeface(typeface);
        viewHolder.titleView.setTypeface(typeface);

        viewHolder.dateView.setText("");

        // Built from the header's year and month plus the entry's day. If the result equals the
        // localized today or yesterday label, that label is kept. Otherwise it becomes day and
        // dayName, for example 12 Mon. The formatted time is then appended after a comma.
        String date = DiaryUtils.getRelativeDate(context, headers.get(entry.headerIndex).year, headers.get(entry.headerIndex).month, entry.day);
        if(date.equals(context.getString(R.string.text_today))){
            date = context.getString(R.string.text_today);
        }else if(date.equals(context.getString(R.string.text_yesterday))){
            date = context.getString(R.string.text_yesterday);
        }else{
            date = entry.day+" "+entry.dayName;
        }
        String time = DiaryUtils.formatTime(entry.hour, entry.minute);
        date = date + ", " + time;

        viewHolder.dateView.setText(date);

        // Padding is set explicitly in both branches, since a recycled holder may still have the
        // header padding.
        if (entry.firstInSection) {
            viewHolder.itemView.setPadding(0, (int)context.getResources().getDimension(R.dimen.header_padding), 0, 0);
        } else {
            viewHolder.itemView.setPadding(0, 0, 0, 0);
        }
        if (entry.hasThumb) {
            viewHolder.thumbIcon.setVisibility(View.VISIBLE);
            Glide.with(context).load(entry.thumbPath).centerCrop().into(viewHolder.thumbIcon);
        } else {
            viewHolder.thumbIcon.setVisibility(View.GONE);
        }
        // Only starred == 1 shows the star. It is tinted with the accent colour unless
        // lightDarkMode is 2.
        if (1 == entry.starred) {
            if (2 != lightDarkMode)
                viewHolder.starredIcon.setColorFilter(accentColor);
            viewHolder.starredIcon.setVisibility(View.VISIBLE);
        }  else {
            viewHolder.starredIcon.setVisibility(View.GONE);
        }
        // The mood string is mapped to a smiley resource that Glide then loads.
        if (DiaryUtils.isNotEmpty(entry.mood)) {
            viewHolder.moodIcon.setVisibility(View.VISIBLE);
            Glide.with(context).load(SmileyRegistry.findSmileyResource(entry
                    .mood)).into(viewHolder.moodIcon);
        } else {
            viewHolder.moodIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Headers must be added before any entry that uses their index is bound, since the index is
     * the insertion order.
     */
    public void addHeader(MonthHeader header) {
        this.headers.add(header);
    }

    public void addEntry(Entry entry) {
        addEntry(entry, -1);
    }

    public void setEntryStore(EntryDatabase entryStore) {
        this.entryStore = entryStore;
    }

    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }

    public void setSearching(boolean searching) {
        this.searching = searching;
    }

    /**
     * Rows sharing a headerIndex return the same id, which groups them under one header.
     */
    @Override
    public long getHeaderId(int position) {
        return entries.get(position).headerIndex;
    }

    @Override
    public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        return createHeaderViewHolder(parent);
    }

    /**
     * Empties both lists, but deletedEntry survives, so a later restoreRemoved still has something
     * to reinsert.
     */
    public void clearAll() {
        entries.clear();
        headers.clear();
        listener.onListEmpty();
        notifyDataSetChanged();
    }

    /**
     * Removes the row from memory and the store, and remembers it for restoreRemoved. Like
     * setEntryStarred, it passes firstInSection to the next row and does a full refresh in that
     * case.
     */
    public void deleteEntry(int position) {
        deletedEntry = entries.get(position);
        deletedPosition = position;
        boolean showHeaderForNext = false;
        if (deletedEntry.firstInSection) {
            try {
                entries.get(position + 1).firstInSection = true;
            } catch (Exception e) {
            }
            showHeaderForNext = true;
        }
        entries.remove(position);
        entryStore.deleteEntry(deletedEntry.id, false);
        listener.onEntryDeleted();

        if (0 == entries.size()) {
            listener.onListEmpty();
        } else if (entries.size() <= 15) {
            listener.onFewEntriesLeft();
        }

        if (showHeaderForNext) notifyDataSetChanged();
        else notifyItemRemoved(position);
    }

    /**
     * Needs an earlier deleteEntry. The saved entry takes the given id before going back to its
     * old position through addEntry.
     */
    public void restoreRemoved(int entryId) {
        deletedEntry.id = entryId;
        addEntry(deletedEntry, deletedPosition);
    }

    @Override
    public int getItemCount() {
        return entries.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindEntryViewHolder((EntryViewHolder)viewHolder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createEntryViewHolder(parent, viewType);
    }

    class HeaderViewHolder extends RecyclerView.ViewHolder {
        final TextView yearMonthView;
        final View headerView;

        HeaderViewHolder(View itemView) {
            super(itemView);
            yearMonthView = itemView.findViewById(R.id.tv_year_month);
            headerView = itemView.findViewById(R.id.ll_header);
        }
    }

    /**
     * Click handlers sit on the inner container rather than on itemView, so the padding added
     * above section heads does not react to taps.
     */
    class EntryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        final TextView titleView;
        final TextView descriptionView;
        final TextView dateView;
        final View container;
        final ImageView starredIcon;
        final ImageView tagsIcon;
        final ImageView thumbIcon;
        final ImageView moodIcon;

        EntryViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.tv_title);
            descriptionView = itemView.findViewById(R.id.tv_description);
            dateView = itemView.findViewById(R.id.tv_date);
            container = itemView.findViewById(R.id.ll_update_dialog);
            starredIcon = itemView.findViewById(R.id.iv_starred);
            tagsIcon = itemView.findViewById(R.id.iv_has_tags);
            thumbIcon = itemView.findViewById(R.id.iv_thumb);
            moodIcon = itemView.findViewById(R.id.iv_mood);

            container.setOnClickListener(this);
            container.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // NO_POSITION means the holder is no longer tied to a row, so nothing is opened.
            if (RecyclerView.NO_POSITION == getAdapterPosition()) return;
            // Ignore taps that follow the previous one within 300 ms
            if (SystemClock.elapsedRealtime() - lastClickTime < 300L) {
                lastClickTime = SystemClock.elapsedRealtime();
                return;
            }
            lastClickTime = SystemClock.elapsedRealtime();

            Intent intent = new Intent(context, ActivityViewEntry.class);
            // The viewer gets the entry id, plus the search flag and text while searching.
            intent.putExtra("entry_id", entries.get(getAdapterPosition()).id);
            if (searching) {
                intent.putExtra("is_search", true);
                intent.putExtra("search_text", searchText);
            }
            context.startActivity(intent);
            entryOpened = true;
            v.setSelected(true);
        }

        /**
         * The position is fixed when the dialog opens. The chosen item's index goes to
         * onSaveEntry, together with the entry freshly loaded from the store.
         */
        private void showSaveDialog(final int position) {
            androidx.appcompat.app.AlertDialog.Builder builder;
            if (1 == lightDarkMode)
                builder = new androidx.appcompat.app.AlertDialog.Builder(context, R.style.AlertDialogLight);
            else builder = new androidx.appcompat.app.AlertDialog.Builder(context, R.style.AlertDialogDark);
            builder.setItems(context.getResources().getStringArray(R.array.save_as), new DialogInterface
                    .OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    DiaryEntry entry = entryStore.getEntry(entries.get(position).id);
                    listener.onSaveEntry(entry, which);
                }
            });
            builder.show();
        }

        @Override
        public boolean onLongClick(View v) {
            // Returning false here lets the long press pass through unhandled.
            if (RecyclerView.NO_POSITION == getAdapterPosition()) return false;
            androidx.appcompat.app.AlertDialog.Builder builder;
            if (1 == lightDarkMode)
                builder = new androidx.appcompat.app.AlertDialog.Builder(context, R.style.AlertDialogLight);
            else builder = new androidx.appcompat.app.AlertDialog.Builder(context, R.style.AlertDialogDark);
            // Read when the menu opens. It sets both the star or unstar label and the value case 4
            // writes.
            final int star = entries.get(getAdapterPosition()).starred;
            // The order of this array must match the switch cases below, indices 0 to 5.
            String options[] = new String[]{
                    context.getString(R.string.option_edit),
                    context.getString(R.string.option_copy),
                    context.getString(R.string.share),
                    context.getString(R.string.option_delete),
                    (star == 0 ? context.getString(R.string.option_star) : context.getString(R
                            .string.option_unstar)),
                    context.getString(R.string.option_save),
            };
            builder.setItems(options, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Each case reads getAdapterPosition at selection time, not when the menu was
                    // built.
                    switch (which) {
                        case 0:
                            Intent intent;
                            if (1 == lightDarkMode)
                                intent = new Intent(context, ActivityRichText.class);
                            else
                                intent = new Intent(context, ActivityRichTextDark.class);
                            // Opens the editor chosen by light or dark mode, with action 2 and the
                            // entry id.
                            intent.putExtra("entry_action", 2);
                            intent.putExtra("entry_id", entries.get(getAdapterPosition()).id);
                            entryOpened = true;
                            context.startActivity(intent);
                            break;
                        case 1:
                            DiaryUtils.copyEntryText(entries.get(getAdapterPosition()).id, entryStore);
                            break;
                        case 2:
                            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                                    context.getString(R.string.app_name));
                            // The shared body is the entry text fetched from the store by id, not
                            // the text shown in the row.
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, entryStore
                                    .getEntryText(entries.get(getAdapterPosition()).id));
                            entryOpened = true;
                            context.startActivity(Intent.createChooser(shareIntent, context
                                    .getString(R.string.share_using)));
                            break;
                        case 3:
                            androidx.appcompat.app.AlertDialog.Builder confirmDialog;
                            if (1 == lightDarkMode)
                                confirmDialog = new androidx.appcompat.app.AlertDialog.Builder(context, R.style.AlertDialogLight);
                            else
                                confirmDialog = new androidx.appcompat.app.AlertDialog.Builder(context, R.style.AlertDialogDark);
                            confirmDialog.setMessage(context.getString(R.string.message_delete_entry));
                            confirmDialog.setPositiveButton(context.getString(R.string.button_delete), new DialogInterface
                                    .OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // The position is read when the user confirms, so it refers to
                                    // the row as it is after any layout changes.
                                    deleteEntry(getAdapterPosition());
                                }
                            });
                            confirmDialog.setNegativeButton(context.getString(R.string.button_cancel), null);
                            confirmDialog.show();
                            break;
                        case 4:
                            if (0 == star) setEntryStarred(getAdapterPosition(), 1);
                            else setEntryStarred(getAdapterPosition(), 0);
                            break;
                        case 5:
                            showSaveDialog(getAdapterPosition());
                            break;

                    }
                }
            });
            builder.show();
            // Consumes the long press so a click is not also delivered.
            return true;
        }
    }

    private class InsertTask implements Runnable {
        private int position;

        @Override
        public void run() {
            notifyItemInserted(position);
        }
    }
}
