package in.fenridex.diarybook.stickyheader;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * An adapter whose rows are grouped in sections, each shown under a header (see EntryItemDecoration).
 */
public interface ListAdapterHost {
    /** Rows with the same id belong to the same section. */
    long getHeaderId(int position);

    RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent);

    void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position);

    int getItemCount();
}
