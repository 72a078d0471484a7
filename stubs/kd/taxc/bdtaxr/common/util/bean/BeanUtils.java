// Stand-in for the shared tax library's row-to-bean helper (kd.taxc.bdtaxr): working replacement written from the project's callers.
package kd.taxc.bdtaxr.common.util.bean;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.taxc.bdtaxr.common.dto.BaseRowModel;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;

public class BeanUtils {

    /**
     * One bean of the named class per row. Each field of the class (and its superclasses) takes the
     * row value of the property named fieldMap.get(field), or the field's own name, followed by
     * suffix; references give their name (else number, else id), numbers and dates are converted
     * to the field's type. Rows without such a property leave the field as it is.
     */
    public static List<BaseRowModel> dynamicToDto(String className, Map<String, String> fieldMap,
            DynamicObjectCollection rows, String suffix) {
        List<BaseRowModel> result = new ArrayList<>();
        if (rows == null) {
            return result;
        }
        Class<?> type;
        try {
            type = Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("No such row class: " + className, e);
        }
        String end = suffix == null ? "" : suffix;
        for (DynamicObject row : rows) {
            BaseRowModel bean;
            try {
                bean = (BaseRowModel) type.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create " + className, e);
            }
            for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers())) {
                        continue;
                    }
                    String property = (fieldMap != null && fieldMap.containsKey(field.getName())
                            ? fieldMap.get(field.getName()) : field.getName()) + end;
                    if (!row.containsProperty(property)) {
                        continue;
                    }
                    try {
                        field.setAccessible(true);
                        field.set(bean, convert(row.get(property), field.getType()));
                    } catch (IllegalAccessException | IllegalArgumentException e) {
                        // a value that does not fit the field leaves the field as it is
                    }
                }
            }
            result.add(bean);
        }
        return result;
    }

    private static Object convert(Object value, Class<?> target) {
        if (value instanceof DynamicObject) {
            DynamicObject d = (DynamicObject) value;
            value = d.containsProperty("name") && d.get("name") != null ? d.get("name")
                    : d.containsProperty("number") && d.get("number") != null ? d.get("number") : d.getPkValue();
        }
        if (value instanceof LocaleString) {
            value = ((LocaleString) value).getLocaleValue();
        }
        if (value == null) {
            return null;
        }
        if (target == String.class) {
            if (value instanceof BigDecimal) {
                return ((BigDecimal) value).toPlainString();
            }
            if (value instanceof Date) {
                return new SimpleDateFormat("yyyy-MM-dd").format((Date) value);
            }
            return String.valueOf(value);
        }
        if (target == BigDecimal.class) {
            return BigDecimalUtil.toBigDecimal(value);
        }
        if (target == Long.class || target == long.class) {
            return BigDecimalUtil.toBigDecimal(value).longValue();
        }
        if (target == Integer.class || target == int.class) {
            return BigDecimalUtil.toBigDecimal(value).intValue();
        }
        if (target == Boolean.class || target == boolean.class) {
            return value instanceof Boolean ? value : "1".equals(String.valueOf(value)) || "true".equalsIgnoreCase(String.valueOf(value));
        }
        return value;
    }
}
