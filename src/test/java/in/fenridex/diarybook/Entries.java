package in.fenridex.diarybook;

import java.util.Calendar;

import in.fenridex.diarybook.database.EntryDatabase;
import in.fenridex.diarybook.model.DiaryEntry;
import in.fenridex.diarybook.util.DiaryUtils;
import in.fenridex.diarybook.util.LApplication;

/** Saves entries the way the editor's save does (ActivityRichText.saveEntry: same columns, rich version 2). */
public final class Entries {
    private Entries() {
    }

    public static int save(String title, String text, int year, int month, int day, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day, hour, minute, 0);
        String html = "<p dir=\"ltr\">" + text + "</p>";
        DiaryEntry entry = new DiaryEntry(year, month, day, hour, minute,
                DiaryUtils.getMonthName(LApplication.getAppContext(), month),
                DiaryUtils.getDayName(LApplication.getAppContext(), calendar.get(Calendar.DAY_OF_WEEK)),
                calendar.getTimeInMillis(), text, html, 0, 0, title, text, 0, "", "", 2, "");
        return (int) new EntryDatabase(LApplication.getAppContext()).insertEntry(entry);
    }
}
