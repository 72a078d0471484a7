/*
 * Reads the deduction entries of one prepay application, flattened so that each entry's fields are
 * top-level columns of its own row.
 */
package kd.taxc.tcvat.business.dao.prepay.application;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 预缴申请单 dao
 */
public class PrepayApplicationDao {

    /**
     * The deduction entries of the prepay application with this bill number, one row per entry:
     * the invoice id (dinvoiceid), its type, code and number, and the amount this application
     * deducts from it (dcurrentdeduct). No matching bill gives an empty collection.
     */
    public DynamicObjectCollection loadApDeductEntityByBillno(String billno) {
        // The entry fields are aliased to short names, so callers read dinvoiceid and the rest
        // without the deductentry prefix. The not-null condition on the invoice id skips entries
        // that name no invoice.
        return QueryServiceHelper.query("tcvat_prepay_application",
                "deductentry.dinvoiceid as dinvoiceid,deductentry.dinvoicetype as dinvoicetype,"
                        + "deductentry.dinvoicecode as dinvoicecode,deductentry.dinvoiceno as dinvoiceno,"
                        + "deductentry.dcurrentdeduct as dcurrentdeduct",
                new QFilter[]{new QFilter("billno", "=", billno), QFilter.isNotNull("deductentry.dinvoiceid")});
    }
}
