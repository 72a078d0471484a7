// Stand-in for the shared tax library's cell-key comparison (kd.taxc.bdtaxr): working replacement written from the project's callers.
package kd.taxc.bdtaxr.common.util;

public class CompareUtils {

    /**
     * True when two cell keys name the same cell, ignoring row numbers: "a#1#hszz" and "a#hszz"
     * are the same cell.
     */
    public static boolean judgeCellEqual(String key1, String key2) {
        if (key1 == null || key2 == null) {
            return key1 == key2;
        }
        return stripRow(key1).equals(stripRow(key2));
    }

    private static String stripRow(String key) {
        return key.replaceAll("#\\d+(?=#|$)", "");
    }
}
