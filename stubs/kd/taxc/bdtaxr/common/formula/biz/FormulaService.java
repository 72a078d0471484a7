// Stand-in for the shared tax library's report formula service (kd.taxc.bdtaxr): the template engine's formulas are not here; it applies formulas given as rows of bdtaxr_template_formula.
package kd.taxc.bdtaxr.common.formula.biz;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.db.MapToTableUtils;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.formula.cache.CacheUtils;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;

/**
 * Report cell values ("table#row#field" -> value) of a template for an org and period: the stored
 * declaration of that template type (tcvat_nsrxx and its tables), with the template's calculation
 * formulas applied. Formulas are rows of bdtaxr_template_formula (templatetype, cellkey, formula,
 * seq), e.g. cellkey "tcvat_zlb_ybnsr#5#ybxm", formula "tcvat_zlb_ybnsr#1#ybxm + tcvat_zlb_ybnsr#2#ybxm". A formula
 * also reads a cell of the period's draft sheets, e.g. "tcvat_account_summary#1#taxamount" (see draftSheets).
 */
public class FormulaService {
    static final String FORMULA_ENTITY = "bdtaxr_template_formula";
    /** A cell a formula names, "ENTITY#ROW#FIELD". */
    private static final Pattern SHEET_CELL = Pattern.compile("(\\w+)#\\w+#\\w+");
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
        applyFormulas(templateType, data, draftSheets(templateType, orgId, startDate, endDate));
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
        String[] key = pageCache == null || pageCache.get(KEY) == null ? new String[0] : pageCache.get(KEY).split("\\|");
        applyFormulas(pageCache == null ? null : pageCache.get(TEMPLATE), data,
                key.length == 4 ? draftSheets(key[0], key[1], key[2], key[3]) : new HashMap<>());
        CacheUtils.getInstance().setDataAndOrginalResult(pageCache, data);
        return data;
    }

    /**
     * The cells ("ENTITY#ROW#FIELD") of the period's draft sheets that the template's formulas name: the rows of
     * ENTITY for the org whose taxperiod (yyyy-MM) lies in the period, as the draft template's fetch reads them,
     * each row by its ewblxh (else its position).
     */
    private static Map<String, String> draftSheets(String templateType, String orgId, String startDate, String endDate) {
        Map<String, DynamicObjectCollection> sheets = new HashMap<>();
        if (templateType == null || orgId == null || !orgId.matches("\\d+") || startDate == null || endDate == null
                || startDate.length() < 7 || endDate.length() < 7) {
            return new HashMap<>();
        }
        QFilter[] period = {new QFilter("org", "=", Long.parseLong(orgId)),
                new QFilter("taxperiod", ">=", startDate.substring(0, 7)), new QFilter("taxperiod", "<=", endDate.substring(0, 7))};
        for (DynamicObject f : formulas(templateType)) {
            Matcher cell = SHEET_CELL.matcher(String.valueOf(f.getString("formula")));
            while (cell.find()) {
                String entity = cell.group(1);
                if (!sheets.containsKey(entity)) {
                    String fields = MetadataUtil.getAllFieldToQuery(entity);
                    sheets.put(entity, fields.isEmpty() ? null : QueryServiceHelper.query(entity, fields, period));
                }
            }
        }
        return MapToTableUtils.tableToMap(sheets, templateType);
    }

    private static DynamicObjectCollection formulas(String templateType) {
        return QueryServiceHelper.query(FORMULA_ENTITY, "cellkey,formula,seq",
                new QFilter[]{new QFilter("templatetype", "=", templateType)}, "seq");
    }

    /**
     * Applies the template's formulas to data in seq order until no value changes (at most 20 passes); a cell
     * that data does not hold is read from given (the draft sheets' cells, or the values a report is given).
     */
    public static void applyFormulas(String templateType, Map<String, String> data, Map<String, String> given) {
        if (templateType == null) {
            return;
        }
        DynamicObjectCollection formulas = formulas(templateType);
        Map<String, String> cells = new HashMap<>(given);
        cells.putAll(data);
        for (int pass = 0; pass < 20; pass++) {
            boolean changed = false;
            for (DynamicObject f : formulas) {
                String cell = f.getString("cellkey");
                String formula = f.getString("formula");
                if (cell == null || formula == null || formula.trim().isEmpty()) {
                    continue;
                }
                BigDecimal value = FormulaExpression.evaluate(formula, cells);
                String text = value.stripTrailingZeros().toPlainString();
                String old = data.get(cell);
                if (old == null || FormulaExpression.toNumber(old).compareTo(value) != 0) {
                    data.put(cell, text);
                    cells.put(cell, text);
                    changed = true;
                }
            }
            if (!changed) {
                return;
            }
        }
    }
}
