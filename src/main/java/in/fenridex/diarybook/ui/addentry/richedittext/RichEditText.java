/*
 * Rich text editor view that adds and removes character spans (bold, italic, strikethrough,
 * enlarged size, text color and background color), chosen by a ColorResolver style code, and keeps
 * bounded undo and redo stacks of span-carrying snapshots. It can also draw ruled lines under each
 * text line. The view watches its own text: beforeTextChanged records an undo snapshot unless the
 * edit comes within 200 ms of the last one, and afterTextChanged marks user edits and stamps the
 * time. setFormat, removeFormat, undo and redo end by calling setText, and they coordinate with
 * the watcher through the formatChanged, formatApplied and restoringState flags.
 * onSelectionChanged reports the spans under the selection to the FormatListener, which also hears
 * when a history stack gains an entry or becomes empty.
 */
package in.fenridex.diarybook.ui.addentry.richedittext;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;

import com.skydot.privatenotepad.withlock.R;

import in.fenridex.diarybook.util.LApplication;

import java.text.BreakIterator;
import java.util.ArrayList;

/**
 * setCallback must be called before any history change, because pushUndo, pushRedo, popUndo,
 * popRedo and beforeTextChanged call the listener without a null check; only onSelectionChanged
 * allows a missing listener.
 */
public class RichEditText extends AppCompatEditText implements TextWatcher, ActionMode.Callback {
    private static final String TAG = RichEditText.class.getSimpleName();
    private final float smallScale = 0.7f;
    /**
     * Factor used for the enlarged font span; onSelectionChanged compares size spans against it
     * exactly to report index 1.
     */
    private final float largeScale = 1.25f;
    /**
     * Set by afterTextChanged for every text change not flagged by suppressNextChange; nothing in
     * this class resets it.
     */
    public boolean userEdited;
    /**
     * One-shot flag: the next afterTextChanged clears it instead of setting userEdited, so a
     * caller can mark a programmatic change.
     */
    public boolean suppressNextChange;
    private FormatListener listener;
    private ArrayList<HistoryEntry> undoStack;
    private ArrayList<HistoryEntry> redoStack;
    /**
     * Copy of the text taken by getHtmlText before conversion.
     */
    private SpannableStringBuilder snapshot;
    private boolean selectionChanged;
    /**
     * Mirror of the current selection kept by onSelectionChanged; the formatting and history
     * methods read these fields rather than the view.
     */
    private int selectionStart;
    private int selectionEnd;
    /**
     * Set after a format is added or removed, so the next beforeTextChanged bypasses the 200 ms
     * merge window and clears the redo stack.
     */
    private boolean formatChanged;
    /**
     * True while undo or redo replaces the text: beforeTextChanged records nothing, and the next
     * onSelectionChanged clears it without reporting formats.
     */
    private boolean restoringState;
    /**
     * Set by setFormat, which pushes its own undo entry, so the beforeTextChanged fired by its
     * setText does not push a second one.
     */
    private boolean formatApplied;
    /**
     * Time of the last text change; beforeTextChanged merges edits arriving within 200 ms of it
     * into the previous undo entry.
     */
    private long lastChangeTime = SystemClock.elapsedRealtime();
    private int lineGap;
    private Paint linePaint;
    private boolean showLines;
    /**
     * Reused by onDraw for line bounds so drawing allocates no Rect.
     */
    private Rect bounds;

    public RichEditText(Context context) {
        super(context);
        undoStack = new ArrayList<>();
        redoStack = new ArrayList<>();
    }

    /**
     * Only this constructor reads the show_lines preference (default true), builds the line paint
     * and registers the view as its own TextWatcher; with the other two, showLines stays false and
     * beforeTextChanged and afterTextChanged are not registered.
     */
    public RichEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        undoStack = new ArrayList<>();
        redoStack = new ArrayList<>();

        showLines = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("show_lines", true);

        bounds = new Rect();
        linePaint = new Paint();
        linePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        // A getLightDark value of 1 picks grey_dark; any other value picks grey_dark_night.
        if (1 == LApplication.getLightDark())
            linePaint.setColor(ContextCompat.getColor(context, R.color.grey_dark));
        else
            linePaint.setColor(ContextCompat.getColor(context, R.color.grey_dark_night));
        addTextChangedListener(this);
    }

    public RichEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        undoStack = new ArrayList<>();
        redoStack = new ArrayList<>();
    }

    /**
     * Removes and returns the top entry; it throws on an empty stack, so undo and redo check the
     * size before popping.
     */
    private HistoryEntry popState(ArrayList<HistoryEntry> stack) {
        HistoryEntry entry = stack.get(stack.size() - 1);
        stack.remove(stack.size() - 1);
        return entry;
    }

    /**
     * selectionEnd is copied first because setText can move the cursor, which makes
     * onSelectionChanged overwrite the field.
     */
    private void restoreText(Spannable text) {
        int selection = selectionEnd;
        setText(text);
        setSelection(selection);
    }

    /**
     * Notifies the listener with true after each push onto the undo stack.
     */
    private void pushUndo(HistoryEntry entry) {
        pushState(undoStack, entry);
        listener.onHistoryPushed(true);
    }

    /**
     * Drops the oldest entry once the stack holds more than 10, so the size tops out at 11: at 11
     * entries the first is removed before the new one is appended.
     */
    private void pushState(ArrayList<HistoryEntry> stack, HistoryEntry entry) {
        int limit = 10;
        if (stack.size() > limit) {
            stack.remove(0);
        }

        stack.add(stack.size(), entry);
    }

    private void pushRedo(HistoryEntry entry) {
        pushState(redoStack, entry);
        listener.onHistoryPushed(false);
    }

    /**
     * Notifies the listener once this pop leaves the undo stack empty.
     */
    private HistoryEntry popUndo() {
        HistoryEntry entry = popState(undoStack);

        if (undoStack.size() == 0) {
            listener.onHistoryEmptied(true);
        }

        return entry;
    }

    private HistoryEntry popRedo() {
        HistoryEntry entry = popState(redoStack);

        if (redoStack.size() == 0) {
            listener.onHistoryEmptied(false);
        }

        return entry;
    }

    /**
     * Returns the first word boundary after the cursor, or BreakIterator.DONE (-1) when the cursor
     * is at the end; the whole text is scanned again on every call.
     */
    private int getWordEnd() {
        BreakIterator wordIterator = BreakIterator.getWordInstance();
        wordIterator.setText(getText().toString());

        return wordIterator.following(selectionStart);
    }

    /**
     * Returns a boundary at or before the cursor, moved one more character back when it is greater
     * than 1. With "hello world" and the cursor at 8, offset 7 is not a boundary, preceding(7)
     * gives 6, and the decrement returns 5, the space before "world". When offset selectionStart-1
     * is itself a boundary, the cursor position is used before the decrement.
     */
    private int getWordStart() {
        if (selectionStart == 0) {
            return 0;
        }

        BreakIterator wordIterator = BreakIterator.getWordInstance();
        wordIterator.setText(getText().toString());

        int wordStart;
        if (wordIterator.isBoundary(selectionStart - 1)) {
            wordStart = selectionStart;
        } else {
            wordStart = wordIterator.preceding(selectionStart - 1);
        }

        if (wordStart > 1) {
            wordStart--;
        }

        return wordStart;
    }

    /**
     * Pops the latest snapshot, saves the current text and cursor on the redo stack, then restores
     * the snapshot; restoringState keeps the resulting text change out of the undo stack and skips
     * one format report.
     */
    public void undo() {
        if (undoStack.size() == 0) {
            return;
        }

        restoringState = true;

        HistoryEntry entry = popUndo();
        pushRedo(new HistoryEntry(selectionEnd, new SpannableStringBuilder(getText())));

        selectionEnd = entry.getSelectionEnd();
        restoreText(entry.getSnapshot());
    }

    /**
     * Strips the span type chosen by the resolver's style code (200 bold, 201 italic, 203 strike,
     * 204 size, 206 text color, 207 background) from the selection, and re-adds the parts of each
     * span that lie outside it.
     */
    public void removeFormat(ColorResolver format) {
        try {
            // Any exception is swallowed, so a failure part way leaves the spans changed so far in
            // place and skips the setText refresh.
            Spannable text = getText();
            Object[] spans = getText().getSpans(selectionStart, selectionEnd, Object.class);

            // With a selected range every matching span is trimmed; with a bare cursor only the first one around the current word
            for (Object span : spans) {
                if (span instanceof StyleSpan) {
                    StyleSpan ss = (StyleSpan) span;

                    if (200 == format.getStyle() && Typeface.BOLD == ss.getStyle()) {
                        int start = text.getSpanStart(span);
                        int end = text.getSpanEnd(span);
                        text.removeSpan(span);

                        // Range case: a bold span 2..10 under selection 4..7 is removed and
                        // rebuilt as 2..4 and 7..10; a span 5..6 inside the selection is widened
                        // to 4..7, both pieces come out empty, and it is dropped.
                        if (selectionEnd != selectionStart) {
                            if (start > selectionStart) {
                                start = selectionStart;
                            }

                            if (end < selectionEnd) {
                                end = selectionEnd;
                            }

                            if (start != selectionStart) {
                                text.setSpan(new StyleSpan(Typeface.BOLD), start, selectionStart, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                            }

                            if (end != selectionEnd) {
                                text.setSpan(new StyleSpan(Typeface.BOLD), selectionEnd, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                            }
                        } else {
                            // Cursor case: the current word, from getWordStart to getWordEnd,
                            // loses the style; parts of the span before or after it are kept, and
                            // a DONE word end keeps nothing on the right.
                            int wordStart = getWordStart();
                            if (start < wordStart) {
                                text.setSpan(new StyleSpan(Typeface.BOLD), start, wordStart, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                            }

                            int wordEnd = getWordEnd();
                            if (-1 != wordEnd && wordEnd < end) {
                                text.setSpan(new StyleSpan(Typeface.BOLD), wordEnd, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                            }

                            break;
                        }
                    } else if (201 == format.getStyle() && Typeface.ITALIC == ss.getStyle()) {
                        int start = text.getSpanStart(span);
                        int end = text.getSpanEnd(span);
                        text.removeSpan(span);

                        if (selectionEnd != selectionStart) {

                            if (start > selectionStart) {
                                start = selectionStart;
                            }

                            if (end < selectionEnd) {
                                end = selectionEnd;
                            }

                            if (start != selectionStart) {
                                text.setSpan(new StyleSpan(Typeface.ITALIC), start, selectionStart, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                            }

                            if (end != selectionEnd) {
                                text.setSpan(new StyleSpan(Typeface.ITALIC), selectionEnd, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                            }
                        } else {
                            int wordStart = getWordStart();
                            if (start < wordStart) {
                                text.setSpan(new StyleSpan(Typeface.ITALIC), start, wordStart, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                            }

                            int wordEnd = getWordEnd();
                            if (-1 != wordEnd && wordEnd < end) {
                                text.setSpan(new StyleSpan(Typeface.ITALIC), wordEnd, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                            }

                            break;
                        }
                    }
                } else if (203 == format.getStyle() && span instanceof StrikethroughSpan) {
                    int start = text.getSpanStart(span);
                    int end = text.getSpanEnd(span);
                    text.removeSpan(span);

                    if (selectionEnd != selectionStart) {

                        if (start > selectionStart) {
                            start = selectionStart;
                        }

                        if (end < selectionEnd) {
                            end = selectionEnd;
                        }

                        if (start != selectionStart) {
                            text.setSpan(new StrikethroughSpan(), start, selectionStart, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                        }

                        if (end != selectionEnd) {
                            text.setSpan(new StrikethroughSpan(), selectionEnd, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                        }
                    } else {
                        int wordStart = getWordStart();
                        if (start < wordStart) {
                            text.setSpan(new StrikethroughSpan(), start, wordStart, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                        }

                        int wordEnd = getWordEnd();
                        if (-1 != wordEnd && wordEnd < end) {
                            text.setSpan(new StrikethroughSpan(), wordEnd, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                        }

                        break;
                    }
                } else if (204 == format.getStyle() && span instanceof RelativeSizeSpan) {
                    int start = text.getSpanStart(span);
                    int end = text.getSpanEnd(span);

                    // The factor is read before removal so the kept pieces keep the original size.
                    float scale = ((RelativeSizeSpan) span).getSizeChange();
                    text.removeSpan(span);

                    if (selectionEnd != selectionStart) {

                        if (start > selectionStart) {
                            start = selectionStart;
                        }

                        if (end < selectionEnd) {
                            end = selectionEnd;
                        }

                        if (start != selectionStart) {
                            text.setSpan(new RelativeSizeSpan(scale), start, selectionStart, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                        }

                        if (end != selectionEnd) {
                            text.setSpan(new RelativeSizeSpan(scale), selectionEnd, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                        }
                    } else {
                        int wordStart = getWordStart();
                        if (start < wordStart) {
                            text.setSpan(new RelativeSizeSpan(scale), start, wordStart, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                        }

                        int wordEnd = getWordEnd();
                        if (-1 != wordEnd && wordEnd < end) {
                            text.setSpan(new RelativeSizeSpan(scale), wordEnd, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                        }

                        break;
                    }
                } else if (206 == format.getStyle() && span instanceof ForegroundColorSpan) {
                    int start = text.getSpanStart(span);
                    int end = text.getSpanEnd(span);

                    ForegroundColorSpan fcs = (ForegroundColorSpan) span;

                    text.removeSpan(span);

                    if (selectionEnd != selectionStart) {

                        if (start > selectionStart) {
                            start = selectionStart;
                        }

                        if (end < selectionEnd) {
                            end = selectionEnd;
                        }

                        if (start != selectionStart) {
                            // The removed span object is reused for the left piece, while the
                            // right piece needs a new span because one span object can cover only
                            // one range in a Spannable.
                            text.setSpan(fcs, start, selectionStart, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                        }

                        if (end != selectionEnd) {
                            text.setSpan(new ForegroundColorSpan(fcs.getForegroundColor()), selectionEnd, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                        }
                    } else {
                        int wordStart = getWordStart();
                        if (start < wordStart) {
                            text.setSpan(fcs, start, wordStart, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                        }

                        int wordEnd = getWordEnd();
                        if (-1 != wordEnd && wordEnd < end) {
                            text.setSpan(new ForegroundColorSpan(fcs.getForegroundColor()), wordEnd, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                        }

                        break;
                    }
                } else if (207 == format.getStyle() && span instanceof BackgroundColorSpan) {
                    int start = text.getSpanStart(span);
                    int end = text.getSpanEnd(span);

                    BackgroundColorSpan bcs = (BackgroundColorSpan) span;

                    text.removeSpan(span);

                    if (selectionEnd != selectionStart) {

                        if (start > selectionStart) {
                            start = selectionStart;
                        }

                        if (end < selectionEnd) {
                            end = selectionEnd;
                        }

                        if (start != selectionStart) {
                            text.setSpan(bcs, start, selectionStart, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                        }

                        if (end != selectionEnd) {
                            text.setSpan(new BackgroundColorSpan(bcs.getBackgroundColor()), selectionEnd, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                        }
                    } else {
                        int wordStart = getWordStart();
                        if (start < wordStart) {
                            text.setSpan(bcs, start, wordStart, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                        }

                        int wordEnd = getWordEnd();
                        if (-1 != wordEnd && wordEnd < end) {
                            text.setSpan(new BackgroundColorSpan(bcs.getBackgroundColor()), wordEnd, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                        }

                        break;
                    }
                }
            }

            // formatChanged makes the beforeTextChanged fired by setText skip the 200 ms window
            // and clear the redo stack; the selection is saved first because setText can reset it.
            formatChanged = true;
            int start = selectionStart;
            int end = selectionEnd;
            setText(text);
            setSelection(start, end);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {
        if (suppressNextChange) {
            suppressNextChange = false;
        } else {
            userEdited = true;
        }

        // Stamps the time that beforeTextChanged uses for its 200 ms merge window.
        lastChangeTime = SystemClock.elapsedRealtime();
    }

    /**
     * Mirror of undo: the current text goes onto the undo stack, and restoringState keeps
     * beforeTextChanged from clearing the redo stack while the popped snapshot is restored.
     */
    public void redo() {
        if (redoStack.size() == 0) {
            return;
        }

        restoringState = true;

        HistoryEntry entry = popRedo();
        pushUndo(new HistoryEntry(selectionEnd, new SpannableStringBuilder(getText())));

        selectionEnd = entry.getSelectionEnd();
        restoreText(entry.getSnapshot());
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Edits within 200 ms of the last change are merged: typing a, b and c 100 ms apart
        // records only the snapshot taken before a. A pending format change overrides the window.
        long elapsed = (SystemClock.elapsedRealtime() - lastChangeTime);
        if (elapsed < 200 && !formatChanged) {
            return;
        }

        if (!restoringState && !formatApplied) {
            // The snapshot is the text before this edit, with the cursor at start + count, the end
            // of the range being replaced; a new edit also discards the redo history.
            pushUndo(new HistoryEntry(start + count, new SpannableStringBuilder(s)));

            redoStack.clear();
            listener.onHistoryEmptied(false);
        }

        // A format change clears redo even when formatApplied suppressed the push.
        if (formatChanged) {
            redoStack.clear();
            listener.onHistoryEmptied(false);
        }

        // Both flags last for a single text change.
        formatChanged = false;
        formatApplied = false;

    }

    /**
     * Converts a copy of the current text, also kept in snapshot, through HtmlConverter.
     */
    public String getHtmlText() {
        snapshot = new SpannableStringBuilder(getText());

        return HtmlConverter.toHtml(snapshot);
    }

    /**
     * Plain characters only, with no spans.
     */
    public String getStringText() {
        return super.getText().toString();
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // Returning false leaves item clicks to the default handling.
        return false;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Returning true lets the action mode start.
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        Log.d(TAG, "onDestroyActionMode: ");
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!showLines) {
            super.onDraw(canvas);
            return;
        }

        int height = getLineHeight();
        // Draws at least enough rules to fill the view height, and more when the text has more
        // lines; a 500-pixel view with 50-pixel lines gets 10 rules even when empty.
        int count = getHeight() / height;
        if (getLineCount() > count)
            count = getLineCount();
        Rect r = bounds;
        // Fills r with the first line's bounds, whose left and right edges set the rule width, and
        // returns that line's baseline.
        int baseline = getLineBounds(0, r);
        for (int i = 0; i < count; i++) {
            try {
                RelativeSizeSpan[] relativeSizeSpans = getText().getSpans(getLayout().getLineStart(i), getLayout().getLineEnd(i), RelativeSizeSpan.class);
                // A line holding a size span shifts this rule and every later one: with height 50,
                // scale 1.25 and lineGap 10, the baseline grows by (int) of 2.5, so by 2 pixels;
                // on the first line it just moves down 4. Only the first span found is used. Any
                // failure in the lookup is caught, and the rule is then drawn without the shift.
                if (0 < relativeSizeSpans.length) {
                    float scale = relativeSizeSpans[0].getSizeChange();
                    if (0 < i)
                        baseline = (int) (baseline + (scale * height - height - lineGap));
                    else
                        baseline += 4;
                }
            } catch (Exception e) {
                // ignore this
            }
            // Rules sit 4 pixels below each baseline and are drawn before super.onDraw, so the
            // text paints over them.
            canvas.drawLine(r.left, baseline + 4, r.right, baseline + 4, linePaint);
            baseline += height;
        }

        super.onDraw(canvas);
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        Log.d(TAG, "onPrepareActionMode: ");
        return true;
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        selectionChanged = true;
        selectionStart = selStart;
        selectionEnd = selEnd;

        // The first selection change after undo or redo only updates the fields and sends no
        // format report.
        if (restoringState) {
            restoringState = false;
            return;
        }

        // getSpans returns the spans that overlap the selection, or that touch the cursor when
        // nothing is selected, so each format type found is reported once; a later span of the
        // same type replaces the earlier entry in the map, which is keyed by toolbar view id.
        Object[] spans = getText().getSpans(selectionStart, selectionEnd, Object.class);
        SparseArray<ColorResolver> formatSpans = new SparseArray<>();

        for (Object span : spans) {
            if (span instanceof StyleSpan) {
                StyleSpan ss = (StyleSpan) span;

                if (Typeface.BOLD == ss.getStyle()) {
                    formatSpans.put(R.id.iv_bold, new ColorResolver(200, 0, R.id.iv_bold));
                } else if (Typeface.ITALIC == ss.getStyle()) {
                    formatSpans.put(R.id.iv_italic, new ColorResolver(201, 0, R.id.iv_italic));
                }
            } else if (span instanceof StrikethroughSpan) {
                formatSpans.put(R.id.iv_strike, new ColorResolver(203, 0, R.id.iv_strike));
            } else if (span instanceof RelativeSizeSpan) {
                RelativeSizeSpan rss = (RelativeSizeSpan) span;
                // Size reports 1 only for a factor of exactly 1.25 and 0 for any other; the color
                // entries carry the span's color value in the second argument.
                formatSpans.put(R.id.iv_font_size, largeScale == rss.getSizeChange() ? new ColorResolver(204, 1, R.id.iv_font_size) : new ColorResolver(204, 0, R.id.iv_font_size));
            } else if (span instanceof ForegroundColorSpan) {
                ForegroundColorSpan fcs = (ForegroundColorSpan) span;
                formatSpans.put(R.id.iv_font_color, new ColorResolver(206, fcs.getForegroundColor(), R.id.iv_font_color));
            } else if (span instanceof BackgroundColorSpan) {
                BackgroundColorSpan bcs = (BackgroundColorSpan) span;
                formatSpans.put(R.id.iv_bg_color, new ColorResolver(207, bcs.getBackgroundColor(), R.id.iv_bg_color));
            }
        }

        if (listener != null) {
            listener.onFormatChanged(true, formatSpans);
        }
    }

    @Override
    public void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        // reset the line spacing and apply it again so the layout is refreshed
        float add = getLineSpacingExtra();
        float mult = getLineSpacingMultiplier();
        // The current values are read first, so the configured spacing survives the reset.
        setLineSpacing(0, 1);
        setLineSpacing(add, mult);
    }

    public void setCallback(FormatListener flistener) {
        listener = flistener;
    }

    /**
     * Adds the span for the resolver's style code to the selection, or to the word around the
     * cursor when nothing is selected, after pushing an undo snapshot of the unformatted text.
     */
    public void setFormat(ColorResolver format) {
        try {
            Spannable text = getText();
            // The copy is taken before any span is added, so undo restores the unformatted text.
            SpannableStringBuilder previousText = new SpannableStringBuilder(getText());

            // Do not add the formatting text in history if current text is not there
            // Here ColorResolver contains style to be applied to text
            int style = format.getStyle();

            if (0 != getText().toString().length())
                pushUndo(new HistoryEntry(selectionEnd, previousText));

            CharacterStyle cs = null;
            // An unknown style code leaves cs null.
            switch (style) {
                case 200:
                    cs = new StyleSpan(Typeface.BOLD);
                    break;
                case 201:
                    cs = new StyleSpan(Typeface.ITALIC);
                    break;
                case 203:
                    cs = new StrikethroughSpan();
                    break;
                case 204:
                    cs = new RelativeSizeSpan(largeScale);
                    break;
                case 206:
                    // The resolver's index selects a color resource from fontColors (bgColors for
                    // the background); an index outside the array throws, and the catch abandons
                    // the whole call.
                    cs = new ForegroundColorSpan(getResources().getColor(ColorResolver.fontColors[format.getIndex()]));
                    break;
                case 207:
                    cs = new BackgroundColorSpan(getResources().getColor(ColorResolver.bgColors[format.getIndex()]));
                    break;
            }

            int start, end;

            if (selectionStart == selectionEnd) {
                // At offset 0 the span covers the first word: following(0) gives its end, or DONE
                // on empty text, which becomes an empty span at 0.
                if (selectionStart == 0) {
                    start = 0;

                    BreakIterator wordIterator = BreakIterator.getWordInstance();
                    wordIterator.setText(getText().toString());

                    end = wordIterator.following(selectionStart);
                    if (end < 0) {
                        end = 0;
                    }

                    text.setSpan(cs, selectionStart, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                } else {
                    BreakIterator wordIterator = BreakIterator.getWordInstance();
                    wordIterator.setText(getText().toString());

                    int wordStart;
                    // Unlike getWordStart, a boundary just before the cursor is used as the start:
                    // with "hello world" and the cursor at 6, offset 5 is a boundary and
                    // following(6) is 11, so the span 5..11 includes the space.
                    if (wordIterator.isBoundary(selectionStart - 1)) {
                        wordStart = selectionStart - 1;
                    } else {
                        wordStart = wordIterator.preceding(selectionStart - 1);
                    }

                    int wordEnd = wordIterator.following(selectionStart);

                    start = wordStart;
                    // At the end of the text following returns DONE, so the boundary after the
                    // previous character is used: the cursor at 11 in "hello world" gives
                    // preceding(10) = 6 and following(10) = 11, covering "world".
                    if (-1 == wordEnd) {
                        end = wordIterator.following(selectionStart - 1);
                    } else {
                        end = wordEnd;
                    }

                    // INCLUSIVE_INCLUSIVE makes text typed at either edge of the word take the
                    // format.
                    text.setSpan(cs, start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                }
            } else {
                start = selectionStart;
                end = selectionEnd;
                // INCLUSIVE_EXCLUSIVE extends the span to text inserted at its start but not at
                // its end.
                text.setSpan(cs, start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            }

            formatChanged = true;
            // formatApplied stops the beforeTextChanged fired by setText from pushing a second
            // undo entry; formatChanged makes it clear the redo stack.
            formatApplied = true;

            start = selectionStart;
            end = selectionEnd;

            setText(text);
            // A background color collapses the selection to its end; other formats keep the range
            // selected.
            if (207 == format.getStyle()) {
                setSelection(end);
            } else {
                setSelection(start, end);
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Pixels subtracted from the baseline shift that onDraw applies to lines holding a size span.
     */
    public void setLineGap(int gap) {
        lineGap = gap;
    }

    /**
     * isUndo is true for the undo stack and false for redo; onFormatChanged receives a map from
     * toolbar view id to the format found under the selection, and this class always passes true
     * for withFormat.
     */
    public interface FormatListener {
        void onFormatChanged(boolean withFormat, SparseArray<ColorResolver> formats);

        void onHistoryPushed(boolean isUndo);

        void onHistoryEmptied(boolean isUndo);
    }

}
