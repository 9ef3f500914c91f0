/*
 * Shows a month calendar that marks the days with stored diary entries, and lists the selected
 * day's entries below it. onCreate picks one of two calendar views by theme mode and loads today's
 * data. Day taps then reload only the list, and month scrolls reload both the markers and the
 * list. Both paths go through refreshEntries and updateMonth, which query the EntryDatabase.
 * Adapter and export callbacks keep the empty label, the shared "item_change" preference and the
 * snackbars in step. The leaving flag is cleared in onResume and set on deliberate exits. It
 * decides whether onPause saves "show_lock", which makes the unlock screen appear on return.
 */
package in.fenridex.diarybook.ui.calendar;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.sundeepk.compactcalendarview.CompactCalendarView;
import com.github.sundeepk.compactcalendarview.domain.Event;
import com.google.android.material.snackbar.Snackbar;
import com.skydot.privatenotepad.withlock.R;

import in.fenridex.diarybook.adapter.EntryListAdapter;
import in.fenridex.diarybook.database.EntryDatabase;
import in.fenridex.diarybook.listener.AdapterListener;
import in.fenridex.diarybook.listener.EntryActionListener;
import in.fenridex.diarybook.model.DiaryEntry;
import in.fenridex.diarybook.model.Entry;
import in.fenridex.diarybook.ui.lock.ActivityUnlock;
import in.fenridex.diarybook.util.AppLog;
import in.fenridex.diarybook.util.AppTheme;
import in.fenridex.diarybook.util.DiaryUtils;
import in.fenridex.diarybook.util.LApplication;
import in.fenridex.diarybook.util.Placeholder;
import in.fenridex.diarybook.util.WindowStyle;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ActivityCalendar extends AppCompatActivity implements EntryActionListener, AdapterListener {

    private static final String TAG = ActivityCalendar.class.getSimpleName();
    CompactCalendarView calendarView;
    /**
     * Set just before a deliberate exit (back, home, or opening an exported file). While it is
     * false, a pause is treated as leaving the app and requests the lock.
     */
    private boolean leaving;
    /**
     * Holds the last tapped day or the month scrolled to. onResume reloads with this date after
     * entries change elsewhere.
     */
    private Date selectedDate;
    EntryDatabase entryRepository;
    EntryListAdapter entryAdapter;
    TextView monthYearText;
    TextView emptyView;
    RecyclerView entriesView;
    ImageView arrowLeft;
    ImageView arrowRight;
    /**
     * Undo snackbar from the latest delete. It is kept so that updateMonth can dismiss it while it
     * is still showing.
     */
    private Snackbar snackbar;
    /**
     * Position of the first fully visible entry when the activity pauses. onResume scrolls back to
     * it after a reload.
     */
    private int lastPosition;

    /**
     * Replaces the adapter contents with the repository's entries for this date. The empty label
     * is shown only when that list has no items.
     */
    private void refreshEntries(Date date) {
        ArrayList<Entry> entries = entryRepository.getEntriesForDate(date);
        entryAdapter.setEntries(entries);

        emptyView.setVisibility(entries.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Sets the month heading and rebuilds every calendar marker. Each timestamp returned for the
     * date's month becomes one event, drawn in the current theme's light color.
     */
    private void updateMonth(Date date) {
        monthYearText.setText(DiaryUtils.formatMonthYear(date));
        Calendar tempDate = Calendar.getInstance();
        tempDate.setTimeInMillis(date.getTime());
        // Calendar.MONTH is zero-based, so a date in March passes 2 here.
        ArrayList<Long> entryTimestamps = entryRepository.getTimestampsForMonth(tempDate.get(Calendar.MONTH));

        List<Event> eventList = new ArrayList<>();
        for (long timestamp: entryTimestamps) {
            eventList.add(new Event(AppTheme.themes.get(LApplication.getThemeId()).lightColor, timestamp, ""));
        }
        // Old markers are cleared first so they do not pile up when the same month is rebuilt, as
        // onResume does.
        calendarView.removeAllEvents();
        calendarView.addEvents(eventList);

        if (snackbar != null && snackbar.isShown()) {
            snackbar.dismiss();
        }
    }

    @Override
    public void onSaveEntry(DiaryEntry diaryEntry, int format) {
        // Passes this activity as the completion listener, so onExportFinished receives the
        // written file's path.
        DiaryUtils.exportEntry(this, diaryEntry, format, this);
    }

    @Override
    public void onExportFinished(final String path, final int format) {
        // Format 0 is treated as plain text and any other value as PDF. The same MIME type is
        // handed to the viewer.
        final String mimeType = format == 0 ? "text/plain" : "application/pdf";
        Snackbar.make(findViewById(R.id.cl_dairy), getString(R.string.pdf_exported), Snackbar.LENGTH_LONG)
                .setAction(getString(R.string.action_open), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        File file = new File(path);
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // NO_HISTORY keeps the viewer out of the back stack once the user leaves
                        // it.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        intent.setDataAndType(Uri.fromFile(file), mimeType);
                        startActivity(intent);
                        // Marks the exit as deliberate so the pause caused by opening the viewer
                        // does not request the lock.
                        leaving = true;
                    }
                })
                .setActionTextColor(LApplication.getColorRes(R.color.dark_theme_accent_color))
                .show();
    }

    @Override
    public void onEntryDeleted() {
        // Value 3 records a deletion. onResume reloads the list and markers for the values 1, 2 or
        // 3.
        LApplication.saveInt("item_change", 3);
        snackbar = Snackbar.make(findViewById(R.id.cl_dairy), getString(R.string.message_entry_deleted), Snackbar.LENGTH_LONG)
                .setAction(getString(R.string.action_undo), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Undo asks the repository to re-insert the deleted entry and hands the
                        // result to the adapter to put back in the list.
                        entryAdapter.restoreRemoved(entryRepository.insertDeletedEntry());
                    }
                })
                .setActionTextColor(LApplication.getColorRes(R.color.dark_theme_accent_color));
        snackbar.show();
    }

    /**
     * This callback and onListEmpty keep the empty label in step as the adapter adds or removes
     * rows itself.
     */
    @Override
    public void onListChanged() {
        emptyView.setVisibility(View.GONE);
    }

    @Override
    public void onFewEntriesLeft() {

    }

    @Override
    public void onListEmpty() {
        emptyView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onStarChanged() {
        // Value 2 records a star change, which also triggers a reload in onResume.
        LApplication.saveInt("item_change", 2);
    }

    @Override
    public void onBackPressed() {
        leaving = true;
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        // The theme is applied before super.onCreate so that views inflate with it. The returned
        // mode picks the calendar, with 1 meaning the light variant.
        int themeMode = LApplication.applyTheme(this);
        super.onCreate(bundle);
        setContentView(R.layout.activity_calendar);

        arrowLeft = (ImageView) findViewById(R.id.iv_arrow_left);
        arrowRight = (ImageView) findViewById(R.id.iv_arrow_right);
        monthYearText = (TextView) findViewById(R.id.tv_month_year);
        entriesView = (RecyclerView) findViewById(R.id.rv_entries);
        emptyView = (TextView) findViewById(R.id.tv_empty);
        WindowStyle.applyHideUiFlag(this);
        LApplication.setupToolbar(this, true);
        getSupportActionBar().setTitle(getString(R.string.app_name));
        // The layout holds both calendar variants. The unused one is hidden, and the dark variant
        // also gets white arrow icons.
        if (1 == themeMode) {
            calendarView = (CompactCalendarView) findViewById(R.id.cv_main);
            findViewById(R.id.cv_main_dark).setVisibility(View.GONE);
        } else {
            calendarView = (CompactCalendarView) findViewById(R.id.cv_main_dark);
            findViewById(R.id.cv_main).setVisibility(View.GONE);
            arrowLeft.setImageResource(R.drawable.ic_arrow_left_white_24dp);
            arrowRight.setImageResource(R.drawable.ic_arrow_right_white_24dp);
        }
        entryRepository = new EntryDatabase(this, null);
        entryAdapter = new EntryListAdapter(this);
        entryAdapter.setEntryStore(entryRepository);
        // Starts on today's date. The list and markers are loaded before the listeners below are
        // attached.
        selectedDate = new Date();
        refreshEntries(selectedDate);
        updateMonth(selectedDate);
        calendarView.shouldDrawIndicatorsBelowSelectedDays(true);
        calendarView.setUseThreeLetterAbbreviation(true);
        entriesView.setLayoutManager(new LinearLayoutManager(this));
        entriesView.setAdapter(entryAdapter);
        entriesView.setNestedScrollingEnabled(false);
        calendarView.setListener(new CompactCalendarView.CompactCalendarViewListener() {
            @Override
            public void onDayClick(Date date) {
                selectedDate = date;
                refreshEntries(date);
            }

            @Override
            public void onMonthScroll(Date date) {
                selectedDate = date;
                updateMonth(date);
                refreshEntries(date);
            }
        });
        WindowStyle.applyTaskDescription(this);
        arrowLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Arrow taps move the calendar one month back or forward.
                calendarView.scrollLeft();
            }
        });
        arrowRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                calendarView.scrollRight();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Only the toolbar home button is handled here. It finishes like back does and returns
        // false.
        if (menuItem.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(menuItem);
        }
        leaving = true;
        finish();
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The lock is requested unless the pause comes from a deliberate exit or from the adapter
        // opening another screen.
        if (!(leaving || entryAdapter.hasNavigated)) {
            LApplication.saveBoolean("show_lock", true);
        }
        // The cast relies on the LinearLayoutManager that onCreate installs.
        lastPosition = ((LinearLayoutManager) entriesView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
    }

    @Override
    protected void onResume() {
        super.onResume();
        new Placeholder(TAG);
        AppLog.logInfo(TAG, "== onResume" + LApplication.getPrefBoolean("show_lock", false));
        // Both flags are reset on every resume so that each pause is judged afresh.
        leaving = false;
        entryAdapter.hasNavigated = false;
        // The unlock screen opens only when a lock exists and an earlier pause requested it.
        if (LApplication.getPrefBoolean("show_lock", false) && LApplication.getPrefBoolean("lock_set", false)) {
            startActivity(new Intent(this, ActivityUnlock.class));
        }
        // reload the list when entries were changed or deleted meanwhile
        int change = LApplication.getPrefInt("item_change", -1);
        // Values 1, 2 and 3 each mean entries changed while away. Any other value, including the
        // default -1, skips the reload.
        if (change == 1 || change == 2 || change == 3) {
            refreshEntries(selectedDate);
            updateMonth(selectedDate);
            entriesView.scrollToPosition(lastPosition);
        }
    }

}
