/*
 * Reads the invoice detail rows behind one summary serial number with a single query, sorted by
 * period start and then sub-org so the rows of one period stay together.
 */
package kd.taxc.tcvat.business.dao.draft;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tcvat.common.constant.DraftConstant;

/**
 * The invoice detail rows of the group (summary) income draft (tcvat_hz_income_invoice).
 */
public class TcvatHzIncomeInvoiceDao {

    /** The invoice rows behind the summary row with this serial number, by period and sub-org. */
    public DynamicObjectCollection queryBySerialno(Object taxAccountSerialno) {
        // The serial number is matched by equality as given. A number with no detail rows yields
        // an empty collection.
        return QueryServiceHelper.query(DraftConstant.YBHZ_HZ_INVOICE_DETAIL,
                "id,startdate,suborg,invoiceamount,table,taxrate,taxamount,filtercondition,conditionjson,differenceinvoice",
                new QFilter[]{new QFilter("taxaccountserialno", "=", taxAccountSerialno)}, "startdate,suborg");
    }
}
