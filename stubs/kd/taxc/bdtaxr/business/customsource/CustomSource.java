// Stand-in for the shared tax library's custom data source description (kd.taxc.bdtaxr): working replacement written from the project's callers.
package kd.taxc.bdtaxr.business.customsource;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A custom data source (tctb_custom_datasource): its entity and, for each of its fields that
 * refers to base data, the base data entity it refers to (entry rows: fieldname, bizsubname).
 */
public class CustomSource {
    private final Long id;
    private final String entityName;
    private final Map<String, String> fieldBaseData = new LinkedHashMap<>();

    public CustomSource(Long id, String entityName) {
        this.id = id;
        this.entityName = entityName;
    }

    public Long getId() {
        return id;
    }

    public String getEntityName() {
        return entityName;
    }

    /** Field name -> base data entity of its values. */
    public Map<String, String> getFieldBaseData() {
        return fieldBaseData;
    }
}
