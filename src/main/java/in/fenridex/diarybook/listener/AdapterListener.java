package in.fenridex.diarybook.listener;

import in.fenridex.diarybook.model.DiaryEntry;

/**
 * Implemented by the activity that hosts an EntryAdapter or EntryListAdapter.
 */
public interface AdapterListener {
    void onStarChanged();

    void onListEmpty();

    void onFewEntriesLeft();

    void onListChanged();

    void onEntryDeleted();

    void onSaveEntry(DiaryEntry entry, int format);
}
