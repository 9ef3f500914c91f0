package in.fenridex.diarybook.activity;

/**
 * An activity that recreates itself when the theme colour changes (DialogHelper.showThemeDialog).
 */
public interface ThemedActivity {
    void recreateForTheme();
}
