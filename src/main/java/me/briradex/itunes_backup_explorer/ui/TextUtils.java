package me.briradex.itunes_backup_explorer.ui;

import java.util.ArrayList;
import java.util.List;

public class TextUtils {

    /**
     * Splits text into lines of at most width characters, breaking at the last white space that
     * fits and only mid-word where a line has none.
     */
    public static List<String> smartSplitText(String text, int width) {
        List<String> lines = new ArrayList<>();
        String rest = text;
        while (rest.length() > width) {
            int cut = width;
            while (cut > 0 && !Character.isWhitespace(rest.charAt(cut))) {
                cut--;
            }
            if (cut == 0) {
                cut = width;
            }
            lines.add(rest.substring(0, cut));
            rest = rest.substring(cut).stripLeading();
        }
        lines.add(rest);
        return lines;
    }
}
