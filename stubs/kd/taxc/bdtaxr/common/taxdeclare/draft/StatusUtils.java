// Stand-in for the shared tax library's draft status helper (kd.taxc.bdtaxr): working replacement written from its callers.
package kd.taxc.bdtaxr.common.taxdeclare.draft;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.declare.helper.DeclareServiceHelper;
import kd.taxc.bdtaxr.common.draft.DraftService;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * The draft record of an org, period (startdate/enddate), template type and draft purpose, kept in
 * the purpose's draft table (tctb_draft_main, or tpo_declare_main_tsd for "sjjt"), with its
 * draftstatus ("1" = compiled), billstatus (A/B/C), billno and accrualplan.
 */
public class StatusUtils {
    static final String FIELDS = "id,billno,billstatus,draftstatus,org,startdate,enddate,templatetype,draftpurpose,accrualplan,jtynsesum";

    /** The draft record (dates yyyy-MM-dd), or null. */
    public static DynamicObject queryOne(String templateType, String orgId, String startDate, String endDate, String draftPurpose) {
        if (orgId == null || startDate == null || endDate == null) {
            return null;
        }
        return QueryServiceHelper.queryOne(DraftService.getDraftTable(draftPurpose), FIELDS,
                filters(templateType, orgId, startDate, endDate, draftPurpose));
    }

    /** Sets the draftstatus of the draft record, creating the record when it does not exist. */
    public static void updateStatus(String templateType, String orgId, String startDate, String endDate, String status,
            String draftPurpose) {
        createStatus(templateType, orgId, startDate, endDate, status, draftPurpose, null);
    }

    /**
     * The draft record with its draftstatus set to status, created (bill status A, the given bill
     * number or a new one) when missing; saved and returned.
     */
    public static DynamicObject createStatus(String templateType, String orgId, String startDate, String endDate, String status,
            String draftPurpose, String billNo) {
        String table = DraftService.getDraftTable(draftPurpose);
        DynamicObject draft = BusinessDataServiceHelper.loadSingle(table, filters(templateType, orgId, startDate, endDate, draftPurpose));
        if (draft == null) {
            draft = BusinessDataServiceHelper.newDynamicObject(table);
            draft.set("org", Long.parseLong(orgId));
            draft.set("startdate", DateUtils.stringToDate2(startDate));
            draft.set("enddate", DateUtils.stringToDate2(endDate));
            draft.set("templatetype", templateType);
            draft.set("draftpurpose", draftPurpose);
            draft.set("billstatus", "A");
            draft.set("billno", billNo == null || billNo.isEmpty() ? DeclareServiceHelper.generateBillNo(table,
                    "sjjt".equals(draftPurpose) ? "VATACCURE" : "VATDRAFT") : billNo);
            draft.set("createtime", new Date());
            if ("sjjt".equals(draftPurpose)) {
                // an accrual draft (tpo_declare_main_tsd) also holds its period as skssqq/skssqz and its template type as a basedata
                draft.set("skssqq", DateUtils.stringToDate2(startDate));
                draft.set("skssqz", DateUtils.stringToDate2(endDate));
                DynamicObject type = new DynamicObject();
                type.set("id", templateType);
                type.set("number", templateType);
                draft.set("templatetype", type);
            }
        }
        draft.set("draftstatus", status);
        draft.set("modifytime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{draft});
        return draft;
    }

    /**
     * The declaration (tcvat_nsrxx) of the template type for the org and period, with its billstatus,
     * or null. Dates may be yyyy-MM-dd or a date's text.
     */
    public static DynamicObject queryDeclareReport(String templateType, String orgId, String startDate, String endDate) {
        Date start = toDate(startDate);
        Date end = toDate(endDate);
        if (orgId == null || start == null || end == null) {
            return null;
        }
        return YbnsrService.queryYbnsr(orgId, templateType, DateUtils.format(start), DateUtils.format(end), null);
    }

    private static QFilter[] filters(String templateType, String orgId, String startDate, String endDate, String draftPurpose) {
        QFilter filter = new QFilter("org", "=", Long.parseLong(orgId))
                .and(new QFilter("startdate", "=", DateUtils.stringToDate2(startDate)))
                .and(new QFilter("enddate", "=", DateUtils.stringToDate2(endDate)))
                .and(new QFilter("templatetype", "=", templateType));
        if (draftPurpose != null) {
            filter.and(new QFilter("draftpurpose", "=", draftPurpose));
        }
        return new QFilter[]{filter};
    }

    private static Date toDate(String text) {
        if (text == null) {
            return null;
        }
        String t = text.trim();
        for (String pattern : new String[]{"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "EEE MMM dd HH:mm:ss zzz yyyy"}) {
            try {
                return new java.text.SimpleDateFormat(pattern, java.util.Locale.US).parse(t);
            } catch (java.text.ParseException e) {
                // next pattern
            }
        }
        return null;
    }
}
