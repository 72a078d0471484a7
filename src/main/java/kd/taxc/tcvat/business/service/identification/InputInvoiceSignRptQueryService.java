/*
 * Builds an in-memory DataSet of the input invoices marked with one project, for an org and a
 * tax-period range. It first reads the project's relation rows, keyed by invoice id and base
 * invoice type, then loads the matching invoices of the org and range. For each invoice it reads
 * all of the invoice's project relations to list its projects and, when there are several, checks
 * whether a divide detail exists. The rows are assembled as arrays in FIELDS order and wrapped in
 * a DataSet typed by TYPES.
 */
package kd.taxc.tcvat.business.service.identification;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.algo.input.CollectionInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The input invoices marked with a prepay project (tcvat_invoice_sign_bill as a fetch source):
 * the org's undeleted input invoices (rim_invoice) of the tax periods in the range that carry a
 * relation row to the project (tcvat_in_invoice_project), one row each.
 */
public class InputInvoiceSignRptQueryService {

    private static final String ALGO_KEY = "kd.taxc.tcvat.business.service.identification.InputInvoiceSignRptQueryService";

    /**
     * These are the column names of the result. TYPES holds their types at the same positions, and
     * each row array built in query follows the same order, so a new column has to be added to all
     * three together.
     */
    private static final String[] FIELDS = {"id", "org", "splitsign", "invoicecode", "invoiceno", "authenticateflag", "taxperiod",
            "salername", "salertaxno", "totalamount", "invoiceamount", "taxamount", "remark", "devidestate", "projectid"};

    private static final DataType[] TYPES = {DataType.StringType, DataType.LongType, DataType.StringType, DataType.StringType,
            DataType.StringType, DataType.StringType, DataType.TimestampType, DataType.StringType, DataType.StringType,
            DataType.BigDecimalType, DataType.BigDecimalType, DataType.BigDecimalType, DataType.StringType, DataType.StringType,
            DataType.StringType};

    /**
     * splitsign is the relation's split flag ("true"/"false"); projectid lists every project the
     * invoice is marked with, comma separated; devidestate is "" for an invoice of one project,
     * "1" when its division over its projects is recorded and "0" when not yet.
     */
    public static DataSet query(Long orgId, Long projectId, Date startDate, Date endDate) {
        DynamicObjectCollection projectRelations = QueryServiceHelper.query("tcvat_in_invoice_project",
                "invoiceid,baseinvoicetype.number as type,split", new QFilter[]{new QFilter("project", "=", projectId)});
        // The key is the invoice id, "#" and the base invoice type number, because the relation
        // table ties an id to a type. For example, id 1001 of type T gives "1001#T". If two
        // relation rows share a key, the later row's split value wins.
        Map<String, String> splitByInvoice = new HashMap<>(projectRelations.size());
        for (DynamicObject relation : projectRelations) {
            splitByInvoice.put(relation.getString("invoiceid") + "#" + relation.getString("type"), relation.getString("split"));
        }
        Collection<Object[]> rows = new ArrayList<>();
        // When the project has no relation rows, the invoice query is skipped and an empty DataSet
        // with the same columns is returned.
        if (!splitByInvoice.isEmpty()) {
            Set<String> invoiceIds = new LinkedHashSet<>();
            // The LinkedHashSet keeps each invoice id once, even when the id is related under
            // several types, and keeps the relation order.
            projectRelations.forEach(r -> invoiceIds.add(r.getString("invoiceid")));
            DynamicObjectCollection invoices = QueryServiceHelper.query("rim_invoice",
                    "id,tax_org as org,invoice_type.number as type,invoice_code as invoicecode,invoice_no as invoiceno,"
                            + "authenticate_flag as authenticateflag,tax_period as taxperiod,saler_name as salername,"
                            + "saler_tax_no as salertaxno,total_amount as totalamount,invoice_amount as invoiceamount,"
                            + "total_tax_amount as taxamount,remark",
                    new QFilter[]{new QFilter("id", "in", new ArrayList<>(invoiceIds)), new QFilter("tax_org", "=", orgId),
                            new QFilter("tax_period", ">=", startDate), new QFilter("tax_period", "<=", endDate),
                            new QFilter("delete", "=", "1")});
            for (DynamicObject invoice : invoices) {
                String key = invoice.getString("id") + "#" + invoice.getString("type");
                // The invoice query matches on id only, so an invoice whose own type differs from
                // every related type is dropped here.
                if (!splitByInvoice.containsKey(key)) {
                    continue;
                }
                // One more query runs per invoice: all of its relation rows across projects,
                // ordered by project. This makes projectid list the invoice's projects in a stable
                // order, with the queried project included.
                DynamicObjectCollection allRelations = QueryServiceHelper.query("tcvat_in_invoice_project", "project",
                        new QFilter[]{InvoiceSignRptService.invoiceFilter(invoice)}, "project");
                List<String> projectIds = new ArrayList<>(allRelations.size());
                allRelations.forEach(r -> projectIds.add(r.getString("project")));
                String devideState = "";
                // devidestate stays "" for an invoice with a single project. For example, projects
                // [5, 9] give "1" when a divide detail exists and "0" when none does.
                if (projectIds.size() > 1) {
                    devideState = QueryServiceHelper.exists("tcvat_devide_detail", new QFilter[]{InvoiceSignRptService.invoiceFilter(invoice)}) ? "1" : "0";
                }
                // The split flag comes from the queried project's relation row, not from the
                // invoice's other projects.
                rows.add(new Object[]{invoice.getString("id"), invoice.getLong("org"), splitByInvoice.get(key),
                        invoice.getString("invoicecode"), invoice.getString("invoiceno"), invoice.getString("authenticateflag"),
                        invoice.getDate("taxperiod"), invoice.getString("salername"), invoice.getString("salertaxno"),
                        invoice.getBigDecimal("totalamount"), invoice.getBigDecimal("invoiceamount"), invoice.getBigDecimal("taxamount"),
                        invoice.getString("remark"), devideState, String.join(",", projectIds)});
            }
        }
        // The rows are only wrapped here, with no further filtering or sorting, so the row order
        // follows the invoice query.
        RowMeta rowMeta = RowMetaFactory.createRowMeta(FIELDS, TYPES);
        return Algo.create(ALGO_KEY).createDataSet(new Input[]{new CollectionInput(rowMeta, rows)});
    }
}
