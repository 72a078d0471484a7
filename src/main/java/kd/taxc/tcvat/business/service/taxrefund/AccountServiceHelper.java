/*
 * Reads the refund ledger data: one check that an org's cumulative data exists, and one lookup of
 * the ledger row for an org and tax period.
 */
package kd.taxc.tcvat.business.service.taxrefund;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * 留抵退税管理台账查询
 *
 * The cumulative initialisation data (tcvat_ldts_total_data, one record per org) must exist
 * before any refund is applied for; the management ledger (tcvat_ldts_account) holds one row per
 * org and approved VAT return period with the figures the refund checks read.
 */
public class AccountServiceHelper {

    public static final String TOTAL_DATA_ENTITY = "tcvat_ldts_total_data";
    public static final String ACCOUNT_ENTITY = "tcvat_ldts_account";

    /**
     * These are the only ledger columns returned; any other field read from the result will not be
     * there.
     */
    private static final String ACCOUNT_FIELDS = "id,org,skssqq,skssqz,sshydl,nsxydj,tsqylx,amount,zlldtserq,"
            + "bqksqthldtse";

    private AccountServiceHelper() {
    }

    /**
     * Whether the org has completed the cumulative-data initialisation.
     */
    public static boolean existTotalData(Long orgId) {
        // Only existence is checked; no field is read.
        return QueryServiceHelper.exists(TOTAL_DATA_ENTITY, new QFilter[]{new QFilter("org", "=", orgId)});
    }

    /**
     * The ledger row of the org for exactly this period (dates compared by day), or null when the
     * period's return has not been approved into the ledger yet.
     */
    public static DynamicObject getAccountDataWithDate(Long orgId, Date skssqq, Date skssqz) {
        // Any missing argument returns null without querying.
        if (orgId == null || skssqq == null || skssqz == null) {
            return null;
        }
        QFilter orgFilter = new QFilter("org", "=", orgId);
        // Both dates are cut to the day before comparing, so an argument that carries a time of
        // day still matches the stored period start and end.
        QFilter startFilter = new QFilter("skssqq", "=", DateUtils.trunc(skssqq));
        QFilter endFilter = new QFilter("skssqz", "=", DateUtils.trunc(skssqz));
        return QueryServiceHelper.queryOne(ACCOUNT_ENTITY, ACCOUNT_FIELDS, new QFilter[]{orgFilter, startFilter, endFilter});
    }
}
