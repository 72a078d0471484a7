/*
 * Works out VAT tax periods, either as maps of first and last day or as yyyy-MM lists. The period
 * kind comes from the org's deadline, read through TaxDeclareHelper, which getNowTaxPeriod and
 * getPreTaxPeriod pass to nowProvisionPeriod. An org id that is not a number gives no deadline and
 * so a monthly period. It also loads the org's tax main data and the cycle of its provision plan.
 */
package kd.taxc.tcvat.business.service.draft;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.declare.helper.DeclareServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.TaxDeclareHelper;

/**
 * Tax periods of VAT drafts: months of a range, the period holding a date or before it, by the
 * org's VAT deadline (aysb monthly, ajsb quarterly) for declaration drafts (nssb) and by the
 * provision plan's cycle (month, season, year) for accrual drafts (sjjt). Period maps hold the
 * keys "startDate" (first day) and "endDate" (last day).
 */
public class PeriodService {

    /**
     * Tax main entity, matched on taxorg.id.
     */
    private static final String TAX_MAIN = "tctb_tax_main";
    private static final String PROVISION_PLAN = "itp_proviston_plan";

    /** The tax period (yyyy-MM) of a date text yyyy-MM-dd (or yyyy-MM). */
    public String getTaxPeriod(String date) {
        // Null text, or text shorter than seven characters, is returned unchanged; yyyy-MM-dd
        // gives its first seven characters.
        if (date == null || date.length() < 7) {
            return date;
        }
        return date.substring(0, 7);
    }

    /** The months (yyyy-MM) from the start date's month to the end date's month, both included. */
    public static List<String> getPeriodList(Date startDate, Date endDate) {
        List<String> periods = new ArrayList<>();
        // Null dates give an empty list, as does a start month after the end month.
        if (startDate == null || endDate == null) {
            return periods;
        }
        // Both ends are moved to the first of their month so the day parts do not matter; a start
        // late in one month and an end early in the next give two months.
        Date month = DateUtils.getFirstDateOfMonth(startDate);
        Date last = DateUtils.getFirstDateOfMonth(endDate);
        while (!month.after(last)) {
            periods.add(DateUtils.format(month, "yyyy-MM"));
            month = DateUtils.addMonth(month, 1);
        }
        return periods;
    }

    /** The org's tax main data (tctb_tax_main, with registertype), or null when it has none. */
    public static DynamicObject loadTaxMain(String orgId) {
        // Only digits are accepted, with spaces trimmed, so Long.parseLong below cannot throw;
        // anything else returns null without a query.
        if (StringUtils.isBlank(orgId) || !orgId.trim().matches("\\d+")) {
            return null;
        }
        DynamicObject[] rows = BusinessDataServiceHelper.load(TAX_MAIN, "id,taxorg,registertype",
                new QFilter[]{new QFilter("taxorg.id", "=", Long.parseLong(orgId.trim()))});
        // When there are several rows, the first one loaded is taken.
        return rows.length == 0 ? null : rows[0];
    }

    /** The org's tax main data as a result: no data and a message when the org has none. */
    public static TaxResult<DynamicObject> queryTaxcMainByOrgId(String orgId) {
        // A missing tax main gives a failed result with a setup message and null data.
        DynamicObject taxMain = loadTaxMain(orgId);
        if (taxMain == null) {
            return new TaxResult<>(false, ResManager.loadKDString("请先在“基础设置-纳税主体信息”中维护该组织的纳税主体信息。",
                    "PeriodService_0", "taxc-tcvat", new Object[0]), null);
        }
        return new TaxResult<>(true, null, taxMain);
    }

    /**
     * The cycle (month, season, year) of the provision plan in force for the orgs over the
     * period, or null when there is none.
     */
    public static String getCycleByProvisionPlan(List<Long> orgIds, Date startDate, Date endDate) {
        // The query is always for the sjjt purpose, whatever the caller's purpose.
        DynamicObject sharePlan = DeclareServiceHelper.queryOneProvisionPlan(orgIds, startDate, endDate, 1L, 1L, "sjjt");
        if (sharePlan == null) {
            return null;
        }
        long planId = sharePlan.getLong("ruleentity.rule");
        // A rule id of zero means the share plan names no provision plan.
        if (planId == 0L) {
            return null;
        }
        DynamicObject plan = QueryServiceHelper.queryOne(PROVISION_PLAN, "cycle", new QFilter[]{new QFilter("id", "=", planId)});
        return plan == null ? null : plan.getString("cycle");
    }

    /**
     * The whole period holding the date: quarterly for "ajsb" / "season", yearly for "year",
     * monthly otherwise.
     */
    public static Map<String, Date> nowProvisionPeriod(Date date, String deadLine) {
        Map<String, Date> map = new HashMap<>(4);
        // A null or unknown deadline falls through to a monthly period.
        if ("ajsb".equals(deadLine) || "season".equals(deadLine)) {
            map.put("startDate", DateUtils.getFirstDateOfSeason(date));
            map.put("endDate", DateUtils.getLastDateOfSeason(date));
        } else if ("year".equals(deadLine)) {
            map.put("startDate", DateUtils.getFirstDateOfYear(date));
            map.put("endDate", DateUtils.getLastDateOfYear(date));
        } else {
            map.put("startDate", DateUtils.getFirstDateOfMonth(date));
            map.put("endDate", DateUtils.getLastDateOfMonth(date));
        }
        return map;
    }

    /**
     * The declaration period before the one holding the date: the month before it, or the quarter
     * before its quarter when the org files quarterly at that month.
     */
    public static Map<String, Date> preTaxPeriod(String orgId, Date date) {
        return getPreTaxPeriod("nssb", orgId, date);
    }

    /** The period before the date: by deadline for declaration drafts, by plan cycle for accrual. */
    public static Map<String, Date> getPreTaxPeriod(String draftPurpose, String orgId, Date date) {
        // The deadline is read at the month before the date's month and used for both steps below.
        Date preMonth = DateUtils.addMonth(DateUtils.getFirstDateOfMonth(date), -1);
        // With a quarterly deadline and a date in a quarter's second month, the result is traced
        // as follows: the quarter's first day, one month back lands in the previous quarter, and
        // that whole quarter is returned. With a monthly deadline, the result is simply the
        // previous month.
        String deadLine = getDeadLine(draftPurpose, orgId, preMonth);
        // the period holding the month before the first month of the date's own period
        return nowProvisionPeriod(DateUtils.addMonth(nowProvisionPeriod(date, deadLine).get("startDate"), -1), deadLine);
    }

    /** The period before the accrual date (as getPreTaxPeriod). */
    public static Map<String, Date> getAccrualPreTaxPeriod(String draftPurpose, String orgId, Date declareDate) {
        return getPreTaxPeriod(draftPurpose, orgId, declareDate);
    }

    /** The period holding the date: by deadline for declaration drafts, by plan cycle for accrual. */
    public static Map<String, Date> getNowTaxPeriod(String draftPurpose, String orgId, Date date) {
        // Unlike getPreTaxPeriod, this reads the deadline at the date itself.
        return nowProvisionPeriod(date, getDeadLine(draftPurpose, orgId, date));
    }

    /** True when the start is the first month of a quarter and the end the last month of one. */
    public static boolean isValidSeasonalDates(Date startDate, Date endDate) {
        if (startDate == null || endDate == null) {
            return false;
        }
        // Months are compared as text against DateUtils' season month lists; neither the year nor
        // the order of the two dates is checked.
        return DateUtils.seasonStartMonth.contains(String.valueOf(DateUtils.getMonthOfDate(startDate)))
                && DateUtils.seasonEndMonth.contains(String.valueOf(DateUtils.getMonthOfDate(endDate)));
    }

    /** True when both dates lie in the same quarter of the same year. */
    public static boolean isSameSeason(Date startDate, Date endDate) {
        if (startDate == null || endDate == null) {
            return false;
        }
        // Two dates share a quarter when their quarters start on the same day, which also requires
        // the same year.
        return DateUtils.getFirstDateOfSeason(startDate).equals(DateUtils.getFirstDateOfSeason(endDate));
    }

    /**
     * The org's deadline at the date as TaxDeclareHelper gives it: aysb/ajsb, for accrual drafts
     * taken from the provision plan's cycle ("year" for a yearly one); null for an org id that is
     * not a number.
     */
    private static String getDeadLine(String draftPurpose, String orgId, Date date) {
        if (StringUtils.isBlank(orgId) || !orgId.trim().matches("\\d+")) {
            return null;
        }
        // The date serves as both start and end of the range asked for.
        return TaxDeclareHelper.getDeadLine(draftPurpose, orgId.trim(), date, date);
    }
}
