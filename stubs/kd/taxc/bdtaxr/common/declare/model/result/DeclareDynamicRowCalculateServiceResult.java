// Stand-in for the shared tax library's dynamic-row recalculation result (kd.taxc.bdtaxr): working replacement written from its callers.
package kd.taxc.bdtaxr.common.declare.model.result;

import java.util.HashMap;
import java.util.Map;

/** Cells changed, added and deleted by a dynamic-row recalculation ("table#row#field" -> value). */
public class DeclareDynamicRowCalculateServiceResult {
    private Map<String, String> changeCells;
    private Map<String, String> addCells;
    private Map<String, String> deleteCells;

    public DeclareDynamicRowCalculateServiceResult(Map<String, String> changeCells, Map<String, String> addCells,
            Map<String, String> deleteCells) {
        this.changeCells = changeCells == null ? new HashMap<>() : changeCells;
        this.addCells = addCells == null ? new HashMap<>() : addCells;
        this.deleteCells = deleteCells == null ? new HashMap<>() : deleteCells;
    }

    public Map<String, String> getChangeCells() {
        return changeCells;
    }
}
