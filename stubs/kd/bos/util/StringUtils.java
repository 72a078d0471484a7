// Stand-in for the host platform's string helper (kd.bos.util).
package kd.bos.util;

public class StringUtils {
    public static boolean isBlank(CharSequence s) {
        return s == null || s.toString().trim().isEmpty();
    }
}
