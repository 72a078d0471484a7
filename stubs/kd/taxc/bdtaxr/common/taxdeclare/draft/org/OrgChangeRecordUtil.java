// Stand-in for the shared tax library's VAT registration change-record lookup (kd.taxc.bdtaxr): working replacement written from its callers.
package kd.taxc.bdtaxr.common.taxdeclare.draft.org;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The VAT registration record of a tax org in force at a date: rows of tctb_tax_change_record
 * (maintableid = the org's tctb_tax_main id, taxtype "zzs", taxpayertype ybnsr/xgmnsr, deadline,
 * levytype, enable, in force from taxstartdate to taxenddate, an empty end meaning open).
 * The row returned carries the deadline both as "deadline" and "deadLine".
 */
public class OrgChangeRecordUtil {
    private static final String FIELDS = "id,maintableid,taxtype,taxpayertype,deadline,levytype,enable,taxstartdate,taxenddate";

    /** The record in force on date, or null. */
    public static DynamicObject loadChangeRecord(String orgId, Date date) {
        return loadChangeRecord(orgId, date, date);
    }

    /** The latest record in force at some day of startDate..endDate, or null. */
    public static DynamicObject loadChangeRecord(String orgId, Date startDate, Date endDate) {
        if (orgId == null || orgId.trim().isEmpty() || startDate == null) {
            return null;
        }
        Date end = endDate == null ? startDate : endDate;
        DynamicObject taxMain = QueryServiceHelper.queryOne("tctb_tax_main", "id",
                new QFilter[]{new QFilter("taxorg.id", "=", Long.parseLong(orgId.trim()))});
        if (taxMain == null) {
            return null;
        }
        DynamicObjectCollection records = QueryServiceHelper.query("tctb_tax_change_record", FIELDS,
                new QFilter[]{new QFilter("maintableid", "=", taxMain.getLong("id")), new QFilter("taxtype", "=", "zzs")},
                "taxstartdate desc");
        for (DynamicObject record : records) {
            Date from = record.getDate("taxstartdate");
            Date to = record.getDate("taxenddate");
            if ((from == null || !from.after(end)) && (to == null || !to.before(startDate))) {
                record.set("deadLine", record.getString("deadline"));
                return record;
            }
        }
        return null;
    }
}
