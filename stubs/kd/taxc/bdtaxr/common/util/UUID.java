// Stand-in for the shared tax library's id text generator (kd.taxc.bdtaxr): the project's own UUID under the library's name.
package kd.taxc.bdtaxr.common.util;

public class UUID {

    /** A new random 32-character hex id (no dashes), as the project's kd.taxc.tcvat.common.util.UUID gives. */
    public static String randomUUID() {
        return kd.taxc.tcvat.common.util.UUID.randomUUID();
    }
}
