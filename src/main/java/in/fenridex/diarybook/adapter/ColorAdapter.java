/*
 * Shows each entry of an array of color resource ids as a swatch row, in both the closed spinner
 * and its drop-down, because getDropDownView hands off to getView. The caller marks one row
 * through setSelectedPosition, and getView shows the check mark on that row alone. Padding is
 * picked per row so that the first and last rows get the wider edge padding on their outer side
 * and the narrower gap padding between rows.
 */
package in.fenridex.diarybook.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.skydot.privatenotepad.withlock.R;

import in.fenridex.diarybook.ui.addentry.richedittext.ColorResolver;
import in.fenridex.diarybook.util.LApplication;

public class ColorAdapter extends ArrayAdapter<Integer> {
    private final LayoutInflater inflater;
    private final int edgePadding, gapPadding, selectedPadding;
    /**
     * -1 matches no position, so no row shows the mark until setSelectedPosition is called.
     */
    private int selectedPosition = -1;
    private Integer[] colors;

    public ColorAdapter(Context context, Integer[] colors) {
        super(context, R.layout.spinner_color_bg, colors);
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.colors = colors;

        // Converts dp to px with rounding: at density 2.0, edge is (int) 12.5 = 12 px, gap is 6 px
        // and selected is 4 px.
        float scale = getContext().getResources().getDisplayMetrics().density;
        edgePadding = (int) ((6 * scale) + 0.5f);
        gapPadding = (int) ((3 * scale) + 0.5f);
        selectedPadding = (int) ((2 * scale) + 0.5f);
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(R.layout.spinner_color_bg, parent, false);
        }

        // colors holds resource ids rather than ARGB values, so each one is resolved here for its
        // row.
        view.findViewById(R.id.view).setBackgroundColor(getContext().getResources().
                getColor(colors[position]));
        View border = view.findViewById(R.id.view_border);
        ImageView iv = view.findViewById(R.id.iv_selected);

        // Visibility is set in both branches because a recycled convertView may still carry
        // another row's state.
        if (position == selectedPosition) {
            iv.setVisibility(View.VISIBLE);
        } else {
            iv.setVisibility(View.GONE);
        }

        // default tint of the selection mark
        iv.setColorFilter(ColorResolver.resolveColor(R.color.gray));

        // With a single color, position 0 is also the last one but takes only this branch, so it
        // gets gap padding at the bottom.
        if (position == 0) {
            view.setPadding(edgePadding, edgePadding, edgePadding, gapPadding);

            iv.setPadding(selectedPadding, gapPadding, selectedPadding, 0);
        } else if ((colors.length - 1) == position) {
            view.setPadding(edgePadding, gapPadding, edgePadding, edgePadding);

            iv.setPadding(selectedPadding, 0, selectedPadding, gapPadding);

            // Only the last row switches to a white tint, and only when getLightDark returns 2.
            if (2 == LApplication.getLightDark()) {
                iv.setColorFilter(ColorResolver.resolveColor(R.color.white));
            }
        } else {
            view.setPadding(edgePadding, gapPadding, edgePadding, gapPadding);

            iv.setPadding(selectedPadding, 0, selectedPadding, 0);
        }

        return view;
    }
}
