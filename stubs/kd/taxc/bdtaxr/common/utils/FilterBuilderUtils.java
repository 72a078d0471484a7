// Stand-in for the shared tax library's filter builder, second package (kd.taxc.bdtaxr): same as common.util.FilterBuilderUtils.
package kd.taxc.bdtaxr.common.utils;

public class FilterBuilderUtils extends kd.taxc.bdtaxr.common.util.FilterBuilderUtils {
}
