/*
 * Maintains the project marks of the invoices behind report rows. Each row's invoice is identified
 * by its id plus its base invoice type number through invoiceFilter, which
 * InputInvoiceSignRptQueryService also uses. buildInvoiceProjectRelate clears a row's old marks
 * and divide details before creating new relation rows, while deleteDivideDetails clears only the
 * divisions.
 */
package kd.taxc.tcvat.business.service.identification;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.adapter.ReportListAdapter;
import kd.taxc.tcvat.business.service.engine.impl.utils.IncomeUtils;

/**
 * Project marks of input invoices for prepayment. A report row is one invoice (id, type = base
 * invoice type number, org, taxamount, ...); its marks are relation rows (tcvat_in_invoice_project:
 * invoiceid, baseinvoicetype, project, split) and its division over several projects is a divide
 * detail (tcvat_devide_detail: invoiceid, baseinvoicetype).
 */
public class InvoiceSignRptService {

    private static final String INVOICE_PROJECT = "tcvat_in_invoice_project";
    private static final String DEVIDE_DETAIL = "tcvat_devide_detail";

    /**
     * The report rows selected in the list.
     */
    public static List<DynamicObject> getSelectRowDatas(ReportList reportList) {
        // The rows are copied into a new list, so callers may change it without affecting the
        // adapter's result.
        return new ArrayList<>(ReportListAdapter.getSelectedRow(reportList));
    }

    /**
     * The total tax of the rows, summed as the engines sum the tax of accounting rows.
     */
    public static BigDecimal getSelectSumTax(List<DynamicObject> rows) {
        return IncomeUtils.getAccountingTaxAmount(rows);
    }

    /**
     * Removes the divide details of the rows' invoices.
     */
    public static void deleteDivideDetails(List<DynamicObject> rows) {
        for (DynamicObject row : rows) {
            // One delete runs per row, and an invoice without divide details simply matches
            // nothing.
            DeleteServiceHelper.delete(DEVIDE_DETAIL, new QFilter[]{invoiceFilter(row)});
        }
    }

    /**
     * Marks the rows' invoices with the projects: their earlier marks and divide details are
     * replaced by one relation row per invoice and project, not split.
     */
    public static void buildInvoiceProjectRelate(List<Long> projectIds, List<DynamicObject> rows) {
        // Returns before any delete when no projects or no rows are given, so an empty choice
        // leaves existing marks in place.
        if (projectIds == null || projectIds.isEmpty() || rows.isEmpty()) {
            return;
        }
        // Caches the bd_invoicetype id per type number, so rows of the same type query it once. A
        // type with no record yields null; computeIfAbsent stores no null, so that type is queried
        // again for each such row, and its relations get a null baseinvoicetype.
        Map<String, Object> invoiceTypeIds = new HashMap<>(8);
        List<DynamicObject> relations = new ArrayList<>(rows.size() * projectIds.size());
        for (DynamicObject row : rows) {
            QFilter invoiceFilter = invoiceFilter(row);
            // Old divisions and marks are removed first, so the chosen projects replace the
            // earlier marks rather than adding to them.
            DeleteServiceHelper.delete(DEVIDE_DETAIL, new QFilter[]{invoiceFilter});
            DeleteServiceHelper.delete(INVOICE_PROJECT, new QFilter[]{invoiceFilter});
            String type = row.getString("type");
            Object invoiceTypeId = invoiceTypeIds.computeIfAbsent(type, t -> {
                DynamicObject invoiceType = QueryServiceHelper.queryOne("bd_invoicetype", "id", new QFilter[]{new QFilter("number", "=", t)});
                return invoiceType == null ? null : invoiceType.get("id");
            });
            for (Long projectId : projectIds) {
                DynamicObject relation = BusinessDataServiceHelper.newDynamicObject(INVOICE_PROJECT);
                relation.set("invoiceid", row.getString("id"));
                relation.set("baseinvoicetype", invoiceTypeId);
                relation.set("project", projectId);
                relation.set("org", row.getLong("org"));
                // New marks are not split, and the flag is stored as the text "false", which the
                // mark report passes on as splitsign.
                relation.set("split", "false");
                relations.add(relation);
            }
        }
        // All new relation rows are saved in one call after every row has been cleared. For
        // example, 3 rows and 2 projects save 6 relations.
        SaveServiceHelper.save(relations.toArray(new DynamicObject[0]));
    }

    /**
     * The relation or divide rows of a row's invoice: its id and base invoice type number ("type").
     */
    static QFilter invoiceFilter(DynamicObject row) {
        // Package-private so the mark report query matches relation and divide rows in the same
        // way. The row must carry "id" and "type".
        return new QFilter("invoiceid", "=", row.getString("id")).and(new QFilter("baseinvoicetype.number", "=", row.getString("type")));
    }
}
