/*
 * Returns the trimmed first entry of a list of names, and a name's length.
 */
package demo;

import java.util.List;

public class Names {
    public static String first(List<String> names) {
        String name = (String) names.get(0);
        return name.trim();
    }

    public static int length(String name) {
        return ((String) name).length();
    }
}
