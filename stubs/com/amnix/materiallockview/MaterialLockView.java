// Stand-in for MaterialLockView (com.amnix:material-lock-view, not served), the 3x3 pattern-lock view of the lock
// screens: the user draws a pattern with the finger (down, move, up), each cell crossed joins it once (a cell jumped
// over on a straight line joins too, as in Android's LockPatternView), and the listener is told of the start, each
// cell, the finished pattern and a cleared one. The pattern String holds one digit per drawn cell, in drawing order:
// row * 3 + column + 1 (top-left 1 ... bottom-right 9), so a stored pattern and a redrawn one compare equal.
package com.amnix.materiallockview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MaterialLockView extends View {
    private static final float HIT_FACTOR = 0.6f;
    private static final int WRONG_COLOR = 0xFFF44336;
    private static final int DOT_COLOR = 0xFF9E9E9E;

    public enum DisplayMode {
        Correct,
        Wrong
    }

    /** One of the nine cells, by row and column (0..2). */
    public static class Cell {
        private static final Cell[][] CELLS = new Cell[3][3];

        static {
            for (int row = 0; row < 3; row++) {
                for (int column = 0; column < 3; column++) {
                    CELLS[row][column] = new Cell(row, column);
                }
            }
        }

        private final int row;
        private final int column;

        private Cell(int row, int column) {
            this.row = row;
            this.column = column;
        }

        public static Cell of(int row, int column) {
            return CELLS[row][column];
        }

        public int getRow() {
            return row;
        }

        public int getColumn() {
            return column;
        }

        @Override
        public String toString() {
            return "(row=" + row + ",clmn=" + column + ")";
        }
    }

    /** Told what the user draws; override the callbacks wanted. */
    public static abstract class OnPatternListener {

        public void onPatternStart() {
        }

        public void onPatternCleared() {
        }

        public void onPatternCellAdded(List<Cell> pattern, String SimplePattern) {
        }

        public void onPatternDetected(List<Cell> pattern, String SimplePattern) {
        }
    }

    private final ArrayList<Cell> pattern = new ArrayList<>(9);
    private final boolean[][] patternDrawLookup = new boolean[3][3];
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int correctColor;

    private OnPatternListener onPatternListener;
    private DisplayMode displayMode = DisplayMode.Correct;
    private boolean inStealthMode;
    private boolean tactileFeedbackEnabled = true;
    private boolean patternInProgress;
    private float lastX = -1;
    private float lastY = -1;

    public MaterialLockView(Context context) {
        this(context, null);
    }

    public MaterialLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.colorAccent, value, true)
                && value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            correctColor = value.data;
        } else {
            correctColor = 0xFF009688;
        }
        dotPaint.setStyle(Paint.Style.FILL);
        dotPaint.setColor(DOT_COLOR);
        pathPaint.setStyle(Paint.Style.STROKE);
        pathPaint.setStrokeCap(Paint.Cap.ROUND);
        pathPaint.setStrokeJoin(Paint.Join.ROUND);
        ringPaint.setStyle(Paint.Style.STROKE);
    }

    public void setOnPatternListener(OnPatternListener onPatternListener) {
        this.onPatternListener = onPatternListener;
    }

    public void setTactileFeedbackEnabled(boolean tactileFeedbackEnabled) {
        this.tactileFeedbackEnabled = tactileFeedbackEnabled;
    }

    public void setInStealthMode(boolean inStealthMode) {
        this.inStealthMode = inStealthMode;
        invalidate();
    }

    public void setDisplayMode(DisplayMode displayMode) {
        this.displayMode = displayMode;
        invalidate();
    }

    public void clearPattern() {
        resetPattern();
    }

    private void resetPattern() {
        pattern.clear();
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                patternDrawLookup[row][column] = false;
            }
        }
        displayMode = DisplayMode.Correct;
        invalidate();
    }

    private static String patternToString(List<Cell> cells) {
        StringBuilder builder = new StringBuilder(cells.size());
        for (Cell cell : cells) {
            builder.append(cell.getRow() * 3 + cell.getColumn() + 1);
        }
        return builder.toString();
    }

    private void notifyPatternStarted() {
        if (onPatternListener != null) {
            onPatternListener.onPatternStart();
        }
    }

    private void notifyCellAdded() {
        if (onPatternListener != null) {
            onPatternListener.onPatternCellAdded(new ArrayList<>(pattern), patternToString(pattern));
        }
    }

    private void notifyPatternDetected() {
        if (onPatternListener != null) {
            onPatternListener.onPatternDetected(new ArrayList<>(pattern), patternToString(pattern));
        }
    }

    private void notifyPatternCleared() {
        if (onPatternListener != null) {
            onPatternListener.onPatternCleared();
        }
    }

    private float squareWidth() {
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / 3f;
    }

    private float squareHeight() {
        return (getHeight() - getPaddingTop() - getPaddingBottom()) / 3f;
    }

    private float centerXForColumn(int column) {
        return getPaddingLeft() + column * squareWidth() + squareWidth() / 2f;
    }

    private float centerYForRow(int row) {
        return getPaddingTop() + row * squareHeight() + squareHeight() / 2f;
    }

    private static int hitIndex(float position, float start, float square) {
        float hitSize = square * HIT_FACTOR;
        float offset = start + (square - hitSize) / 2f;
        for (int i = 0; i < 3; i++) {
            float hitStart = offset + square * i;
            if (position >= hitStart && position <= hitStart + hitSize) {
                return i;
            }
        }
        return -1;
    }

    private Cell checkForNewHit(float x, float y) {
        int row = hitIndex(y, getPaddingTop(), squareHeight());
        int column = hitIndex(x, getPaddingLeft(), squareWidth());
        if (row < 0 || column < 0 || patternDrawLookup[row][column]) {
            return null;
        }
        return Cell.of(row, column);
    }

    private void addCellToPattern(Cell cell) {
        patternDrawLookup[cell.getRow()][cell.getColumn()] = true;
        pattern.add(cell);
        if (tactileFeedbackEnabled) {
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY,
                    HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING);
        }
        notifyCellAdded();
    }

    /** Adds the cell under (x, y) if it is new, after the cell jumped over on a straight line, if any. */
    private Cell detectAndAddHit(float x, float y) {
        Cell cell = checkForNewHit(x, y);
        if (cell == null) {
            return null;
        }
        if (!patternInProgress) {
            patternInProgress = true;
            displayMode = DisplayMode.Correct;
            notifyPatternStarted();
        }
        if (!pattern.isEmpty()) {
            Cell last = pattern.get(pattern.size() - 1);
            int dRow = cell.getRow() - last.getRow();
            int dColumn = cell.getColumn() - last.getColumn();
            int gapRow = last.getRow();
            int gapColumn = last.getColumn();
            if (Math.abs(dRow) == 2 && Math.abs(dColumn) != 1) {
                gapRow = last.getRow() + (dRow > 0 ? 1 : -1);
            }
            if (Math.abs(dColumn) == 2 && Math.abs(dRow) != 1) {
                gapColumn = last.getColumn() + (dColumn > 0 ? 1 : -1);
            }
            if (!patternDrawLookup[gapRow][gapColumn]) {
                addCellToPattern(Cell.of(gapRow, gapColumn));
            }
        }
        addCellToPattern(cell);
        return cell;
    }

    /** Follows the finger from the last point to (x, y), so every cell passed over is hit. */
    private void trackTo(float x, float y) {
        float step = Math.max(1f, Math.min(squareWidth(), squareHeight()) / 10f);
        float dx = x - lastX;
        float dy = y - lastY;
        int steps = (int) Math.ceil(Math.max(Math.abs(dx), Math.abs(dy)) / step);
        for (int i = 1; i <= steps; i++) {
            detectAndAddHit(lastX + dx * i / steps, lastY + dy * i / steps);
        }
        detectAndAddHit(x, y);
        lastX = x;
        lastY = y;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                boolean wasInProgress = patternInProgress;
                resetPattern();
                patternInProgress = false;
                lastX = event.getX();
                lastY = event.getY();
                if (detectAndAddHit(lastX, lastY) == null && wasInProgress) {
                    notifyPatternCleared();
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                for (int i = 0; i < event.getHistorySize(); i++) {
                    trackTo(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                trackTo(event.getX(), event.getY());
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                trackTo(event.getX(), event.getY());
                if (!pattern.isEmpty()) {
                    patternInProgress = false;
                    notifyPatternDetected();
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (patternInProgress) {
                    patternInProgress = false;
                    resetPattern();
                    notifyPatternCleared();
                }
                return true;
            default:
                return false;
        }
    }

    private static int resolveMeasured(int measureSpec, int desired) {
        return MeasureSpec.getMode(measureSpec) == MeasureSpec.UNSPECIFIED ? desired : MeasureSpec.getSize(measureSpec);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int desired = (int) (3 * 80 * getResources().getDisplayMetrics().density);
        int width = resolveMeasured(widthMeasureSpec, desired);
        int height = resolveMeasured(heightMeasureSpec, desired);
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY
                || MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            int side = Math.min(width, height);
            if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY) {
                width = side;
            }
            if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
                height = side;
            }
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float square = Math.min(squareWidth(), squareHeight());
        if (square <= 0) {
            return;
        }
        boolean drawPath = !inStealthMode || displayMode == DisplayMode.Wrong;
        int pathColor = displayMode == DisplayMode.Wrong ? WRONG_COLOR : correctColor;
        float dotRadius = square * 0.08f;

        if (drawPath && !pattern.isEmpty()) {
            pathPaint.setColor(pathColor);
            pathPaint.setAlpha(128);
            pathPaint.setStrokeWidth(dotRadius);
            Cell previous = null;
            for (Cell cell : pattern) {
                if (previous != null) {
                    canvas.drawLine(centerXForColumn(previous.getColumn()), centerYForRow(previous.getRow()),
                            centerXForColumn(cell.getColumn()), centerYForRow(cell.getRow()), pathPaint);
                }
                previous = cell;
            }
            if (patternInProgress && previous != null) {
                canvas.drawLine(centerXForColumn(previous.getColumn()), centerYForRow(previous.getRow()),
                        lastX, lastY, pathPaint);
            }
        }

        ringPaint.setColor(pathColor);
        ringPaint.setStrokeWidth(dotRadius / 3f);
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                float cx = centerXForColumn(column);
                float cy = centerYForRow(row);
                if (drawPath && patternDrawLookup[row][column]) {
                    dotPaint.setColor(pathColor);
                    canvas.drawCircle(cx, cy, dotRadius * 1.5f, dotPaint);
                    canvas.drawCircle(cx, cy, square * HIT_FACTOR / 2f, ringPaint);
                } else {
                    dotPaint.setColor(DOT_COLOR);
                    canvas.drawCircle(cx, cy, dotRadius, dotPaint);
                }
            }
        }
    }
}
