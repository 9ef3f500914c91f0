package in.fenridex.diarybook.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;

import com.skydot.privatenotepad.withlock.R;

/**
 * Rules evenly spaced lines under the text with no span adjustment. show_lines is read once in the
 * constructor.
 */
public class LinedEditText extends AppCompatEditText {
	
	private Rect bounds;
	private Paint paint;
	private final boolean showLines;
	private final Context context;

	public LinedEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	this.context = context;

		bounds = new Rect();
		paint = new Paint();
		paint.setStyle(Paint.Style.FILL_AND_STROKE);

		// The colour uses the light/dark mode cached by LApplication.applyTheme at construction
		// time.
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
		Rect r = bounds;
		Paint p = paint;
		// count covers at least the view's height, so an empty editor is still fully ruled.
		int baseline = getLineBounds(0, r); 
	  
		// Print one line horizontal line for each 
		// line of text in the EditText 
		for (int i = 0; i < count; i++) { 
	  
			// Each rule sits 4 px below the baseline, to match LineTextView.
			canvas.drawLine(r.left, baseline + 4, r.right, baseline + 4, p);
	  
			// move to the next line 
			baseline += getLineHeight(); 
		} 
		// Finally draw the EditText  
		super.onDraw(canvas); 
	} 
}
