// Stand-in for the shared tax library's object helper (kd.taxc.bdtaxr): working replacement written from the project's callers.
package kd.taxc.bdtaxr.common.utils;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;

public class ObjectUtils {

    /** True for null, an empty string, collection, map or array. */
    public static boolean isEmpty(Object value) {
        return EmptyCheckUtils.isEmpty(value);
    }

    public static boolean isNotEmpty(Object value) {
        return !isEmpty(value);
    }

    /** True when any value is null (or no values are given). */
    public static boolean anyNull(Object... values) {
        if (values == null || values.length == 0) {
            return true;
        }
        for (Object v : values) {
            if (v == null) {
                return true;
            }
        }
        return false;
    }

    /** True when no value is null. */
    public static boolean allNotNull(Object... values) {
        return !anyNull(values);
    }

    /**
     * The value as text by its type: numbers plain, dates yyyy-MM-dd, references their id, null
     * as "".
     */
    public static String getStringByType(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) value);
        }
        if (value instanceof DynamicObject) {
            Object pk = ((DynamicObject) value).getPkValue();
            return pk == null ? "" : String.valueOf(pk);
        }
        return String.valueOf(value);
    }
}
