/*
 * Backs a spinner whose items are color resource ids. Each row, in both the closed spinner and its
 * dropdown, is inflated from the same layout and filled with the resolved color. A check icon
 * appears on the row whose index was last passed to setSelectedIndex. The first and last rows get
 * extra outer padding so the list has even margins at its top and bottom.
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

public class ColorSpinnerAdapter extends ArrayAdapter<Integer> {

    private final LayoutInflater inflater;
    private Integer[] colors;
    /**
     * -1 matches no position, so no check is shown until setSelectedIndex is called.
     */
    private int selectedIndex = -1;
    private final int edgePadding;
    private final int verticalPadding;
    private final int iconPadding;

    public ColorSpinnerAdapter(Context context, Integer[] colors) {
        super(context, R.layout.spinner_colors, colors);

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.colors = colors;
        float dp = getContext().getResources().getDisplayMetrics().density;
        // Converts dp to pixels, rounding to the nearest value: at density 1.5, 6dp gives 9.5 cast
        // to 9 px, 3dp gives 5 px and 2dp gives 3.5 cast to 3 px.
        edgePadding = (int) (6 * dp + 0.5f);
        verticalPadding = (int) (3 * dp + 0.5f);
        iconPadding = (int) (2 * dp + 0.5f);
    }

    public void setSelectedIndex(int i) {
        selectedIndex = i;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.spinner_colors, parent, false);
        }
        final View color = convertView.findViewById(R.id.view);
        // Each array entry is a color resource id, so it goes through getColor rather than being
        // used as an ARGB value.
        color.setBackgroundColor(getContext().getResources().getColor(colors[position]));

        ImageView selected = convertView.findViewById(R.id.iv_selected);
        if (position == selectedIndex) {
            selected.setVisibility(View.VISIBLE);
        } else {
            selected.setVisibility(View.GONE);
        }

        // Reset to white on every bind because a recycled row may still carry the gray filter set
        // for the last item.
        selected.setColorFilter(ColorResolver.resolveColor(R.color.white));

        //first and last items get extra outer padding
        if (0 == position) {
            convertView.setPadding(edgePadding, edgePadding, edgePadding, verticalPadding);
            selected.setPadding(iconPadding, verticalPadding, iconPadding, 0);
        } else if (colors.length - 1 == position) {
            convertView.setPadding(edgePadding, verticalPadding, edgePadding, edgePadding);
            selected.setPadding(iconPadding, 0, iconPadding, verticalPadding);
            // When the light/dark setting is 2, the last row's check is tinted gray instead of
            // white.
            if (2 == LApplication.getLightDark()) {
                selected.setColorFilter(ColorResolver.resolveColor(R.color.gray));
            }
        } else {
            convertView.setPadding(edgePadding, verticalPadding, edgePadding, verticalPadding);
            selected.setPadding(iconPadding, 0, iconPadding, 0);
        }

        return convertView;
    }
}
