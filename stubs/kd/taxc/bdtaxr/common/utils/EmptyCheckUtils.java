// Stand-in for the shared tax library's emptiness checks, second package (kd.taxc.bdtaxr): same as common.util.EmptyCheckUtils.
package kd.taxc.bdtaxr.common.utils;

public class EmptyCheckUtils extends kd.taxc.bdtaxr.common.util.EmptyCheckUtils {
}
