/*
 * Shows one circular swatch per entry of AppTheme.themes and marks the entry whose position equals
 * the chosen theme index. The constructor reads the light/dark mode and the chosen index from
 * preferences. getView builds a fresh pressed/unpressed background for the row on every call: the
 * entry's light or dark color is layered over a background circle chosen by the mode. setThemeId
 * only moves the marker.
 */
package in.fenridex.diarybook.adapter;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.skydot.privatenotepad.withlock.R;

import in.fenridex.diarybook.util.AppTheme;
import in.fenridex.diarybook.util.LApplication;

public class ColorAdapter2 extends BaseAdapter {

    private static final String TAG = ColorAdapter2.class.getSimpleName();

    /**
     * Read once in the constructor, so a later mode change needs a new adapter. The value 1
     * selects the light background circle in getView, and any other value selects the dark one.
     */
    private final int themeMode;
    /**
     * Position in AppTheme.themes that shows the selected marker; it defaults to 9 when no
     * preference is stored. setThemeId does not redraw anything itself, so rows pick up the new
     * value only when getView next runs.
     */
    private int themeId;
    private Context context;

    public ColorAdapter2(Context context) {
        this.context = context;
        this.themeMode = LApplication.getPrefInt("light_dark", 1);
        this.themeId = LApplication.getPrefInt("theme_id", 9);
    }

    public void setThemeId(int themeId) {
        this.themeId = themeId;
    }

    @Override
    public int getCount() {
        return AppTheme.themes.size();
    }

    @Override
    public Object getItem(int position) {
        // Rows are identified only by position, so no item object or id is supplied.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;

        StateListDrawable stateListDrawable = new StateListDrawable();

        // mutate() gives these drawables their own state, so the setColor calls below recolor only
        // this row and not every user of the shape_circle resources.
        GradientDrawable circle = (GradientDrawable) LApplication.getDrawableRes(R.drawable.shape_circle).mutate();
        GradientDrawable pressedCircle = (GradientDrawable)
                LApplication.getDrawableRes(R.drawable.shape_circle_pressed).mutate();

        // Set the circle colors
        circle.setColor(AppTheme.themes.get(position).lightColor);
        pressedCircle.setColor(AppTheme.themes.get(position).darkColor);

        LayerDrawable layers;
        LayerDrawable pressedLayers;

        if (1 == themeMode) {
            layers = new LayerDrawable(new GradientDrawable[]{(GradientDrawable) LApplication.getDrawableRes(R.drawable.shape_circle_background), circle});
            pressedLayers = new LayerDrawable(new GradientDrawable[]{(GradientDrawable) LApplication.getDrawableRes(R.drawable.shape_circle_background), pressedCircle});
        } else {
            layers = new LayerDrawable(new GradientDrawable[]{(GradientDrawable) LApplication.getDrawableRes(R.drawable.shape_cirlce_background_dark), circle});
            pressedLayers = new LayerDrawable(new GradientDrawable[]{(GradientDrawable) LApplication.getDrawableRes(R.drawable.shape_cirlce_background_dark), pressedCircle});
        }

        // StateListDrawable uses the first entry whose states match, and the empty state set
        // matches everything, so the pressed entry must be added first or it would never show.
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, pressedLayers);
        stateListDrawable.addState(new int[]{}, layers);

        // Recycled views are reused as they are, so the marker visibility and background below are
        // set on every call to overwrite the previous position's look.
        if (v == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            v = inflater.inflate(R.layout.item_color, parent, false);
        }

        v.findViewById(R.id.color_selected).setVisibility(themeId == position ? View.VISIBLE : View.INVISIBLE);

        v.setBackground(stateListDrawable);

        return v;
    }
}
