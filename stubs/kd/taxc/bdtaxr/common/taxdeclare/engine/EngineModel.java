// Stand-in for the shared tax library's engine model (kd.taxc.bdtaxr): working replacement written from its callers.
package kd.taxc.bdtaxr.common.taxdeclare.engine;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IPageCache;

/**
 * What a calculation engine runs with: org, period (yyyy-MM-dd), declare type, the caller's page
 * cache and free custom parameters; and what the engines leave for later steps: the repeated-data
 * error map and the ids of the entries already used.
 */
public class EngineModel {
    private String orgId;
    private String startDate;
    private String endDate;
    private String declareType;
    private IPageCache pageCache;
    private Object draftEngineCalcTask;
    private final Map<String, Object> custom = Collections.synchronizedMap(new HashMap<>());
    private final Map<String, Map<String, Object>> errorMap = new ConcurrentHashMap<>();
    private Set<String> entryIds = new HashSet<>();

    public EngineModel() {
    }

    public EngineModel(String orgId, String startDate, String endDate) {
        this.orgId = orgId;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public EngineModel(String orgId, String startDate, String endDate, String declareType, IPageCache pageCache) {
        this(orgId, startDate, endDate);
        this.declareType = declareType;
        this.pageCache = pageCache;
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public String getDeclareType() {
        return declareType;
    }

    public IPageCache getPageCache() {
        return pageCache;
    }

    public void setPageCache(IPageCache pageCache) {
        this.pageCache = pageCache;
    }

    /** The task running the engines (to report progress to), or null. */
    public Object getDraftEngineCalcTask() {
        return draftEngineCalcTask;
    }

    public void setDraftEngineCalcTask(Object draftEngineCalcTask) {
        this.draftEngineCalcTask = draftEngineCalcTask;
    }

    /** The custom parameters (shared by the engines, which may run in parallel). */
    public Map<String, Object> getCustom() {
        return custom;
    }

    public void addCustom(String key, Object value) {
        custom.put(key, value);
    }

    public Object getCustomValue(String key) {
        return custom.get(key);
    }

    public Map<String, Map<String, Object>> getErrorMap() {
        return errorMap;
    }

    /** Adds repeated-data entries (by data id) found by an engine. */
    public void addErrorMap(Map<String, Map<String, Object>> errors) {
        if (errors != null) {
            errorMap.putAll(errors);
        }
    }

    public Set<String> getEntryIds() {
        return entryIds;
    }

    public void setEntryIds(Set<String> entryIds) {
        this.entryIds = entryIds == null ? new HashSet<>() : new HashSet<>(entryIds);
    }
}
