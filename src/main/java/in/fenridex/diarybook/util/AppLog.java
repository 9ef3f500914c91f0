/*
 * Static info and warning log calls that take a category and a text, and perform no action.
 */
package in.fenridex.diarybook.util;

public class AppLog {
    public static void logInfo(final String category, final String data) {
    }

    public static void logWarning(final String category, final String data) {
    }
}
