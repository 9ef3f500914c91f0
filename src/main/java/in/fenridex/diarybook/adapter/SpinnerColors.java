/*
 * A spinner that also reports picking the item already selected. The stock setSelection skips the
 * listener when the position does not change, so in that case both overloads call onItemSelected
 * themselves. Any other position goes through super alone.
 */
package in.fenridex.diarybook.adapter;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSpinner;

public class SpinnerColors extends AppCompatSpinner {
    public SpinnerColors(Context context) {
        super(context);
    }

    public SpinnerColors(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SpinnerColors(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setSelection(int position) {
        // super runs first, so getSelectedView and getSelectedItemId already describe the
        // unchanged item when the listener is called.
        if (position == getSelectedItemPosition() && getOnItemSelectedListener() != null) {
            super.setSelection(position);
            getOnItemSelectedListener().onItemSelected(this, getSelectedView(), position, getSelectedItemId());
        } else {
            super.setSelection(position);
        }
    }

    @Override
    public void setSelection(int position, boolean animate) {
        // Same rule as the one-argument overload, with animate passed through to super.
        if (position == getSelectedItemPosition() && getOnItemSelectedListener() != null) {
            super.setSelection(position, animate);
            getOnItemSelectedListener().onItemSelected(this, getSelectedView(), position, getSelectedItemId());
        } else {
            super.setSelection(position, animate);
        }
    }
}
