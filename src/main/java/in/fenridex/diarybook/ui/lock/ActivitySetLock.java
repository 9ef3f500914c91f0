/*
 * Creates a new lock of type pattern (1), PIN (2) or password (3), taken from the "lock_type"
 * intent extra with 1 as the default. Pattern input runs through PatternInputListener, which asks
 * for the pattern twice. PIN and password input goes through submitCredentials. Both paths end in
 * showConfirmDialog, which requires a backup PIN before it saves the lock settings and code to
 * preferences and finishes. Any pause other than a deliberate exit saves "show_lock" and closes
 * the screen, dropping the unfinished setup.
 */
package in.fenridex.diarybook.ui.lock;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.amnix.materiallockview.MaterialLockView;
import com.skydot.privatenotepad.withlock.R;

import styled.toast.util.StyledToast;

import in.fenridex.diarybook.util.AppTheme;
import in.fenridex.diarybook.util.LApplication;
import in.fenridex.diarybook.util.Placeholder;
import in.fenridex.diarybook.util.WindowStyle;

import java.util.List;

public class ActivitySetLock extends AppCompatActivity {

    private static final String TAG = ActivitySetLock.class.getSimpleName();
    private Placeholder logger;
    /**
     * Set before back, home or a successful save. Without it, onPause treats the pause as leaving
     * the app.
     */
    private boolean exitIntentionally;
    private MaterialLockView patternView;
    /**
     * Mode returned by applyTheme. The dialog uses the light style for 1, and the pattern view
     * uses the dark variant for 2.
     */
    private int themeMode;
    /**
     * True while waiting for the first drawing, false while waiting for the repeat drawing.
     */
    private boolean creatingPattern;
    private int lockType;
    /**
     * The first drawing, which the repeat drawing must equal exactly.
     */
    private String firstPattern;
    private TextView titleText;
    private TextView resetPatternText;
    private TextView errorText;
    private Button saveButton;
    /**
     * These point at either the PIN or the password fields, depending on lockType. They stay null
     * for pattern locks, which onPause and onResume check for.
     */
    private EditText firstInput;
    private EditText repeatInput;
    private InputMethodManager inputMethodManager;
    private CheckBox hidePathCheckBox;

    /**
     * passCode is the confirmed pattern string or the PIN or password text. It is saved as the
     * lock's code only after a valid backup PIN is entered twice.
     */
    private void showConfirmDialog(final String passCode) {
        // For pattern locks this returns to the first-drawing step, so cancelling the dialog means
        // drawing the pattern again from the start.
        switchToNewPattern();
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_set_pin, null);
        AlertDialog.Builder builder;
        if (1 == themeMode) {
            builder = new AlertDialog.Builder(this, R.style.AlertDialogLight);
        } else {
            builder = new AlertDialog.Builder(this, R.style.AlertDialogDark);
        }
        builder.setTitle(getString(R.string.title_backup_pin));
        builder.setView(dialogView);
        // An empty listener creates the button. The real handler is attached after show(), because
        // getButton returns null before then and the default handler would close the dialog even
        // on invalid input.
        builder.setPositiveButton(getString(R.string.button_save), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // the click is handled on the button itself below
            }
        });
        builder.setNegativeButton(getString(R.string.button_cancel), null);
        final AlertDialog dialog = builder.create();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        dialog.show();
        // Outside touches do not cancel the dialog. Only Cancel or a successful save closes it.
        dialog.setCanceledOnTouchOutside(false);
        final EditText newPinInput = (EditText) dialogView.findViewById(R.id.et_new_pin);
        final EditText repeatPinInput = (EditText) dialogView.findViewById(R.id.et_repeat_pin);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int messageRes;
                String pin = newPinInput.getText().toString();
                String repeatPin = repeatPinInput.getText().toString();
                // Checks run in order: both fields filled, then at least 4 characters, then a
                // match. For example, "12"/"12" gives the length error and "1234"/"1235" gives the
                // mismatch error.
                if (!pin.equals("") && !repeatPin.equals("")) {
                    if (pin.length() < 4) {
                        StyledToast.error(ActivitySetLock.this, getString(R.string.message_pin_min_length), Toast.LENGTH_SHORT).show();
                        return;
                    } else if (pin.equals(repeatPin)) {
                        StyledToast.success(ActivitySetLock.this, getString(R.string.message_lock_set), Toast.LENGTH_SHORT).show();
                        LApplication.saveBoolean("lock_set", true);
                        // show_lock is cleared so that the freshly set lock is not demanded on the
                        // way back.
                        LApplication.saveBoolean("show_lock", false);
                        LApplication.saveInt("lock_type", lockType);
                        LApplication.saveBoolean("hide_path", hidePathCheckBox.isChecked());
                        LApplication.saveString("pass_code", passCode);
                        LApplication.saveString("backup_pin_code", pin);
                        // Set before finish so that the pause that follows does not request the
                        // lock.
                        exitIntentionally = true;
                        inputMethodManager.hideSoftInputFromWindow(newPinInput.getWindowToken(), 0);
                        dialog.dismiss();
                        finish();
                        return;
                    } else {
                        messageRes = R.string.message_pin_dont_match;
                    }
                } else {
                    messageRes = R.string.message_pin_cant_be_empty;
                }
                // Both the empty-field and mismatch cases end here with their toast, and the
                // dialog stays open.
                StyledToast.error(ActivitySetLock.this, getString(messageRes), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Only PIN (2) and password (3) types are validated. Error 0 passes the first field's text on
     * to the dialog. For example, "abc"/"abc" as a password gives error 2, which clears both
     * fields and shows the minimum-length toast.
     */
    private void submitCredentials() {
        String first = firstInput.getText().toString();
        String repeat = repeatInput.getText().toString();
        // 1: empty, 2: too short, 3: not matching
        int error = 0;
        if (3 == lockType || 2 == lockType) {
            if (first.equals("") || repeat.equals("")) {
                error = 1;
            } else if (first.length() < 4 || repeat.length() < 4) {
                // The 4-character minimum applies to each field on its own.
                error = 2;
            } else if (!first.equals(repeat)) {
                error = 3;
            }
        }
        if (error != 0) {
            // Any error clears both fields, so the user retypes the code in full.
            firstInput.setText("");
            repeatInput.setText("");
            if (3 == lockType) {
                if (error == 1) {
                    StyledToast.error(this, getString(R.string.message_password_cant_be_empty), Toast.LENGTH_SHORT).show();
                    return;
                } else if (error == 2) {
                    StyledToast.error(this, getString(R.string.message_password_min_length), Toast.LENGTH_SHORT).show();
                    return;
                } else if (error == 3) {
                    StyledToast.error(this, getString(R.string.message_password_dont_match), Toast.LENGTH_SHORT).show();
                    return;
                }
            } else if (2 == lockType) {
                if (error == 1) {
                    StyledToast.error(this, getString(R.string.message_pin_cant_be_empty), Toast.LENGTH_SHORT).show();
                    return;
                } else if (error == 2) {
                    StyledToast.error(this, getString(R.string.message_pin_min_length), Toast.LENGTH_SHORT).show();
                    return;
                } else if (error == 3) {
                    StyledToast.error(this, getString(R.string.message_pin_dont_match), Toast.LENGTH_SHORT).show();
                    return;
                }
            }
        }
        showConfirmDialog(first);
    }

    /**
     * Returns a pattern lock to its first-drawing step and hides the reset link and error. It has
     * no effect for PIN or password types.
     */
    private void switchToNewPattern() {
        if (1 == lockType) {
            titleText.setText(getString(R.string.message_new_pattern));
            creatingPattern = true;
            resetPatternText.setVisibility(View.GONE);
            errorText.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        exitIntentionally = true;
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        // The mode is kept for later choices of dialog style and pattern view variant.
        themeMode = LApplication.applyTheme(this);
        super.onCreate(bundle);
        setContentView(R.layout.activity_set_lock);
        WindowStyle.applyHideUiFlag(this);
        LApplication.setupToolbar(this, true);
        getSupportActionBar().setTitle(getString(R.string.title_set_lock));
        lockType = getIntent().getIntExtra("lock_type", 1);
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        titleText = (TextView) findViewById(R.id.tv_lock_title);
        resetPatternText = (TextView) findViewById(R.id.tv_reset_pattern);
        errorText = (TextView) findViewById(R.id.tv_error_message);
        saveButton = (Button) findViewById(R.id.btn_save_lock);
        saveButton.setBackgroundColor(AppTheme.themes.get(LApplication.getThemeId()).lightColor);
        hidePathCheckBox = (CheckBox) findViewById(R.id.cb_hide_path);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitCredentials();
            }
        });
        resetPatternText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switchToNewPattern();
            }
        });
        // Sets up one of the three input modes. The pattern mode hides Save, because a matching
        // second drawing opens the dialog directly.
        if (lockType != 1) {
            if (lockType != 2) {
                if (lockType == 3) {
                    titleText.setText(getString(R.string.message_new_password));
                    firstInput = (EditText) findViewById(R.id.et_password);
                    repeatInput = (EditText) findViewById(R.id.et_password_repeat);
                    firstInput.setVisibility(View.VISIBLE);
                    repeatInput.setVisibility(View.VISIBLE);
                }
            } else {
                titleText.setText(getString(R.string.message_new_pin));
                firstInput = (EditText) findViewById(R.id.et_pin);
                repeatInput = (EditText) findViewById(R.id.et_pin_repeat);
                firstInput.setVisibility(View.VISIBLE);
                repeatInput.setVisibility(View.VISIBLE);
            }
        } else {
            titleText.setText(getString(R.string.message_new_pattern));
            saveButton.setVisibility(View.GONE);
            creatingPattern = true;
            // Mode 2 picks the dark pattern view, and any other mode picks the light one.
            patternView = (MaterialLockView) findViewById(2 == themeMode ? R.id.pattern_dark : R.id.pattern_light);
            patternView.setVisibility(View.VISIBLE);
            hidePathCheckBox.setVisibility(View.VISIBLE);
            patternView.setOnPatternListener(new PatternInputListener());
            patternView.setTactileFeedbackEnabled(false);
        }
        WindowStyle.applyTaskDescription(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() != android.R.id.home) {
            // Items other than home return false without reaching the superclass.
            return false;
        }
        exitIntentionally = true;
        finish();
        return false;
    }

    @Override
    protected void onPause() {
        if (firstInput != null) {
            // The keyboard is hidden before pausing, using the field's window token.
            inputMethodManager.hideSoftInputFromWindow(firstInput.getWindowToken(), 0);
        }
        // A pause that is not deliberate, such as switching apps, requests the lock and finishes,
        // discarding partial input.
        if (!exitIntentionally) {
            LApplication.saveBoolean("show_lock", true);
            finish();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        logger = new Placeholder(TAG);
        if (firstInput != null) {
            // SHOW_FORCED opens the keyboard for the PIN and password modes.
            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
    }

    class PatternInputListener extends MaterialLockView.OnPatternListener {
        PatternInputListener() {
        }

        @Override
        public void onPatternStart() {
            // A new drawing clears any error left from the last attempt.
            errorText.setVisibility(View.GONE);
            super.onPatternStart();
        }

        @Override
        public void onPatternCellAdded(List<MaterialLockView.Cell> list, String pattern) {
            super.onPatternCellAdded(list, pattern);
        }

        @Override
        public void onPatternCleared() {
            super.onPatternCleared();
        }

        /**
         * A first drawing is accepted when its string has at least 3 characters. A second drawing
         * opens the dialog only when it equals the first exactly.
         */
        @Override
        public void onPatternDetected(List<MaterialLockView.Cell> list, String pattern) {
            super.onPatternDetected(list, pattern);
            // The Correct display is set first and is switched to Wrong on any failure below.
            patternView.setDisplayMode(MaterialLockView.DisplayMode.Correct);
            if (creatingPattern) {
                if (pattern.length() >= 3) {
                    titleText.setText(getString(R.string.message_repeat_pattern));
                    creatingPattern = false;
                    firstPattern = pattern;
                    resetPatternText.setVisibility(View.VISIBLE);
                } else {
                    patternView.setDisplayMode(MaterialLockView.DisplayMode.Wrong);
                    errorText.setVisibility(View.VISIBLE);
                    errorText.setText(getString(R.string.pattern_length_not_enough));
                }
            } else if (pattern.equals(firstPattern)) {
                showConfirmDialog(firstPattern);
            } else {
                patternView.setDisplayMode(MaterialLockView.DisplayMode.Wrong);
                errorText.setVisibility(View.VISIBLE);
                errorText.setText(getString(R.string.pattern_not_matched));
            }
            // After 500 ms the drawing is cleared, so the Correct or Wrong coloring stays visible
            // briefly after every attempt.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    patternView.clearPattern();
                }
            }, 500);
        }
    }
}
