// Stand-in for the shared tax library's metadata helper (kd.taxc.bdtaxr): working replacement written from the project's callers.
package kd.taxc.bdtaxr.common.util.metadata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class MetadataUtil {

    /** The entity's property names from its metadata, comma-separated, e.g. "id,name". */
    public static String getAllFieldToQuery(String entityName) {
        List<String> names = new ArrayList<>();
        for (IDataEntityProperty property : EntityMetadataCache.getDataEntityType(entityName).getProperties()) {
            names.add(property.getName());
        }
        return String.join(",", names);
    }

    /**
     * The entity's fields for a flat query: its own fields, then each entry's fields as
     * "entry.field" (entry rows come out one per query row), comma-separated.
     */
    public static String getAllSubFieldString(String entityName) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        List<String> names = new ArrayList<>();
        List<String> subNames = new ArrayList<>();
        for (IDataEntityProperty property : type.getProperties()) {
            String name = property.getName();
            if (type.isEntry(name)) {
                for (IDataEntityProperty sub : type.entryType(name).getProperties()) {
                    subNames.add(name + "." + sub.getName());
                }
            } else {
                names.add(name);
            }
        }
        names.addAll(subNames);
        return String.join(",", names);
    }

    /** The items of a combo field: stored value to display name; empty when the field is no combo. */
    public static Map<String, String> getComboItemsMap(String entityName, String field) {
        Map<String, String> items = new LinkedHashMap<>();
        IDataEntityProperty property = EntityMetadataCache.getDataEntityType(entityName).findProperty(field);
        if (property instanceof ComboProp) {
            for (ValueMapItem item : ((ComboProp) property).getComboItems()) {
                items.put(item.getValue(), item.getName() == null ? null : item.getName().getLocaleValue());
            }
        }
        return items;
    }

    /** Colours one cell of a grid control (background colour like "#DCFAE4"); other controls are left as they are. */
    public static void setCellColor(Control control, int row, String fieldKey, String color) {
        if (control instanceof EntryGrid) {
            CellStyle style = new CellStyle();
            style.setRow(row);
            style.setFieldKey(fieldKey);
            style.setBackColor(color);
            ((EntryGrid) control).setCellStyle(Collections.singletonList(style));
        }
    }

    /** Whether the entity (form) is known here: true when the store holds any row of it. */
    public static Boolean metaIsExist(String entityName) {
        return QueryServiceHelper.exists(entityName, new QFilter[0]);
    }
}
