/*
 * Builds the app's modal dialogs for picking a theme, picking a mood, adding a tag and filtering
 * by tags. Each reads the "light_dark" preference, where 1 selects the light dialog style and any
 * other value the dark one. Choices are reported through the small listener interfaces at the
 * bottom. The mood, add-tag and filter dialogs share the static currentDialog and return early
 * while it is showing. The theme dialog tracks its pick in the static selectedColorIndex. Typed
 * tags must pass isValidTag before they are reported, and saveTag adds them to LApplication's tag
 * history.
 */
package in.fenridex.diarybook.util;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.skydot.privatenotepad.withlock.R;

import in.fenridex.diarybook.activity.ThemedActivity;
import in.fenridex.diarybook.adapter.ColorAdapter2;
import in.fenridex.diarybook.adapter.MoodAdapter;
import in.fenridex.diarybook.adapter.TagAdapter;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import styled.toast.util.StyledToast;

public class DialogHelper {

    /**
     * Opens a grid of theme colours. Apply stores the chosen position under both "theme_id" and
     * "prev_theme_id", and recreates the activity only if the choice changed. The context must be
     * a ThemedActivity, or the cast on Apply fails.
     */
    public static void showThemeDialog(final Context context) {
        final int prev_theme_id = LApplication.getPrefInt("theme_id", 9);
        int light_dark = LApplication.getPrefInt("light_dark", 1);

        // Reset on each open, because a cancelled dialog leaves the last clicked position behind
        // in this static field.
        selectedColorIndex = prev_theme_id;

        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.dialog_theme_selection, null);

        final GridView gridView = view.findViewById(R.id.color_palette);
        gridView.setAdapter(new ColorAdapter2(context));

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ImageView ivView = view.findViewById(R.id.color_selected);

                // getChildAt counts only on-screen children, so the old adapter position is offset
                // by the first visible one. For example, old pick 9 with first visible 4 gives
                // child 5. A null child means the old pick is scrolled off, so there is no mark to
                // hide.
                View child = gridView.getChildAt(selectedColorIndex - gridView.getFirstVisiblePosition());
                if (child != null)
                    (child.findViewById(R.id.color_selected)).setVisibility(View.INVISIBLE);
                ivView.setVisibility(View.VISIBLE);
                selectedColorIndex = position;
                ((ColorAdapter2) gridView.getAdapter()).setThemeId(position);
            }
        });

        AlertDialog.Builder dialogBuilder;
        // The light dialog style is used only when the preference is exactly 1.
        if (1 == light_dark)
            dialogBuilder = new AlertDialog.Builder(context, R.style.AlertDialogLight);
        else
            dialogBuilder = new AlertDialog.Builder(context, R.style.AlertDialogDark);

        // The grid itself, not the inflated root view, becomes the dialog content.
        dialogBuilder.setView(gridView);

        dialogBuilder.setTitle(context.getString(R.string.alert_title_select_theme));
        dialogBuilder.setPositiveButton(context.getString(R.string.button_apply), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                LApplication.saveInt("theme_id", selectedColorIndex);
                LApplication.saveInt("prev_theme_id", selectedColorIndex);
                // Comparing against the value read at open avoids a needless recreate when Apply
                // is pressed on the current theme.
                if (prev_theme_id != selectedColorIndex) {
                    ((ThemedActivity) context).recreateForTheme();
                }
            }
        });

        // Cancel closes without saving anything.
        dialogBuilder.setNegativeButton(context.getString(R.string.button_cancel), null);

        dialogBuilder.show();
    }

    /**
     * Adapter position of the theme picked in the open theme dialog, shared by the grid click
     * listener and the Apply button.
     */
    private static int selectedColorIndex;

    /**
     * Copies the stored tag history into an array in the set's iteration order. It then attaches
     * the array as the autocomplete source, using the light or dark dropdown row layout.
     */
    private static void populateTagSuggestions(Context context, AutoCompleteTextView autoCompTV, int light_dark) {
        Set<String> tags = LApplication.getTagHistory();

        final String[] autoCompleteTags = new String[tags.size()];

        int i = 0;
        for (String tag : tags) {
            autoCompleteTags[i] = tag;
            i++;
        }
        ArrayAdapter<String> adapter;

        if (1 == light_dark)
            adapter = new ArrayAdapter<String>(context, R.layout.layout_autocomplete_dropdown, autoCompleteTags);
        else
            adapter = new ArrayAdapter<String>(context, R.layout.layout_autocomplete_dropdown_dark, autoCompleteTags);

        autoCompTV.setAdapter(adapter);
    }

    /**
     * The last mood, add-tag or filter dialog created. While it is showing, those three methods
     * return immediately, so they never stack.
     */
    private static AlertDialog currentDialog;

    /**
     * Shows a five-column mood grid with the given mood preselected. Done reports the chosen
     * mood's code, and Remove mood appears only when a non-empty mood was passed in. Back presses
     * and outside taps cannot close it.
     */
    public static void showMoodDialog(final Context context, final MoodListener moodListener, final String mood) {
        if (currentDialog != null) {
            if (currentDialog.isShowing())
                return;
        }

        int light_dark = LApplication.getPrefInt("light_dark", 1);

        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.dialog_moods, null);

        RecyclerView rv = view.findViewById(R.id.rv_moods);
        rv.setLayoutManager(new GridLayoutManager(context, 5));

        final MoodAdapter adapter = new MoodAdapter(context, mood);
        rv.setAdapter(adapter);

        final Handler handler = new Handler();
        // The Handler uses the current thread's looper and runs this 200 ms later, so the
        // preselection happens after the dialog is shown below.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                adapter.selectMood(mood);
            }
        }, 200L);

        AlertDialog.Builder dialogBuilder;
        if (1 == light_dark)
            dialogBuilder = new AlertDialog.Builder(context, R.style.AlertDialogLight);
        else
            dialogBuilder = new AlertDialog.Builder(context, R.style.AlertDialogDark);

        dialogBuilder.setView(view);
        dialogBuilder.setCancelable(false);
        dialogBuilder.setTitle(context.getString(R.string.alert_title_select_mood));
        // Empty here; the real Done action is attached after show().
        dialogBuilder.setPositiveButton(context.getString(R.string.done), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

            }
        });

        if (DiaryUtils.isNotEmpty(mood)) {
            dialogBuilder.setNeutralButton(context.getString(R.string.remove_mood), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    moodListener.onMoodRemoved();
                }
            });
        }

        dialogBuilder.setNegativeButton(context.getString(R.string.button_cancel), null);

        currentDialog = dialogBuilder.create();

        currentDialog.show();
        // Replacing the button's click listener after show() bypasses the automatic dismiss that
        // AlertDialog applies to builder buttons. This keeps the dialog open when no mood is
        // picked. getButton returns the button only once the dialog is shown, which is why this
        // comes after show().
        currentDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = adapter.getSelectedPosition();

                // -1 means no mood is selected. Otherwise the grid position is mapped to its
                // smiley code through SmileyRegistry.
                if (-1 == index) {
                    StyledToast.error(context, context.getString(R.string.error_select_mood), Toast.LENGTH_SHORT).show();
                } else {
                    moodListener.onMoodSelected(SmileyRegistry.getSmileyCode(index));
                    currentDialog.dismiss();
                }
            }
        });
    }

    /**
     * Shows a tag entry field with history suggestions and a done icon. A valid trimmed tag is
     * reported to the listener, then the dialog closes, the keyboard is toggled and the tag is
     * saved to history.
     */
    public static void showAddTagDialog(final Context context, final TagAddListener tagAddListener) {
        if (currentDialog != null) {
            if (currentDialog.isShowing())
                return;
        }

        final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        int light_dark = LApplication.getPrefInt("light_dark", 1);
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.dialog_add_tag, null);

        final AutoCompleteTextView autoCompTV = view.findViewById(R.id.et_tag);
        ImageView doneIV = view.findViewById(R.id.iv_done);

        populateTagSuggestions(context, autoCompTV, light_dark);

        AlertDialog.Builder dialogBuilder;
        if (1 == light_dark) {
            dialogBuilder = new AlertDialog.Builder(context, R.style.AlertDialogLight);

            doneIV.setImageResource(R.drawable.ic_done_black_24dp);
        }
        else {
            dialogBuilder = new AlertDialog.Builder(context, R.style.AlertDialogDark);

            doneIV.setImageResource(R.drawable.ic_done_white_24dp);
        }

        dialogBuilder.setView(view);

        autoCompTV.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Fires on a hardware Enter key or on the keyboard's Done action; other actions do
                // nothing here.
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    String tag = autoCompTV.getText().toString().trim();
                    if (isValidTag(tag)) {
                        tagAddListener.onTagSelected(tag);
                        currentDialog.dismiss();
                        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                        // saveTag skips one-character tags, so those reach the listener but are
                        // not remembered.
                        saveTag(tag);
                    }
                }

                // Returning false leaves the event unconsumed, so the editor's default handling
                // still runs.
                return false;
            }
        });

        // Same path as the keyboard action above, triggered by tapping the icon.
        doneIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String tag = autoCompTV.getText().toString().trim();
                if (isValidTag(tag)) {
                    tagAddListener.onTagSelected(tag);
                    currentDialog.dismiss();
                    imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                    saveTag(tag);
                }
            }
        });

        currentDialog = dialogBuilder.create();
        // Set before show() so the keyboard opens together with the dialog.
        currentDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        currentDialog.show();
    }

    /**
     * Lets the user move tags between a selected row and an addable row, with a search box that
     * filters the addable ones. selectedTags is changed in place, so moves remain in the caller's
     * set even when Cancel is pressed. Apply reports that same set.
     */
    public static void showTagFilterDialog(final Context context, final TagFilterListener tagFilterListener, final Set<String> selectedTags, Set<String> allTags) {
        if (currentDialog != null) {
            if (currentDialog.isShowing())
                return;
        }

        final Set<String> unselectedTags = new HashSet<>();

        final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        int light_dark = LApplication.getPrefInt("light_dark", 1);
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.dialog_tag_filter, null);

        final TextView tvTitle = view.findViewById(R.id.tv_title);
        final EditText etSearch = view.findViewById(R.id.et_tag_search);
        final RecyclerView rvFilter = view.findViewById(R.id.rv_tags_filter);
        final RecyclerView rvAdd = view.findViewById(R.id.rv_tags_search);

        FlexboxLayoutManager flexboxLayoutManager = new FlexboxLayoutManager(context);
        flexboxLayoutManager.setFlexDirection(FlexDirection.ROW);
        rvFilter.setLayoutManager(flexboxLayoutManager);

        flexboxLayoutManager = new FlexboxLayoutManager(context);
        flexboxLayoutManager.setFlexDirection(FlexDirection.ROW);
        rvAdd.setLayoutManager(flexboxLayoutManager);

        // The first adapter shows the selected tags and the second shows addable ones in add mode.
        // Their listeners are attached further down, once both adapters exist.
        final TagAdapter selectedTagsAdapter = new TagAdapter(context, null, true, null);
        final TagAdapter unSelectedTagsAdapter = new TagAdapter(context, null, false, null);

        selectedTagsAdapter.setTags(selectedTags);

        // Collects tags in allTags but not in selectedTags. For example, all {a, b, c} with
        // selected {b} gives {a, c}.
        for (String tag : allTags) {
            if (!selectedTags.contains(tag))
                unselectedTags.add(tag);
        }

        // uTags is the live pool of addable tags that both listeners and the search box edit and
        // filter.
        final Set<String> uTags = new HashSet<>(unselectedTags);

        unSelectedTagsAdapter.setTags(uTags);
        unSelectedTagsAdapter.setAddMode(true);

        // set the adapters after a short delay
        final Handler handler = new Handler();
        // Adapters are attached 200 ms later on the current thread's looper, after the dialog
        // below has been shown.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                rvFilter.setAdapter(selectedTagsAdapter);
                rvAdd.setAdapter(unSelectedTagsAdapter);
            }
        }, 200L);

        // The search box is shown only while at least one tag is still unselected.
        if (selectedTags.size() < allTags.size() && allTags.size() != 0) {
            etSearch.setVisibility(View.VISIBLE);
            etSearch.requestFocus();
        } else {
            etSearch.setVisibility(View.GONE);
        }

        // When both sets are empty there is nothing to filter by, so the title says no tags were
        // found.
        if (allTags.size() == 0 && selectedTags.size() == 0)
            tvTitle.setText(LApplication.getAppContext().getString(R.string.no_tags_found));
        else
            tvTitle.setText(LApplication.getAppContext().getString(R.string.add_tags_to_filter));

        TagAdapter.TagListener addTagsListener, removeTagsListener;

        // Handles a tap on a selected tag: it returns to the pool, the search box reappears, and
        // the addable row is refreshed with the pool filtered by the current search text.
        removeTagsListener = new TagAdapter.TagListener() {
            @Override
            public void onTagRemoved(String tag) {
                selectedTags.remove(tag);
                uTags.add(tag);
                etSearch.setVisibility(View.VISIBLE);

                String searchKey = etSearch.getText().toString();
                Set<String> matchingTags;

                if (searchKey.isEmpty()) {
                    matchingTags = uTags;
                } else {
                    matchingTags = new HashSet<>();
                    for (String key : uTags) {
                        // Case-insensitive substring match. For example, search "Wo" keeps "work"
                        // and "Homework" but drops "home".
                        if (key.toLowerCase().contains(searchKey.toLowerCase()))
                            matchingTags.add(key);
                    }
                }

                unSelectedTagsAdapter.setTags(matchingTags);
            }

            @Override
            public void onTagsEmpty() {
            }
        };

        // Called when an addable tag is tapped, although the interface method is named
        // onTagRemoved. The tag joins selectedTags, the selected row is refreshed, and the tag
        // leaves the pool.
        addTagsListener = new TagAdapter.TagListener() {
            @Override
            public void onTagRemoved(String tag) {
                selectedTags.add(tag);
                selectedTagsAdapter.setTags(selectedTags);

                uTags.remove(tag);

                // Once every tag is selected there is nothing left to search, so the box is
                // hidden.
                if (selectedTags.size() >= allTags.size()) {
                    etSearch.setVisibility(View.GONE);
                }
            }

            @Override
            public void onTagsEmpty() {
            }
        };

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Set<String> matchingTags;
                // With no search text, the adapter receives uTags itself rather than a filtered
                // copy.
                if (s.toString().isEmpty()) {
                    matchingTags = uTags;
                } else {
                    matchingTags = new HashSet<>();
                    for (String key : uTags) {
                        if (key.toLowerCase().contains(s.toString().toLowerCase()))
                            matchingTags.add(key);
                    }
                }

                unSelectedTagsAdapter.setTags(matchingTags);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        selectedTagsAdapter.setListener(removeTagsListener);
        unSelectedTagsAdapter.setListener(addTagsListener);

        AlertDialog.Builder dialogBuilder;
        if (1 == light_dark) {
            dialogBuilder = new AlertDialog.Builder(context, R.style.AlertDialogLight);
        } else {
            dialogBuilder = new AlertDialog.Builder(context, R.style.AlertDialogDark);
        }

        String btnText;
        // Apply exists only when there are tags; the negative button then reads Cancel, and
        // otherwise Close.
        if (!allTags.isEmpty()) {
            dialogBuilder.setPositiveButton(context.getString(R.string.apply), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    tagFilterListener.onFilterApplied(selectedTags);
                }
            });
            btnText = context.getString(R.string.btn_cancel);
        } else {
            btnText = context.getString(R.string.close);
        }

        dialogBuilder.setNegativeButton(btnText, null);
        // Remove filter is offered only if tags were selected when the dialog opened, and it
        // reports an empty set.
        if (!selectedTags.isEmpty()) {
            dialogBuilder.setNeutralButton(context.getString(R.string.remove_filter), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    tagFilterListener.onFilterApplied(new HashSet<String>());
                }
            });
        }

        dialogBuilder.setView(view);
        // Not cancelable, so only the buttons close the dialog.
        dialogBuilder.setCancelable(false);
        currentDialog = dialogBuilder.create();

        // show the keyboard while there are tags left to add
        if (selectedTags.size() < allTags.size() && allTags.size() != 0) {
            currentDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }

        currentDialog.show();
    }

    /**
     * Stores the tag in history only if it is longer than one character, wrapping it in a
     * one-element set for saveTagHistory.
     */
    private static void saveTag(String tag) {
        if (tag.length() > 1) {
            Set<String> tags = new HashSet<>();
            tags.add(tag);

            LApplication.saveTagHistory(tags);
        }
    }

    /**
     * Rejects empty tags and any tag containing one of the listed punctuation characters, for
     * example "a.b" or "x-y"; letters, digits and spaces are allowed. The error text goes out
     * through ToastHelper as a long error toast. The pattern is compiled again on every call.
     */
    private static boolean isValidTag(String tag) { // true if valid, otherwise shows a message
        final Pattern specialCharsPattern = Pattern.compile("[$&+,:;=\\\\?@#|/'<>.^*()%!-]");
        int messageID;

        if (!DiaryUtils.isNotEmpty(tag))
            messageID = R.string.tag_cant_be_empty;
        else if (specialCharsPattern.matcher(tag).find())
            messageID = R.string.tag_special_chars;
        else
            return true;

        ToastHelper.showToastResource(messageID);

        return false;
    }

    /**
     * Callbacks from the mood dialog: removal comes from the Remove mood button, and selection
     * carries the chosen smiley code.
     */
    public interface MoodListener {
        void onMoodRemoved();

        void onMoodSelected(String mood);
    }

    /**
     * Receives a trimmed tag that has passed isValidTag.
     */
    public interface TagAddListener {
        void onTagSelected(String tag);
    }

    /**
     * Receives the chosen tag set on Apply, or an empty set on Remove filter.
     */
    public interface TagFilterListener {
        void onFilterApplied(Set<String> tags);
    }
}
