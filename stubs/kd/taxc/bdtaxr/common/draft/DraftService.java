// Stand-in for the shared tax library's draft risk-information service (kd.taxc.bdtaxr): the risk-check engine is not here; it runs checks given as rows of bdtaxr_check_formula.
package kd.taxc.bdtaxr.common.draft;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.formula.biz.FormulaExpression;
import kd.taxc.bdtaxr.common.taxdeclare.draft.StatusUtils;

/**
 * Risk warnings of a draft. A template's checks are rows of bdtaxr_check_formula (templatetype,
 * formula, message, risklevel): a check whose formula (see FormulaExpression) is false over the
 * draft's report values gives a "riskwarning" item. Items (also "tctrcwarning" items from the risk
 * product) are rows of tctb_draft_risk (draftid, drafttable, sbbid, risktype, formula, message,
 * risklevel). The draft record keeps the highest level (risklevel, "0" = none) and riskfinishtime.
 */
public class DraftService {
    static final String RISK_ENTITY = "tctb_draft_risk";
    static final String CHECK_ENTITY = "bdtaxr_check_formula";
    private static final String[] ITEM_FIELDS = {"formula", "message", "risklevel", "cellkey", "riskname"};

    /** The draft table of a draft purpose: tpo_declare_main_tsd for accrual ("sjjt"), else tctb_draft_main. */
    public static String getDraftTable(String draftPurpose) {
        return "sjjt".equals(draftPurpose) ? "tpo_declare_main_tsd" : "tctb_draft_main";
    }

    /**
     * Replaces the draft's stored items: the risk warnings when riskWarnings is not null, the risk
     * product's warnings when tctrcWarnings is not null; then refreshes the draft's risk level.
     */
    public void saveRiskItem(String draftTable, String draftId, String sbbid, List<Map<String, String>> riskWarnings,
            List<Map<String, String>> tctrcWarnings, int source) {
        if (draftId == null || draftId.isEmpty()) {
            return;
        }
        replace(draftTable, draftId, sbbid, "riskwarning", riskWarnings);
        replace(draftTable, draftId, sbbid, "tctrcwarning", tctrcWarnings);
        updateDraftLevel(draftTable, draftId);
    }

    /** The draft's items by kind ("riskwarning", "tctrcwarning"); null when draftId is empty. */
    public Map<String, List<Map<String, String>>> queryRiskInfo(String draftId, String draftTable) {
        if (draftId == null || draftId.isEmpty() || "null".equals(draftId)) {
            return null;
        }
        Map<String, List<Map<String, String>>> result = new HashMap<>();
        result.put("riskwarning", new ArrayList<>());
        result.put("tctrcwarning", new ArrayList<>());
        DynamicObjectCollection rows = QueryServiceHelper.query(RISK_ENTITY, "risktype,formula,message,risklevel,cellkey,riskname",
                new QFilter[]{new QFilter("draftid", "=", draftId), new QFilter("drafttable", "=", draftTable)});
        for (DynamicObject row : rows) {
            Map<String, String> item = new HashMap<>();
            for (String f : ITEM_FIELDS) {
                if (row.getString(f) != null) {
                    item.put(f, row.getString(f));
                }
            }
            result.computeIfAbsent(row.getString("risktype"), k -> new ArrayList<>()).add(item);
        }
        return result;
    }

    /** Deletes the items of the draft of the org, period, purpose and template, and resets its level. */
    public void deleteRiskInfoByQueryDraft(String orgId, String startDate, String endDate, String draftPurpose, String templateType) {
        DynamicObject draft = StatusUtils.queryOne(templateType, orgId, startDate, endDate, draftPurpose);
        if (draft != null) {
            String table = getDraftTable(draftPurpose);
            DeleteServiceHelper.delete(RISK_ENTITY, new QFilter[]{new QFilter("draftid", "=", draft.getString("id")),
                    new QFilter("drafttable", "=", table)});
            updateDraftLevel(table, draft.getString("id"));
        }
    }

    /** Runs the checks of zlbTemplateType over dataMap for the draft of the org, period, purpose and template. */
    public void calcDraftRiskInfo(String orgId, String startDate, String endDate, String draftPurpose, String templateType,
            String zlbTemplateType, Map<String, String> dataMap, IPageCache pageCache) {
        DynamicObject draft = StatusUtils.queryOne(templateType, orgId, startDate, endDate, draftPurpose);
        if (draft != null) {
            calcDraftRiskInfoHasDraft(draft.getString("id"), draftPurpose, orgId, startDate, endDate, zlbTemplateType, dataMap, pageCache);
        }
    }

    /** Runs the checks of templateType over dataMap and stores the failed ones as the draft's risk warnings. */
    public void calcDraftRiskInfoHasDraft(String draftId, String draftPurpose, String orgId, String startDate, String endDate,
            String templateType, Map<String, String> dataMap, IPageCache pageCache) {
        if (draftId == null || draftId.isEmpty() || "0".equals(draftId)) {
            return;
        }
        List<Map<String, String>> warnings = new ArrayList<>();
        Map<String, String> data = dataMap == null ? new HashMap<>() : dataMap;
        DynamicObjectCollection checks = QueryServiceHelper.query(CHECK_ENTITY, "formula,message,risklevel",
                new QFilter[]{new QFilter("templatetype", "=", templateType)});
        for (DynamicObject check : checks) {
            String formula = check.getString("formula");
            if (formula != null && !formula.trim().isEmpty() && !FormulaExpression.isTrue(formula, data)) {
                Map<String, String> item = new HashMap<>();
                item.put("formula", formula);
                item.put("message", check.getString("message"));
                item.put("risklevel", check.getString("risklevel") == null ? "1" : check.getString("risklevel"));
                warnings.add(item);
            }
        }
        saveRiskItem(getDraftTable(draftPurpose), draftId, "0", warnings, null, 0);
    }

    /** Clears the risk warnings of the draft (no overview table yet) and sets its default level. */
    public void setDefaultRiskInfoNoZlb(String draftPurpose, String orgId, String startDate, String endDate, String templateType) {
        deleteRiskInfoByQueryDraft(orgId, startDate, endDate, draftPurpose, templateType);
    }

    private void replace(String draftTable, String draftId, String sbbid, String type, List<Map<String, String>> items) {
        if (items == null) {
            return;
        }
        DeleteServiceHelper.delete(RISK_ENTITY, new QFilter[]{new QFilter("draftid", "=", draftId),
                new QFilter("drafttable", "=", draftTable), new QFilter("risktype", "=", type)});
        List<DynamicObject> rows = new ArrayList<>();
        for (Map<String, String> item : items) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject(RISK_ENTITY);
            row.set("draftid", draftId);
            row.set("drafttable", draftTable);
            row.set("sbbid", sbbid);
            row.set("risktype", type);
            for (String f : ITEM_FIELDS) {
                row.set(f, item.get(f));
            }
            rows.add(row);
        }
        if (!rows.isEmpty()) {
            SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        }
    }

    private void updateDraftLevel(String draftTable, String draftId) {
        DynamicObject draft = BusinessDataServiceHelper.loadSingle(draftId, draftTable);
        if (draft == null) {
            return;
        }
        int level = 0;
        for (DynamicObject row : QueryServiceHelper.query(RISK_ENTITY, "risklevel",
                new QFilter[]{new QFilter("draftid", "=", draftId), new QFilter("drafttable", "=", draftTable)})) {
            String l = row.getString("risklevel");
            level = Math.max(level, l != null && l.matches("\\d+") ? Integer.parseInt(l) : 1);
        }
        draft.set("risklevel", String.valueOf(level));
        draft.set("riskfinishtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{draft});
    }
}
