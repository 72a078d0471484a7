// Stand-in for the host platform's internationalisation service (kd.bos): the user's date format.
package kd.bos.servicehelper.inte;

public class InteServiceHelper {
    /** Every user here uses the default date format. */
    public static String getDateFormat(long userId) {
        return "yyyy-MM-dd";
    }
}
