package in.fenridex.diarybook.ui.addentry.richedittext;

import androidx.core.content.ContextCompat;

import com.skydot.privatenotepad.withlock.R;

import in.fenridex.diarybook.adapter.FontStyle;
import in.fenridex.diarybook.util.LApplication;

// A format of the rich-text editor: style code (200 bold, 201 italic, 203 strike, 204 size,
// 206 font colour, 207 background colour), a colour index (or a colour value read back from a span)
// and the toolbar view it belongs to. Also holds the editor's colour and font lists.
public class ColorResolver {

    // The last entry of each colour list is the "none" entry: no colour span is applied for it
    public static Integer[] fontColors = {
            R.color.font_color_red,
            R.color.font_color_pink,
            R.color.font_color_purple,
            R.color.font_color_indigo,
            R.color.font_color_blue,
            R.color.font_color_teal,
            R.color.font_color_green,
            R.color.font_color_orange,
            R.color.font_color_brown,
            R.color.font_color_gray,
            R.color.font_color_none
    };

    public static Integer[] bgColors = {
            R.color.bg_color_yellow,
            R.color.bg_color_green,
            R.color.bg_color_cyan,
            R.color.bg_color_blue,
            R.color.bg_color_pink,
            R.color.bg_color_orange,
            R.color.bg_color_purple,
            R.color.bg_color_gray,
            R.color.bg_color_none
    };

    // System font families only: no font files ship with the app
    public static FontStyle[] fontStyles = {
            new FontStyle("sans-serif", false, 0),
            new FontStyle("serif", false, 0),
            new FontStyle("monospace", false, 0),
            new FontStyle("sans-serif-light", false, 0),
            new FontStyle("sans-serif-condensed", false, 0),
            new FontStyle("sans-serif-medium", false, 0),
            new FontStyle("sans-serif-thin", false, 0),
            new FontStyle("serif-monospace", false, 0),
            new FontStyle("casual", false, 0),
            new FontStyle("cursive", false, 0),
            new FontStyle("sans-serif-smallcaps", false, 0)
    };

    private final int style;
    private final int index;
    private final int viewId;

    public ColorResolver(int style, int indexOrColor, int viewId) {
        this.style = style;
        this.index = indexOrColor;
        this.viewId = viewId;
    }

    public int getStyle() {
        return style;
    }

    public int getIndex() {
        return index;
    }

    public int getViewId() {
        return viewId;
    }

    public static int resolveColor(int colorRes) {
        return ContextCompat.getColor(LApplication.getAppContext(), colorRes);
    }

    // Index of a colour value in the list; an unknown colour maps to the "none" entry
    private static int indexOf(Integer[] colors, int color) {
        for (int i = 0; i < colors.length; i++) {
            if (resolveColor(colors[i]) == color) {
                return i;
            }
        }
        return colors.length - 1;
    }

    public static int fontColorIndexOf(int color) {
        return indexOf(fontColors, color);
    }

    public static int bgColorIndexOf(int color) {
        return indexOf(bgColors, color);
    }
}
