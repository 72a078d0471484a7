/*
 * Prepares input invoice tagging from report rows. queryZzsSbb picks the tax period the selection
 * is tagged for, groups the rows by org and that period into the caller's dataMap and orgMap, and
 * returns those orgs' VAT returns of that month. The caller then passes the remaining dataMap to
 * buildCustomParams to build the tag dialog's parameters. undosign instead builds the parameters
 * of the sign list, keyed by code plus number; InputRolloutService reads these as invoicePkIdList.
 */
package kd.taxc.tcvat.business.service.identification;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.IReportListModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * Input invoice identification (tagging): which VAT returns block the tagging of the selected
 * invoices, and the parameters of the tag and undo dialogs. Report rows carry org, orgname,
 * invoicecode, invoiceno, taxperiod ("yyyy-MM") and the effective, available and signed tax.
 */
public class InvoiceIdentificationService {

    private static final String FIELD_SEPARATER = ",";

    /**
     * Groups the selected invoices by "orgId,period" into dataMap and maps each org id to its
     * name in orgMap, then returns the general-taxpayer VAT returns (tcvat_nsrxx: org,
     * declarestatus) of those orgs for the period. The period is the latest tax period among the
     * selected invoices, which they are tagged for; the caller's period (taxPeriodMap
     * "currentTaxPeriod") stays when none has one, and taxPeriodMap is updated either way.
     */
    public static DynamicObjectCollection queryZzsSbb(DynamicObjectCollection rows, IReportListModel model, String pageName,
                                                      Map<String, String> taxPeriodMap, Map<String, DynamicObjectCollection> dataMap,
                                                      Map<String, String> orgMap) {
        // With no model, no report row or no selection, an empty collection is returned and all
        // three maps are left untouched.
        if (model == null || model.getRowCount() == 0 || rows.isEmpty()) {
            return new DynamicObjectCollection();
        }
        String taxPeriod = taxPeriodMap.get("currentTaxPeriod");
        String latest = null;
        for (DynamicObject row : rows) {
            String rowPeriod = periodOf(row);
            // Periods are "yyyy-MM" text, so comparing them as strings orders them by year and
            // then by month. Blank periods are ignored.
            if (StringUtils.isNotBlank(rowPeriod) && (latest == null || rowPeriod.compareTo(latest) > 0)) {
                latest = rowPeriod;
            }
        }
        if (latest != null) {
            taxPeriod = latest;
        }
        // The chosen period is written back so the caller sees it even when it came from the rows
        // rather than from the map.
        taxPeriodMap.put("currentTaxPeriod", taxPeriod);
        Set<Long> orgIds = new LinkedHashSet<>();
        for (DynamicObject row : rows) {
            String orgId = row.getString("org");
            orgMap.put(orgId, row.getString("orgname"));
            // Long.valueOf requires every row's org to be numeric text. A null or non-numeric org
            // throws NumberFormatException.
            orgIds.add(Long.valueOf(orgId));
            // All rows share the one chosen period, so dataMap gets one group per org, for example
            // "100,<period>". A key that already exists in the caller's map gets these rows
            // appended.
            dataMap.computeIfAbsent(orgId + FIELD_SEPARATER + taxPeriod, k -> new DynamicObjectCollection()).add(row);
        }
        Date periodDate = DateUtils.stringToDate(taxPeriod, "yyyy-MM");
        QFilter orgFilter = new QFilter("org", "in", orgIds);
        QFilter typeFilter = new QFilter("type", "=", "zzsybnsr");
        // Only general-taxpayer returns lying wholly inside the month match: they must start on or
        // after its first day and end on or before its last. A quarterly return that spans the
        // month therefore does not match.
        QFilter startFilter = new QFilter("skssqq", ">=", DateUtils.getFirstDateOfMonth(periodDate));
        QFilter endFilter = new QFilter("skssqz", "<=", DateUtils.getLastDateOfMonth(periodDate));
        return QueryServiceHelper.query("tcvat_nsrxx", "id,org,declarestatus", new QFilter[]{orgFilter, typeFilter, startFilter, endFilter});
    }

    /**
     * Parameters of the tag dialog: the calling page, the tax period and, one map per invoice left
     * in dataMap, the invoice's org, numbers and tax amounts.
     */
    public static Map<String, Object> buildCustomParams(String pageName, Map<String, DynamicObjectCollection> dataMap, String taxPeriod) {
        List<Map<String, Object>> invoices = new ArrayList<>();
        // Invoices are flattened over all groups in dataMap's iteration order, not in the original
        // selection order.
        for (DynamicObjectCollection rows : dataMap.values()) {
            for (DynamicObject row : rows) {
                Map<String, Object> invoice = new HashMap<>(16);
                invoice.put("org", row.getString("org"));
                invoice.put("orgname", row.getString("orgname"));
                invoice.put("invoicecode", row.getString("invoicecode"));
                invoice.put("invoiceno", row.getString("invoiceno"));
                // invoicepkid is the code followed by the number, the same key that undosign and
                // the sign records use, so the dialog rows and the saved records match on it.
                invoice.put("invoicepkid", invoicePkId(row));
                invoice.put("taxperiod", periodOf(row));
                invoice.put("effectivetaxamount", row.getBigDecimal("effectivetaxamount"));
                invoice.put("avaliabletaxamount", row.getBigDecimal("avaliabletaxamount"));
                invoice.put("signedtaxamount", row.getBigDecimal("signedtaxamount"));
                invoices.add(invoice);
            }
        }
        Map<String, Object> params = new HashMap<>(8);
        params.put("pagename", pageName);
        params.put("taxperiod", taxPeriod);
        params.put("invoices", invoices);
        return params;
    }

    /**
     * Parameters of the sign list opened to undo tags: the selected invoices' keys (code followed
     * directly by number, as the sign records store them and the summary query reads them).
     */
    public static Map<String, Object> undosign(DynamicObjectCollection rows, String pageName) {
        // The keys keep the selection order and may repeat if the same invoice is selected twice.
        List<String> invoicePkIds = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            invoicePkIds.add(invoicePkId(row));
        }
        Map<String, Object> params = new HashMap<>(8);
        params.put("invoicePkIdList", invoicePkIds);
        params.put("source", "undosign");
        params.put("pagename", pageName);
        params.put("customCaption", ResManager.loadKDString("取消标识", "InvoiceIdentificationService_0", "taxc-tcvat"));
        return params;
    }

    /** The row's tax period as "yyyy-MM" (the report gives text, a date is formatted), or null. */
    private static String periodOf(DynamicObject row) {
        Object period = row.get("taxperiod");
        if (period instanceof Date) {
            return DateUtils.formatMonth((Date) period);
        }
        String text = period == null ? null : period.toString();
        // A Date is formatted as its month. Text longer than seven characters is cut to its first
        // seven, so "yyyy-MM-dd" becomes "yyyy-MM". Shorter text and null are returned unchanged.
        return text != null && text.length() > 7 ? text.substring(0, 7) : text;
    }

    /**
     * The format must stay in step with the key the sign records store, because both undo and
     * tagging match on it.
     */
    private static String invoicePkId(DynamicObject row) {
        return row.getString("invoicecode") + row.getString("invoiceno");
    }
}
