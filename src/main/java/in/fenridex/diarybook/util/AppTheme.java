/*
 * Builds a fixed catalogue of colour themes once, when the class is first loaded, and exposes it
 * as a public static list. Each entry pairs four style resource IDs (light and dark styles plus
 * their NoContextual counterparts) with two colour values. The colour values are resolved at load
 * time through LApplication. The constructor is private, so the entries in this list are the only
 * instances that exist.
 */
package in.fenridex.diarybook.util;

import com.skydot.privatenotepad.withlock.R;

import java.util.ArrayList;

public class AppTheme {
    /**
     * Double-brace initialisation: an anonymous ArrayList subclass whose instance block adds
     * sixteen entries in this order. Any code that looks entries up by index depends on that
     * order, and appending keeps existing indices stable. Each entry calls getColor twice, so the
     * first access to AppTheme resolves thirty-two colours. LApplication must be able to read
     * colour resources at that moment.
     */
    public static ArrayList<AppTheme> themes = new ArrayList<AppTheme>() {{
        // Index 0. Arguments run light style, dark style, light NoContextual style, dark
        // NoContextual style, then the light and dark colours.
        add(new AppTheme(

                R.style.AppThemeOrangeLight,
                R.style.AppThemeOrangeDark,
                R.style.AppThemeOrangeLightNoContextual,
                R.style.AppThemeOrangeDarkNoContextual,
                getColor(R.color.orange),
                getColor(R.color.orange_dark)
        ));

        add(new AppTheme(
                R.style.AppThemeDeepOrangeLight,
                R.style.AppThemeDeepOrangeDark,
                R.style.AppThemeDeepOrangeLightNoContextual,
                R.style.AppThemeDeepOrangeDarkNoContextual,
                getColor(R.color.deep_orange),
                getColor(R.color.deep_orange_dark)
        ));

        add(new AppTheme(
                R.style.AppThemeRedLight,
                R.style.AppThemeRedDark,
                R.style.AppThemeRedLightNoContextual,
                R.style.AppThemeRedDarkNoContextual,
                getColor(R.color.red),
                getColor(R.color.red_dark)
        ));

        add(new AppTheme(
                R.style.AppThemeLightRedLight,
                R.style.AppThemeLightRedDark,
                R.style.AppThemeLightRedLightNoContextual,
                R.style.AppThemeLightRedDarkNoContextual,
                getColor(R.color.light_red),
                getColor(R.color.light_red_dark)
        ));

        add(new AppTheme(
                R.style.AppThemePinkLight,
                R.style.AppThemePinkDark,
                R.style.AppThemePinkLightNoContextual,
                R.style.AppThemePinkDarkNoContextual,
                getColor(R.color.pink),
                getColor(R.color.pink_dark)
        ));

        add(new AppTheme(
                R.style.AppThemePurpleLight,
                R.style.AppThemePurpleDark,
                R.style.AppThemePurpleLightNoContextual,
                R.style.AppThemePurpleDarkNoContextual,
                getColor(R.color.purple),
                getColor(R.color.purple_dark)
        ));

        add(new AppTheme(
                R.style.AppThemeDeepPurpleLight,
                R.style.AppThemeDeepPurpleDark,
                R.style.AppThemeDeepPurpleLightNoContextual,
                R.style.AppThemeDeepPurpleDarkNoContextual,
                getColor(R.color.deep_purple),
                getColor(R.color.deep_purple_dark)
        ));

        add(new AppTheme(
                R.style.AppThemeIndigoLight,
                R.style.AppThemeIndigoDark,
                R.style.AppThemeIndigoLightNoContextual,
                R.style.AppThemeIndigoDarkNoContextual,
                getColor(R.color.indigo),
                getColor(R.color.indigo_dark)
        ));

        add(new AppTheme(
                R.style.AppThemeGreenLight,
                R.style.AppThemeGreenDark,
                R.style.AppThemeGreenLightNoContextual,
                R.style.AppThemeGreenDarkNoContextual,
                getColor(R.color.green),
                getColor(R.color.green_dark)
        ));

        add(new AppTheme(
                R.style.AppThemeTealLight,
                R.style.AppThemeTealDark,
                R.style.AppThemeTealLightNoContextual,
                R.style.AppThemeTealDarkNoContextual,
                getColor(R.color.teal),
                getColor(R.color.teal_dark)
        ));

        add(new AppTheme(
                R.style.AppThemeLightBlueLight,
                R.style.AppThemeLightBlueDark,
                R.style.AppThemeLightBlueLightNoContextual,
                R.style.AppThemeLightBlueDarkNoContextual,
                getColor(R.color.light_blue),
                getColor(R.color.light_blue_dark)
        ));

        add(new AppTheme(
                R.style.AppThemeBlueLight,
                R.style.AppThemeBlueDark,
                R.style.AppThemeBlueLightNoContextual,
                R.style.AppThemeBlueDarkNoContextual,
                getColor(R.color.blue),
                getColor(R.color.blue_dark)
        ));

        add(new AppTheme(
                R.style.AppThemeDeepBlueLight,
                R.style.AppThemeDeepBlueDark,
                R.style.AppThemeDeepBlueLightNoContextual,
                R.style.AppThemeDeepBlueDarkNoContextual,
                getColor(R.color.deep_blue),
                getColor(R.color.deep_blue_dark)
        ));

        add(new AppTheme(
                R.style.AppThemeBrownLight,
                R.style.AppThemeBrownDark,
                R.style.AppThemeBrownLightNoContextual,
                R.style.AppThemeBrownDarkNoContextual,
                getColor(R.color.brown),
                getColor(R.color.brown_dark)
        ));

        add(new AppTheme(
                R.style.AppThemeBlueGrayLight,
                R.style.AppThemeBlueGrayDark,
                R.style.AppThemeBlueGrayLightNoContextual,
                R.style.AppThemeBlueGrayDarkNoContextual,
                getColor(R.color.blue_gray),
                getColor(R.color.blue_gray_dark)
        ));

        // Index 15, the last entry, which makes the list's size 16.
        add(new AppTheme(
                R.style.AppThemeGrayLight,
                R.style.AppThemeGrayDark,
                R.style.AppThemeGrayLightNoContextual,
                R.style.AppThemeGrayDarkNoContextual,
                getColor(R.color.gray),
                getColor(R.color.gray_dark)
        ));
    }};

    /**
     * Style resource IDs for the light and dark variants, stored exactly as passed in.
     */
    public final int lightThemeRes;
    public final int darkThemeRes;
    /**
     * The NoContextual style IDs for the light and dark variants.
     */
    public final int lightNoContextualRes;
    public final int darkNoContextualRes;
    /**
     * Colour values already resolved by getColor, not resource IDs, so they can be applied
     * directly as colours.
     */
    public final int lightColor;
    public final int darkColor;

    /**
     * Private, so the static list is the only source of instances. Every field is final and is set
     * once here.
     */
    private AppTheme(int lightThemeRes, int darkThemeRes, int lightNoContextualRes, int darkNoContextualRes, int lightColor, int darkColor) {
        this.lightThemeRes = lightThemeRes;
        this.darkThemeRes = darkThemeRes;

        this.lightNoContextualRes = lightNoContextualRes;
        this.darkNoContextualRes = darkNoContextualRes;

        this.lightColor = lightColor;
        this.darkColor = darkColor;
    }

    /**
     * Turns a colour resource ID into its colour value by delegating to LApplication.getColorRes.
     * It is public, so code outside this class can call it too.
     */
    public static int getColor(int res) {
        return LApplication.getColorRes(res);
    }
}
