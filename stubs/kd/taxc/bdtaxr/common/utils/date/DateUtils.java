// Stand-in for the shared tax library's date helper, second package (kd.taxc.bdtaxr): same as common.util.date.DateUtils.
package kd.taxc.bdtaxr.common.utils.date;

public class DateUtils extends kd.taxc.bdtaxr.common.util.date.DateUtils {
}
