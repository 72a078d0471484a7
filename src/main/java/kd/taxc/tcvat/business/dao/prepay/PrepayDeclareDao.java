/*
 * Looks up a prepay declaration bill by its declaration serial number with one query.
 */
package kd.taxc.tcvat.business.dao.prepay;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 预缴申报单 dao
 */
public class PrepayDeclareDao {

    /**
     * The prepay declaration bill holding this declaration serial number (id, sbbid, project,
     * period and statuses), or null when none was saved yet or the number is null.
     */
    public DynamicObject queryPerpayDeclareByDeclareSerialno(String declareSerialno) {
        // A null number returns null without querying, which is the same answer a caller gets for
        // a number that has no bill.
        if (declareSerialno == null) {
            return null;
        }
        // Only one row comes back, even if more than one bill carries the number.
        return QueryServiceHelper.queryOne("tcvat_prepay_declare_bill",
                "id,sbbid,declareserialno,prepayproject,accountorg,skssqq,skssqz,billstatus,declarestatus",
                new QFilter[]{new QFilter("declareserialno", "=", declareSerialno)});
    }
}
