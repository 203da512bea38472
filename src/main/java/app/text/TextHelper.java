/*
 * Static string and number helpers: a linear rescale, a length with an offset, several
 * concatenations built with + or StringBuilder, and a verbose log line for a fragment. None keeps
 * state, and each result depends only on its arguments.
 */
package app.text;

import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;

/** Shared helper methods. */
public class TextHelper {

    public static float scaleOffset(float value, float base, float scale, float offset) {
        // Shifts by base, scales, then adds offset: value 5, base 2, scale 3 and offset 1 give (5
        // - 2) * 3 + 1 = 10.
        return (value - base) * scale + offset;
    }

    public static int lengthWithOffset(String value, int offset) {
        // String.valueOf turns null into "null", so a null value counts as length 4, and offset 1
        // then gives 5.
        return String.valueOf(value).length() + offset;
    }

    public static StringBuilder newBuilder(String initial) {
        return new StringBuilder().append(initial);
    }

    public static void logFragment(String prefix, Fragment fragment, String tag) {
        Log.v(tag, prefix + fragment);
    }

    public static String concatWithCapacity(int capacity, String prefix, int value) {
        // The capacity only presizes the builder, and a longer result still grows it: capacity 2
        // with "id=" and 42 gives "id=42".
        return new StringBuilder(capacity).append(prefix).append(value).toString();
    }

    public static String concatThree(int capacity, String first, String second, String third) {
        return new StringBuilder(capacity)
                .append(first)
                .append(second)
                .append(third)
                .toString();
    }

    public static String appendViewText(RecyclerView view, StringBuilder builder) {
        return builder.append(view.toString()).toString();
    }

    public static String concatInt(String prefix, int value) {
        return prefix + value;
    }

    public static String concatFragment(String prefix, Fragment fragment, String suffix) {
        return prefix + fragment + suffix;
    }

    public static String concatFile(String prefix, File file, String suffix) {
        return prefix + file + suffix;
    }

    public static String concat(String first, String second) {
        return first + second;
    }

    /**
     * Appends to the caller's builder in place, so the caller's builder still holds both strings
     * after the call.
     */
    public static String appendPair(StringBuilder builder, String first, String second) {
        builder.append(first);
        builder.append(second);
        return builder.toString();
    }
}
