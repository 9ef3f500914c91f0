package in.fenridex.diarybook.adapter;

// A font of the editor: a system font family name (or an asset path), and the line gap the lined views use with it
public class FontStyle {
    private final String fontPath;
    private final boolean fromAsset;
    private final int lineGap;

    public FontStyle(String fontPath, boolean fromAsset, int lineGap) {
        this.fontPath = fontPath;
        this.fromAsset = fromAsset;
        this.lineGap = lineGap;
    }

    public boolean isFromAsset() {
        return fromAsset;
    }

    public String getFontPath() {
        return fontPath;
    }

    public int getLineGap() {
        return lineGap;
    }
}
