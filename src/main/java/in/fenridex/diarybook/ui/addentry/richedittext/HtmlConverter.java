package in.fenridex.diarybook.ui.addentry.richedittext;

import android.os.Build;
import android.text.Html;
import android.text.Spanned;

// Writes the editor's text as the HTML stored for an entry: <p dir="ltr"> paragraphs with <br>, <b>, <i>,
// strike-through, <span style="font-size:1.25em;">, font colour and <span style="background-color:#RRGGBB;">
public class HtmlConverter {

    public static String toHtml(Spanned text) {
        // From API 24 the framework writes exactly this markup, which Html.fromHtml reads back
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.toHtml(text, Html.TO_HTML_PARAGRAPH_LINES_CONSECUTIVE);
        }
        return Html.toHtml(text);
    }
}
