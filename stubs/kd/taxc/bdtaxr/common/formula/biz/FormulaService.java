// Stand-in for the shared tax library's report formula service (kd.taxc.bdtaxr): the template engine's formulas are not here; it applies formulas given as rows of bdtaxr_template_formula.
package kd.taxc.bdtaxr.common.formula.biz;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.db.MapToTableUtils;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.formula.cache.CacheUtils;

/**
 * Report cell values ("table#row#field" -> value) of a template for an org and period: the stored
 * declaration of that template type (tcvat_nsrxx and its tables), with the template's calculation
 * formulas applied. Formulas are rows of bdtaxr_template_formula (templatetype, cellkey, formula,
 * seq), e.g. cellkey "tcvat_zlb_ybnsr#5#ybxm", formula "tcvat_zlb_ybnsr#1#ybxm + tcvat_zlb_ybnsr#2#ybxm".
 */
public class FormulaService {
    static final String FORMULA_ENTITY = "bdtaxr_template_formula";
    private static final String KEY = "formula_querykey";
    private static final String TEMPLATE = "formula_templatetype";

    /**
     * The template's values for the org and period, kept in the page cache. With refresh false a
     * result already cached for the same template, org and period is returned as it is.
     */
    public static Map<String, String> query(IPageCache pageCache, String templateType, String orgId, String startDate,
            String endDate, boolean refresh) {
        String key = templateType + "|" + orgId + "|" + startDate + "|" + endDate;
        if (!refresh && pageCache != null && key.equals(pageCache.get(KEY))) {
            Map<String, String> cached = CacheUtils.getInstance().getDataResult(pageCache);
            if (!cached.isEmpty()) {
                return cached;
            }
        }
        Map<String, String> data = new HashMap<>();
        if (orgId != null && startDate != null && endDate != null && !"null".equals(orgId)) {
            DynamicObject declare = YbnsrService.queryYbnsr(orgId, templateType, startDate, endDate, new HashMap<>());
            if (declare != null) {
                data.putAll(MapToTableUtils.tableToMap(
                        YbnsrService.queryYbnsrTable(templateType, declare.getString("id"), orgId, new HashMap<>()), templateType));
            }
        }
        applyFormulas(templateType, data);
        if (pageCache != null) {
            pageCache.put(KEY, key);
            pageCache.put(TEMPLATE, templateType);
            CacheUtils.getInstance().setDataAndOrginalResult(pageCache, data);
        }
        return data;
    }

    /**
     * Sets one cell of the cached report to newValue, recalculates the template's formulas and
     * returns all values after the edit (also kept in the cache).
     */
    public static Map<String, String> cal(IPageCache pageCache, String cellId, String newValue) {
        Map<String, String> data = CacheUtils.getInstance().getDataResult(pageCache);
        data.put(cellId, newValue);
        applyFormulas(pageCache == null ? null : pageCache.get(TEMPLATE), data);
        CacheUtils.getInstance().setDataAndOrginalResult(pageCache, data);
        return data;
    }

    /** Applies the template's formulas in seq order until no value changes (at most 20 passes). */
    private static void applyFormulas(String templateType, Map<String, String> data) {
        if (templateType == null) {
            return;
        }
        DynamicObjectCollection formulas = QueryServiceHelper.query(FORMULA_ENTITY, "cellkey,formula,seq",
                new QFilter[]{new QFilter("templatetype", "=", templateType)}, "seq");
        for (int pass = 0; pass < 20; pass++) {
            boolean changed = false;
            for (DynamicObject f : formulas) {
                String cell = f.getString("cellkey");
                String formula = f.getString("formula");
                if (cell == null || formula == null || formula.trim().isEmpty()) {
                    continue;
                }
                BigDecimal value = FormulaExpression.evaluate(formula, data);
                String text = value.stripTrailingZeros().toPlainString();
                String old = data.get(cell);
                if (old == null || FormulaExpression.toNumber(old).compareTo(value) != 0) {
                    data.put(cell, text);
                    changed = true;
                }
            }
            if (!changed) {
                return;
            }
        }
    }
}
