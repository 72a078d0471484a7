// Stand-in for the shared tax library's declaration service helper (kd.taxc.bdtaxr): working replacement written from the project's callers.
package kd.taxc.bdtaxr.common.declare.helper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.provision.ProvisionSharePlanDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class DeclareServiceHelper {

    /** A new bill number "SBB..." for the entity (see generateBillNo), e.g. SBB202401150003. */
    public static String generateSBBNo(String entityName) {
        return generateBillNo(entityName, "SBB");
    }

    /**
     * A new bill number for the entity: the prefix + today's yyyyMMdd + a 4-digit sequence one above
     * the highest number of that day already stored in the entity's billno field or given before
     * (the last number given is kept in the database, so callers that insert by SQL get a new one on
     * each call).
     */
    public static synchronized String generateBillNo(String entityName, String billNoPrefix) {
        String prefix = billNoPrefix + new SimpleDateFormat("yyyyMMdd").format(new Date());
        int max = 0;
        for (DynamicObject row : QueryServiceHelper.query(entityName, "billno", new QFilter[0])) {
            String billno = row.getString("billno");
            if (billno != null && billno.startsWith(prefix) && billno.substring(prefix.length()).matches("\\d+")) {
                max = Math.max(max, Integer.parseInt(billno.substring(prefix.length())));
            }
        }
        DBRoute route = DBRoute.of("taxc");
        DB.execute(route, "CREATE TABLE IF NOT EXISTS t_bdtaxr_billno_seq (fentity VARCHAR(100), fprefix VARCHAR(100), fnumber INT)", null);
        Object[] key = {entityName, prefix};
        Integer given = DB.query(route, "SELECT fnumber FROM t_bdtaxr_billno_seq WHERE fentity = ? AND fprefix = ?", key,
                rs -> rs.next() ? rs.getInt(1) : null);
        int next = Math.max(max, given == null ? 0 : given) + 1;
        if (given == null) {
            DB.execute(route, "INSERT INTO t_bdtaxr_billno_seq (fnumber, fentity, fprefix) VALUES (?, ?, ?)", new Object[]{next, entityName, prefix});
        } else {
            DB.execute(route, "UPDATE t_bdtaxr_billno_seq SET fnumber = ? WHERE fentity = ? AND fprefix = ?", new Object[]{next, entityName, prefix});
        }
        return prefix + String.format("%04d", next);
    }

    /** As {@link #generateSBBNo(String)}; numbers are unique per entity, whatever the org. */
    public static String generateSBBNo(String entityName, String orgId) {
        return generateSBBNo(entityName);
    }

    /** As {@link #generateSBBNo(String)}; the bill the number is for is not changed. */
    public static String generateSBBNo(String entityName, DynamicObject bill, String orgId) {
        return generateSBBNo(entityName);
    }

    /**
     * The enabled provision share plan of the tax type and taxation system that holds one of the orgs
     * and is in force over the period (startdate on or before startDate, enddate empty or on or after
     * endDate), as a flat row with id, ruleentity.rule and ruleentity.rule.provisiondimension; null if
     * none. The draft purpose does not narrow the search: a plan serves declaration and accrual drafts.
     */
    public static DynamicObject queryOneProvisionPlan(List<Long> orgIds, Date startDate, Date endDate, Long taxType,
            Long taxationSys, String draftPurpose) {
        DynamicObjectCollection plans = ProvisionSharePlanDataServiceHelper.queryProvisionSharePlanByOrgIdsAndCategoryIdAndDateRange(
                orgIds, taxType, taxationSys, startDate, endDate).getData();
        return plans.isEmpty() ? null : plans.get(0);
    }

    /**
     * Sets the draft's accrualplan to the provision plan (rule) in force for the org over the period
     * (dates yyyy-MM-dd), or to 0 when there is none.
     */
    public static void setAccrualPlanId(String orgId, String skssqq, String skssqz, String draftPurpose, DynamicObject draft) {
        if (draft == null || orgId == null) {
            return;
        }
        DynamicObject plan = queryOneProvisionPlan(java.util.Collections.singletonList(Long.parseLong(orgId)),
                DateUtils.stringToDate2(skssqq), DateUtils.stringToDate2(skssqz), 1L, 1L, draftPurpose);
        draft.set("accrualplan", plan == null ? 0L : plan.getLong("ruleentity.rule"));
    }
}
