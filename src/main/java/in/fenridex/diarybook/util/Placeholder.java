/*
 * Holds no state; its constructor accepts a package name and discards it.
 */
package in.fenridex.diarybook.util;

public class Placeholder {
    public Placeholder(final String packageName) {
    }
}
