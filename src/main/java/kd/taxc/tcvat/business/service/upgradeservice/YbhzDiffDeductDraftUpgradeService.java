/*
 * Builds current-period actual-deduction summary drafts for general taxpayer summary filings from
 * the existing difference-deduction drafts. This is done for two draft families, nssb and sjjt,
 * and each runs only when its target summary draft holds no rows. updateDiffDeductDraft groups the
 * difference rows by org, period and taxpayer type. For each group it loads the income account
 * entries and the previous and current Fb3 data, then creates one summary per general taxpayer
 * difference type. Every summary from every group is collected and handed to a thread pool task to
 * be saved.
 */
package kd.taxc.tcvat.business.service.upgradeservice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.taxc.bdtaxr.common.taxdeclare.engine.PartitionSaveTask;
import kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService;
import kd.taxc.bdtaxr.common.util.UUID;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.account.DiffDeductionService;
import kd.taxc.tcvat.business.service.engine.impl.service.DiffDeductionEngineService;
import kd.taxc.tcvat.common.constant.DraftConstant;
import kd.taxc.tcvat.common.enums.DiffRuleTypeEnum;

/**
 * 一般纳税人汇总的本期实际扣除额草稿数据升级
 */
public class YbhzDiffDeductDraftUpgradeService implements IUpgradeService {

    private DiffDeductionService diffDeductionService = new DiffDeductionService();

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // The level is set to warning before any work and is not changed on success. No success
        // flag is set here.
        result.setEl("warning");
        try {
            // A filter of id >= 0 acts as an "any row exists" test, so this family is rebuilt only
            // while its target draft is completely empty.
            if (!QueryServiceHelper.exists(DraftConstant.YBHZ_SJKCE_SUMMARY, new QFilter[]{new QFilter("id", ">=", 0L)})) {
                updateDiffDeductDraft(DraftConstant.YBHZ_HZ_ACCOUNT_SUMMARY, DraftConstant.YBHZ_DIFF_SUMMARY, DraftConstant.YBHZ_SJKCE_SUMMARY, "nssb");
            }

            if (!QueryServiceHelper.exists(DraftConstant.YBHZ_SJKCE_SUMMARY_SJJT, new QFilter[]{new QFilter("id", ">=", 0L)})) {
                updateDiffDeductDraft(DraftConstant.YBHZ_HZ_ACCOUNT_SUMMARY_SJJT, DraftConstant.YBHZ_DIFF_SUMMARY_SJJT, DraftConstant.YBHZ_SJKCE_SUMMARY_SJJT, "sjjt");
            }
        } catch (Exception e) {
            // Only the exception message is kept. The save runs asynchronously, so errors raised
            // while saving never reach this catch.
            result.setErrorInfo(e.getMessage());
        }
        return result;
    }

    private void updateDiffDeductDraft(String incomeDraftNumber, String diffDraftNumber, String bqsjkceDraftNumber, String draftPurpose){
        // Only difference rows for these five taxpayer types are read. Rows of other types produce
        // no summaries.
        QFilter taxpayertypeFilter = new QFilter("taxpayertype", "in", Arrays.asList("zzsybnsr_ybhz", "zzsybnsr_yz_zjg", "zzsybnsr_zjg","zzsybnsr_hz_zjg","zzsybnsr_yz_fzjg"));
        DynamicObjectCollection diffCollect = QueryServiceHelper.query(diffDraftNumber, "jzjt,rowno,deductproject,deductamount,currentamount,jzjtdeductamount,id,serialno,org,startdate,enddate,taxpayertype,difftype,difftype.number", new QFilter[]{taxpayertypeFilter});
        // Groups rows under the key org#startdate#enddate#taxpayertype. The split below expects
        // exactly four parts, so none of these values may contain '#'.
        Map<String, List<DynamicObject>> collect = diffCollect.stream().collect(Collectors.groupingBy(d -> d.getString("org") + "#" + d.getString("startdate") + "#" + d.getString("enddate") + "#" + d.getString("taxpayertype")));
        List<DynamicObject> deductSummaryList = new ArrayList<>(16);
        for (Map.Entry<String, List<DynamicObject>> stringListEntry : collect.entrySet()) {
            String[] split = stringListEntry.getKey().split("#");
            String orgid = split[0];
            String startDate = split[1];
            String endDate = split[2];
            String taxpayertype = split[3];
            List<DynamicObject> summaryList = stringListEntry.getValue();
            // One random base per group. Each summary's serial number is this base followed by the
            // difference type number, so serials in a group differ only by that suffix.
            String bqsjkceFlexSerialnoBase = UUID.randomUUID();

            // Income entries qualify when they start on or before the first day of the group's
            // start month and end on or after the group's end date, meaning the entry's period
            // covers the group's period.
            QFilter skssqqzFilter = new QFilter("startdate", "<=", DateUtils.getFirstDateOfMonth(DateUtils.stringToDate2(startDate)))
                    .and(new QFilter("enddate", ">=", DateUtils.stringToDate2(endDate)));
            QFilter payerTypeFilter = new QFilter("taxpayertype", "=", taxpayertype);

            // 申报表收入账
            DynamicObject[] incomeAccountCollection = BusinessDataServiceHelper.load(incomeDraftNumber,
                    "serialno,businesstype,taxrate,taxmethodtype,pricetaxamount,jzjt,totaltaxamount",
                    new QFilter[]{new QFilter("org", "=", Long.parseLong(orgid)), skssqqzFilter, payerTypeFilter});


            // 上期附表三数据
            DynamicObjectCollection preFb3List = diffDeductionService.getPreFb3(orgid,taxpayertype,startDate,endDate);
            // 当期附表三数据
            DynamicObjectCollection currentFb3List = diffDeductionService.getCurrentFb3(orgid,taxpayertype,startDate,endDate);

            // The loop index i is also passed to doGetQcyeFromFb3, so the Fb3 rows are read by
            // position and must line up with the order of this list.
            List<DiffRuleTypeEnum> ybnsrDiffTypeList = DiffRuleTypeEnum.getYbnsrDiffTypeList();

            for (int i = 0; i < ybnsrDiffTypeList.size(); i++) {
                DiffRuleTypeEnum diffType = ybnsrDiffTypeList.get(i);
                MainEntityType entityType = EntityMetadataCache.getDataEntityType(bqsjkceDraftNumber);
                DynamicObject deductSummary = new DynamicObject(entityType);
                deductSummary.set("ruleid", diffType.getId());
                deductSummary.set("serialno", bqsjkceFlexSerialnoBase + diffType.getNumber());
                deductSummary.set("org", orgid);
                deductSummary.set("startdate", DateUtils.stringToDateInAnyFormat(startDate));
                deductSummary.set("enddate", DateUtils.stringToDateInAnyFormat(endDate));
                deductSummary.set("difftype", diffType.getId());
                deductSummary.set("taxpayertype", taxpayertype);
                deductSummary.set("deadline", "aysb");

                // notaxamount is only set when the filtered income list is non-empty; otherwise
                // the field keeps its entity default.
                List<DynamicObject> incomeList = DiffDeductionEngineService.doGetIncomeList(incomeAccountCollection, diffType, false);
                if (CollectionUtils.isNotEmpty(incomeList)) {
                    deductSummary.set("notaxamount", incomeList.stream().map(e -> e.getBigDecimal("pricetaxamount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO));
                }

                // The opening balance comes from the previous period's Fb3 value qmye at the same
                // position i.
                deductSummary.set("beginamount", diffDeductionService.doGetQcyeFromFb3(preFb3List,i,"qmye"));

                // The current amount counts only the group's rows whose difftype.number equals
                // this difference type's number.
                deductSummary.set("currentamount", diffDeductionService.sumCurrentAmount(summaryList,
                        s->diffType.getNumber().equals(s.getString("difftype.number"))
                ));

                // Amount available before deduction is opening plus current; for example, 100 + 50
                // = 150.
                deductSummary.set("predeductamount", deductSummary.getBigDecimal("beginamount").add(deductSummary.getBigDecimal("currentamount")));

                deductSummary.set("endamount", deductSummary.getBigDecimal("predeductamount"));

                // Deductions to carry into jzjtdeductamount are the group's rows whose rowno
                // equals the difference type number and whose jzjt flag is "1". Their deductamount
                // values are summed, giving zero when none match.
                List<DynamicObject> msKceList = summaryList.stream().filter(s -> s.getString("rowno").equals(diffType.getNumber()) && s.getString("jzjt").equals("1")).collect(Collectors.toList());
                BigDecimal jzjtdeductamount = BigDecimal.ZERO;
                if (CollectionUtils.isNotEmpty(msKceList)) {
                    jzjtdeductamount = msKceList.stream().map(kce -> kce.getBigDecimal("deductamount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                }

                // The actual deduction for this period is the current Fb3 value bqsjkcje at
                // position i.
                deductSummary.set("deductamount",diffDeductionService.doGetQcyeFromFb3(currentFb3List,i,"bqsjkcje"));

                deductSummary.set("ruleid", 0L);

                // Recomputes the closing balance as available minus deducted, replacing the value
                // set just above; for example, 150 - 30 = 120.
                deductSummary.set("endamount", deductSummary.getBigDecimal("predeductamount").subtract(deductSummary.getBigDecimal("deductamount")));

                deductSummary.set("jzjtdeductamount", jzjtdeductamount);

                deductSummary.set("rulecheckbox", "");

                // Tax payable is computed from the summed totaltaxamount of the matching income
                // entries together with the amounts already set on this summary.
                deductSummary.set("ynse",DiffDeductionEngineService.calYnse(incomeList.stream().map(e -> e.getBigDecimal("totaltaxamount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO),
                        deductSummary,diffType));

                // Passing true selects the jzjt income entries for this difference type, which
                // feed jzjtsumamount and jzjtynse the same way the plain entries feed notaxamount
                // and ynse.
                List<DynamicObject> jzjtIncomeList = DiffDeductionEngineService.doGetIncomeList(incomeAccountCollection, diffType, true);
                if (CollectionUtils.isNotEmpty(jzjtIncomeList)) {
                    deductSummary.set("jzjtsumamount", jzjtIncomeList.stream().map(e -> e.getBigDecimal("pricetaxamount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO));
                }
                deductSummary.set("jzjtynse",DiffDeductionEngineService.calJzjtYnse(jzjtIncomeList.stream().map(e -> e.getBigDecimal("totaltaxamount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO),
                        deductSummary,diffType));

                deductSummaryList.add(deductSummary);
            }
        }

        // All summaries from every group are saved in one submitted task. The method returns
        // without waiting for the save to finish.
        ThreadPoolsService.getInstance().submit(new PartitionSaveTask(deductSummaryList));
    }
}
