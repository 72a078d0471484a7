// Stand-in for the shared tax library's metadata helper (kd.taxc.bdtaxr): working replacement written from the project's callers.
package kd.taxc.bdtaxr.common.util.metadata;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;

public class MetadataUtil {

    /** The entity's property names from its metadata, comma-separated, e.g. "id,name". */
    public static String getAllFieldToQuery(String entityName) {
        List<String> names = new ArrayList<>();
        for (IDataEntityProperty property : EntityMetadataCache.getDataEntityType(entityName).getProperties()) {
            names.add(property.getName());
        }
        return String.join(",", names);
    }
}
