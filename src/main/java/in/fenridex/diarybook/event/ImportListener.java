package in.fenridex.diarybook.event;

// EventBus event: open the editor on the shown entry (by a double tap on its text or by the Edit menu)
public class ImportListener {
    private final boolean isDoubleTap;

    public ImportListener(boolean isDoubleTap) {
        this.isDoubleTap = isDoubleTap;
    }

    public boolean isDoubleTap() {
        return isDoubleTap;
    }
}
