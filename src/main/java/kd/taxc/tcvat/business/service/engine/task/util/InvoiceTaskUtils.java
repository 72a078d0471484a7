/*
 * Helpers for the tax engine's invoice tasks. They add organisation and tax-rate conditions to a
 * list of QFilter objects. They record which invoice detail line each rule has already taken, so
 * that a line used by more than one rule is logged with its invoice details and the names of the
 * rules involved. They also narrow an invoice DataSet by the jzjtsign marks held in
 * tcvat_output_invoice_sign. The duplicate checks keep their state in two caller-owned maps, so
 * the same maps must be passed for every rule of one run for repeats across rules to be found.
 */
package kd.taxc.tcvat.business.service.engine.task.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineCalcFilterService;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;

/**
 * 处理发票数据
 */
public class InvoiceTaskUtils {

    private static final RuleSettingUtils ruleSettingUtils = new RuleSettingUtils();

    /**
     * Adds an organisation condition only when the field mapping has an "orgstate" entry; with no
     * such entry the filter list is left unchanged. The condition itself is built by
     * EngineCalcFilterService from the org relation map that the caller stored in the model's
     * custom data under "OrgRelationMap".
     */
    public static void setOrgFilter(List<QFilter> filterList,
                                    EngineModel model,
                                    Map<String, String> fieldMap,
                                    String tbmainTemplate,
                                    Long orgid) {
        String org = fieldMap.get("orgstate");
        if (null != org) {
            Map<String, List<Long>> orgRelationMap = (Map<String, List<Long>>) model.getCustom().get("OrgRelationMap");
            String entityKey = tbmainTemplate;
            // A dotted org field names a field on another entity, and the part before the first
            // dot becomes the entity key: "entry.org" gives "entry". A plain field name keeps the
            // main template as the entity key.
            if (org.contains(".")) {
                String[] split = org.split("\\.");
                entityKey = split[0];
            }
            QFilter qfilter = EngineCalcFilterService.getOrgQfilterByRelation(orgRelationMap, orgid, tbmainTemplate,
                    entityKey, org);
            filterList.add(qfilter);
        }
    }

    /**
     * Convenience overload that appends the rate condition built by the four-argument overload to
     * the caller's filter list.
     */
    public static void setRateFilter(List<QFilter> filterList, String property, BigDecimal rate, Boolean differenceinvoice, String tbmainTemplate) {
        filterList.add(setRateFilter(property, rate, differenceinvoice, tbmainTemplate));
    }

    /**
     * Builds an "in" filter on the rate property. It holds the scale variants of the requested
     * rate plus the variants of older rates that belong with it, so invoices issued before a rate
     * change still match the current rule.
     */
    public static QFilter setRateFilter(String property, BigDecimal rate, Boolean differenceinvoice, String tableNumber) {
        List<String> currentRuleRate = new ArrayList<>(10);
        // The list always starts with the variants of the requested rate itself; RuleSettingUtils
        // decides which string forms are produced.
        currentRuleRate.addAll(RuleSettingUtils.getRateScaleList(Collections.singletonList(rate.toString())));
        // For the sim_vatinvoice table with differenceinvoice set, zero-rate lines are also
        // accepted, because they are taken under the same rule as the requested rate.
        if (tableNumber.equals("sim_vatinvoice") && differenceinvoice) {
            currentRuleRate.addAll(RuleSettingUtils.getRateScaleList(Collections.singletonList("0")));
        }
        // The rate is compared as a double, so its scale does not matter: "0.13" and "0.130" both
        // take this branch. That branch adds 0.16 and 0.17, giving variants of 0.13, 0.16 and
        // 0.17. Likewise 0.10 adds 0.11, and 0.09 adds 0.1 and 0.11. A rate of 0 adds the zero
        // variants a second time, so the list may hold duplicates, which does not change an "in"
        // match.
        if (0 == Double.compare(0.13, rate.doubleValue())) {
            currentRuleRate.addAll(RuleSettingUtils.getRateScaleList(Arrays.asList("0.16", "0.17")));
        } else if (0 == Double.compare(0.10, rate.doubleValue())) {
            currentRuleRate.addAll(RuleSettingUtils.getRateScaleList(Collections.singletonList("0.11")));
        } else if (0 == Double.compare(0.09, rate.doubleValue())) {
            currentRuleRate.addAll(RuleSettingUtils.getRateScaleList(Arrays.asList("0.1", "0.11")));
        } else if (0 == Double.compare(0.0, rate.doubleValue())) {
            currentRuleRate.addAll(RuleSettingUtils.getRateScaleList(Collections.singletonList("0")));
        }
        // "in" matches a row whose rate property equals any collected string.
        return new QFilter(property, "in", currentRuleRate);
    }

    /**
     * 校验发票数据
     *
     * @param invoice
     * @param dataMap
     * @param errorMap
     * @param rule
     */
    public static void setDataMapAndErrorMap(DynamicObject invoice, Map<String, String> dataMap, Map<String, Map<String, Object>> errorMap, DynamicObject rule, Map<String, String> invoiceTypeIdMap) {
        // 增加校验  重复使用发票明细行id校验
        String entryId = invoice.getString("itemid");
        // dataMap maps an item id to the name of the last rule that used it, so a hit here means
        // an earlier rule already took this invoice line. The lookup must come before the put at
        // the end of the method, or every line would look like a repeat of itself.
        String entryIdData = dataMap.get(entryId);
        if (null != entryIdData) {
            // One error entry per repeated item id. The invoice fields are overwritten on each
            // further repeat, but they describe the same line each time.
            Map<String, Object> map = errorMap.computeIfAbsent(entryId, k -> new HashMap<>());
            map.put("type", rule.getDataEntityType().getName());
            map.put("field", "invoice");
            map.put("goodsname", invoice.getString("goodsname"));
            map.put("goodscode", invoice.getString("goodscode"));
            map.put("invoicetype", invoiceTypeIdMap.get(invoice.getString("baseinvoicetype")));
            map.put("baseinvoicetype", invoice.getString("baseinvoicetype"));
            map.put("invoicedate", invoice.getDate("invoicedate"));
            map.put("invoicecode", invoice.get("invoicecode"));
            map.put("invoiceno", invoice.get("invoiceno"));
            map.put("taxrate", invoice.get("taxrate"));
            map.put("amount", invoice.getBigDecimal("amount"));
            map.put("taxamount", invoice.getBigDecimal("taxamount1"));
            // The total is the net amount plus taxamount1, with both read back from the map just
            // filled.
            map.put("total", ((BigDecimal) map.get("amount")).add((BigDecimal) map.get("taxamount")));
            map.put("org", invoice.getString("org"));

            // rulelist collects the names of the rules that met on this line. With rules A, B and
            // C each taking item 5, B adds {A, B}, and C adds B (already present) and C, giving
            // {A, B, C}.
            Set<String> set = (Set<String>) map.computeIfAbsent("rulelist", k -> new HashSet<>());
            set.add(entryIdData);
            set.add(rule.getString("name"));
        }
        // Always records the current rule as the latest user of the line, whether or not it was a
        // repeat, so the next rule compares against this one.
        dataMap.put(entryId, rule.getString("name"));
    }

    /**
     * 校验发票数据
     *
     * @param invoice
     * @param allInvoiceItemIdBeUsedMap
     * @param repeatInvoiceDataMap
     * @param rule
     */
    public static void setInvoicedataMapAndErrorMap(DynamicObject invoice, Map<String, String> allInvoiceItemIdBeUsedMap, Map<String, Map<String, Object>> repeatInvoiceDataMap, DynamicObject rule, Map<String, String> invoiceTypeIdMap) {
        // 增加校验  重复使用发票明细行id校验
        String entryId = invoice.getString("itemsid");
        // Same check as setDataMapAndErrorMap, but the line id is read from "itemsid" instead of
        // "itemid". Here the usage map and the error map are the two shared maps.
        String entryIdData = allInvoiceItemIdBeUsedMap.get(entryId);
        if (null != entryIdData) {
            Map<String, Object> map = repeatInvoiceDataMap.computeIfAbsent(entryId, k -> new HashMap<>());
            map.put("type", rule.getDataEntityType().getName());
            map.put("field", "invoice");
            map.put("goodsname", invoice.getString("goodsname"));
            map.put("goodscode", invoice.getString("goodscode"));
            map.put("invoicetype", invoiceTypeIdMap.get(invoice.getString("baseinvoicetype")));
            map.put("baseinvoicetype", invoice.getString("baseinvoicetype"));
            map.put("invoicedate", invoice.getDate("invoicedate"));
            map.put("invoicecode", invoice.get("invoicecode"));
            map.put("invoiceno", invoice.get("invoiceno"));
            map.put("taxrate", invoice.get("taxrate"));
            map.put("amount", invoice.getBigDecimal("amount"));
            map.put("taxamount", invoice.getBigDecimal("taxamount1"));
            map.put("total", ((BigDecimal) map.get("amount")).add((BigDecimal) map.get("taxamount")));
            map.put("org", invoice.getString("org"));

            Set<String> set = (Set<String>) map.computeIfAbsent("rulelist", k -> new HashSet<>());
            set.add(entryIdData);
            set.add(rule.getString("name"));
        }
        // Marks the line as taken by this rule for the calls that follow.
        allInvoiceItemIdBeUsedMap.put(entryId, rule.getString("name"));
    }

    /**
     * 校验发票数据，重复数据超过1000条时不再记录
     *
     * @param invoice
     * @param allInvoiceItemIdBeUsedMap
     * @param repeatInvoiceDataMap
     * @param rule
     */
    public static void setInvoicedataMapAndErrorMap(Row invoice, Map<String, String> allInvoiceItemIdBeUsedMap, Map<String, Map<String, Object>> repeatInvoiceDataMap, DynamicObject rule, Map<String, String> invoiceTypeIdMap) {

        // DataSet-row variant with a cap. Once the error map holds more than 1000 repeated lines,
        // the method returns at once. The line is then neither logged nor stored in the usage map,
        // so later repeats of lines first seen after the cap go unnoticed.
        if (repeatInvoiceDataMap.size() > 1000) {
            return;
        }
        // 增加校验  重复使用发票明细行id校验
        String entryId = invoice.getString("itemsid");
        String entryIdData = allInvoiceItemIdBeUsedMap.get(entryId);
        if (null != entryIdData) {
            Map<String, Object> map = repeatInvoiceDataMap.computeIfAbsent(entryId, k -> new HashMap<>());
            map.put("type", rule.getDataEntityType().getName());
            map.put("field", "invoice");
            map.put("goodsname", invoice.getString("goodsname"));
            map.put("goodscode", invoice.getString("goodscode"));
            map.put("invoicetype", invoiceTypeIdMap.get(invoice.getString("baseinvoicetype")));
            map.put("baseinvoicetype", invoice.getString("baseinvoicetype"));
            map.put("invoicedate", invoice.getDate("invoicedate"));
            map.put("invoicecode", invoice.get("invoicecode"));
            map.put("invoiceno", invoice.get("invoiceno"));
            map.put("taxrate", invoice.get("taxrate"));
            map.put("amount", invoice.getBigDecimal("amount"));
            map.put("taxamount", invoice.getBigDecimal("taxamount1"));
            map.put("total", ((BigDecimal) map.get("amount")).add((BigDecimal) map.get("taxamount")));
            map.put("org", invoice.getString("org"));
            Set<String> set = (Set<String>) map.computeIfAbsent("rulelist", k -> new HashSet<>());
            set.add(entryIdData);
            set.add(rule.getString("name"));

        }
        allInvoiceItemIdBeUsedMap.put(entryId, rule.getString("name"));
    }

    /**
     * 按 jzjtsign 标记筛选发票数据
     *
     * @param simInvoiceCollection
     * @param invoicePkIdFieldName
     * @param invoiceIdFieldName
     * @param jzjtTag              1 仅保留已标记数据，其他值 剔除已标记数据
     * @return
     */
    public static DataSet jzjtStrategy(DataSet simInvoiceCollection, String invoicePkIdFieldName, String invoiceIdFieldName, String jzjtTag) {
        // Loads the id column of every sign record marked jzjtsign = "1". Both branches below use
        // this set against the invoices' primary-key field.
        DataSet simInvoiceSignCollection = QueryServiceHelper.queryDataSet("tcvat_output_invoice_sign", "tcvat_output_invoice_sign", invoiceIdFieldName, new QFilter[]{
                new QFilter("jzjtsign", "=", "1")
        }, null);
        // A tag of exactly "1" keeps only marked invoices; any other value, including null,
        // removes them.
        if ("1".equals(jzjtTag)) {
            //仅保留已标记数据
            return simInvoiceCollection.join(simInvoiceSignCollection).on(invoicePkIdFieldName, invoiceIdFieldName)
                    .select(simInvoiceCollection.getRowMeta().getFieldNames()).finish();
        } else {
            //剔除已标记数据
            Map<Long, String> map = new HashMap<>(16);
            // This loop consumes the sign DataSet. The map keys remove duplicate ids, and only the
            // key set is used afterwards.
            while (simInvoiceSignCollection.hasNext()) {
                Row row = simInvoiceSignCollection.next();
                map.put(row.getLong(invoiceIdFieldName), row.getString(invoiceIdFieldName));
            }
            Map<String, Object> param = new HashMap<>(16);
            param.put("idSet", map.keySet());
            // The expression refers to the id set by the name "idSet" given in param, and drops
            // every invoice whose pk is in it.
            return simInvoiceCollection.filter(invoicePkIdFieldName + " not in idSet", param);

        }
    }

}
