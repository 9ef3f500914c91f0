package in.fenridex.diarybook.ui.addentry.richedittext;

import android.graphics.Typeface;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.text.TextDirectionHeuristics;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;

import java.util.Locale;

// Writes the editor's text as the HTML stored for an entry: <p dir="ltr"> paragraphs with <br>, <b>, <i>,
// strike-through, <span style="font-size:1.25em;">, font colour and <span style="background-color:#RRGGBB;">
public class HtmlConverter {

    public static String toHtml(Spanned text) {
        // From API 24 the framework writes exactly this markup (strike-through and font colour as span styles,
        // which Html.fromHtml reads back from API 24 on)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.toHtml(text, Html.TO_HTML_PARAGRAPH_LINES_CONSECUTIVE);
        }
        StringBuilder out = new StringBuilder();
        withinParagraphs(out, text, 0, text.length());
        return out.toString();
    }

    private static String getTextDirection(Spanned text, int start, int end) {
        if (TextDirectionHeuristics.FIRSTSTRONG_LTR.isRtl(text, start, end - start)) {
            return " dir=\"rtl\"";
        }
        return " dir=\"ltr\"";
    }

    // Before API 24: the same markup, with <strike> and <font color> that the older Html.fromHtml reads back.
    // Consecutive lines form one paragraph (single newlines become <br>), as API 24's Html.toHtml does
    private static void withinParagraphs(StringBuilder out, Spanned text, int start, int end) {
        out.append("<p").append(getTextDirection(text, start, end)).append(">");
        int next;
        for (int i = start; i < end; i = next) {
            next = TextUtils.indexOf(text, '\n', i, end);
            if (next < 0) {
                next = end;
            }
            int nl = 0;
            while (next < end && text.charAt(next) == '\n') {
                nl++;
                next++;
            }
            withinParagraph(out, text, i, next - nl);
            if (nl == 1) {
                out.append("<br>\n");
            } else {
                for (int j = 2; j < nl; j++) {
                    out.append("<br>");
                }
                if (next != end) {
                    out.append("</p>\n");
                    out.append("<p").append(getTextDirection(text, start, end)).append(">");
                }
            }
        }
        out.append("</p>\n");
    }

    private static void withinParagraph(StringBuilder out, Spanned text, int start, int end) {
        int next;
        for (int i = start; i < end; i = next) {
            next = text.nextSpanTransition(i, end, CharacterStyle.class);
            CharacterStyle[] styles = text.getSpans(i, next, CharacterStyle.class);
            for (CharacterStyle style : styles) {
                if (style instanceof StyleSpan) {
                    int s = ((StyleSpan) style).getStyle();
                    if ((s & Typeface.BOLD) != 0) {
                        out.append("<b>");
                    }
                    if ((s & Typeface.ITALIC) != 0) {
                        out.append("<i>");
                    }
                }
                if (style instanceof UnderlineSpan) {
                    out.append("<u>");
                }
                if (style instanceof StrikethroughSpan) {
                    out.append("<strike>");
                }
                if (style instanceof RelativeSizeSpan) {
                    out.append(String.format(Locale.US, "<span style=\"font-size:%.2fem;\">",
                            ((RelativeSizeSpan) style).getSizeChange()));
                }
                if (style instanceof ForegroundColorSpan) {
                    out.append(String.format("<font color=\"#%06X\">",
                            0xFFFFFF & ((ForegroundColorSpan) style).getForegroundColor()));
                }
                if (style instanceof BackgroundColorSpan) {
                    out.append(String.format("<span style=\"background-color:#%06X;\">",
                            0xFFFFFF & ((BackgroundColorSpan) style).getBackgroundColor()));
                }
            }
            out.append(Html.escapeHtml(text.subSequence(i, next)));
            for (int j = styles.length - 1; j >= 0; j--) {
                CharacterStyle style = styles[j];
                if (style instanceof BackgroundColorSpan || style instanceof RelativeSizeSpan) {
                    out.append("</span>");
                }
                if (style instanceof ForegroundColorSpan) {
                    out.append("</font>");
                }
                if (style instanceof StrikethroughSpan) {
                    out.append("</strike>");
                }
                if (style instanceof UnderlineSpan) {
                    out.append("</u>");
                }
                if (style instanceof StyleSpan) {
                    int s = ((StyleSpan) style).getStyle();
                    if ((s & Typeface.ITALIC) != 0) {
                        out.append("</i>");
                    }
                    if ((s & Typeface.BOLD) != 0) {
                        out.append("</b>");
                    }
                }
            }
        }
    }
}
