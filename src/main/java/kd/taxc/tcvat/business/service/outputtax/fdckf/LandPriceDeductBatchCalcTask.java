/*
 * Runs as a scheduled task. execute resolves the period and the org list from the parameters, then
 * calls calcOrg once for each org. calcOrg groups that org's land-price records by project and
 * saves one record per project, using querySoldArea for the area sold. Bill numbers of saved
 * records and per-project failure messages are collected in two lists shared by all orgs, and are
 * turned into the custom data at the end. A problem with one project only adds a failure message
 * and moves on, whereas any exception stops the whole run.
 */
package kd.taxc.tcvat.business.service.outputtax.fdckf;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.declare.helper.DeclareServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

/**
 * 土地价款分摊可抵扣金额(销项)批量生成
 *
 * For every real-estate project of the chosen orgs that already has a land-price record
 * (tcvat_fdc_djdjxx_tz) before the period, the period's record is generated (or recalculated
 * while still saved only, billstatus A):
 * 当期允许扣除的土地价款 = 当期销售建筑面积 ÷ 可供销售建筑面积 × 支付的土地价款,
 * limited to the land price not yet deducted; the deductible output tax is that amount
 * ÷ (1 + 税率) × 税率. The area sold in the period is summed from the sales confirmation ledger
 * (tcvat_fdc_xsqr_tz). The saleable area, land price paid and rate are carried from the
 * project's latest earlier record.
 * Params: "orgids" (org ids; all orgs with records when absent) and "skssqq"/"skssqz" (or
 * "taxperiod", one month). Custom data fed back: success "true"/"false", totalmsg, detailmsg,
 * successNOs (comma list of bill numbers), message on failure.
 */
public class LandPriceDeductBatchCalcTask extends AbstractTask {

    private static final Log LOGGER = LogFactory.getLog(LandPriceDeductBatchCalcTask.class);

    private static final String LEDGER = "tcvat_fdc_djdjxx_tz";
    private static final String SALES_LEDGER = "tcvat_fdc_xsqr_tz";
    /**
     * Selector for the ledger load: every field that calcOrg reads from a loaded row or sets on it
     * is listed here.
     */
    private static final String FIELDS = "id,billno,billstatus,org,project,skssqq,skssqz,kgxsjzmj,zftdjk,taxrate,"
            + "dqxsjzmj,dqyxkctdjk,ljyxkctdjk,dqkdxxse";
    /**
     * Used when the base record's rate is null or zero.
     */
    private static final BigDecimal DEFAULT_RATE = new BigDecimal("0.09");

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        Map<String, Object> result = new HashMap<>();
        // Progress runs from 5 here, through 5 to 95 while the orgs are processed, to 100 after
        // the result is built.
        feedbackProgress(5, ResManager.loadKDString("处理中，请稍后", "LandPriceDeductBatchCalcTask_0", "taxc-tcvat"), null);
        try {
            Date[] period = getPeriod(params);
            // getPeriod returns null when neither the skssqq/skssqz pair nor taxperiod is given.
            // The exception is caught below, so the run reports success "false" with this text as
            // the message.
            if (period == null) {
                throw new IllegalArgumentException(ResManager.loadKDString("请选择所属税期。", "LandPriceDeductBatchCalcTask_1", "taxc-tcvat"));
            }
            List<String> successNos = new ArrayList<>();
            List<String> failMsgs = new ArrayList<>();
            List<Long> orgIds = getOrgIds(params);
            int done = 0;
            for (Long orgId : orgIds) {
                calcOrg(orgId, period[0], period[1], successNos, failMsgs);
                done++;
                // Integer arithmetic. With 3 orgs the progress goes 5 + 90*1/3 = 35, then 65, then
                // 95.
                feedbackProgress(5 + 90 * done / Math.max(1, orgIds.size()));
            }
            // Success stays "true" even when some projects failed; those failures appear only in
            // the counts and in detailmsg.
            result.put("success", "true");
            result.put("totalmsg", String.format(ResManager.loadKDString("批量生成完成：成功%1$s条，失败%2$s条。",
                    "LandPriceDeductBatchCalcTask_2", "taxc-tcvat"), successNos.size(), failMsgs.size()));
            result.put("detailmsg", String.join("\n", failMsgs));
            if (!successNos.isEmpty()) {
                result.put("successNOs", String.join(",", successNos));
            }
        } catch (Exception e) {
            LOGGER.error("LandPriceDeductBatchCalcTask error", e);
            result.put("success", "false");
            result.put("message", e.getMessage());
        }
        // Reached on both the success path and the failure path, so the caller always receives 100
        // and the custom data.
        feedbackProgress(100);
        feedbackCustomdata(result);
    }

    /**
     * Loads every record of the org whose period starts on or before the period start, sorted
     * newest period end first. For each project it recalculates or creates the period's record.
     * Results go into the shared successNos and failMsgs lists.
     */
    private void calcOrg(Long orgId, Date start, Date end, List<String> successNos, List<String> failMsgs) {
        QFilter orgFilter = new QFilter("org", "=", orgId);
        DynamicObject[] rows = BusinessDataServiceHelper.load(LEDGER, FIELDS,
                new QFilter[]{orgFilter, new QFilter("skssqq", "<=", start)}, "skssqz desc");
        // LinkedHashSet keeps each project once, in the order of its latest record.
        Set<Long> projects = new LinkedHashSet<>();
        for (DynamicObject row : rows) {
            projects.add(row.getLong("project"));
        }
        for (Long project : projects) {
            List<DynamicObject> projectRows = Arrays.stream(rows).filter(r -> r.getLong("project") == project)
                    .collect(Collectors.toList());
            // current is the record whose start day and end day both equal the period exactly.
            DynamicObject current = projectRows.stream().filter(r -> sameDay(r.getDate("skssqq"), start)
                    && sameDay(r.getDate("skssqz"), end)).findFirst().orElse(null);
            // Because of the descending sort, previous is the latest record that ends before the
            // period start. A record that overlaps the period without matching it exactly is
            // neither current nor previous.
            DynamicObject previous = projectRows.stream().filter(r -> r.getDate("skssqz") != null
                    && r.getDate("skssqz").before(start)).findFirst().orElse(null);
            // On a recalculation the current record's own area, price and rate are kept; otherwise
            // they are carried over from previous. A project with neither is skipped without any
            // message.
            DynamicObject base = current != null ? current : previous;
            if (base == null) {
                continue;
            }
            String projectName = project.toString();
            DynamicObject projectObj = base.getDynamicObject("project");
            if (projectObj != null && projectObj.get("name") != null) {
                projectName = projectObj.getString("name");
            }
            // Any status other than A counts as submitted, so that record is left untouched.
            if (current != null && !"A".equals(current.getString("billstatus"))) {
                failMsgs.add(String.format(ResManager.loadKDString("项目“%s”当期记录已提交，不能重新计算。",
                        "LandPriceDeductBatchCalcTask_3", "taxc-tcvat"), projectName));
                continue;
            }
            BigDecimal saleableArea = base.getBigDecimal("kgxsjzmj");
            // Rejecting zero prevents a division by zero at the deductible step; a negative area
            // is rejected as well.
            if (saleableArea.compareTo(BigDecimal.ZERO) <= 0) {
                failMsgs.add(String.format(ResManager.loadKDString("项目“%s”的可供销售建筑面积为0，无法计算。",
                        "LandPriceDeductBatchCalcTask_4", "taxc-tcvat"), projectName));
                continue;
            }
            BigDecimal landPrice = base.getBigDecimal("zftdjk");
            BigDecimal rate = base.get("taxrate") == null || base.getBigDecimal("taxrate").signum() == 0
                    ? DEFAULT_RATE : base.getBigDecimal("taxrate");
            // The cumulative amount always comes from the earlier record, even when current is
            // recalculated. This way a rerun replaces its own earlier result instead of adding to
            // it.
            BigDecimal deductedBefore = previous == null ? BigDecimal.ZERO : previous.getBigDecimal("ljyxkctdjk");
            BigDecimal soldArea = querySoldArea(orgId, project, start, end);

            // Example: 1000 sold of 20000 saleable with a land price of 5000000 gives 250000.00.
            // If 4900000 was already deducted, remaining is 100000, so deductible becomes 100000.
            // The tax is then 100000 × 0.09 ÷ 1.09 = 8256.88.
            BigDecimal deductible = soldArea.multiply(landPrice).divide(saleableArea, 2, RoundingMode.HALF_UP);
            // When earlier deductions already exceed the land price, remaining is zero, so
            // deductible becomes 0 rather than negative.
            BigDecimal remaining = landPrice.subtract(deductedBefore).max(BigDecimal.ZERO);
            deductible = deductible.min(remaining);
            BigDecimal outputTax = deductible.multiply(rate).divide(BigDecimal.ONE.add(rate), 2, RoundingMode.HALF_UP);

            // An existing saved record is updated in place and keeps its bill number and status;
            // only a missing one is created, as a saved record with a new bill number.
            DynamicObject target = current;
            if (target == null) {
                target = BusinessDataServiceHelper.newDynamicObject(LEDGER);
                target.set("org", orgId);
                target.set("project", project);
                target.set("skssqq", start);
                target.set("skssqz", end);
                target.set("billstatus", "A");
                target.set("billno", DeclareServiceHelper.generateSBBNo(LEDGER, String.valueOf(orgId)));
            }
            target.set("kgxsjzmj", saleableArea);
            target.set("zftdjk", landPrice);
            target.set("taxrate", rate);
            target.set("dqxsjzmj", soldArea);
            target.set("dqyxkctdjk", deductible);
            target.set("ljyxkctdjk", deductedBefore.add(deductible));
            target.set("dqkdxxse", outputTax);
            // Each project is saved separately, so a later failure does not undo earlier saves.
            SaveServiceHelper.save(new DynamicObject[]{target});
            successNos.add(target.getString("billno"));
        }
    }

    /** Building area sold in the period, from the project's sales confirmations. */
    private BigDecimal querySoldArea(Long orgId, Long project, Date start, Date end) {
        return QueryServiceHelper.query(SALES_LEDGER, "xsjzmj", new QFilter[]{new QFilter("org", "=", orgId),
                new QFilter("project", "=", project), new QFilter("skssqq", ">=", start),
                new QFilter("skssqz", "<=", end)}).stream()
                .map(r -> r.getBigDecimal("xsjzmj")).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /**
     * An explicit skssqq/skssqz pair takes precedence over taxperiod, and both dates are cut to
     * the day. A taxperiod anywhere in a 30-day month gives day 1 to day 30 of that month.
     */
    private static Date[] getPeriod(Map<String, Object> params) {
        Object skssqq = params.get("skssqq");
        Object skssqz = params.get("skssqz");
        if (skssqq != null && skssqz != null) {
            return new Date[]{DateUtils.trunc(toDate(skssqq)), DateUtils.trunc(toDate(skssqz))};
        }
        Object taxperiod = params.get("taxperiod");
        if (taxperiod != null) {
            Date date = toDate(taxperiod);
            return new Date[]{DateUtils.getFirstDateOfMonth(date), DateUtils.trunc(DateUtils.getLastDateOfMonth(date))};
        }
        return null;
    }

    private static Date toDate(Object value) {
        // A Date is used as it is; any other value is parsed from its string form.
        return value instanceof Date ? (Date) value : DateUtils.stringToDateInAnyFormat(String.valueOf(value));
    }

    /**
     * Accepts a collection or a comma-separated string. For example, "101, 102,101" gives 101 and
     * 102. A non-numeric part throws, which execute reports as a failed run. With no value or a
     * blank one, every distinct org found in the ledger is processed.
     */
    private static List<Long> getOrgIds(Map<String, Object> params) {
        Object orgids = params.get("orgids");
        Collection<?> values;
        if (orgids instanceof Collection) {
            values = (Collection<?>) orgids;
        } else if (orgids != null && StringUtil.isNotBlank(orgids.toString())) {
            values = Arrays.asList(orgids.toString().split(","));
        } else {
            return QueryServiceHelper.query(LEDGER, "org", null).stream().map(r -> r.getLong("org")).distinct()
                    .collect(Collectors.toList());
        }
        return values.stream().map(v -> Long.valueOf(String.valueOf(v).trim())).distinct().collect(Collectors.toList());
    }

    private static boolean sameDay(Date a, Date b) {
        // A null date never matches; times of day are ignored.
        return a != null && b != null && DateUtils.trunc(a).equals(DateUtils.trunc(b));
    }
}
