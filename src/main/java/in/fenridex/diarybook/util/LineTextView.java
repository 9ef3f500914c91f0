package in.fenridex.diarybook.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.skydot.privatenotepad.withlock.R;

/**
 * Rules a line under each text line and shifts the spacing for RelativeSizeSpan. show_lines is
 * read once in the constructor, so a change only affects views created afterwards.
 */
public class LineTextView extends AppCompatTextView {
	
	private Rect bounds;
	private Paint paint;
	private int lineGap;
	private final boolean showLines;
    private Spannable text;

	public LineTextView(Context context, AttributeSet attrs) {
		super(context, attrs);

		bounds = new Rect();
	        paint = new Paint();
	        paint.setStyle(Paint.Style.FILL_AND_STROKE);

			// The colour comes from the theme cached by applyTheme, which must have run before
			// inflation.
			paint.setColor(1 == LApplication.getLightDark() ? ContextCompat.getColor(context, R.color.grey_dark) : ContextCompat.getColor(context, R.color.grey_dark_night));
			SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(context);
			showLines = defaultPreferences.getBoolean("show_lines", true);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (!showLines) {
			super.onDraw(canvas);
			return;
		}
		// get the height of a line of text in pixels 
		int height = getLineHeight();
	  
		// get the number of lines of text in the 
		// View. 
		int count = getHeight() / height; 
	  
		// If the end-of-text is below the screen, 
		// extend the number of lines so we can see 
		// where the end-of-text is 
		if (getLineCount() > count) 
			count = getLineCount(); 
	  
		// get the baseline (bottom of the first line 
		// of text). 
		int baseline = getLineBounds(0, bounds); 
	  
		// Print one line horizontal line for each 
		// line of text in the TextView 
		for (int i = 0; i < count; i++) {
	        // An exception here is swallowed and the line keeps plain spacing. Causes include text
	        // still null when set through another overload, no layout yet, or i past the last text
	        // line.
	        try {
                // Only the first size span on a line counts.
                RelativeSizeSpan[] sizeSpans = text.getSpans(getLayout().getLineStart(i), getLayout().getLineEnd(i), RelativeSizeSpan.class);

                if (sizeSpans.length > 0) {
                    float multiplier = sizeSpans[0].getSizeChange();

                    if (i > 0) {
                        baseline += multiplier * height - height - lineGap;
                    } else {
                        baseline += 4;
                    }
                }
            } catch (Exception e) { }
	

	  
			canvas.drawLine(bounds.left, baseline + 4, bounds.right, baseline + 4, paint);
	  
			// move to the next line 
			baseline += height; 
		} 
		// Finally draw the TextView  
		super.onDraw(canvas);
	}
	
	/**
	 * Subtracted once for every resized line after the first. The default is 0.
	 */
	public void setLineGap(int lineGap) {
		this.lineGap = lineGap;
	}

	/**
	 * Span-aware spacing only works when text is set through this overload.
	 */
	public void setText(Spannable text) {
		super.setText(text);
		this.text = text;

	}
}
