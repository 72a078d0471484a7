// Stand-in for the shared tax library's id text generator (kd.taxc.bdtaxr): working replacement written from the project's callers.
package kd.taxc.bdtaxr.common.util;

public class UUID {

    /** A new random 32-character hex id (no dashes). */
    public static String randomUUID() {
        return java.util.UUID.randomUUID().toString().replace("-", "");
    }
}
