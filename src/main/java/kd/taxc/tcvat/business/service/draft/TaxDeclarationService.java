/*
 * Helpers for VAT declarations and drafts. They tell whether a range is a natural month or
 * quarter, read the scale of the jzjt split rate from an app parameter, and list the months a
 * draft covers. For declaration drafts, that list is narrowed to months with a VAT registration
 * record.
 */
package kd.taxc.tcvat.business.service.draft;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.taxc.bdtaxr.common.taxdeclare.draft.org.OrgChangeRecordUtil;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;

/**
 * Period checks and settings used when VAT declarations and drafts are built.
 */
public class TaxDeclarationService {

    /** Decimal places of the jzjt sales split rate when the org sets none. */
    private static final int DEFAULT_SPLIT_RATE_SCALE = 4;

    /** True when start..end is exactly one whole month or one whole quarter. */
    public static boolean isNature(Date startDate, Date endDate) {
        return DateUtils.validDateRange("month", startDate, endDate) || DateUtils.validDateRange("season", startDate, endDate);
    }

    /**
     * The decimal places of the jzjt input-tax sales split rate: the org's app parameter
     * "splitratescale" of tcvat, 4 when it is not set or not a number from 0 to 10.
     */
    public static int getJzjtJxseSplitRateScale(Long orgId) {
        Object value = SystemParamUtil.getAppParameter("tcvat", "splitratescale", orgId);
        if (value == null || StringUtils.isBlank(value.toString())) {
            return DEFAULT_SPLIT_RATE_SCALE;
        }
        try {
            // The value is parsed as a double and cut toward zero, so 2.7 gives 2, while 12 or -1
            // fall back to 4.
            int scale = (int) Double.parseDouble(value.toString().trim());
            return scale < 0 || scale > 10 ? DEFAULT_SPLIT_RATE_SCALE : scale;
        } catch (NumberFormatException e) {
            // Text that is not a number also gives 4.
            return DEFAULT_SPLIT_RATE_SCALE;
        }
    }

    /**
     * The tax periods (yyyy-MM) the draft really covers: the months from skssqq to skssqz. For a
     * declaration draft the months in which the org had no VAT registration in force are left out
     * (when it had one in some month of the period).
     */
    public static List<String> getRealQuarter(String draftPurpose, String orgId, String skssqq, String skssqz) {
        Date start = DateUtils.stringToDate2(skssqq);
        Date end = DateUtils.stringToDate2(skssqz);
        // An unreadable start gives no months; an unreadable end means the start month alone.
        if (start == null) {
            return new ArrayList<>();
        }
        if (end == null) {
            end = start;
        }
        List<String> months = PeriodService.getPeriodList(start, end);
        // Accrual drafts, and org ids that are not numbers, keep every month unfiltered.
        if ("sjjt".equals(draftPurpose) || StringUtils.isBlank(orgId) || !orgId.trim().matches("\\d+")) {
            return months;
        }
        List<String> registered = new ArrayList<>(months.size());
        for (String month : months) {
            Date first = DateUtils.stringToDate2(month + "-01");
            // A month counts when a change record exists for the org from its first day to its
            // last day.
            if (OrgChangeRecordUtil.loadChangeRecord(orgId, first, DateUtils.getLastDateOfMonth(first)) != null) {
                registered.add(month);
            }
        }
        // When no month has a record, the full list is returned rather than an empty one.
        return registered.isEmpty() ? months : registered;
    }
}
