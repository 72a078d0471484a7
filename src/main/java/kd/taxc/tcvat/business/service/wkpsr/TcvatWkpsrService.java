/*
 * Keeps the uninvoiced-income ledger rows in step with their declaration.
 * updateWkpsrDataBillStatus copies a new bill status onto the rows. syncWkpsrData, run after the
 * ledger is saved, clears other declarations' rows for the same org and period and then stamps
 * this declaration's rows. Both find rows by sbbid, so they act only on rows already saved under
 * that id.
 */
package kd.taxc.tcvat.business.service.wkpsr;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

/**
 * 未开票收入台账 service
 *
 * The ledger's rows (tcvat_wkpsr_data) are saved by the declaration under its id (sbbid). This
 * service stamps them with the org, period, template and bill status of that declaration, so the
 * uninvoiced-income fetch rules can read them by org and period.
 */
public class TcvatWkpsrService {

    private static final String WKPSR_DATA = "tcvat_wkpsr_data";

    /**
     * One shared instance; the service holds no state.
     */
    private static final TcvatWkpsrService INSTANCE = new TcvatWkpsrService();

    private TcvatWkpsrService() {
    }

    public static TcvatWkpsrService getInstance() {
        return INSTANCE;
    }

    /**
     * Copies the declaration's bill status onto its ledger rows. A blank sbbid changes nothing.
     */
    public void updateWkpsrDataBillStatus(String sbbid, String billstatus) {
        if (StringUtil.isBlank(sbbid)) {
            return;
        }
        DynamicObject[] rows = BusinessDataServiceHelper.load(WKPSR_DATA, "id,sbbid,billstatus",
                new QFilter[]{new QFilter("sbbid", "=", Long.valueOf(sbbid))});
        // No rows means there is nothing to save.
        if (rows.length == 0) {
            return;
        }
        Arrays.stream(rows).forEach(row -> row.set("billstatus", billstatus));
        SaveServiceHelper.update(rows);
    }

    /**
     * After the ledger is saved: rows of an earlier declaration for the same org and period are
     * removed, and the rows of this declaration get its org, period, template and bill status.
     */
    public void syncWkpsrData(String orgid, String skssqq, String skssqz, String templateType, String sbbid) {
        // Without an org or a declaration id, nothing is deleted or stamped.
        if (StringUtil.isBlank(orgid) || StringUtil.isBlank(sbbid)) {
            return;
        }
        Long orgId = Long.valueOf(orgid);
        Long declareId = Long.valueOf(sbbid);
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter startFilter = new QFilter("skssqq", "=", DateUtils.stringToDate(skssqq));
        QFilter endFilter = new QFilter("skssqz", "=", DateUtils.stringToDate(skssqz));
        QFilter otherDeclare = new QFilter("sbbid", "!=", declareId);
        // Runs before stamping and keeps this declaration's rows by excluding its sbbid, so
        // afterward the org and period hold only this declaration's rows; rows of this declaration
        // not yet stamped with the org and period are not matched here either.
        DeleteServiceHelper.delete(WKPSR_DATA, new QFilter[]{orgFilter, startFilter, endFilter, otherDeclare});

        DynamicObject declare = QueryServiceHelper.queryOne("tcvat_nsrxx", "id,billstatus",
                new QFilter[]{new QFilter("id", "=", declareId)});
        // A missing declaration writes a null bill status onto the rows.
        String billstatus = declare == null ? null : declare.getString("billstatus");
        DynamicObject[] rows = BusinessDataServiceHelper.load(WKPSR_DATA,
                "id,sbbid,org,skssqq,skssqz,taxperiod,templatetype,billstatus",
                new QFilter[]{new QFilter("sbbid", "=", declareId)});
        for (DynamicObject row : rows) {
            row.set("org", orgId);
            row.set("skssqq", DateUtils.stringToDate(skssqq));
            row.set("skssqz", DateUtils.stringToDate(skssqz));
            // The tax period takes the period start date.
            row.set("taxperiod", DateUtils.stringToDate(skssqq));
            row.set("templatetype", templateType);
            row.set("billstatus", billstatus);
        }
        // Saving is skipped when the declaration has no rows.
        if (rows.length > 0) {
            SaveServiceHelper.update(rows);
        }
    }
}
