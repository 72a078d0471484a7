/*
 * Builds the precision overrides handlers share: one new decimal EntityField per cell key, all
 * with the same scale and format.
 */
package kd.taxc.tcvat.business.dynamicrow.precision.handle;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;

/**
 * 精度处理公共方法
 */
public class CommonHandle {

    /**
     * Private constructor: the class is used only through its static helper.
     */
    private CommonHandle() {
    }

    /**
     * One decimal field per cell key, all with the same display pattern and scale; e.g. pattern
     * "#0.000000" with scale 6 shows 1.5 as 1.500000. A null or empty key set gives an empty map.
     */
    public static Map<String, EntityField> generateCustomEntity(Set<String> cellKeys, String pattern, int scale) {
        Map<String, EntityField> result = new HashMap<>();
        // Null keys give an empty but mutable map, so callers can still add to it.
        if (cellKeys == null) {
            return result;
        }
        for (String cellKey : cellKeys) {
            // A new field per key, so changing one cell's field later does not change another's.
            EntityField field = new EntityField();
            field.setFieldType("Decimal");
            field.setScale(scale);
            field.setFormat(pattern);
            result.put(cellKey, field);
        }
        return result;
    }
}
