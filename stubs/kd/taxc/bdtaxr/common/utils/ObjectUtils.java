// Stand-in for the shared tax library's object helper (kd.taxc.bdtaxr): its emptiness checks are those of common.util.EmptyCheckUtils.
package kd.taxc.bdtaxr.common.utils;

public class ObjectUtils extends kd.taxc.bdtaxr.common.util.EmptyCheckUtils {
}
