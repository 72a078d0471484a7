/*
 * Builds the monthly rows of the add-deduction ledger entity for one organisation and period.
 * insertData runs four queries with the same org, period, taxpayer-type and deadline filters. It
 * sums deduction and jzjtjxse amounts per month, derives incomeRate from income rows, and gets a
 * rate string from the policy confirmation entity. For every month returned by getRealQuarter, it
 * writes one row per key of getAddDeductRow, with amounts from getCurrentAmount and
 * getCurrentDecreaseAmount. It then replaces the existing add-deduction rows inside one
 * transaction.
 */
package kd.taxc.tcvat.business.service.engine.impl.hzsb.ybhz;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.IAccountEngine;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.tcvat.business.service.draft.TaxDeclarationService;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.common.enums.DraftEngineEnum;

import org.apache.commons.lang.StringUtils;

public class YbhzAddDeductionEngine implements IAccountEngine<TcvatEngineModel> {

    private static Log logger = LogFactory.getLog(YbhzAddDeductionEngine.class);
    private static final String ORGID_KEY = "orgid";
    private static final String START_DATE = "startdate";
    private static final String END_DATE = "enddate";
    /**
     * Roll-out rows of these two types are summed apart in getCurrentDecreaseAmount and subtracted
     * from the month's total accounting amount.
     */
    private static final String ROLLOUTTYPE_10 = "10";
    private static final String ROLLOUTTYPE_11 = "11";

    @Override
    public void execute(TcvatEngineModel model) {
        logger.info("开始执行进项税额加计抵减台账引擎");
        long start = System.currentTimeMillis();
        // The model's start and end strings are parsed to dates here and used only as filter
        // bounds in insertData and getDeductionRate.
        insertData(model, model.getOrgId(), DateUtils.stringToDate(model.getStartDate()), DateUtils.stringToDate(model.getEndDate()));
        logger.info("结束执行进项税额加计抵减台账引擎，耗时：" + (System.currentTimeMillis() - start));
    }
    /**
     * 计算数据插入加计抵减表单
     */
	public void insertData(TcvatEngineModel model, String orgId, Date startdate, Date enddate) {
        DraftMetaDataDTO draftMetaDataDTO = model.getDraftMetaDataDTO();
        String deductionEntity = draftMetaDataDTO.getDeduction().getAccountMetaDataName();
        String incomeEntity = draftMetaDataDTO.getIncome().getAccountMetaDataName();
        String jzjtjxseEntity = draftMetaDataDTO.getJzjtjxse().getAccountMetaDataName();
        String rollOutEntity = draftMetaDataDTO.getRollOut().getAccountMetaDataName();

        // orgId must parse as a long, otherwise NumberFormatException ends the run before any
        // query.
        QFilter orgFilter = new QFilter("org", "=", Long.parseLong(orgId));
        // Records are matched only by their own startdate falling inclusively between startdate
        // and enddate; their enddate is not checked.
        QFilter taxPeriodFilter = new QFilter(START_DATE, ">=", startdate).and(new QFilter(START_DATE, "<=", enddate));
        QFilter payerTypeFilter = new QFilter("taxpayertype", "=", model.getCustom().get("taxPayerType"));
        // The same deadline value is also written onto every new row, so the saved rows carry the
        // filter they were built from.
        String deadLine = (String) model.getCustom().get("deadLine");
        QFilter deadlineFilter = new QFilter("deadline", "=", deadLine);

       //GETS THE ENGINE DATA, INCOME, DEDUCTION, ROLLOUT, JZJTJXSE
        DynamicObjectCollection incomeSummary = QueryServiceHelper.query(incomeEntity, "startdate,enddate,taxamount,taxmethodtype", new QFilter[]{orgFilter, taxPeriodFilter, payerTypeFilter, deadlineFilter});
        DynamicObjectCollection deductionSummary = QueryServiceHelper.query(deductionEntity, "startdate,enddate,deductiontype,taxamount,inputtaxamount", new QFilter[]{orgFilter, taxPeriodFilter, payerTypeFilter, deadlineFilter});
        DynamicObjectCollection rollOutSummary = QueryServiceHelper.query(rollOutEntity, "startdate,enddate,jzjt,rollouttype,accountingamount,jzjtrolloutamount", new QFilter[]{orgFilter, taxPeriodFilter, payerTypeFilter, deadlineFilter});
        DynamicObjectCollection jzjtjxseSummary = QueryServiceHelper.query(jzjtjxseEntity, "startdate,enddate,jzjtjxtax,jzjtlx,suborg,declaretype", new QFilter[]{orgFilter, taxPeriodFilter, payerTypeFilter, deadlineFilter});

        // Keys are "yyyy-MM" month strings so they match the entries of dateList, which are parsed
        // with the same pattern; two deduction rows of one month with taxamount 100 and 50 give
        // 150 under that month's key.
        Map<String, BigDecimal> deductionSummaryGroupByDate = deductionSummary.stream().collect(Collectors.groupingBy(d -> DateUtils.format(d.getDate("startdate"), "yyyy-MM"), Collectors.reducing(BigDecimal.ZERO, d -> d.getBigDecimal("taxamount"), BigDecimal::add)));
        Map<String, BigDecimal> jzjtjxseSummaryGroupByDate = jzjtjxseSummary.stream().collect(Collectors.groupingBy(d -> DateUtils.format(d.getDate("startdate"), "yyyy-MM"), Collectors.reducing(BigDecimal.ZERO, d -> d.getBigDecimal("jzjtjxtax"), BigDecimal::add)));

        BigDecimal saleAmount = BigDecimal.ZERO;
        BigDecimal mdmsSaleAmount = BigDecimal.ZERO;
        // saleAmount totals every income row, while mdmsSaleAmount totals only rows whose
        // taxmethodtype is "19" or "20".
        for (DynamicObject income : incomeSummary) {
            saleAmount = saleAmount.add(income.getBigDecimal("taxamount"));
            if (Arrays.asList("19", "20").contains(income.getString("taxmethodtype"))) {
                mdmsSaleAmount = mdmsSaleAmount.add(income.getBigDecimal("taxamount"));
            }
        }
        // Share of sales outside those two types, kept at 10 decimals: sales 1000 with 250 of type
        // 19/20 gives 1 - 0.25 = 0.75; zero sales gives 1, which avoids division by zero.
        BigDecimal incomeRate = saleAmount.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ONE : BigDecimal.ONE.subtract(mdmsSaleAmount.divide(saleAmount, 10, RoundingMode.HALF_UP));

        List<DynamicObject> result = new ArrayList<>(10);
        // An empty string here means no policy row was found, and both amount methods then return
        // zero for every row.
        String deductionRate = getDeductionRate(model, orgId, startdate, enddate);
        List<String> dateList = TaxDeclarationService.getRealQuarter(model.getDraftMetaDataDTO().getDraftPurpose(), model.getOrgId(),(String) model.getCustom().get("skssqq"),(String)model.getCustom().get("skssqz"));
        for (String date : dateList) {
            Date firstDayOfMonth = DateUtils.getFirstDateOfMonth(DateUtils.stringToDate(date, "yyyy-MM"));
            // The end of the month is truncated to the start of its last day, so the stored
            // enddate has no time part.
            Date lastDayOfMonth = DateUtils.trunc(DateUtils.getLastDateOfMonth(DateUtils.stringToDate(date, "yyyy-MM")));
            // getAddDeductRow builds a new insertion-ordered map on each call, so each month
            // yields a row for key "1" and then one for key "2".
            Set<Map.Entry<String, String>> entries = this.getAddDeductRow().entrySet();
            Iterator<Map.Entry<String, String>> it = entries.iterator();
            while (it.hasNext()) {
                Map.Entry<String, String> map = it.next();
                DynamicObject entity = BusinessDataServiceHelper.newDynamicObject(draftMetaDataDTO.getAddDeduction().getAccountMetaDataName());
                entity.set("org", orgId);
                entity.set("deadline", deadLine);
                entity.set("servicetype", map.getValue());
                // Months with no deduction or jzjtjxse rows fall back to zero sums rather than
                // being skipped.
                entity.set("currentamount",getCurrentAmount(Long.valueOf(orgId), deductionRate, incomeRate, deductionSummaryGroupByDate.getOrDefault(date, BigDecimal.ZERO), jzjtjxseSummaryGroupByDate.getOrDefault(date, BigDecimal.ZERO), map.getKey()));
                // The whole roll-out collection is passed in; getCurrentDecreaseAmount filters it
                // to this month on each call.
                entity.set("currentdecrease",getCurrentDecreaseAmount(Long.valueOf(orgId), deductionRate, deductionSummaryGroupByDate.getOrDefault(date, BigDecimal.ZERO), jzjtjxseSummaryGroupByDate.getOrDefault(date, BigDecimal.ZERO),incomeRate ,rollOutSummary, date, map.getKey()));
                entity.set("taxpayertype", model.getCustom().get("taxPayerType"));
                entity.set("rowno", map.getKey());
                entity.set(START_DATE, firstDayOfMonth);
                entity.set(END_DATE, lastDayOfMonth);
                result.add(entity);
            }
        }
        // Deleting the old rows and saving the new ones share one transaction, so any failure
        // marks it for rollback and rethrows, and the old rows are not lost without replacements.
        // The delete runs first so the rows just built are not removed.
        try (TXHandle h = TX.required()) {
            try {
                DraftEngineEnum.YBHZ.deleteAddDeduction(model);
                SaveServiceHelper.save(result.toArray(new DynamicObject[0]));
            } catch (Throwable t) {
                h.markRollback();
                throw t;
            }
        }
    }

    /**
     * Looks up one policy-confirmation row for the org, draft purpose and a startdate inside the
     * day bounds of the period. "N" maps to "0"; any other value has "%" stripped and is divided
     * by 100, so "10%" becomes 10 / 100. No row returns "".
     */
    private String getDeductionRate(TcvatEngineModel model, String orgId, Date startdate, Date enddate) {
    	
    	QFilter orgFilter = new QFilter("orgid", "=", Long.parseLong(orgId));
		QFilter taxperiodFilter = new QFilter("startdate", ">=", DateUtils.getDayFirst(startdate)).and(new QFilter("startdate", "<=", DateUtils.getDayLast(enddate)));
		QFilter draftPurposeFilter = new QFilter("draftpurpose", "=",model.getDraftMetaDataDTO().getDraftPurpose());

		String  policyConfirmEntity =model.getDraftMetaDataDTO().getPolicyConfirm().getAccountMetaDataName();

		DynamicObject dynamicObject = QueryServiceHelper.queryOne(policyConfirmEntity, "deductionrate", new QFilter[]{orgFilter, taxperiodFilter,draftPurposeFilter});
		if (dynamicObject == null) {
			return "";
		}

		return "N".equals(dynamicObject.getString("deductionrate")) ? "0" : BigDecimalUtil.divideObject(BigDecimalUtil.toBigDecimal((dynamicObject.getString("deductionrate")).replace("%", "")), 100, 2).toPlainString();
   }

    /**
     * totalInputTaxAmount receives the month's jzjtjxtax sum from insertData. Key "1" takes
     * (taxamount sum - jzjtjxtax sum) x rate: 1000 - 200 = 800, at rate 0.10 gives 80. If the
     * adddeduction_jsfs parameter is false, that result is also multiplied by incomeRate and
     * rounded to 2 decimals, so 80 x 0.75 = 60.00. Any other key uses jzjtjxtax sum x rate.
     */
    private BigDecimal getCurrentAmount(Long orgid, String deductionRate, BigDecimal incomeRate, BigDecimal totalTaxAmoumt, BigDecimal totalInputTaxAmount,String key) {
        if (StringUtils.isEmpty(deductionRate)) {
            return BigDecimal.ZERO;
        }
        if ("1".equals(key)) {
            BigDecimal oldResult = BigDecimalUtil.multiplyObject(BigDecimalUtil.subtractObject(totalTaxAmoumt, totalInputTaxAmount), new BigDecimal(deductionRate), 10, 4);
            Boolean adddeductionJsfs = (Boolean) SystemParamUtil.getAppParameter("tcvat", "adddeduction_jsfs", orgid);
            if (adddeductionJsfs) {
                return oldResult;
            } else {
                return oldResult.multiply(incomeRate).setScale(2, RoundingMode.HALF_UP);
            }
        } else {
            return BigDecimalUtil.multiplyObject(totalInputTaxAmount, new BigDecimal(deductionRate), 2, 4);
        }
    }

    /**
     * totalInputTaxAmount receives the month's jzjtjxtax sum and deductionTotalTaxAmoumt the
     * month's deduction taxamount sum. Only roll-out rows whose startdate month equals currentDate
     * are counted.
     */
    private BigDecimal getCurrentDecreaseAmount(Long orgid, String deductionRate, BigDecimal deductionTotalTaxAmoumt,BigDecimal totalInputTaxAmount,BigDecimal incomeRate, DynamicObjectCollection rollOutSummary, String currentDate, String key) {
        BigDecimal totalTaxAmoumt = BigDecimal.ZERO;//当月转出记账金额合计
        BigDecimal taxAmoumt = BigDecimal.ZERO;//当月转出类型为10、11的记账金额
        BigDecimal jzjtTotalRolloutAmount = BigDecimal.ZERO;
        // An empty rate returns zero before the roll-out rows are scanned.
        if (StringUtils.isEmpty(deductionRate)) {
            return BigDecimal.ZERO;
        }

        for (DynamicObject object : rollOutSummary) {
            if (!DateUtils.format(object.getDate(START_DATE), "yyyy-MM").equals(currentDate)) {
                continue;
            }
            totalTaxAmoumt = totalTaxAmoumt.add(object.getBigDecimal("accountingamount"));
            String jzjt = object.getString("jzjt");
            String rollouttype= object.getString("rollouttype");
            if(ROLLOUTTYPE_10.equals(rollouttype) || ROLLOUTTYPE_11.equals(rollouttype)){
            	taxAmoumt = taxAmoumt.add(object.getBigDecimal("accountingamount"));
            }
            // jzjtrolloutamount is collected only from rows whose jzjt is "1" or "2", independent
            // of rollouttype.
            if ("1".equals(jzjt) || "2".equals(jzjt)) {
                jzjtTotalRolloutAmount = jzjtTotalRolloutAmount.add(object.getBigDecimal("jzjtrolloutamount"));
            }
        }
        // Key "1" starts from base = total - type 10/11 amount - jzjt amount: 500 - 100 - 50 =
        // 350. With the parameter false, 350 x 0.10 x 0.75 rounds to 26.25. With it true,
        // (deduction sum - jzjtjxtax sum) x (1 - incomeRate) is added to the base before
        // multiplying by the rate.
        if ("1".equals(key)) {
            Boolean adddeductionJsfs = (Boolean) SystemParamUtil.getAppParameter("tcvat", "adddeduction_jsfs", orgid);
            if (adddeductionJsfs) {
                return BigDecimalUtil.multiplyObject(BigDecimalUtil.addObject(totalTaxAmoumt.subtract(taxAmoumt).subtract(jzjtTotalRolloutAmount), BigDecimalUtil.multiplyObject(deductionTotalTaxAmoumt.subtract(totalInputTaxAmount), BigDecimal.ONE.subtract(incomeRate), 8, 4)), new BigDecimal(deductionRate), 8, 4);
            } else {
                return BigDecimalUtil.multiplyObject(totalTaxAmoumt.subtract(taxAmoumt).subtract(jzjtTotalRolloutAmount), new BigDecimal(deductionRate), 10, 4).multiply(incomeRate).setScale(2, RoundingMode.HALF_UP);
            }
        } else {
            // Rows other than key "1" use only the jzjt roll-out amount times the rate.
            return BigDecimalUtil.multiplyObject(jzjtTotalRolloutAmount, new BigDecimal(deductionRate), 2, 4);
        }

    }


    /**
     * Keys become each row's rowno and choose the branch in both amount methods. Values are
     * localized labels loaded through ResManager and stored as servicetype.
     */
    public Map<String, String> getAddDeductRow(){
        return new LinkedHashMap<String, String>() {
            // Needed because the anonymous subclass inherits LinkedHashMap's Serializable.
            private static final long serialVersionUID = 1L;
            {
                put("1", ResManager.loadKDString("一般计税项目", "YbhzAddDeductionEngine_0", "taxc-tcvat", new Object[0]));
                put("2", ResManager.loadKDString("即征即退项目", "YbhzAddDeductionEngine_1", "taxc-tcvat", new Object[0]));
            }
        };
    }
}
