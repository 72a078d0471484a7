// Stand-in for the shared tax library's string helper, second package (kd.taxc.bdtaxr): same as common.util.string.StringUtil.
package kd.taxc.bdtaxr.common.utils.string;

public class StringUtil extends kd.taxc.bdtaxr.common.util.string.StringUtil {
}
