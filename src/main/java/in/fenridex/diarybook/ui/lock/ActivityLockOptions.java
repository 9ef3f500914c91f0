/*
 * Hosts the lock settings screen, putting a new LockOptionsFragment into the settings container on
 * every resume. When a lock exists, onCreate first opens ActivityUnlock with a
 * "coming_from_settings" extra. In onPause, exitRequested and the fragment's lockChanged flag
 * decide whether "show_lock" is saved. onResume then opens the unlock screen when that flag is
 * set. A set "unlock_back_pressed" preference is cleared on resume and closes this activity
 * instead.
 */
package in.fenridex.diarybook.ui.lock;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.skydot.privatenotepad.withlock.R;

import in.fenridex.diarybook.util.AppLog;
import in.fenridex.diarybook.util.LApplication;
import in.fenridex.diarybook.util.Placeholder;
import in.fenridex.diarybook.util.WindowStyle;

public class ActivityLockOptions extends AppCompatActivity {
  
    private static final String TAG = ActivityLockOptions.class.getSimpleName();
    private Placeholder logger;
    /**
     * True when the user leaves on purpose through back or home. In that case onPause does not
     * request the lock.
     */
    private boolean exitRequested;
    private LockOptionsFragment lockOptionsFragment;

    @Override
    public void onBackPressed() {
        exitRequested = true;
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle bundle) {
        LApplication.applyTheme(this);
        super.onCreate(bundle);
        setContentView(R.layout.activity_lock_options);
        WindowStyle.applyHideUiFlag(this);
        LApplication.setupToolbar(this, true);
        getSupportActionBar().setTitle(getString(R.string.app_name));
        if (LApplication.getPrefBoolean("lock_set", false)) {
            Intent intent = new Intent(this, ActivityUnlock.class);
            intent.putExtra("coming_from_settings", true);
            startActivity(intent);
            // Passing 0 for both animations makes the unlock screen appear without a transition.
            overridePendingTransition(0, 0);
        }
        WindowStyle.applyTaskDescription(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            exitRequested = true;
            finish();
        }
        // Home finishes the activity here but still falls through to the superclass handler.
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause() {
        // A pause also skips the lock request when the fragment reports that the lock settings
        // were just changed.
        if (!exitRequested && !lockOptionsFragment.lockChanged) {
            AppLog.logInfo(TAG, "== onPause");
            LApplication.saveBoolean("show_lock", true);
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        logger = new Placeholder(TAG);
        // A fresh fragment on each resume means lockChanged starts cleared along with
        // exitRequested, before any of the checks below run.
        lockOptionsFragment = new LockOptionsFragment();
        getFragmentManager().beginTransaction().replace(R.id.settings, lockOptionsFragment).commit();
        exitRequested = false;
        lockOptionsFragment.lockChanged = false;
        if (LApplication.getPrefBoolean("unlock_back_pressed", false)) {
            // The preference is reset first so it closes the screen only once. The finish counts
            // as a deliberate exit.
            LApplication.saveBoolean("unlock_back_pressed", false);
            exitRequested = true;
            finish();
            return;
        }
        if (LApplication.getPrefBoolean("show_lock", false) && LApplication.getPrefBoolean("lock_set", false)) {
            startActivity(new Intent(this, ActivityUnlock.class));
            overridePendingTransition(0, 0);
        }
    }
}
