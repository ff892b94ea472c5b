package unnamed;

import java.util.List;

public class rb0 {
    /** Joins the items with the separator. */
    public static String i(List<String> items, String separator) {
        return String.join(separator, items);
    }
}
