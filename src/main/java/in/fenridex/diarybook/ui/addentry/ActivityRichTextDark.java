package in.fenridex.diarybook.ui.addentry;

// The editor started when the dark mode is on (light_dark other than 1); the theme is applied by ActivityRichText
public class ActivityRichTextDark extends ActivityRichText {
}
