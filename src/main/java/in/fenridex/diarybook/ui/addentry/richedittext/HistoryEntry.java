package in.fenridex.diarybook.ui.addentry.richedittext;

import android.text.SpannableStringBuilder;

// One state of the editor on the undo/redo stacks: the text with its spans and the cursor
public class HistoryEntry {
    private final int selectionEnd;
    private final SpannableStringBuilder snapshot;

    public HistoryEntry(int selectionEnd, SpannableStringBuilder snapshot) {
        this.selectionEnd = selectionEnd;
        this.snapshot = snapshot;
    }

    public int getSelectionEnd() {
        return selectionEnd;
    }

    public SpannableStringBuilder getSnapshot() {
        return snapshot;
    }
}
